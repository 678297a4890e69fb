package com.example.mymod.playerdata;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * The capability holder PlayerDataEvents attaches to every player. It owns one PlayerData, hands
 * it out through a lazy handle and saves it with the player under ID.
 */
public class PlayerDataProvider implements ICapabilitySerializable<CompoundTag> {
    /**
     * Shared by every provider; orEmpty compares each requested capability against this one.
     */
    public static final Capability<PlayerData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {
    });
    /**
     * Key of the saved tag inside the player's capability data, so renaming it loses every
     * player's stored data.
     */
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "player_data");

    private final PlayerData data = new PlayerData();
    /**
     * The data field is never replaced, so every handle made over this provider's life reaches the
     * same PlayerData.
     */
    private LazyOptional<PlayerData> handle = LazyOptional.of(() -> data);

    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
        // Any other capability gets an empty optional; side is ignored, so every side sees the
        // same data.
        return CAPABILITY.orEmpty(capability, handle);
    }

    /**
     * Ends the handle, so holders of it see it empty once the player entity is gone. The next
     * handle wraps the same data: PlayerEvent.Clone revives the old player's capabilities to copy
     * it, and an ended handle would read as empty there.
     */
    public void invalidate() {
        // Holders of the old handle see it empty from here on; only handles taken after this call
        // reach the data.
        handle.invalidate();
        handle = LazyOptional.of(() -> data);
    }

    @Override
    public CompoundTag serializeNBT() {
        // Only data is saved; the handle's state is not part of the tag.
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.deserializeNBT(tag);
    }
}
