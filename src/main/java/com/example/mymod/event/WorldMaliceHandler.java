/*
 * Raises hostile mobs' health, damage and speed by one server-wide level from 0 to 3, and may add
 * one copy of each. onServerTick recomputes that shared level on every 1200th counted tick as the
 * highest number of three advancements held by any online player, and forces it to 0 when the
 * server's m_7035_ check is false. onEntitySpawn reads the level for each joining mob, skips
 * excluded ones, applies attribute modifiers and rolls once for an extra copy, marking the mob in
 * persistent data so it never rolls again. A level change only affects mobs that join afterwards.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.GentlemanArena;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 世界恶意（World Malice）事件处理器
 * 
 * 机制：
 * 1. 监听服务端 Tick，每隔 1 分钟（1200 ticks）检查一次全服玩家的进度。
 * 2. 根据达成的进度数量确定当前的“近期恶意”等级 (0-3级)。
 * 3. 拦截新生成的敌对生物，根据当前等级给予强化（血量、伤害、速度），并有几率生出额外的伴生怪物。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WorldMaliceHandler {

    // 全服共享的当前近期恶意等级
    private static int currentMaliceLevel = 0;

    public static int getCurrentMaliceLevel() {
        return currentMaliceLevel;
    }

    /**
     * Accepts any int; the next counted server tick overwrites it with the recomputed value.
     */
    public static void setCurrentMaliceLevel(int level) {
        currentMaliceLevel = level;
    }

    // 定义活跃的怪物属性Modifier UUID
    private static final UUID MALICE_HEALTH_UUID = UUID.fromString("4d1259bc-dfd7-1092-8fbf-1a358234c84f");
    /**
     * Fixed UUIDs let applyMaliceBuffs find and remove its own earlier modifiers before adding new
     * ones, so a mob that joins a level again is not buffed twice.
     */
    private static final UUID MALICE_DAMAGE_UUID = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");
    private static final UUID MALICE_SPEED_UUID = UUID.fromString("24c09c76-c623-4ac9-725c-bccb26b55284");

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so the 1200 check runs once per server tick rather than once
        // per phase.
        if (event.phase != TickEvent.Phase.END) return;

        // 每隔 1 分钟 (1200 ticks) 结算一次
        if (event.getServer().m_129921_() % 1200 != 0) return;

        // When m_7035_ is false the level is held at 0, which also makes onEntitySpawn return at
        // once for every mob.
        if (!event.getServer().m_7035_()) {
            if (currentMaliceLevel != 0) {
                currentMaliceLevel = 0;
            }
            return;
        }

        // Starting at 0 means that with no players online the level falls back to 0.
        int maxLevel = 0;

        // 遍历所有在线玩家，取当前达成进度的最大值作为全服基准
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Each player scores 0 to 3. Example: one player holds starlight_full and ascendancy
            // (2) and another only new_king (1), so the level becomes 2.
            int playerLevel = 0;
            if (AdvancementHelper.hasAdvancement(player, "starlight_full")) playerLevel++;
            if (AdvancementHelper.hasAdvancement(player, "new_king")) playerLevel++;
            if (AdvancementHelper.hasAdvancement(player, "ascendancy")) playerLevel++;
            if (playerLevel > maxLevel) maxLevel = playerLevel;
        }

        if (maxLevel != currentMaliceLevel) {
            currentMaliceLevel = maxLevel;
        }
    }

    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        // Stops when the level's m_5776_ check is true or the malice level is 0.
        if (event.getLevel().m_5776_() || currentMaliceLevel == 0) return;

        if (event.getEntity() instanceof Mob mob) {
            if (isExcluded(mob)) return;

            // 1. 强化属性：血量、速度、伤害
            applyMaliceBuffs(mob, currentMaliceLevel);

            // 2. 额外实体：基于当前怪物复制生成，额外生成的实体不再触发衍生
            if (!mob.getPersistentData().m_128471_("mymod:is_extra_spawn")) {
                // Example: level 1 gives 0.3, level 3 gives 0.1 + 0.6 = 0.7.
                float spawnChance = 0.1f + (0.2f * currentMaliceLevel); // 基础 10%，每级 +20%
                
                if (mob.m_217043_().m_188501_() < spawnChance) {
                    spawnExtraMob(mob);
                }
                // The flag is set whether or not a copy appeared, so the roll happens at most once
                // per mob; a copy carries the flag already, so when it joins it still gets the
                // buffs above but skips the roll.
                mob.getPersistentData().m_128379_("mymod:is_extra_spawn", true);
            }
        }
    }

    /**
     * Returns true for mobs left alone: those in the arena dimension, the five listed types, mobs
     * flagged IsKingGuard, animals, villagers and anything that is not a Monster. The dimension
     * check comes first.
     */
    private static boolean isExcluded(Mob mob) {
        // 排除绅士竞技场维度内的生物
        if (mob.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return true;

        EntityType<?> type = mob.m_6095_();
        // 排除特定实体类型
        if (type == EntityType.f_217015_ || type == EntityType.f_20563_ || type == EntityType.f_20496_ || 
            type == EntityType.f_20565_ || type == EntityType.f_20558_) {
            return true;
        }

        // 排除带有 IsKingGuard 标记的生物
        if (mob.getPersistentData().m_128471_("IsKingGuard")) return true;

        // 排除动物（马、驴、狼、兔子等）和村民
        if (mob instanceof Animal || mob instanceof Villager) return true;

        // 只强化敌对怪物
        if (!(mob instanceof Monster)) return true;

        return false;
    }

    /**
     * MULTIPLY_BASE adds level times the rate to the base value. Example: at level 2 a mob with
     * base health 20 gains 0.5 × 20 = 10 for 30 maximum, plus 16% base damage and 8% base speed.
     */
    private static void applyMaliceBuffs(Mob mob, int level) {
        if (level <= 0) return;

        // A mob without one of these attributes gets null for it; that attribute is skipped both
        // when removing and when adding.
        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        AttributeInstance attackDamage = mob.m_21051_(Attributes.f_22281_);
        AttributeInstance moveSpeed = mob.m_21051_(Attributes.f_22279_);

        // The share of health left is kept, so a damaged mob that joins again is not healed.
        float share = mob.m_21223_() / mob.m_21233_();
        // 先移除旧的 modifier，防止同一 UUID 重复添加
        if (maxHealth != null) maxHealth.m_22120_(MALICE_HEALTH_UUID);
        if (attackDamage != null) attackDamage.m_22120_(MALICE_DAMAGE_UUID);
        if (moveSpeed != null) moveSpeed.m_22120_(MALICE_SPEED_UUID);

        double healthBoost = 0.25 * level; // 每级 +25% 血量
        double damageBoost = 0.08 * level; // 每级 +8% 伤害
        double speedBoost = 0.04 * level;  // 每级 +4% 速度

        AttributeModifier healthMod = new AttributeModifier(MALICE_HEALTH_UUID, "World Malice Health", healthBoost, AttributeModifier.Operation.MULTIPLY_BASE);
        AttributeModifier dmgMod = new AttributeModifier(MALICE_DAMAGE_UUID, "World Malice Damage", damageBoost, AttributeModifier.Operation.MULTIPLY_BASE);
        AttributeModifier spdMod = new AttributeModifier(MALICE_SPEED_UUID, "World Malice Speed", speedBoost, AttributeModifier.Operation.MULTIPLY_BASE);

        if (maxHealth != null) {
            maxHealth.m_22125_(healthMod);
            // Raising max health does not raise current health, so it is scaled up to the same
            // share of the new maximum (full for a fresh spawn).
            mob.m_21153_(share * mob.m_21233_());
        }
        if (attackDamage != null) {
            attackDamage.m_22125_(dmgMod);
        }
        if (moveSpeed != null) {
            moveSpeed.m_22125_(spdMod);
        }
    }

    /**
     * Builds a new entity of the original's type, copies state from the original through m_20359_,
     * then shifts x and z each by m_188500_() * 2 - 1 while keeping y.
     */
    private static void spawnExtraMob(Mob originalMob) {
        Level level = originalMob.m_9236_();
        EntityType<?> type = originalMob.m_6095_();
        // If the type's factory returns something that is not a Mob, no copy is made.
        Entity newMob = type.m_20615_(level);
        
        if (newMob instanceof Mob newMobInstance) {
            newMobInstance.m_20359_(originalMob);
            RandomSource rand = originalMob.m_217043_();
            newMobInstance.m_6034_(
                originalMob.m_20185_() + rand.m_188500_() * 2.0 - 1.0,
                originalMob.m_20186_(),
                originalMob.m_20189_() + rand.m_188500_() * 2.0 - 1.0
            );
            // The flag is set before m_7967_ adds the copy, so the copy's own join event skips the
            // roll and cannot start a chain of copies.
            newMobInstance.getPersistentData().m_128379_("mymod:is_extra_spawn", true);
            level.m_7967_(newMobInstance);
        }
    }
}
