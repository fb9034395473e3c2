/*
 * Starts a host for each loader and checks what gets registered. There must be four blocks and
 * seven items, and the projection block entity type must be valid on exactly the projector, holo
 * screen and skin pedestal. The creative tab must list every item in the order given.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import standin.Host;

class BootTest {
    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void registersBlocksItemsEntityTypeAndTab(String loader) {
        Host host = Host.start(loader);
        for (String block : List.of("projector", "holo_screen", "skin_pedestal", "camera")) host.block("holograms:" + block);
        List<String> items = List.of("guide", "scanner", "projector", "holo_screen", "skin_pedestal", "camera", "camera_remote");
        assertEquals(4, host.boot.registered.get("block").size());
        assertEquals(items.size(), host.boot.registered.get("item").size());
        assertEquals(Set.of(host.block("holograms:projector"), host.block("holograms:holo_screen"), host.block("holograms:skin_pedestal")),
                host.blockEntityType("holograms:projection").getValidBlocks());
        // Lists are compared rather than sets, so the tab's item order is checked too.
        assertEquals(items.stream().map(i -> host.item("holograms:" + i)).toList(),
                host.tab("holograms:holograms").getDisplayItems().stream().map(stack -> stack.getItem()).toList());
    }
}
