// Stand-in for Minecraft's BlockEntityType: just what this mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private static final ResourceKey<Registry<BlockEntityType<?>>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block_entity_type"));

    /**
     * Only the banner type is registered here; vanilla registers every block entity type.
     */
    public static final BlockEntityType<BannerBlockEntity> f_58935_ = register("banner", Builder.m_155273_(BannerBlockEntity::new, banners()));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /**
     * The dataType is dropped here and validBlocks is never tested, unlike vanilla, which keeps
     * the data type and checks placement with isValid.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Type<?> dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static Block[] banners() {
        Block[] blocks = new Block[DyeColor.values().length * 2];
        for (DyeColor color : DyeColor.values()) {
            blocks[color.ordinal() * 2] = BannerBlock.m_49014_(color);
            blocks[color.ordinal() * 2 + 1] = WallBannerBlock.byColor(color);
        }
        return blocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        BuiltInRegistries.registry(REGISTRY).register(ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", name)), type);
        return type;
    }

    @Nullable
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.registry(REGISTRY).m_7981_(type);
    }

    @Nullable
    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            return new Builder<>(factory, Set.of(validBlocks));
        }

        public BlockEntityType<T> m_58966_(@Nullable Type<?> dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
