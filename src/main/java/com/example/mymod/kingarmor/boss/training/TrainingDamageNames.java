/*
 * Works out which weapon, skill or effect a hit on a training target came from, and returns a
 * language-independent id plus a display name. resolve() tries sources from most to least
 * specific: an open TrainingDamageContext scope for the owner, a mark on the direct or causing
 * entity, a marked lightning bolt near the target, the damage type, a projectile's entity type,
 * and finally the owner's main-hand item. Ids found through scopes or marks go through known(),
 * which swaps in a translation key from KNOWN when one exists.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrainingDamageNames {
       /**
        * Every key here is the id prefixed with "training.damage.", except the two "skill." ids,
        * which drop that prefix, so "skill.kersain.causality" becomes
        * "training.damage.kersain.causality". Map.ofEntries throws on a duplicate id when the
        * class is initialised, so each id may appear once; ids missing from the map still resolve,
        * but show as raw text.
        */
       private static final Map<String, String> KNOWN = Map.ofEntries(
                     Map.entry("skill.baoshi.requital", "training.damage.baoshi.requital"),
                     Map.entry("guanlan.slash.1", "training.damage.guanlan.slash.1"),
                     Map.entry("guanlan.slash.2", "training.damage.guanlan.slash.2"),
                     Map.entry("guanlan.slash.3", "training.damage.guanlan.slash.3"),
                     Map.entry("guanlan.counter", "training.damage.guanlan.counter"),
                     Map.entry("guanlan.heaven", "training.damage.guanlan.heaven"),
                     Map.entry("skill.kersain.causality", "training.damage.kersain.causality"),
                     Map.entry("victory.sweep", "training.damage.victory.sweep"),
                     Map.entry("victory.holy_wave", "training.damage.victory.holy_wave"),
                     Map.entry("victory.ultimate", "training.damage.victory.ultimate"),
                     Map.entry("victory.ultimate.physical", "training.damage.victory.ultimate.physical"),
                     Map.entry("victory.ultimate.magic", "training.damage.victory.ultimate.magic"),
                     Map.entry("victory.scar", "training.damage.victory.scar"),
                     Map.entry("celestial_rift.combo.1", "training.damage.celestial_rift.combo.1"),
                     Map.entry("celestial_rift.combo.2", "training.damage.celestial_rift.combo.2"),
                     Map.entry("celestial_rift.combo.3", "training.damage.celestial_rift.combo.3"),
                     Map.entry("celestial_rift.combo.4", "training.damage.celestial_rift.combo.4"),
                     Map.entry("celestial_rift.dimensional", "training.damage.celestial_rift.dimensional"),
                     Map.entry("celestial_rift.dimensional.physical", "training.damage.celestial_rift.dimensional.physical"),
                     Map.entry("celestial_rift.dimensional.magic", "training.damage.celestial_rift.dimensional.magic"),
                     Map.entry("celestial_rift.dimensional.burst", "training.damage.celestial_rift.dimensional.burst"),
                     Map.entry("celestial_rift.shadow", "training.damage.celestial_rift.shadow"),
                     Map.entry("ying_jie.combo.1", "training.damage.ying_jie.combo.1"),
                     Map.entry("ying_jie.combo.2", "training.damage.ying_jie.combo.2"),
                     Map.entry("ying_jie.combo.3", "training.damage.ying_jie.combo.3"),
                     Map.entry("ying_jie.combo.4", "training.damage.ying_jie.combo.4"),
                     Map.entry("ying_jie.falling_star", "training.damage.ying_jie.falling_star"),
                     Map.entry("ying_jie.bing_jie", "training.damage.ying_jie.bing_jie"),
                     Map.entry("ying_jie.xuandu", "training.damage.ying_jie.xuandu"),
                     Map.entry("ying_jie.xuandu.impact", "training.damage.ying_jie.xuandu.impact"),
                     Map.entry("ying_jie.daluo", "training.damage.ying_jie.daluo"),
                     Map.entry("ying_jie.daluo.traverse", "training.damage.ying_jie.daluo.traverse"),
                     Map.entry("ying_jie.daluo.arrival", "training.damage.ying_jie.daluo.arrival"),
                     Map.entry("ying_jie.daluo.direct", "training.damage.ying_jie.daluo.direct"),
                     Map.entry("ying_jie.daluo.rain", "training.damage.ying_jie.daluo.rain"),
                     Map.entry("ying_jie.daluo.tribulation", "training.damage.ying_jie.daluo.tribulation"),
                     Map.entry("ying_jie.daluo.return", "training.damage.ying_jie.daluo.return"),
                     Map.entry("golden_rush.hymn", "training.damage.golden_rush.hymn"),
                     Map.entry("golden_rush.dash", "training.damage.golden_rush.dash"),
                     Map.entry("golden_rush.dash.physical", "training.damage.golden_rush.dash.physical"),
                     Map.entry("golden_rush.dash.brand", "training.damage.golden_rush.dash.brand"),
                     Map.entry("golden_rush.pursuit", "training.damage.golden_rush.pursuit"),
                     Map.entry("celestial_downfall.obliteration", "training.damage.celestial_downfall.obliteration"),
                     Map.entry("celestial_downfall.obliteration.physical", "training.damage.celestial_downfall.obliteration.physical"),
                     Map.entry("celestial_downfall.obliteration.true", "training.damage.celestial_downfall.obliteration.true"),
                     Map.entry("ochokochi.war_stomp", "training.damage.ochokochi.war_stomp"),
                     Map.entry("ochokochi.shockwave", "training.damage.ochokochi.shockwave"),
                     Map.entry("superlight.light_arrow", "training.damage.superlight.light_arrow"),
                     Map.entry("superlight.chain", "training.damage.superlight.chain"),
                     Map.entry("superlight.teleport_impact", "training.damage.superlight.teleport_impact"),
                     Map.entry("thunder_trident.impact", "training.damage.thunder_trident.impact"),
                     Map.entry("thunder_trident.impact.wave", "training.damage.thunder_trident.impact.wave"),
                     Map.entry("thunder_trident.impact.direct", "training.damage.thunder_trident.impact.direct"),
                     Map.entry("thunder_trident.explosion", "training.damage.thunder_trident.explosion"),
                     Map.entry("thunder_trident.lightning", "training.damage.thunder_trident.lightning"),
                     Map.entry("tianshu.l1", "training.damage.tianshu.l1"),
                     Map.entry("tianshu.l2", "training.damage.tianshu.l2"),
                     Map.entry("tianshu.r", "training.damage.tianshu.r"),
                     Map.entry("tianshu.r1", "training.damage.tianshu.r1"),
                     Map.entry("tianshu.r2", "training.damage.tianshu.r2"),
                     Map.entry("tianshu.r3", "training.damage.tianshu.r3"),
                     Map.entry("tianshu.r4", "training.damage.tianshu.r4"),
                     Map.entry("tianshu.guardian", "training.damage.tianshu.guardian"),
                     Map.entry("tianshu.guardian.physical", "training.damage.tianshu.guardian.physical"),
                     Map.entry("tianshu.guardian.magic", "training.damage.tianshu.guardian.magic"),
                     Map.entry("tianshu.formation", "training.damage.tianshu.formation"),
                     Map.entry("tianshu.formation.physical", "training.damage.tianshu.formation.physical"),
                     Map.entry("tianshu.formation.magic", "training.damage.tianshu.formation.magic"),
                     Map.entry("tianshu.formation.resonance", "training.damage.tianshu.formation.resonance"),
                     Map.entry("tianshu.execution", "training.damage.tianshu.execution"),
                     Map.entry("tianshu.exorcising_formation", "training.damage.tianshu.exorcising_formation"));

       private TrainingDamageNames() {
       }

       /**
        * owner must not be null, since its UUID is read first; a null target only skips the
        * lightning lookup. The first step that matches returns, so an explicit scope wins even
        * when the hit also came from a marked projectile.
        */
       public static Resolved resolve(DamageSource source, ServerPlayer owner, LivingEntity target) {
              String explicit = TrainingDamageContext.current(owner.m_20148_());
              if (!explicit.isBlank()) {
                     return known(explicit);
              }

              // The direct entity is checked before the causing entity, so a mark on a projectile
              // takes priority over a mark on whoever fired it.
              Entity direct = source.m_7640_();
              String entitySource = TrainingDamageContext.markedEntitySource(direct);
              if (entitySource.isBlank()) {
                     entitySource = TrainingDamageContext.markedEntitySource(source.m_7639_());
              }
              if (!entitySource.isBlank()) {
                     return known(entitySource);
              }

              // A damage type held without a registry key gives null here, which skips both
              // damage-type steps below.
              ResourceLocation damageType = source.m_269150_().m_203543_()
                            .map(typeKey -> typeKey.m_135782_())
                            .orElse(null);
              // Lightning bolts carry no direct source, so look for a marked bolt near the target
              if (damageType != null && damageType.equals(DamageTypes.f_268450_.m_135782_())) {
                     String nearbyLightning = markedNearbyLightning(target);
                     if (!nearbyLightning.isBlank()) {
                            return known(nearbyLightning);
                     }
              }
              // Damage types in the mod's own namespace are always named by type; types from other
              // namespaces are named that way only when the source has neither a causing nor a
              // direct entity.
              if (damageType != null && (damageType.m_135827_().equals("fantasyweapons") ||
                            source.m_7639_() == null && source.m_7640_() == null)) {
                     // For example a mod type with path "holy" gives id
                     // "damage_type.fantasyweapons.holy" and key "training.damage_type.holy",
                     // while "minecraft:fall" with no entities gives id
                     // "damage_type.minecraft.fall" and key "training.damage_type.minecraft.fall".
                     String id = "damage_type." + damageType.m_135827_() + "." + damageType.m_135815_();
                     String key = damageType.m_135827_().equals("fantasyweapons")
                                   ? "training.damage_type." + damageType.m_135815_()
                                   : "training.damage_type.minecraft." + damageType.m_135815_();
                     return new Resolved(id, Component.m_237115_(key));
              }
              // Only projectiles whose entity type is registered under the mod's namespace get
              // their own name; any other projectile falls through to the held-item step.
              if (direct instanceof Projectile) {
                     ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
                     if (entityId != null && entityId.m_135827_().equals("fantasyweapons")) {
                            // An entity type with path "light_arrow" yields id
                            // "projectile.light_arrow" and key "training.projectile.light_arrow".
                            String id = "projectile." + entityId.m_135815_();
                            return new Resolved(id,
                                          Component.m_237115_("training.projectile." + entityId.m_135815_()));
                     }
              }

              // Uses whatever the owner holds at the moment of the hit, which can differ from the
              // item that fired a projectile earlier; the name shown is the stack's display name.
              ItemStack weapon = owner.m_21205_();
              ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
              if (itemId != null && itemId.m_135827_().equals("fantasyweapons")) {
                     return new Resolved("item." + itemId.m_135815_(), weapon.m_41786_());
              }
              // Reached for any hit that no step above could attribute, including vanilla damage
              // types that have an entity attached.
              return new Resolved("generic", Component.m_237115_("training.damage.generic"));
       }

       /**
        * Searches the target's bounding box grown by 4 blocks on every side and returns the first
        * marked bolt the level query yields, or "" if none is marked; when several marked bolts
        * are in range, the query's order decides which one wins.
        */
       private static String markedNearbyLightning(LivingEntity target) {
              if (target == null) {
                     return "";
              }
              for (LightningBolt lightning : target.m_9236_().m_45976_(LightningBolt.class,
                            target.m_20191_().m_82400_(4.0))) {
                     String sourceId = TrainingDamageContext.markedEntitySource(lightning);
                     if (!sourceId.isBlank()) {
                            return sourceId;
                     }
              }
              return "";
       }

       /**
        * An id missing from KNOWN becomes a plain-text component of the id itself rather than an
        * error, so a new source id works before it is added to the map.
        */
       public static Resolved known(String id) {
              String key = KNOWN.get(id);
              return new Resolved(id, key == null ? Component.m_237113_(id) : Component.m_237115_(key));
       }

       /**
        * id does not depend on language, so it can serve as a grouping key; name is the component
        * for display.
        */
       public record Resolved(String id, Component name) {
       }
}
