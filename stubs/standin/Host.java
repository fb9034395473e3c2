// The stand-in game around the mod, the same for the three loaders: boots one loader's copy of
// the mod, keeps a server and a client level with one player in each, plays the player's actions
// (client side first, then server side, loader hooks first), ticks, carries packets and block
// entity updates to the client, opens screens and runs the block entity renderers. Its main is
// the start: it boots the loader named on the command line and prints what the mod registered.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Host {
    public static final List<String> LOADERS = List.of("neoforge", "fabric", "forge");
    private static final Map<String, Boot> BOOTS = new HashMap<>();

    /** What booting one loader's copy of the mod registered; a loader boots once per JVM. */
    public static final class Boot {
        public final String loader;
        final Loader hooks;
        public final Map<String, Map<Identifier, Object>> registered = new LinkedHashMap<>();
        public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> renderers = new LinkedHashMap<>();
        public final List<String> wired = new ArrayList<>();

        Boot(String loader, Loader hooks) {
            this.loader = loader;
            this.hooks = hooks;
        }
    }

    public final Boot boot;
    public final Path gameDirectory;
    public final Minecraft minecraft;
    public final ServerLevel level;
    public final ClientLevel client;
    public final ServerPlayer player;
    public final LocalPlayer clientPlayer;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** A new world with one player, for the named loader's copy of the mod. */
    public static Host start(String loader) {
        return new Host(boot(loader));
    }

    private static synchronized Boot boot(String loader) {
        Boot boot = BOOTS.get(loader);
        if (boot != null) return boot;
        boot = new Boot(loader, switch (loader) {
            case "neoforge" -> new NeoForgeLoader();
            case "fabric" -> new FabricLoader();
            case "forge" -> new ForgeLoader();
            default -> throw new IllegalArgumentException("Unknown loader " + loader + "; one of " + LOADERS);
        });
        try {
            boot.wired.addAll(boot.hooks.boot(boot));
        } catch (Exception e) {
            throw new IllegalStateException("Booting " + loader + " failed", e);
        }
        // Later boots replace these ids in the shared registries, so each boot keeps its own.
        for (Registry<?> registry : BuiltInRegistries.ALL) {
            Map<Identifier, Object> entries = new LinkedHashMap<>();
            for (Identifier id : registry.keySet()) if (id.getNamespace().equals("holograms")) entries.put(id, registry.getValue(id));
            boot.registered.put(registry.key().identifier().getPath(), entries);
        }
        BOOTS.put(loader, boot);
        return boot;
    }

    private Host(Boot boot) {
        this.boot = boot;
        try {
            gameDirectory = Files.createTempDirectory("holograms-game");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        minecraft = new Minecraft(gameDirectory.toFile());
        level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        client = new ClientLevel(Level.OVERWORLD);
        player = new ServerPlayer(level);
        clientPlayer = new LocalPlayer(client);
        player.setPos(0.5, 64, 0.5);
        clientPlayer.setPos(0.5, 64, 0.5);
        level.addFreshEntity(player);
        client.addFreshEntity(clientPlayer);
        minecraft.player = clientPlayer;
        minecraft.level = client;
        boot.hooks.connect(player);
    }

    /** The mod's class annotated as the entry point of the mod named in the loader's metadata. */
    static Class<?> modClass(String metadata, Class<? extends Annotation> annotation) throws Exception {
        return modClasses(metadata, annotation, "value").get(0);
    }

    /** The mod's classes whose annotation names the mod of the loader's metadata in the attribute. */
    static List<Class<?>> modClasses(String metadata, Class<? extends Annotation> annotation, String attribute) throws Exception {
        String text;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(metadata)) {
            if (in == null) throw new IllegalStateException("No " + metadata + " on the class path");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the first modId in the file is used, while the loaders read one entry for each mod
        // the file lists.
        Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
        if (!id.find()) throw new IllegalStateException("No modId in " + metadata);
        Path root = classRoot(metadata);
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                Annotation mod = type.getAnnotation(annotation);
                if (mod != null && id.group(1).equals(annotation.getMethod(attribute).invoke(mod))) found.add(type);
            }
        }
        if (!found.isEmpty()) return found;
        throw new IllegalStateException("No class annotated @" + annotation.getSimpleName() + "(\"" + id.group(1) + "\")");
    }

    private static Path classRoot(String resource) throws URISyntaxException {
        Path file = Paths.get(Host.class.getClassLoader().getResource(resource).toURI());
        for (String ignored : resource.split("/")) file = file.getParent();
        return file;
    }

    // ---- registry lookups

    @SuppressWarnings("unchecked")
    private <T> T registered(String registry, String id) {
        Object value = boot.registered.get(registry).get(Identifier.parse(id));
        if (value == null) throw new IllegalArgumentException(boot.loader + " registered no " + registry + " " + id);
        return (T) value;
    }

    public Block block(String id) { return registered("block", id); }
    public Item item(String id) { return registered("item", id); }
    public BlockEntityType<?> blockEntityType(String id) { return registered("block_entity_type", id); }
    public CreativeModeTab tab(String id) { return registered("creative_mode_tab", id); }

    // ---- the world

    public void place(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
        flush();
    }

    public void place(BlockPos pos, String blockId) {
        place(pos, blockId.equals("minecraft:stone") ? Blocks.STONE.defaultBlockState() : block(blockId).defaultBlockState());
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T entity(BlockPos pos) { return (T) level.getBlockEntity(pos); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T clientEntity(BlockPos pos) { return (T) client.getBlockEntity(pos); }

    /** Marks a chunk of the server level unloaded; a ticket over it loads it on the next tick. */
    public void unload(ChunkPos pos) { level.setChunkLoaded(pos, false); }

    // ---- the player

    /** Puts a new stack of the item in the player's main hand. */
    public ItemStack give(String itemId) {
        ItemStack stack = itemId == null ? ItemStack.EMPTY : new ItemStack(item(itemId));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        flush();
        return stack;
    }

    public void sneak(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        clientPlayer.setShiftKeyDown(sneaking);
    }

    /** The texts of the overlay messages the server sent the player, oldest first. */
    public List<String> messages() { return player.overlayMessages().stream().map(c -> c.getString()).toList(); }

    public String lastMessage() {
        List<String> messages = messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Uses the main hand on the top face of a block; returns the server's result. */
    public InteractionResult useOn(BlockPos pos) {
        useOn(clientPlayer, client, pos);
        InteractionResult result = useOn(player, level, pos);
        flush();
        return result;
    }

    private InteractionResult useOn(Player who, Level where, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        // As the game does: sneaking with something in hand skips the block's own use.
        boolean holding = !who.getMainHandItem().isEmpty() || !who.getOffhandItem().isEmpty();
        if (!(who.isShiftKeyDown() && holding)) {
            // Only the block's empty-hand use is tried here. The game first offers the block a use
            // with the held item, and it falls back to this only when the block passes on to the
            // empty-hand interaction.
            InteractionResult result = where.getBlockState(pos).useWithoutItem(where, who, hit);
            if (result != InteractionResult.PASS) return result;
        }
        ItemStack stack = who.getMainHandItem();
        if (!stack.isEmpty()) {
            InteractionResult result = stack.getItem().useOn(new UseOnContext(who, InteractionHand.MAIN_HAND, hit));
            if (result != InteractionResult.PASS) return result;
        }
        return useItem(who, where);
    }

    /** Uses the main hand in the air; returns the server's result. */
    public InteractionResult useAir() {
        useItem(clientPlayer, client);
        InteractionResult result = useItem(player, level);
        flush();
        return result;
    }

    /**
     * Only the main hand is tried, while the game also tries the off hand when the main hand's use
     * passes.
     */
    private InteractionResult useItem(Player who, Level where) {
        InteractionResult hooked = boot.hooks.useItem(who, InteractionHand.MAIN_HAND);
        if (hooked != null) return hooked;
        ItemStack stack = who.getMainHandItem();
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(where, who, InteractionHand.MAIN_HAND);
    }

    /** Left-clicks a block; unless the server's hook cancels it, the block breaks. */
    public void leftClick(BlockPos pos) {
        boot.hooks.leftClick(clientPlayer, pos);
        // The block turns to air at once, with no mining time and no drops, unlike survival
        // breaking in the game.
        if (!boot.hooks.leftClick(player, pos)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        flush();
    }

    public void login() { boot.hooks.login(player); flush(); }
    public void respawn() { boot.hooks.respawn(player); flush(); }
    public void logout() { boot.hooks.logout(); flush(); }

    // ---- time and packets

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    /** One server tick: queued tasks, game time and tickets, block entity tickers, then updates. */
    @SuppressWarnings("unchecked")
    public void tick() {
        level.getServer().runAllTasks();
        level.tickTime();
        for (BlockEntity entity : List.copyOf(level.blockEntities().values())) {
            BlockState state = entity.getBlockState();
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            var ticker = block.getTicker(level, state, (BlockEntityType<BlockEntity>) entity.getType());
            if (ticker != null) ((BlockEntityTicker<BlockEntity>) ticker).tick(level, entity.getBlockPos(), state, entity);
        }
        client.setGameTime(level.getGameTime());
        flush();
    }

    /**
     * Sends what changed to the client: block states, each changed block entity's update packet
     * and the player's inventory; then runs the client's queued tasks.
     */
    public void flush() {
        for (BlockPos pos : level.takeChanged()) {
            BlockState state = level.getBlockState(pos);
            if (!client.getBlockState(pos).equals(state)) client.setBlock(pos, state, Block.UPDATE_ALL);
            BlockEntity entity = level.getBlockEntity(pos), copy = client.getBlockEntity(pos);
            if (entity == null || copy == null) continue;
            var packet = entity.getUpdatePacket();
            if (packet != null) copy.loadWithComponents(packet.getTag());
        }
        client.takeChanged();
        var from = player.getInventory();
        var to = clientPlayer.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) to.setItem(slot, from.getItem(slot).copy());
        to.setOffhand(from.getOffhand().copy());
        to.setSelectedSlot(from.getSelectedSlot());
        minecraft.runAllTasks();
    }

    /** Runs client tasks and ticks until the condition holds, for at most ten seconds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            tick();
        }
    }

    // ---- screens

    public Screen screen() { return minecraft.gui.screen(); }

    public void press(String label) {
        for (AbstractWidget widget : screen().renderables())
            if (widget instanceof Button button && button.getMessage().getString().equals(label)) {
                // The button is pressed even when it is inactive or hidden, which a click in the
                // game would skip.
                button.onPress();
                flush();
                return;
            }
        throw new IllegalArgumentException("No button " + label + " on " + screen());
    }

    public void type(String text) {
        for (AbstractWidget widget : screen().renderables())
            if (widget instanceof EditBox box) {
                // The text goes into the first edit box whether or not it has focus, while the
                // game sends typing to the focused widget.
                box.insertText(text);
                return;
            }
        throw new IllegalArgumentException("No edit box on " + screen());
    }

    public void drop(Path... paths) {
        screen().onFilesDrop(List.of(paths));
        flush();
    }

    /** The texts the open screen draws. */
    public List<String> drawScreen() {
        var graphics = new GuiGraphicsExtractor();
        screen().extractRenderState(graphics, 0, 0, 0);
        return graphics.texts;
    }

    // ---- rendering

    /** Runs the block entity renderer for the client's copy of the block entity at pos. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Drawing render(BlockPos pos) {
        BlockEntity entity = client.getBlockEntity(pos);
        BlockEntityRenderer renderer = renderers.computeIfAbsent(entity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> provider = boot.renderers.get(type);
            if (provider == null) throw new IllegalStateException(boot.loader + " registered no renderer for " + type);
            return provider.create(new BlockEntityRendererProvider.Context());
        });
        BlockEntityRenderState state = renderer.createRenderState();
        // Extraction here always gets partial tick 0, a camera at the origin and no breaking
        // overlay, while the game passes the current frame's values.
        renderer.extractRenderState(entity, state, 0F, Vec3.ZERO, null);
        Drawing drawing = new Drawing();
        PoseStack pose = new PoseStack();
        renderer.submit(state, pose, drawing, new CameraRenderState());
        if (!pose.isEmpty()) throw new IllegalStateException("Renderer left poses on the stack");
        minecraft.runAllTasks();
        return drawing;
    }

    // ---- the start

    public static void main(String[] args) {
        String loader = args.length > 0 ? args[0] : "";
        if (!LOADERS.contains(loader)) {
            System.err.println("usage: Host <loader>, one of " + LOADERS);
            System.exit(2);
        }
        Host host = start(loader);
        System.out.println("Booted the " + loader + " copy of the mod on the stand-in game.");
        host.boot.registered.forEach((registry, entries) -> entries.forEach((id, value) -> System.out.println(registry + " " + id + describe(value))));
        host.boot.renderers.keySet().forEach(type -> System.out.println("block entity renderer for " + id(type)));
        host.boot.wired.forEach(System.out::println);
    }

    private static String describe(Object value) {
        if (value instanceof BlockEntityType<?> type) return " for " + type.getValidBlocks().stream().map(Host::id).sorted().toList();
        if (value instanceof CreativeModeTab tab) return " \"" + tab.getDisplayName().getString() + "\": " + tab.getDisplayItems().stream().map(s -> s.getItem().toString()).toList();
        if (value instanceof net.minecraft.server.level.TicketType type) return " lasting " + type.timeout() + " ticks, flags " + type.flags();
        if (value instanceof Item item) return " \"" + net.minecraft.network.chat.Component.translatable(item.getDescriptionId()).getString() + "\"";
        if (value instanceof Block block) return " \"" + net.minecraft.network.chat.Component.translatable(block.getDescriptionId()).getString() + "\"";
        return "";
    }

    private static String id(Object value) {
        for (Registry<?> registry : BuiltInRegistries.ALL) for (Identifier id : registry.keySet()) if (registry.getValue(id) == value) return id.toString();
        return String.valueOf(value);
    }
}
