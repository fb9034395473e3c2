// Part of the stand-in game: how the host boots one mod loader's copy of the mod and fires that
// loader's hooks for the player's actions.
package standin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

interface Loader {
    /** Constructs the mod as the loader does and fires its registrations; returns what it wired. */
    List<String> boot(Host.Boot boot) throws Exception;

    /** The hook for using an item in the air; null when the hook lets the item's own use run. */
    InteractionResult useItem(Player player, InteractionHand hand);

    /** The hook for left-clicking a block; true when it cancels the break. */
    boolean leftClick(Player player, BlockPos pos);

    void login(ServerPlayer player);

    void respawn(ServerPlayer player);

    /** The client leaves the server. */
    void logout();

    /** Points the client's packets at this server player. */
    void connect(ServerPlayer player);
}
