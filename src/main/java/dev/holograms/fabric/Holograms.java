/*
 * Registers the mod's blocks, items, shared block entity type, creative tab and a chunk ticket
 * type, and defines the projector block and the scanner item. The static fields register when the
 * class loads, in declaration order, so each block exists before its block item and before the
 * block entity type built from the projector blocks. The projector block toggles rotation or
 * cycles the scale of its Projection. The scanner either links itself to a projector or captures
 * the non-air cells of a region, up to 16 blocks per side, as packed offsets in the stack's data.
 */
package dev.holograms.fabric;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Holograms implements ModInitializer {
    public static final String ID = "holograms";
    /**
     * The ticket type sits in a holder class, so it is registered only when that class is first
     * touched, which is the first CAMERA_TICKET.get().
     */
    public static final Supplier<TicketType> CAMERA_TICKET = () -> CameraTicketHolder.TYPE;
    private static final class CameraTicketHolder {
        static final TicketType TYPE = Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.fromNamespaceAndPath(ID, "camera"), new TicketType(100L, 14));
    }
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath(ID, path); }
    /**
     * Registration happens right away, and the returned supplier only hands back the same
     * instance.
     */
    private static <T> Supplier<T> register(Registry<? super T> registry, String name, T value) { Registry.register(registry, id(name), value); return () -> value; }

    /**
     * The variant number picks the registry id, the shape and whether screens start rotating: 0 is
     * the projector, 1 the screen and 2 the pedestal.
     */
    public static final Supplier<Block> PROJECTOR = register(BuiltInRegistries.BLOCK, "projector", new Projector(0));
    public static final Supplier<Block> SCREEN = register(BuiltInRegistries.BLOCK, "holo_screen", new Projector(1));
    public static final Supplier<Block> PEDESTAL = register(BuiltInRegistries.BLOCK, "skin_pedestal", new Projector(2));
    public static final Supplier<Item> PROJECTOR_ITEM = register(BuiltInRegistries.ITEM, "projector", new BlockItem(PROJECTOR.get(), itemProperties("projector")));
    public static final Supplier<Item> SCREEN_ITEM = register(BuiltInRegistries.ITEM, "holo_screen", new BlockItem(SCREEN.get(), itemProperties("holo_screen")));
    public static final Supplier<Item> PEDESTAL_ITEM = register(BuiltInRegistries.ITEM, "skin_pedestal", new BlockItem(PEDESTAL.get(), itemProperties("skin_pedestal")));
    public static final Supplier<Item> GUIDE = register(BuiltInRegistries.ITEM, "guide", new Item(itemProperties("guide").stacksTo(1)));
    public static final Supplier<Item> SCANNER = register(BuiltInRegistries.ITEM, "scanner", new Scanner());
    public static final Supplier<Block> CAMERA = register(BuiltInRegistries.BLOCK, "camera", new CameraBlock());
    public static final Supplier<Item> CAMERA_ITEM = register(BuiltInRegistries.ITEM, "camera", new BlockItem(CAMERA.get(), itemProperties("camera")));
    public static final Supplier<Item> CAMERA_REMOTE = register(BuiltInRegistries.ITEM, "camera_remote", new CameraRemote());
    /**
     * One block entity type serves all three projector variants, so it must come after those
     * blocks are registered.
     */
    public static final Supplier<BlockEntityType<Projection>> PROJECTION = register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "projection", FabricBlockEntityTypeBuilder.<Projection>create(Projection::new, PROJECTOR.get(), SCREEN.get(), PEDESTAL.get()).build());
    public static final Supplier<CreativeModeTab> HOLOGRAMS_TAB = register(BuiltInRegistries.CREATIVE_MODE_TAB, "holograms", FabricCreativeModeTab.builder()
            .title(Component.translatable("itemGroup.holograms")).icon(() -> new ItemStack(PROJECTOR_ITEM.get()))
            .displayItems((parameters, output) -> {
                output.accept(GUIDE.get()); output.accept(SCANNER.get());
                output.accept(PROJECTOR_ITEM.get()); output.accept(SCREEN_ITEM.get()); output.accept(PEDESTAL_ITEM.get());
                output.accept(CAMERA_ITEM.get()); output.accept(CAMERA_REMOTE.get());
            }).build());

    private static Item.Properties itemProperties(String name) { return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name))); }

    @Override
    public void onInitialize() { CAMERA_TICKET.get(); MediaNetwork.register(); GuideDelivery.register(); StructureInteraction.register(); }

    public static class Projector extends Block implements EntityBlock {
        private final int variant;
        public Projector() { this(0); }
        public Projector(int variant) {
            // The id must match the name used in the registration above. Variant 0 maps to
            // projector, 1 to holo_screen and any other value to skin_pedestal. Every variant
            // gives off light level 10.
            super(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id(variant == 0 ? "projector" : variant == 1 ? "holo_screen" : "skin_pedestal")))
                    .mapColor(MapColor.COLOR_BLACK).strength(2F).noOcclusion().lightLevel(s -> 10));
            this.variant = variant;
        }
        /**
         * Sizes are in pixels out of 16. The screen is a 16 by 4 by 10 slab centred on z, the
         * pedestal is 12 by 10 by 12, and every other variant is a full cube.
         */
        @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return switch (variant) {
                case 1 -> box(0, 0, 3, 16, 4, 13);
                case 2 -> box(2, 0, 2, 14, 10, 14);
                default -> box(0, 0, 0, 16, 16, 16);
            };
        }
        @Override public RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }
        @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) { return Projection.cameraTicker(level, type); }
        /**
         * Only screens start with rotation off. The other variants keep the default that
         * Projection sets.
         */
        @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) { Projection projection = new Projection(p, s); if (variant == 1) projection.rotating = false; return projection; }
        @Override protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Clicks with anything in the main hand pass, so the held item can handle the click
            // instead.
            if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Projection projection) {
                // Each sneak-click doubles the scale until it reaches 1 or more, then wraps to
                // 0.125. For example: 0.125, 0.25, 0.5, 1, then 0.125.
                if (player.isShiftKeyDown()) projection.scale = projection.scale >= 1F ? 0.125F : projection.scale * 2F;
                else projection.rotating = !projection.rotating;
                projection.sync();
                player.sendOverlayMessage(Component.translatable("message.holograms.settings", projection.scale, Component.translatable(projection.rotating ? "message.holograms.on" : "message.holograms.off")));
            }
            // SUCCESS is returned on both sides, but only the server changes settings, calls sync
            // and sends the overlay message.
            return InteractionResult.SUCCESS;
        }
    }

    public static class Scanner extends Item {
        public Scanner() { super(itemProperties("scanner").stacksTo(1)); }
        @Override public InteractionResult useOn(UseOnContext ctx) {
            Level level = ctx.getLevel(); Player player = ctx.getPlayer();
            // The scan fails without a player, or when the player may not build.
            if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // The tag is read once, changed below, and written back in the finally block, so edits
            // made before any early return are still stored on the stack.
            CompoundTag tag = StackData.read(ctx.getItemInHand()); BlockPos pos = ctx.getClickedPos();
            try {
                // A plain click on any projection stores its packed position and dimension as the
                // media target. A sneak-click falls through to corner selection, even on a
                // projector.
                if (level.getBlockEntity(pos) instanceof Projection && !player.isShiftKeyDown()) { tag.putLong("MediaProjector", pos.asLong()); tag.putString("MediaProjectorDimension", level.dimension().identifier().toString()); say(player, "message.holograms.linked"); return InteractionResult.CONSUME; }
                if (!player.isShiftKeyDown()) { say(player, "message.holograms.help"); return InteractionResult.CONSUME; }
                String dimension = level.dimension().identifier().toString();
                // A stored corner from another dimension is replaced, so corners from two
                // dimensions are never paired.
                if (!tag.contains("Corner") || !dimension.equals(tag.getStringOr("Dimension", ""))) { tag.putLong("Corner", pos.asLong()); tag.putString("Dimension", dimension); say(player, "message.holograms.first_corner"); return InteractionResult.CONSUME; }
                // The corner is removed before the checks below, so a selection that is too large
                // or unloaded means both corners have to be picked again.
                BlockPos a = BlockPos.of(tag.getLongOr("Corner", 0L)); tag.remove("Corner");
                // Sizes count both ends, so corners at x = 3 and x = 10 give sx = 8. The limit of
                // 16 lets each offset from 0 to 15 fit in 4 bits.
                int sx = Math.abs(a.getX() - pos.getX()) + 1, sy = Math.abs(a.getY() - pos.getY()) + 1, sz = Math.abs(a.getZ() - pos.getZ()) + 1;
                if (sx > 16 || sy > 16 || sz > 16) { say(player, "message.holograms.too_large"); return InteractionResult.CONSUME; }
                // Offsets are taken from the minimum corner, so every offset is non-negative.
                BlockPos min = new BlockPos(Math.min(a.getX(), pos.getX()), Math.min(a.getY(), pos.getY()), Math.min(a.getZ(), pos.getZ()));
                ArrayList<Integer> cells = new ArrayList<>();
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                    BlockPos p = min.offset(x, y, z);
                    // One unloaded cell aborts the whole scan, and nothing is stored.
                    if (!level.hasChunkAt(p)) { say(player, "message.holograms.unloaded"); return InteractionResult.CONSUME; }
                    // each offset is packed into 4 bits: x, then y, then z
                    if (!level.getBlockState(p).isAir()) cells.add(x | y << 4 | z << 8);
                }
                // Captured voxels replace any media kind or file on the stack. The sizes are
                // stored so readers can unpack the offsets, where (2,5,1) was packed as 2 + 80 +
                // 256 = 338.
                tag.remove("MediaKind"); tag.remove("MediaFile"); tag.putIntArray("Voxels", cells.stream().mapToInt(Integer::intValue).toArray()); tag.putInt("SX", sx); tag.putInt("SY", sy); tag.putInt("SZ", sz);
                player.sendOverlayMessage(Component.translatable("message.holograms.saved", cells.size())); return InteractionResult.CONSUME;
            } finally { StackData.write(ctx.getItemInHand(), tag); }
        }
        private void say(Player p, String text) { p.sendOverlayMessage(Component.translatable(text)); }
    }
}
