/*
 * Declares fixed resource keys for the mod's damage types, each pairing the damage type registry
 * with an id in the fantasyweapons namespace. A key only names an entry. Looking one up yields a
 * DamageType only if the registry holds an entry with that id, so each id here has to match a
 * registered damage type.
 */
package com.example.mymod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Holds constants only. The keys are built once when the class initializes and compare equal to
 * any other key made from the same registry and id.
 */
public class ModDamageSources {
    public static final ResourceKey<DamageType> OCHOKOCHI_TOLL = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ochokochi_toll"));

    public static final ResourceKey<DamageType> CELESTIAL_JUDGMENT = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "celestial_judgment"));

    public static final ResourceKey<DamageType> BING_JIE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "bing_jie"));

    public static final ResourceKey<DamageType> TRIBULATION_LIGHTNING = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "tribulation_lightning"));

    public static final ResourceKey<DamageType> GOLDEN_RUSH = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "golden_rush"));

    public static final ResourceKey<DamageType> GOLDEN_RUSH_HYMN = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "golden_rush_hymn"));

    /**
     * The YING_JIE keys, like the TIANSHU ones below, come as three ids that differ only in their
     * physical, magic and true suffix, so each variant is a separate damage type.
     */
    public static final ResourceKey<DamageType> YING_JIE_PHYSICAL = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ying_jie_physical"));
    public static final ResourceKey<DamageType> YING_JIE_MAGIC = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ying_jie_magic"));
    public static final ResourceKey<DamageType> YING_JIE_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ying_jie_true"));

    public static final ResourceKey<DamageType> VICTORY_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "victory_true"));

    public static final ResourceKey<DamageType> TIANSHU_PHYSICAL = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "tianshu_physical"));
    public static final ResourceKey<DamageType> TIANSHU_MAGIC = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "tianshu_magic"));
    public static final ResourceKey<DamageType> TIANSHU_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "tianshu_true"));
}
