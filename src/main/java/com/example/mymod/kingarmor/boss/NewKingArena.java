package com.example.mymod.kingarmor.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Every Ember Throne arena shares one dimension. Slots are centred 4096 blocks apart along X, far
 * wider than the 98-block build radius; slot -1 is the shared court.
 */
public final class NewKingArena {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("fantasyweapons", "new_king_arena"));

    private static final int FLOOR_Y = 64;
    private static final int SLOT_SPACING = 4096;

    private NewKingArena() {
    }

    /** Slot 0 is at x 0, slot 2 at x 8192, the court (slot -1) at x -4096; the floor is just below. */
    public static BlockPos centerForSlot(int slot) {
        // Slot -2 lands at x -8192. The int product overflows only beyond 524288 slots in either
        // direction.
        return new BlockPos(slot * SLOT_SPACING, FLOOR_Y, 0);
    }
}
