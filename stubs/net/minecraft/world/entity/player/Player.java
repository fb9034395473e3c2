// Stand-in for Minecraft's Player: an inventory, sneaking, build rights and overlay messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private final List<Component> overlayMessages = new ArrayList<>();
    /**
     * mayBuild is a plain flag here; in Minecraft it follows the player's abilities.
     */
    private boolean shiftKeyDown, mayBuild = true;

    protected Player(Level level) {
        super(level, 0.6F, 1.8F);
    }

    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }
    public ItemStack getOffhandItem() { return inventory.getOffhand(); }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else inventory.setOffhand(stack);
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean value) { shiftKeyDown = value; }
    public boolean mayBuild() { return mayBuild; }
    public void setMayBuild(boolean value) { mayBuild = value; }

    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }
    /** The overlay messages shown to this player, oldest first. */
    public List<Component> overlayMessages() { return overlayMessages; }
}
