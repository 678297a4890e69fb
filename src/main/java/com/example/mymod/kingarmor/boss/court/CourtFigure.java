package com.example.mymod.kingarmor.boss.court;

import net.minecraft.nbt.CompoundTag;

/**
 * An entity that carries its court state in an NBT tag.
 */
public interface CourtFigure {
    CompoundTag courtTag();
    void setCourtTag(CompoundTag tag);

    /**
     * Each call reads a fresh state from the tag; changes reach the entity only through
     * setCourtState.
     */
    default CourtState courtState() {
        return CourtState.read(courtTag());
    }

    default void setCourtState(CourtState state) {
        setCourtTag(state.write());
    }
}
