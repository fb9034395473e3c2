/*
 * Checks, for each loader in Host.LOADERS, that the guide item opens a paged screen whose arrows
 * clamp at both ends, and that login and respawn leave the player with exactly one guide, or drop
 * it beside them when the inventory is full. Both tests read results back through the helpers at
 * the end: page scrapes the drawn page label, and guides counts guides in the offhand and in every
 * container slot.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import standin.Host;

class GuideTest {
    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void usingTheGuideOpensPagesWhoseArrowsStayWithinThem(String loader) {
        Host host = Host.start(loader);
        host.give("holograms:guide");
        host.useAir();
        assertEquals(Component.translatable("item.holograms.guide").getString(), host.screen().getTitle().getString());
        String first = page(host);
        // The label reads "current / total", so "1 / 5" gives 5 from the text after "/ ". At least
        // two pages are needed for the arrow checks to mean anything.
        int pages = Integer.parseInt(first.substring(first.indexOf("/ ") + 2));
        assertTrue(pages > 1, first);
        // The arrows clamp rather than wrap: "←" on page 1 stays there, and pages + 2 presses of
        // "→" stop at the last page.
        host.press("←");
        assertEquals("1 / " + pages, page(host));
        for (int i = 0; i < pages + 2; i++) host.press("→");
        assertEquals(pages + " / " + pages, page(host));
        host.press("←");
        assertEquals(pages - 1 + " / " + pages, page(host));
        host.press(Component.translatable("gui.done").getString());
        assertEquals(null, host.screen());
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void loginAndRespawnGiveOneGuideOrDropItWhenFull(String loader) {
        Host host = Host.start(loader);
        host.login();
        assertEquals(1, guides(host));
        host.login();
        host.respawn();
        assertEquals(1, guides(host));
        // With the selected slot emptied and a guide only in the offhand, respawn adds none, since
        // the offhand guide counts. Once the offhand is cleared too, respawn gives exactly one
        // back.
        host.player.getInventory().setItem(host.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
        host.player.getInventory().setOffhand(new ItemStack(host.item("holograms:guide")));
        host.respawn();
        assertEquals(1, guides(host));
        host.player.getInventory().setOffhand(ItemStack.EMPTY);
        host.respawn();
        assertEquals(1, guides(host));

        var inventory = host.player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) inventory.setItem(slot, new ItemStack(host.item("holograms:scanner")));
        host.login();
        // With every slot filled, login drops the guide instead. There must be exactly one item
        // entity, the guide, within one block of the player (squared distance at most 1).
        List<ItemEntity> dropped = host.level.getEntities().stream().filter(e -> e instanceof ItemEntity).map(e -> (ItemEntity) e).toList();
        assertEquals(1, dropped.size());
        assertTrue(dropped.get(0).getItem().is(host.item("holograms:guide")));
        assertTrue(dropped.get(0).distanceToSqr(host.player.getX(), host.player.getY(), host.player.getZ()) <= 1);
    }

    private static String page(Host host) {
        return host.drawScreen().stream().filter(t -> t.matches("\\d+ / \\d+")).findFirst().orElseThrow();
    }

    private static int guides(Host host) {
        var inventory = host.player.getInventory();
        int count = inventory.getOffhand().is(host.item("holograms:guide")) ? 1 : 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (inventory.getItem(slot).is(host.item("holograms:guide"))) count++;
        return count;
    }
}
