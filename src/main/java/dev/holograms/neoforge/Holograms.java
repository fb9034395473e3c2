/*
 * Registers the mod's content through deferred registers and connects its event listeners: three
 * Projector block variants that share one Projection block entity type, their block items, a guide
 * item, the Scanner, a camera block and remote, a chunk ticket type and a creative tab. The
 * registered suppliers resolve lazily, so the item and block entity factories that call
 * PROJECTOR.get() and similar must run only after the block registry has been filled. Scanner
 * writes either a projector link or a captured voxel region into the held stack's data. Projector
 * lets a player with an empty main hand change the scale and rotation of its Projection.
 */
package dev.holograms.neoforge;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(Holograms.ID)
public class Holograms {
    /**
     * Namespace for every key and deferred register in this class, and the mod id the loader
     * matches against the annotation.
     */
    public static final String ID = "holograms";

    /**
     * Builds the key that Item.Properties.setId needs; each caller passes the same name it gives
     * to ITEMS.register.
     */
    private static ResourceKey<Item> itemKey(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(ID, name));
    }

    private static ResourceKey<Block> blockKey(String name) {
        return ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(ID, name));
    }

    public static final DeferredRegister<TicketType> CAMERA_TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, ID);

    public static final Supplier<TicketType> CAMERA_TICKET = CAMERA_TICKETS.register("camera",
            () -> new TicketType(100, 14));

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);

    /**
     * The constructor argument picks the variant: 0 is projector, 1 is holo_screen and 2 is
     * skin_pedestal, which decides both the block id and the shape in Projector.
     */
    public static final Supplier<Block> PROJECTOR = BLOCKS.register("projector", () -> new Projector(0));
    public static final Supplier<Item> PROJECTOR_ITEM = ITEMS.register("projector",
            () -> new BlockItem(PROJECTOR.get(), new Item.Properties().setId(itemKey("projector"))));
    public static final Supplier<Block> SCREEN = BLOCKS.register("holo_screen", () -> new Projector(1));
    public static final Supplier<Block> PEDESTAL = BLOCKS.register("skin_pedestal", () -> new Projector(2));
    public static final Supplier<Item> SCREEN_ITEM = ITEMS.register("holo_screen",
            () -> new BlockItem(SCREEN.get(), new Item.Properties().setId(itemKey("holo_screen"))));
    public static final Supplier<Item> PEDESTAL_ITEM = ITEMS.register("skin_pedestal",
            () -> new BlockItem(PEDESTAL.get(), new Item.Properties().setId(itemKey("skin_pedestal"))));
    public static final Supplier<Item> GUIDE = ITEMS.register("guide",
            () -> new Item(new Item.Properties().setId(itemKey("guide")).stacksTo(1)));
    public static final Supplier<Item> SCANNER = ITEMS.register("scanner", Scanner::new);

    public static final Supplier<Block> CAMERA = BLOCKS.register("camera", CameraBlock::new);
    public static final Supplier<Item> CAMERA_ITEM = ITEMS.register("camera",
            () -> new BlockItem(CAMERA.get(), new Item.Properties().setId(itemKey("camera"))));
    public static final Supplier<Item> CAMERA_REMOTE = ITEMS.register("camera_remote", CameraRemote::new);

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    /**
     * The tab lists the items in the order they are accepted below, and the projector item serves
     * as its icon.
     */
    public static final Supplier<CreativeModeTab> HOLOGRAMS_TAB = TABS.register("holograms",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.holograms"))
                    .icon(() -> new ItemStack(PROJECTOR_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(GUIDE.get()); output.accept(SCANNER.get());
                        output.accept(PROJECTOR_ITEM.get()); output.accept(SCREEN_ITEM.get());
                        output.accept(PEDESTAL_ITEM.get());
                        output.accept(CAMERA_ITEM.get()); output.accept(CAMERA_REMOTE.get());
                    }).build());

    /**
     * A single block entity type is valid on all three Projector variants, so each of them hosts a
     * Projection.
     */
    public static final Supplier<BlockEntityType<Projection>> PROJECTION =
            ENTITIES.register("projection", () -> new BlockEntityType<>(Projection::new,
                    Set.of(PROJECTOR.get(), SCREEN.get(), PEDESTAL.get())));

    /**
     * Item that either links to a Projection or captures the non-air blocks of a box of up to 16
     * per side into its stack data.
     */
    public static class Scanner extends Item {
        public Scanner() {
            super(new Item.Properties().setId(itemKey("scanner")).stacksTo(1));
        }

        @Override
        public InteractionResult useOn(UseOnContext ctx) {
            Level level = ctx.getLevel();
            Player player = ctx.getPlayer();
            // A missing player or one who may not build fails on both client and server before any
            // stack data is touched.
            if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
            // The client only reports success; all reading and writing of the tag happens on the
            // server.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // The tag is read once here and written back in the finally block, so every server
            // path below saves its changes, early returns included.
            CompoundTag tag = StackData.read(ctx.getItemInHand());
            BlockPos pos = ctx.getClickedPos();
            try {
            // A plain click on a Projection stores its packed position and dimension as the link
            // and skips the corner logic; shift-clicking a Projection falls through to corner
            // selection.
            if (level.getBlockEntity(pos) instanceof Projection projection && !player.isShiftKeyDown()) {
                tag.putLong("MediaProjector", pos.asLong());
                tag.putString("MediaProjectorDimension", level.dimension().identifier().toString());
                say(player, "message.holograms.linked");
                return InteractionResult.CONSUME;
            }
            if (!player.isShiftKeyDown()) {
                say(player, "message.holograms.help");
                return InteractionResult.CONSUME;
            }

            String dimension = level.dimension().identifier().toString();
            // With no stored corner, or one saved in another dimension, this click becomes the
            // first corner, so corners from two dimensions are never combined.
            if (!tag.contains("Corner") || !dimension.equals(tag.getStringOr("Dimension", ""))) {
                tag.putLong("Corner", pos.asLong());
                tag.putString("Dimension", dimension);
                say(player, "message.holograms.first_corner");
                return InteractionResult.CONSUME;
            }

            BlockPos corner = BlockPos.of(tag.getLongOr("Corner", 0L));
            // The corner is cleared before any checks, so a selection that is too large or hits an
            // unloaded chunk must be started again from a first corner.
            tag.remove("Corner");
            // The sizes are inclusive: corner (0,64,0) and click (3,60,10) give sx=4, sy=5, sz=11,
            // and min below becomes (0,60,0).
            int sx = Math.abs(corner.getX() - pos.getX()) + 1;
            int sy = Math.abs(corner.getY() - pos.getY()) + 1;
            int sz = Math.abs(corner.getZ() - pos.getZ()) + 1;
            // Capping each side at 16 keeps every offset between 0 and 15, so each offset fits in
            // the 4 bits it gets when packed below.
            if (sx > 16 || sy > 16 || sz > 16) {
                say(player, "message.holograms.too_large");
                return InteractionResult.CONSUME;
            }
            BlockPos min = new BlockPos(Math.min(corner.getX(), pos.getX()),
                    Math.min(corner.getY(), pos.getY()), Math.min(corner.getZ(), pos.getZ()));

            ArrayList<Integer> cells = new ArrayList<>();
            // Worked packing: offset (3,4,10) gives 3 | 64 | 2560 = 2627. Air cells are skipped,
            // so the array holds only the solid cells.
            for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                BlockPos cell = min.offset(x, y, z);
                // A single unloaded cell aborts the whole capture. Voxels gathered so far are
                // discarded, and the earlier Voxels data stays as it was.
                if (!level.hasChunkAt(cell)) {
                    say(player, "message.holograms.unloaded");
                    return InteractionResult.CONSUME;
                }
                // Each solid cell is packed as 4 bits per axis: x | y << 4 | z << 8.
                if (!level.getBlockState(cell).isAir()) cells.add(x | (y << 4) | (z << 8));
            }
            // Removing the media keys leaves the stack holding the voxel capture instead of a
            // media file; the MediaProjector link is kept.
            tag.remove("MediaKind"); tag.remove("MediaFile");
            tag.putIntArray("Voxels", cells.stream().mapToInt(Integer::intValue).toArray());
            tag.putInt("SX", sx); tag.putInt("SY", sy); tag.putInt("SZ", sz);
            // The count sent to the player is the number of solid cells stored, not the volume of
            // the box.
            player.sendOverlayMessage(Component.translatable("message.holograms.saved", cells.size()));
            return InteractionResult.CONSUME;
            } finally {
            StackData.write(ctx.getItemInHand(), tag);
            }
        }

        private void say(Player player, String text) {
            player.sendOverlayMessage(Component.translatable(text));
        }
    }

    /**
     * One class covers all three projector blocks; the variant field picks the shape and the
     * starting rotation, and every variant uses the same Projection behaviour.
     */
    public static class Projector extends Block implements EntityBlock {
        private final int variant;
        public Projector() { this(0); }
        /**
         * Any variant other than 0 or 1 gets the skin_pedestal id and the default shape, and all
         * variants emit light level 10.
         */
        public Projector(int variant) {
            super(BlockBehaviour.Properties.of()
                    .setId(blockKey(variant == 0 ? "projector" : variant == 1 ? "holo_screen" : "skin_pedestal"))
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2)
                    .noOcclusion()
                    .lightLevel(state -> 10));
            this.variant = variant;
        }

        @Override
        public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Variant 1 is a flat slab 4 high and narrowed on z, variant 2 is a smaller box 10
            // high, and every other value is a full cube.
            return switch (variant) {
                case 1 -> Block.box(0, 0, 3, 16, 4, 13);
                case 2 -> Block.box(2, 0, 2, 14, 10, 14);
                default -> Block.box(0, 0, 0, 16, 16, 16);
            };
        }

        @Override
        public RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Every variant hands the ticker choice to Projection.cameraTicker, which receives the
            // level and the type.
            return Projection.cameraTicker(level, type);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            Projection projection = new Projection(pos, state);
            // Screens start with rotation off; the other variants keep whatever default Projection
            // sets.
            if (variant == 1) projection.rotating = false;
            return projection;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Interaction needs an empty main hand; otherwise PASS lets the held item's own
            // handling run.
            if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Projection projection) {
                // Shift-click doubles the scale through 0.125, 0.25, 0.5 and 1, and any scale of 1
                // or more wraps back to 0.125. A plain click toggles rotation.
                if (player.isShiftKeyDown()) projection.scale = projection.scale >= 1f ? .125f : projection.scale * 2;
                else projection.rotating = !projection.rotating;
                projection.sync();
                player.sendOverlayMessage(Component.translatable("message.holograms.settings",
                        projection.scale, Component.translatable(projection.rotating ? "message.holograms.on" : "message.holograms.off")));
            }
            // SUCCESS is returned on both sides even when no Projection is found, so the click is
            // always consumed.
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Attaches each deferred register to the mod bus, then adds the network, guide, client and
     * left-click listeners.
     */
    public Holograms(IEventBus bus) {
        CAMERA_TICKETS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TABS.register(bus);
        bus.addListener(MediaNetwork::register);
        GuideDelivery.register();
        // The side check keeps HologramsClient, and the client-only classes it references, from
        // loading on a dedicated server.
        if (FMLEnvironment.getDist() == Dist.CLIENT) HologramsClient.register(bus);
        NeoForge.EVENT_BUS.addListener(StructureInteraction::leftClick);
    }
}
