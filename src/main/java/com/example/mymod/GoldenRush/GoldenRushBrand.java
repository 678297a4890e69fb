package com.example.mymod.GoldenRush;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The dash brand: a target struck by a dash carries its owner's brand for 100 ticks (as long as
 * the client shows it), kept per owner in the target's persistent data.
 */
public final class GoldenRushBrand {
    private static final String BRAND_KEY = "fantasyweapons:golden_rush_brands";
    public static final int BRAND_TICKS = 100;

    private GoldenRushBrand() {
    }

    public static boolean isActive(LivingEntity target, UUID ownerId, long gameTime) {
        CompoundTag brands = target.getPersistentData().m_128469_(BRAND_KEY);
        String key = ownerId.toString();
        // Active only strictly before the stored end. A brand applied at 1000 holds through 1099.
        return brands.m_128441_(key) && gameTime < brands.m_128454_(key);
    }

    /** Brands the target until gameTime + BRAND_TICKS, dropping other owners' expired brands. */
    public static void apply(LivingEntity target, ServerPlayer owner, long gameTime) {
        CompoundTag brands = target.getPersistentData().m_128469_(BRAND_KEY);
        // The keys are copied first because entries are removed while looping.
        for (String key : brands.m_128431_().toArray(new String[0])) {
            if (brands.m_128454_(key) <= gameTime) {
                brands.m_128473_(key);
            }
        }
        // A brand this owner already holds is overwritten, which restarts the full 100 ticks.
        brands.m_128356_(owner.m_20148_().toString(), gameTime + BRAND_TICKS);
        // Puts the compound back under its key, so the brands are stored whether or not the tag
        // read above was already held there.
        target.getPersistentData().m_128365_(BRAND_KEY, brands);
    }
}
