/*
 * Strengthens mobs as they join a level, outside dungeon dimensions and boss-faction entities, and
 * only when level.m_5776_() is false and level.m_6106_().m_5466_() is true. Mobs of two entity
 * types get a fixed max health. Once m_46468_ passes 48000, some mob types get a chance at random
 * armour, a main-hand item and protection enchantments, and zombies get a full heal plus a higher
 * reinforcement chance. Every monster except creepers also gains a target goal against skeletons
 * tagged IsRoyalPatrol. Each armour piece goes through armCreature, createRandomArmorPiece and
 * enchantArmorRandomly in turn.
 */
package com.example.mymod.event;

import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.kingarmor.boss.BossFactionEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class HardcoreMobEnhancer {

    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        if (level.m_5776_() || !level.m_6106_().m_5466_() || DungeonDimensions.isDungeon(level)
                || event.getEntity() instanceof BossFactionEntity) {
            return;
        }

        if (event.getEntity() instanceof Mob mob) {
            EntityType<?> type = mob.m_6095_();
            // This returns from the whole handler, so tagged guards also skip the royal-patrol
            // target goal added below.
            if (mob.getPersistentData().m_128471_("IsKingGuard")) {
                return;
            }
            if (type == EntityType.f_20565_) {
                AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
                // Set only when the base value differs, so a mob already at 1024 is left alone on
                // later joins instead of having m_21153_ called again.
                if (maxHealth != null && maxHealth.m_22115_() != 1024.0D) {
                    maxHealth.m_22100_(1024.0D);
                    mob.m_21153_(1024.0F);
                }
            } else if (type == EntityType.f_20563_) {
                AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
                // Same rule for type f_20563_ with 100.
                if (maxHealth != null && maxHealth.m_22115_() != 100.0D) {
                    maxHealth.m_22100_(100.0D);
                    mob.m_21153_(100.0F);
                }
            }

            // The listed types are armed when m_46468_ exceeds 48000 and one draw from the mob's
            // RandomSource is below 0.75f; other mobs are never armed here.
            if (level.m_46468_() > 48000
                    && (mob instanceof Zombie
                    || mob instanceof Skeleton
                    || mob instanceof ZombifiedPiglin
                    || mob instanceof Stray
                    || mob instanceof Husk
                    || mob instanceof Piglin
                    || mob instanceof WitherSkeleton
                    || mob instanceof ZombieVillager
                    || mob instanceof Drowned
                    || mob instanceof Vindicator
                    || mob instanceof PiglinBrute
                    || mob instanceof Pillager
                    || mob instanceof Witch)) {
                if (mob.m_217043_().m_188501_() < 0.75f) {
                    armCreature(mob, level);
                }
            }

            if (mob instanceof Zombie zombie && zombie.m_9236_().m_46468_() > 48000) {
                AttributeInstance maxHealth = zombie.m_21051_(Attributes.f_22276_);
                // Only zombies whose max health exceeds 20 are touched: m_21153_ gets the full max
                // value and the reinforcement chance rises by 0.1, capped at 1, so 0.05 becomes
                // 0.15 and 0.95 becomes 1.0.
                if (maxHealth != null && maxHealth.m_22115_() > 20.0D) {
                    zombie.m_21153_((float) maxHealth.m_22115_());
                    AttributeInstance reinforcementChance = zombie.m_21051_(Attributes.f_22287_);
                    if (reinforcementChance != null) {
                        double currentChance = reinforcementChance.m_22115_();
                        reinforcementChance.m_22100_(Math.min(1.0D, currentChance + 0.1D));
                    }
                }
            }
        }

        if (event.getEntity() instanceof Monster monster) {
            if (monster instanceof Creeper) {
                return;
            }
            // Added at priority 3, with a predicate that accepts only skeletons whose persistent
            // data has IsRoyalPatrol set.
            monster.f_21346_.m_25352_(
                    3,
                    new NearestAttackableTargetGoal<>(
                            monster,
                            Skeleton.class,
                            10,
                            true,
                            false,
                            target -> target.getPersistentData().m_128471_("IsRoyalPatrol")
                    )
            );
        }
    }

    private static void armCreature(Mob mob, Level level) {
        RandomSource random = mob.m_217043_();
        // Each armour-type slot gets its own draw below 0.5f; non-armour slots consume no draw
        // because the type check short-circuits first.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && random.m_188501_() < 0.5f) {
                ItemStack armorPiece = createRandomArmorPiece(slot, random);
                enchantArmorRandomly(armorPiece, random, level);
                mob.m_8061_(slot, armorPiece);
                mob.m_21409_(slot, 0.0f);
            }
        }
        // Given only when m_21205_().m_41619_() holds and a further draw is below 0.4f; the draw
        // is skipped when the first test fails.
        if (mob.m_21205_().m_41619_() && random.m_188501_() < 0.4f) {
            ItemStack sword = new ItemStack(Items.f_42383_);
            mob.m_8061_(EquipmentSlot.MAINHAND, sword);
            mob.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        }
    }

    private static ItemStack createRandomArmorPiece(EquipmentSlot slot, RandomSource random) {
        // One draw below 0.3f picks the first item of each slot's pair, for all four armour slots
        // alike; slots outside the four cases yield ItemStack.f_41583_.
        boolean isDiamond = random.m_188501_() < 0.3f;
        return switch (slot) {
            case HEAD -> new ItemStack(isDiamond ? Items.f_42472_ : Items.f_42468_);
            case CHEST -> new ItemStack(isDiamond ? Items.f_42473_ : Items.f_42469_);
            case LEGS -> new ItemStack(isDiamond ? Items.f_42474_ : Items.f_42470_);
            case FEET -> new ItemStack(isDiamond ? Items.f_42475_ : Items.f_42471_);
            default -> ItemStack.f_41583_;
        };
    }

    private static void enchantArmorRandomly(ItemStack armor, RandomSource random, Level level) {
        Registry<Enchantment> enchantmentRegistry = level.m_9598_().m_175515_(Registries.f_256762_);
        Enchantment protectionEnchantment = enchantmentRegistry.m_7745_(new ResourceLocation("minecraft", "protection"));
        // If the registry has no protection entry the armour stays unenchanted.
        if (protectionEnchantment == null) {
            return;
        }
        // Traced by value: choice 0 to 3 adds nothing, 4 to 6 passes 1, 7 or 8 passes 2, and 9 or
        // more passes 4 to m_41663_ with the protection enchantment.
        int choice = random.m_188503_(10);
        if (choice >= 4) {
            if (choice < 7) {
                armor.m_41663_(protectionEnchantment, 1);
            } else if (choice < 9) {
                armor.m_41663_(protectionEnchantment, 2);
            } else {
                armor.m_41663_(protectionEnchantment, 4);
            }
        }
    }
}
