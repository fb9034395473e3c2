/*
 * Registers the mod's blocks, items, block entity type, creative tab and a ticket type through
 * deferred registers, then attaches them to the mod bus in the constructor, which also sets up
 * networking, guide delivery and a left-click listener. The projector, screen and pedestal blocks
 * share one Projector class, told apart by a variant number that picks the registry key, shape and
 * starting rotation, and all three create Projection block entities. Right-clicking one of them
 * with an empty main hand changes scale or rotation on the server. The Scanner item keeps its
 * state in a tag on its own stack: a linked projector, or a first corner that a second click turns
 * into a packed voxel list.
 */
package dev.holograms.forge;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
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
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(Holograms.ID)
public class Holograms {
    public static final String ID = "holograms";
    public static final DeferredRegister<TicketType> CAMERA_TICKETS = DeferredRegister.create(Registries.TICKET_TYPE, ID);
    /**
     * The supplier only runs once CAMERA_TICKETS has been registered on the bus in the
     * constructor.
     */
    public static final Supplier<TicketType> CAMERA_TICKET = CAMERA_TICKETS.register("camera", () -> new TicketType(100L, 14));
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, ID);

    public static final RegistryObject<Block> PROJECTOR = BLOCKS.register("projector", Projector::new);
    /**
     * The item supplier calls PROJECTOR.get(), so it needs the block entry to be registered before
     * this supplier runs.
     */
    public static final RegistryObject<Item> PROJECTOR_ITEM = ITEMS.register(
            "projector",
            () -> new BlockItem(
                    PROJECTOR.get(),
                    new Item.Properties().setId(Holograms.ITEMS.key("projector")))
    );
    /**
     * The screen and pedestal reuse the Projector class; variants 1 and 2 select their key, shape
     * and defaults.
     */
    public static final RegistryObject<Block> SCREEN = BLOCKS.register("holo_screen", () -> new Projector(1));
    public static final RegistryObject<Block> PEDESTAL = BLOCKS.register("skin_pedestal", () -> new Projector(2));
    public static final RegistryObject<Item> SCREEN_ITEM = ITEMS.register(
            "holo_screen",
            () -> new BlockItem(
                    SCREEN.get(),
                    new Item.Properties().setId(Holograms.ITEMS.key("holo_screen")))
    );
    public static final RegistryObject<Item> PEDESTAL_ITEM = ITEMS.register(
            "skin_pedestal",
            () -> new BlockItem(
                    PEDESTAL.get(),
                    new Item.Properties().setId(Holograms.ITEMS.key("skin_pedestal")))
    );
    public static final RegistryObject<Item> GUIDE = ITEMS.register(
            "guide",
            () -> new Item(new Item.Properties().setId(Holograms.ITEMS.key("guide")).stacksTo(1))
    );
    public static final RegistryObject<Item> SCANNER = ITEMS.register("scanner", Scanner::new);
    public static final RegistryObject<Block> CAMERA = BLOCKS.register("camera", CameraBlock::new);
    public static final RegistryObject<Item> CAMERA_ITEM = ITEMS.register(
            "camera",
            () -> new BlockItem(
                    CAMERA.get(),
                    new Item.Properties().setId(Holograms.ITEMS.key("camera")))
    );
    public static final RegistryObject<Item> CAMERA_REMOTE = ITEMS.register("camera_remote", CameraRemote::new);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    public static final RegistryObject<CreativeModeTab> HOLOGRAMS_TAB = TABS.register("holograms", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.holograms"))
                    .icon(() -> new ItemStack(PROJECTOR_ITEM.get()))
                    .displayItems((p, output) -> {
                        output.accept(GUIDE.get());
                        output.accept(SCANNER.get());
                        output.accept(PROJECTOR_ITEM.get());
                        output.accept(SCREEN_ITEM.get());
                        output.accept(PEDESTAL_ITEM.get());
                        output.accept(CAMERA_ITEM.get());
                        output.accept(CAMERA_REMOTE.get());
                    })
                    .build());
    /**
     * The block entity type is tied to the three Projector blocks only; the camera block is not in
     * the set.
     */
    public static final RegistryObject<BlockEntityType<Projection>> PROJECTION = ENTITIES.register("projection", () -> new BlockEntityType<>(
            Projection::new, Set.of(PROJECTOR.get(), SCREEN.get(), PEDESTAL.get())
    ));

    /**
     * Each deferred register must be attached to the mod bus group here, or its entries are never
     * added and the RegistryObject fields cannot resolve.
     */
    public Holograms(FMLJavaModLoadingContext context) {
        BusGroup bus = context.getModBusGroup();
        CAMERA_TICKETS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TABS.register(bus);
        MediaNetwork.register();
        GuideDelivery.register();
        PlayerInteractEvent.LeftClickBlock.BUS.addListener(StructureInteraction::activate);
    }

    public static class Projector extends Block implements EntityBlock {
        /**
         * 0 is the projector, 1 the screen and 2 the pedestal; any other value gets the pedestal
         * key and the full-cube shape.
         */
        private final int variant;

        public Projector() {
            this(0);
        }

        public Projector(int variant) {
            // noOcclusion keeps neighbouring faces rendered, and the light level is 10 for every
            // state.
            super(BlockBehaviour.Properties.of().setId(BLOCKS.key(variant == 0 ? "projector" : variant == 1 ? "holo_screen" : "skin_pedestal")).mapColor(MapColor.COLOR_BLACK).strength(2).noOcclusion().lightLevel(s -> 10));
            this.variant = variant;
        }

        @Override
        public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Boxes are in sixteenths of a block: the screen is a 4-high slab spanning z 3 to 13,
            // the pedestal a centred 12 by 10 by 12 column, and the projector a full cube.
            return switch (variant) {
                case 1 -> Block.box(0, 0, 3, 16, 4, 13);
                case 2 -> Block.box(2, 0, 2, 14, 10, 14);
                default -> Block.box(0, 0, 0, 16, 16, 16);
            };
        }

        @Override
        public RenderShape getRenderShape(BlockState s) {
            return RenderShape.MODEL;
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // All three variants share the ticker chosen by Projection.cameraTicker for this level
            // and type.
            return Projection.cameraTicker(level, type);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
            Projection projection = new Projection(p, s);
            // Screens start with rotation off; the other variants keep Projection's default.
            if (variant == 1) projection.rotating = false;
            return projection;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // With anything in the main hand this returns PASS, so the held item's own use can run
            // instead.
            if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
            // Only the server changes settings; the client still returns SUCCESS below without
            // changing anything.
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Projection projection) {
                // Sneaking doubles the scale until it reaches at least 1, then wraps around:
                // 0.125, 0.25, 0.5, 1, then back to 0.125.
                if (player.isShiftKeyDown()) projection.scale = projection.scale >= 1 ? .125f : projection.scale * 2;
                else projection.rotating = !projection.rotating;
                // sync is called after each change and before the overlay message reports the new
                // scale and rotation state.
                projection.sync();
                player.sendOverlayMessage(Component.translatable("message." + ID + ".settings", projection.scale, Component.translatable(projection.rotating ? "message." + ID + ".on" : "message." + ID + ".off")));
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Limited to one per stack, because its tag holds per-item link and corner state.
     */
    public static class Scanner extends Item {
        public Scanner() {
            super(new Item.Properties().setId(ITEMS.key("scanner")).stacksTo(1));
        }

        @Override
        public InteractionResult useOn(UseOnContext ctx) {
            Level level = ctx.getLevel();
            Player player = ctx.getPlayer();
            // With no player, or one who may not build, it fails before the stack tag is read.
            if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
            // The client only reports success; every tag edit happens on the server.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // The tag is read once, and the finally block writes it back on every return, so any
            // early return still keeps its puts and removes.
            CompoundTag tag = StackData.read(ctx.getItemInHand());
            BlockPos pos = ctx.getClickedPos();
            try {
                // A plain click on a Projection links the scanner to it by storing the packed
                // position and dimension id; any pending corner is left as it is.
                if (level.getBlockEntity(pos) instanceof Projection projection && !player.isShiftKeyDown()) {
                    tag.putLong("MediaProjector", pos.asLong());
                    tag.putString("MediaProjectorDimension", level.dimension().identifier().toString());
                    say(player, "message." + ID + ".linked");
                    return InteractionResult.CONSUME;
                }
                // A plain click on anything else only shows help; corners are taken only while
                // sneaking.
                if (!player.isShiftKeyDown()) {
                    say(player, "message." + ID + ".help");
                    return InteractionResult.CONSUME;
                }
                String dimension = level.dimension().identifier().toString();
                // A corner from another dimension is replaced, not paired, so both corners always
                // lie in the same dimension.
                if (!tag.contains("Corner") || !dimension.equals(tag.getStringOr("Dimension", ""))) {
                    tag.putLong("Corner", pos.asLong());
                    tag.putString("Dimension", dimension);
                    say(player, "message." + ID + ".first_corner");
                    return InteractionResult.CONSUME;
                }
                BlockPos a = BlockPos.of(tag.getLongOr("Corner", 0));
                // The corner is cleared before the size and loaded checks, so a rejected selection
                // also restarts at the first corner.
                tag.remove("Corner");
                // Sizes include both ends: corners (2,5,7) and (4,5,0) give 3 by 1 by 8.
                int sx = Math.abs(a.getX() - pos.getX()) + 1;
                int sy = Math.abs(a.getY() - pos.getY()) + 1;
                int sz = Math.abs(a.getZ() - pos.getZ()) + 1;
                // Each axis is capped at 16 because the packing gives each offset 4 bits, which
                // holds 0 to 15.
                if (sx > 16 || sy > 16 || sz > 16) {
                    say(player, "message." + ID + ".too_large");
                    return InteractionResult.CONSUME;
                }
                // Offsets are counted from the minimum corner, so each one is between 0 and size
                // minus 1 and fits in its 4 bits.
                BlockPos min = new BlockPos(Math.min(a.getX(), pos.getX()), Math.min(a.getY(), pos.getY()), Math.min(a.getZ(), pos.getZ()));
                // For example, an occupied cell at offset x 3, y 2, z 1 packs to 3 | 32 | 256 =
                // 291, and cells are added with x outermost and z innermost.
                ArrayList<Integer> cells = new ArrayList<>();
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
                    BlockPos p = min.offset(x, y, z);
                    // One unloaded chunk aborts the whole scan, and no voxel data is saved.
                    if (!level.hasChunkAt(p)) {
                        say(player, "message." + ID + ".unloaded");
                        return InteractionResult.CONSUME;
                    }
                    // Each occupied cell is packed as 4 bits per axis
                    if (!level.getBlockState(p).isAir()) cells.add(x | (y << 4) | (z << 8));
                }
                // Saving a scan removes these media keys but keeps the MediaProjector link.
                tag.remove("MediaKind");
                tag.remove("MediaFile");
                tag.putIntArray("Voxels", cells.stream().mapToInt(Integer::intValue).toArray());
                tag.putInt("SX", sx);
                tag.putInt("SY", sy);
                tag.putInt("SZ", sz);
                // The message reports the number of non-air cells found.
                player.sendOverlayMessage(Component.translatable("message." + ID + ".saved", cells.size()));
                return InteractionResult.CONSUME;
            } finally {
                StackData.write(ctx.getItemInHand(), tag);
            }
        }

        private void say(Player p, String text) {
            p.sendOverlayMessage(Component.translatable(text));
        }
    }
}
