/*
 * Forge event handlers that give DivineBoots their powers. The powers are: no jump before boots
 * apotheosis; no fall distance, plus effects on nearby animals after long falls; periodic per-tick
 * bonuses; nearby creatures turning on monsters that hurt the wearer; a block-transforming rescue
 * from lethal damage; immunity from being targeted by listed creatures; and slow repair of armor
 * and the main hand. Each handler first checks for a DivineBoots item in the relevant player's
 * FEET slot. No handler keeps state. Two of them listen to the same PlayerTickEvent and run
 * independently of each other.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.doria.DoriaRelicEffectService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineBootsEventHandler {

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Skipped when the player has the f_35935_ ability flag or when m_21255_ returns true.
            if (!player.m_150110_().f_35935_ && !player.m_21255_()) {
                ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
                if (boots.m_41720_() instanceof DivineBoots && !DivineEquipmentContext.hasBootsApotheosis(player, boots)) {
                    // Only the vertical motion is zeroed: the jump loses its upward push but keeps
                    // its horizontal momentum; boots with apotheosis leave the jump alone.
                    player.m_20334_(player.m_20184_().f_82479_, 0.0D, player.m_20184_().f_82481_);
                }
            }
        }
    }

    /**
     * 玩家摔落事件：免除摔落傷害，高處落下時治療附近動物
     */
    @SubscribeEvent
    public static void onPlayerFall(LivingFallEvent event) {
        // The fall distance is removed for any fall while the boots are worn, not only for falls
        // over the threshold.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) {
            return;
        }

        // 完全免除摔落傷害
        float originalDistance = event.getDistance();
        // Zeroing the distance, instead of cancelling the event, lets the event go on;
        // originalDistance keeps the real value for the check below.
        event.setDistance(0.0f);

        // 如果摔落距離足夠高，觸發範圍效果
        if (originalDistance > 10.0f) {
            // The check is strictly greater than 10, so a fall of exactly 10.0 gets only the
            // distance removal and none of the area effects.
            Level level = player.m_9236_();
            BlockPos playerPos = player.m_20183_();

            // 播放落地音效
            level.m_5594_(null, playerPos, SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 0.7f, 0.5f);

            // 在伺服器端添加粒子效果
            if (level instanceof ServerLevel serverLevel) {
                // Particles are spawned only on the server side, while the m_5594_ call above runs
                // on either side.
                serverLevel.m_8767_(ParticleTypes.f_123813_,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        5, 1.0, 0.0, 1.0, 0.0);

                serverLevel.m_8767_(ParticleTypes.f_123750_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        10, 0.5, 0.5, 0.5, 0.1);
            }

            // 治療半徑8格範圍內的動物
            AABB area = player.m_20191_().m_82400_(8.0);
            List<Animal> nearbyAnimals = level.m_45976_(
                    Animal.class,
                    area
            );

            // Every Animal found in the area is handled, with no filter on taming or age.
            for (Animal animal : nearbyAnimals) {
                // 恢復5點生命值
                animal.m_5634_(5.0f);

                // Removing MobEffects.f_19617_ first lets the new instance, 200 long at amplifier
                // 0, replace any existing one instead of being merged with it.
                animal.m_21195_(MobEffects.f_19617_);
                animal.m_7292_(new MobEffectInstance(
                        MobEffects.f_19617_,
                        200,
                        0
                ));
            }
        }
    }

    /**
     * 站在地面時定期恢復生命和飽食度
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // There is no side check here, so the first block below runs on both client and server.
        Player player = event.player;
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // Both conditions must hold at once: m_20096_ must be true and f_19797_ must be a multiple
        // of 50, such as 50, 100 or 150; on those values a player for whom m_20096_ is false gets
        // nothing.
        if (player.m_20096_() && player.f_19797_ % 50 == 0) {
            player.m_5634_(1.0f);
            player.m_36324_().m_38707_(1, 0.1f);
        }

        // Server side only: while DoriaRelicEffectService unlocks the boots, both values on
        // m_36324_() are set back to 20 on every tick event.
        if (!player.m_9236_().f_46443_ && DoriaRelicEffectService.unlocksDivineBoots(player, boots)) {
            player.m_36324_().m_38705_(20);
            player.m_36324_().m_38717_(20.0f);
        }
    }

    /**
     * 當玩家被攻擊時，附近動物協助反擊
     */
    @SubscribeEvent
    public static void onPlayerAttacked(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) {
            return;
        }

        // 只在被敵對生物攻擊時觸發
        Entity attacker = event.getSource().m_7639_();
        // Only damage whose m_7639_ entity is a Monster counts; damage from other mobs, from
        // players, or with no such entity returns here.
        if (!(attacker instanceof Monster monster)) {
            return;
        }

        // 尋找附近所有動物
        Level level = player.m_9236_();
        AABB area = player.m_20191_().m_82400_(16.0); // 16格範圍內搜尋

        // Each type is queried on its own, so the list holds only these twelve creature types and
        // ignores any other Animal kinds nearby.
        List<LivingEntity> potentialAllies = new ArrayList<>();

        // 各種生物類型 (動物 + 友好怪物代表)
        potentialAllies.addAll(level.m_6443_(Wolf.class, area, wolf -> !wolf.m_21824_())); // 未馴服的野生狼
        potentialAllies.addAll(level.m_45976_(PolarBear.class, area)); // 北極熊
        potentialAllies.addAll(level.m_45976_(IronGolem.class, area)); // 鐵傀儡 (視為友好生物)
        potentialAllies.addAll(level.m_45976_(Goat.class, area)); // 山羊
        potentialAllies.addAll(level.m_45976_(Cat.class, area)); // 貓
        potentialAllies.addAll(level.m_45976_(Fox.class, area)); // 狐狸
        potentialAllies.addAll(level.m_45976_(Ocelot.class, area)); // 豹貓
        potentialAllies.addAll(level.m_45976_(Dolphin.class, area)); // 海豚
        potentialAllies.addAll(level.m_45976_(Axolotl.class, area)); // 美西螈
        potentialAllies.addAll(level.m_45976_(Pufferfish.class, area)); // 河豚
        potentialAllies.addAll(level.m_45976_(Panda.class, area)); // 熊貓
        // Bees count only when m_6784_() is 0 or less.
        potentialAllies.addAll(level.m_6443_(Bee.class, area, bee -> bee.m_6784_() <= 0)); // 未發怒的蜜蜂

        if (potentialAllies.isEmpty()) {
            return; // 附近沒有可用的動物盟友
        }

        // 讓所有動物以攻擊者為目標
        for (LivingEntity ally : potentialAllies) {
            // m_6710_ is called with the monster for each Mob in the list; the damage in the event
            // itself is left unchanged.
            if (ally instanceof Mob mobAlly) {
                mobAlly.m_6710_(monster);
            }
        }
    }


    /**
     * 致命傷害在特定條件下免疫
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // This check runs before the player and boots checks, so any entity for which
        // BaoshiLifeBridge.active holds is skipped entirely.
        if (BaoshiLifeBridge.active(event.getEntity())) return;
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) {
            return;
        }

        // 獲取即將受到的傷害
        float damage = event.getAmount();

        // 只處理致命傷害
        if (player.m_21223_() - damage <= 0) {
            // Reached only when the hit would take m_21223_ to zero or below, for example 4.0
            // minus 6.0 gives -2.0; a hit that leaves exactly 0 also counts.
            Level level = player.m_20193_();
            BlockPos playerPos = player.m_20183_();

            // 檢查周圍9x9x9區域的自然方塊
            int naturalBlockCount = 0;
            // The counting cube spans offsets -4 to 4 on each axis, so 9 x 9 x 9 = 729 positions
            // around the player's block.
            for (BlockPos pos : BlockPos.m_121940_(
                    playerPos.m_7918_(-4, -4, -4),
                    playerPos.m_7918_(4, 4, 4))) {

                BlockState state = level.m_8055_(pos);
                if (isNaturalBlock(state)) {
                    naturalBlockCount++;
                }
            }

            // 如果周圍有足夠的自然方塊，就替換周圍的自然方塊
            if (naturalBlockCount >= 6) {
                // Needs at least 6 counted blocks, or nothing is replaced and the lethal damage
                // goes through. The replacement cube spans -6 to 6, so 13 x 13 x 13 = 2197
                // positions, and listed blocks outside the counted area are replaced too. Each
                // becomes the default state of Blocks.f_50062_, set with flag 3, which updates
                // neighbours and notifies clients.
                for (BlockPos pos : BlockPos.m_121940_(
                        playerPos.m_7918_(-6, -6, -6),
                        playerPos.m_7918_(6, 6, 6))) {
                    BlockState state = level.m_8055_(pos);
                    if (isNaturalBlock(state)) {
                        level.m_7731_(pos, Blocks.f_50062_.m_49966_(), 3);
                    }
                }

                // 取消死亡傷害
                event.setAmount(0);
            }
        }
    }

    /**
     * 判斷方塊是否為自然方塊
     */
    private static boolean isNaturalBlock(BlockState state) {
        // Compares the block by identity against ten fixed Blocks constants, so any state of a
        // listed block counts.
        Block block = state.m_60734_();
        return block == Blocks.f_50069_ ||
                block == Blocks.f_50122_ ||
                block == Blocks.f_50228_ ||
                block == Blocks.f_50334_ ||
                block == Blocks.f_50440_ ||
                block == Blocks.f_50493_ ||
                block == Blocks.f_50546_ ||
                block == Blocks.f_50599_ ||
                block == Blocks.f_49994_ ||
                block == Blocks.f_50129_;
    }

    /**
     * 防止動物主動攻擊穿著神聖靴子的玩家
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // 檢查動物是否試圖將玩家設為目標
        if (event.getNewTarget() instanceof Player player) {
            // Runs for any entity choosing a player as its new target. Only eleven listed classes
            // are blocked. The list differs from the ally list above: it adds Llama and
            // TraderLlama and leaves out Cat, Ocelot and Axolotl.
            ItemStack boots = player.m_6844_(EquipmentSlot.FEET);

            // 檢查玩家是否穿著神聖靴子
            if (boots.m_41720_() instanceof DivineBoots) {
                // 檢查攻擊者是否為動物
                if (event.getEntity() instanceof Bee ||
                        event.getEntity() instanceof Dolphin ||
                        event.getEntity() instanceof Fox ||
                        event.getEntity() instanceof IronGolem ||
                        event.getEntity() instanceof Llama ||
                        event.getEntity() instanceof TraderLlama ||
                        event.getEntity() instanceof Panda ||
                        event.getEntity() instanceof Goat ||
                        event.getEntity() instanceof Pufferfish ||
                        event.getEntity() instanceof PolarBear ||
                        event.getEntity() instanceof Wolf ) {

                    // 阻止動物將穿著神聖靴子的玩家設為目標
                    event.setNewTarget(null);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDurabilityRepair(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // This handler gets the same PlayerTickEvent as onPlayerTick, but returns early in this
        // order: when off the server, when m_20096_ is false, when no boots are worn, and when
        // f_19797_ is off the 400 cadence.
        Level level = player.m_20193_();

        // 2. 只允許在「伺服器」端執行
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // 3. 檢查是否站在地面上
        if (!player.m_20096_()) {
            return;
        }

        // 4. 檢查腳上是否穿著 DivineBoots
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) {
            return;
        }

        // 5. 設定修復頻率（400 ticks = 20 秒）
        if (player.f_19797_ % 400 != 0) {
            return;
        }

        // 6. 定義需要修復的裝備槽位（全身）
        EquipmentSlot[] slots = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };

        // 遍歷所有欄位進行修復
        for (EquipmentSlot slot : slots) {
            // All four armor slots are visited, and any damaged, damageable item in them is
            // repaired, not only divine gear.
            ItemStack stack = player.m_6844_(slot);

            // 如果物品耐久受損且可被修復
            if (stack.m_41763_() && stack.m_41773_() > 0) {

                int maxDamage = stack.m_41776_();
                // The repair is 0.5% of maxDamage rounded up: 500 gives ceil(2.5) = 3 and 100
                // gives ceil(0.5) = 1.
                int repairAmount = (int) Math.ceil(maxDamage * 0.005);

                // 確保至少回復 1 點耐久
                if (repairAmount < 1) repairAmount = 1;

                // 安全執行修復
                int currentDamage = stack.m_41773_(); // 取得當前傷害值 (n)
                // For example, currentDamage 2 with repairAmount 3 gives -1, which the check below
                // clamps to 0.
                int newDamage = currentDamage - repairAmount; // 計算新傷害值 (n - ceil(nMax * 0.005))

                // 下限檢查：確保傷害值不會小於 0
                if (newDamage < 0) {
                    newDamage = 0;
                }

                stack.m_41721_(newDamage); // 設置新的傷害值
            }
        }

        // 7. 額外處理：主手物品 (Main Hand)
        ItemStack mainHand = player.m_21205_();
        // The main hand is not one of the four slots above, so it is repaired once per cycle with
        // the same formula; the off hand gets no repair.
        if (mainHand.m_41763_() && mainHand.m_41773_() > 0) {
            int maxDamage = mainHand.m_41776_();
            int repairAmount = (int) Math.ceil(maxDamage * 0.005);
            if (repairAmount < 1) repairAmount = 1;

            // 安全執行修復
            int currentDamage = mainHand.m_41773_();
            int newDamage = currentDamage - repairAmount;

            // 下限檢查
            if (newDamage < 0) {
                newDamage = 0;
            }

            mainHand.m_41721_(newDamage); // 設置新的傷害值
        }
    }
}
