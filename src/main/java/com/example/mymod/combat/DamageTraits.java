/*
 * Tests whether a damage source belongs to the fantasyweapons unmitigable damage type tag; a null
 * source never does.
 */
package com.example.mymod.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTraits {
    public static final TagKey<DamageType> UNMITIGABLE = TagKey.m_203882_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "unmitigable"));

    private DamageTraits() {
    }

    public static boolean unmitigable(DamageSource source) {
        // The null check short-circuits, so the tag test never runs on a missing source.
        return source != null && source.m_269533_(UNMITIGABLE);
    }
}
