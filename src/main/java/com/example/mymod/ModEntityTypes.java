/*
 * Declares the mod's entity types in a deferred register under the fantasyweapons namespace. Each
 * field pairs a registry name with a supplier that builds the type from a constructor reference, a
 * MobCategory and a chain of builder calls, ending in m_20712_ with the same name string. The
 * suppliers do not run when this class loads. The types exist only after ENTITY_TYPES is attached
 * to the mod event bus and the registry event fires, and the RegistryObject fields are the handles
 * the rest of the mod reads them through. Projectiles come first, then the gentleman and kingarmor
 * entities.
 */
package com.example.mymod;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityTypes {
    /**
     * Calling get() on any field below before registration has run fails, so code that needs one
     * of these EntityType values must run after registry setup.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "fantasyweapons");

    /**
     * The explicit type argument on m_20704_ fixes the builder's type so the built type matches
     * the field's declared EntityType. The trident passes 80 to m_20702_, well above the 12 to 64
     * used by the other projectiles.
     */
    public static final RegistryObject<EntityType<ThunderTridentEntity>> THUNDER_TRIDENT_ENTITY = ENTITY_TYPES.register("thunder_trident_entity",
            () -> EntityType.Builder.<ThunderTridentEntity>m_20704_(ThunderTridentEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(80)
                    .m_20717_(1)
                    .m_20712_("thunder_trident_entity"));
    public static final RegistryObject<EntityType<YingJieProjectile>> YING_JIE_PROJECTILE = ENTITY_TYPES.register("ying_jie_projectile",
            () -> EntityType.Builder.<YingJieProjectile>m_20704_(YingJieProjectile::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("ying_jie_projectile"));

    /**
     * The two arrow types use smaller float pairs than the other projectiles, 0.3 and 0.2 against
     * 0.5 or more, and share 64 for m_20702_.
     */
    public static final RegistryObject<EntityType<LightArrowEntity>> LIGHT_ARROW = ENTITY_TYPES.register("light_arrow",
            () -> EntityType.Builder.<LightArrowEntity>m_20704_(LightArrowEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("light_arrow"));

    public static final RegistryObject<EntityType<CelestialArrowEntity>> CELESTIAL_ARROW = ENTITY_TYPES.register("celestial_arrow",
            () -> EntityType.Builder.<CelestialArrowEntity>m_20704_(CelestialArrowEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("celestial_arrow"));

    public static final RegistryObject<EntityType<GoldenSpearEntity>> GOLDEN_SPEAR = ENTITY_TYPES.register("golden_spear",
            () -> EntityType.Builder.<GoldenSpearEntity>m_20704_(GoldenSpearEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("golden_spear"));

    /**
     * Same chain as the other projectiles, with a 0.65 pair and 16 for m_20702_.
     */
    public static final RegistryObject<EntityType<XuanDuSpearEntity>> XUAN_DU_SPEAR = ENTITY_TYPES.register("xuan_du_spear",
            () -> EntityType.Builder.<XuanDuSpearEntity>m_20704_(XuanDuSpearEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 0.65F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_("xuan_du_spear"));

    /**
     * From here on, each entry except TRAINING_DUMMY adds m_20719_ to its chain, which none of the
     * projectile types above call.
     */
    public static final RegistryObject<EntityType<GentlemanKnightEntity>> GENTLEMAN_KNIGHT = ENTITY_TYPES.register("gentleman_knight",
            () -> EntityType.Builder.<GentlemanKnightEntity>m_20704_(GentlemanKnightEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 2.3F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("gentleman_knight"));

    public static final RegistryObject<EntityType<GentlemanSteedEntity>> GENTLEMAN_STEED = ENTITY_TYPES.register("gentleman_steed",
            () -> EntityType.Builder.<GentlemanSteedEntity>m_20704_(GentlemanSteedEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.4F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("gentleman_steed"));

    /**
     * Same float pair as GENTLEMAN_STEED; only the value passed to m_20702_ differs, 10 against
     * 16.
     */
    public static final RegistryObject<EntityType<ChosenSteedEntity>> CHOSEN_STEED = ENTITY_TYPES.register("chosen_steed",
            () -> EntityType.Builder.<ChosenSteedEntity>m_20704_(ChosenSteedEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.4F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("chosen_steed"));

    /**
     * The only entry to pass 20 to m_20717_. Every other entry that calls it passes 1, except
     * TRAINING_DUMMY, which passes 3.
     */
    public static final RegistryObject<EntityType<DulcineaDaisEntity>> DULCINEA_DAIS = ENTITY_TYPES.register("dulcinea_dais",
            () -> EntityType.Builder.<DulcineaDaisEntity>m_20704_(DulcineaDaisEntity::new, MobCategory.MISC)
                    .m_20699_(3.0F, 2.0F)
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("dulcinea_dais"));

    /**
     * STATUE and the four MONSTER gentleman types after it leave out m_20717_, so the builder
     * keeps whatever default it starts with for that setting.
     */
    public static final RegistryObject<EntityType<GentlemanStatueEntity>> GENTLEMAN_STATUE = ENTITY_TYPES.register("gentleman_statue",
            () -> EntityType.Builder.<GentlemanStatueEntity>m_20704_(GentlemanStatueEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 2.6F)
                    .m_20702_(16)
                    .m_20719_()
                    .m_20712_("gentleman_statue"));

    /**
     * The first entry in MONSTER rather than MISC. ELITE, PILGRIM, BELL_PRIEST, WINDMILL,
     * NEW_KING_BOSS and OLD_KINGDOM_LEGION all use that category.
     */
    public static final RegistryObject<EntityType<GentlemanEliteEntity>> GENTLEMAN_ELITE = ENTITY_TYPES.register("gentleman_elite",
            () -> EntityType.Builder.<GentlemanEliteEntity>m_20704_(GentlemanEliteEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.7F)
                    .m_20702_(12)
                    .m_20719_()
                    .m_20712_("gentleman_elite"));

    public static final RegistryObject<EntityType<GentlemanPilgrimEntity>> GENTLEMAN_PILGRIM = ENTITY_TYPES.register("gentleman_pilgrim",
            () -> EntityType.Builder.<GentlemanPilgrimEntity>m_20704_(GentlemanPilgrimEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.7F)
                    .m_20702_(12)
                    .m_20719_()
                    .m_20712_("gentleman_pilgrim"));

    public static final RegistryObject<EntityType<GentlemanBellPriestEntity>> GENTLEMAN_BELL_PRIEST = ENTITY_TYPES.register("gentleman_bell_priest",
            () -> EntityType.Builder.<GentlemanBellPriestEntity>m_20704_(GentlemanBellPriestEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.75F, 2.6F)
                    .m_20702_(12)
                    .m_20719_()
                    .m_20712_("gentleman_bell_priest"));

    /**
     * Has the largest second float in the register at 3.8, while DULCINEA_DAIS has the largest
     * first float at 3.0.
     */
    public static final RegistryObject<EntityType<GentlemanWindmillEntity>> GENTLEMAN_WINDMILL = ENTITY_TYPES.register("gentleman_windmill",
            () -> EntityType.Builder.<GentlemanWindmillEntity>m_20704_(GentlemanWindmillEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.9F, 3.8F)
                    .m_20702_(12)
                    .m_20719_()
                    .m_20712_("gentleman_windmill"));

    public static final RegistryObject<EntityType<NewKingBossEntity>> NEW_KING_BOSS = ENTITY_TYPES.register("new_king_boss",
            () -> EntityType.Builder.<NewKingBossEntity>m_20704_(NewKingBossEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.0F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("new_king_boss"));

    /**
     * OLD_KINGDOM_LEGION and EXPEDITION_LEGION share every builder argument and differ only in
     * category, MONSTER here and CREATURE below, so any code that treats those categories
     * differently will treat the two apart.
     */
    public static final RegistryObject<EntityType<OldKingdomLegionEntity>> OLD_KINGDOM_LEGION = ENTITY_TYPES.register("old_kingdom_legion",
            () -> EntityType.Builder.<OldKingdomLegionEntity>m_20704_(OldKingdomLegionEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.60F, 1.99F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("old_kingdom_legion"));

    public static final RegistryObject<EntityType<ExpeditionLegionEntity>> EXPEDITION_LEGION = ENTITY_TYPES.register("expedition_legion",
            () -> EntityType.Builder.<ExpeditionLegionEntity>m_20704_(ExpeditionLegionEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.60F, 1.99F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("expedition_legion"));

    /**
     * Calls m_20716_ in place of the m_20719_ used by the other non-projectile entries, and passes
     * 3 to m_20717_.
     */
    public static final RegistryObject<EntityType<TrainingDummyEntity>> TRAINING_DUMMY = ENTITY_TYPES.register("training_dummy",
            () -> EntityType.Builder.<TrainingDummyEntity>m_20704_(TrainingDummyEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 2.1F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20716_()
                    .m_20712_("training_dummy"));
}
