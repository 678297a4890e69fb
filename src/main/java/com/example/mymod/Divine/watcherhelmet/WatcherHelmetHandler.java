/*
 * Server-side event handlers give a worn Watcher helmet its effects: night vision during night
 * hours, protective layers that cancel incoming hits, refusal of beds, and a dawn check that may
 * rewind the overworld clock. onPlayerHurt gains layers by chance and spends one per hit. A spent
 * layer can also kill a weak attacking mob, add erosion and replace the natural ground beneath it.
 * The layer count, the midnight-rewind counter and the achievement flags are kept in each player's
 * persistent NBT data, so their values carry over between events.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WatcherHelmetHandler {
    // Incoming damage recorded per player before the hit is handled
    public static final Map<UUID, Float> originalDamageMap = new HashMap<>();
    /**
     * NBT key for the layer count; the int read returns 0 when the tag is absent, so a new wearer
     * starts with no layers.
     */
    private static final String KEY_CRUMBLING = "CrumblingFutureLayers";
    /**
     * Cap on layers a hit can add to; starting from 0, a hit gains a layer by chance and spends it
     * at once, so the stored count ends back at 0.
     */
    private static final int MAX_CRUMBLING = 2;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Run logic at end of tick on the server
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;

        // The cast relies on the client-side return above, so only the server's player object
        // reaches here.
        ServerPlayer player = (ServerPlayer) event.player;
        if (!isWearingWatcherHelmet(player)) return;

        ServerLevel level = (ServerLevel) player.m_20193_();
        // Time within the current day, 0 to 23999; e.g. a day time of 37000 gives 13000, the start
        // of the night window.
        long time = level.m_46468_() % 24000;

        // Night Vision logic (Dusk to Dawn)
        if (time >= 13000 && time <= 23000) {
            MobEffectInstance nightVision = player.m_21124_(MobEffects.f_19611_);
            // Reapplies only when the effect is missing or has under 300 ticks left, so the
            // 400-tick effect is topped up about every 100 ticks, not every tick; after 23000 it
            // is left to run out.
            if (nightVision == null || nightVision.m_19557_() < 300) {
                // Apply a 20-second buffer (400 ticks) to ensure it doesn't flicker
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20193_().m_5776_()) return;
        if (!isWearingWatcherHelmet(player)) return;

        // The pre-cancellation amount is stored per UUID and also tested below to see whether this
        // hit would have been fatal.
        float originalDamage = event.getAmount();
        originalDamageMap.put(player.m_20148_(), originalDamage);

        int layers = player.getPersistentData().m_128451_(KEY_CRUMBLING);

        // Godform raises the per-hit chance of gaining a layer from 25% to 33%.
        float chance = GodformHandler.isGodified(player) ? 0.33f : 0.25f;
        // A layer is gained only below the cap, when a uniform float in [0,1) falls under the
        // chance; e.g. a roll of 0.3 gains for a godified wearer but not for others.
        if (layers < MAX_CRUMBLING && player.m_217043_().m_188501_() < chance) {
            layers++;
            player.getPersistentData().m_128405_(KEY_CRUMBLING, layers);
        }

        // Any layer, including one gained on this same hit, absorbs the hit.
        if (layers > 0) {
            // Record if the block consumed a fatal hit
            if (player.m_21223_() - originalDamage <= 0) {
                // Set when current health minus the hit is 0 or less, e.g. 4 health against 6
                // damage; nothing in this class clears it.
                player.getPersistentData().m_128379_("CrumblingFutureUsed", true);
            }
            // Cancelling the hurt event stops the damage entirely.
            event.setCanceled(true);
            layers--;
            player.getPersistentData().m_128405_(KEY_CRUMBLING, layers);

            // Erosion happens 20% of the time when a layer is consumed
            if (player.m_217043_().m_188501_() < 0.2f) {
                ErosionSystemHandler.increaseErosion(player, 1);
            }

            // Falls back to the source's other entity when the first is null, so either one can
            // count as the attacker.
            Entity attacker = event.getSource().m_7639_();
            if (attacker == null) attacker = event.getSource().m_7640_();

            // Only a Mob at 21 health or less can be executed; players and other non-Mob attackers
            // never are.
            if (attacker instanceof Mob attackingMob && attackingMob.m_21223_() <= 21.0f) {
                // Respect both Boss Immunity and Doria Sanctuary rules
                if (!NewKingCombatRules.isExecutionImmune(attackingMob)
                        && DoriaSanctuaryRules.checkEntities(player, player, attackingMob).allowed()) {
                    // A uniform 0 to 4 picks one of five sounds, each 20% likely, played at the
                    // mob's position before it is killed.
                    int choice = player.m_217043_().m_188503_(5);

                    if (choice == 0) {
                        attackingMob.m_9236_().m_5594_(null, attackingMob.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 1.0F);
                    } else if (choice == 1) {
                        attackingMob.m_9236_().m_5594_(null, attackingMob.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5F, 1.0F);
                    } else if (choice == 2) {
                        attackingMob.m_9236_().m_5594_(null, attackingMob.m_20183_(), SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0F, 1.0F);
                    } else if (choice == 3) {
                        attackingMob.m_9236_().m_5594_(null, attackingMob.m_20183_(), SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0F, 1.0F);
                    } else {
                        attackingMob.m_9236_().m_5594_(null, attackingMob.m_20183_(), SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
                    }

                    // The kill adds a guaranteed erosion point on top of the 20% roll above, so
                    // one blocked hit can add 2.
                    attackingMob.m_6074_();
                    ErosionSystemHandler.increaseErosion(player, 1);

                    // Defile the natural ground beneath the slain mob
                    // Respects Godform immunity and Doria ground protection
                    if (!GodformHandler.isGodified(player)) {
                        BlockPos posBelow = attackingMob.m_20183_().m_7495_();
                        // Only block types listed in isNaturalBlock are replaced.
                        if (isNaturalBlock(attackingMob.m_20193_().m_8055_(posBelow).m_60734_())) {
                            if (attackingMob.m_9236_() instanceof ServerLevel level) {
                                if (DoriaSanctuaryRules.checkHarmfulBlock(player, player, level, posBelow).allowed()) {
                                    // A coin flip picks one of two replacement blocks; flag 3
                                    // makes the change update neighbours and reach clients.
                                    if (player.m_217043_().m_188499_()) {
                                        attackingMob.m_20193_().m_7731_(posBelow, Blocks.f_220855_.m_49966_(), 3);
                                    } else {
                                        attackingMob.m_20193_().m_7731_(posBelow, Blocks.f_220857_.m_49966_(), 3);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed set of nine block types that count as natural ground for the replacement step.
     */
    private static boolean isNaturalBlock(Block block) {
        return block == Blocks.f_50440_ || block == Blocks.f_50493_ || block == Blocks.f_50069_ || block == Blocks.f_50334_
                || block == Blocks.f_50228_ || block == Blocks.f_49992_ || block == Blocks.f_50062_ || block == Blocks.f_49994_
                || block == Blocks.f_50122_;
    }

    /**
     * Compares the head-slot item by identity with the registered helmet, so an empty head slot
     * never matches.
     */
    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        if (event.getEntity().m_20193_().m_5776_()) return;

        if (isWearingWatcherHelmet(event.getEntity()) && !GodformHandler.isGodified(event.getEntity())) {
            // Setting a sleeping problem refuses the bed for non-godified wearers; godified
            // wearers fall through and sleep normally.
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }

    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();

    private static class GazeData {
        public UUID targetUUID;
        public int ticksGazed;

        public GazeData(UUID targetUUID, int ticksGazed) {
            this.targetUUID = targetUUID;
            this.ticksGazed = ticksGazed;
        }
    }

    /**
     * Looks up the advancement under the fantasyweapons namespace with a legendary/ prefix and
     * grants its criterion named impossible; an unregistered id does nothing.
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) player.m_8960_().m_135988_(adv, "impossible");
    }

    @SubscribeEvent
    public static void onServerTickDawn(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        for (ServerLevel level : event.getServer().m_129785_()) {
            // Only the overworld is considered; every other dimension is skipped.
            if (!level.m_46472_().m_135782_().equals(new ResourceLocation("minecraft", "overworld"))) continue;

            long time = level.m_46468_() % 24000;
            // Exact Dawn Check (23000 ticks)
            if (time == 23000) {
                // Nothing happens unless at least one overworld player wears the helmet.
                boolean hasWatcher = false;
                for (ServerPlayer p : level.m_6907_()) {
                    if (isWearingWatcherHelmet(p)) { hasWatcher = true; break; }
                }
                if (!hasWatcher) continue;

                // GODFORM EXEMPTION: If everyone is Godified, the sun rises at 23000
                boolean allGodified = true;
                // Only wearers are checked, so players without the helmet never affect the
                // exemption.
                for (ServerPlayer p : level.m_6907_()) {
                    if (isWearingWatcherHelmet(p) && !GodformHandler.isGodified(p)) {
                        allGodified = false; break;
                    }
                }
                if (allGodified) continue;

                // A 50% roll per qualifying dawn; on success the clock keeps its day count and
                // moves back, e.g. day time 47000 has time 23000 and becomes 47000 - 23000 + 18000
                // = 42000.
                if (level.m_213780_().m_188501_() < 0.50f) {
                    // Rewind the clock back to midnight (18000 day ticks)
                    level.m_8615_(level.m_46468_() - time + 18000);

                    for (ServerPlayer p : level.m_6907_()) {
                        if (isWearingWatcherHelmet(p)) {
                            // Each wearer hears a sound at their own position straight away.
                            level.m_5594_(null, p.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.0F, 1.0F);

                            // Play the ascension sound 40 ticks later
                            DelayedTaskScheduler.scheduleTask(40L, () -> {
                                // The task runs 40 ticks later through the scheduler, so the
                                // captured player is checked again before the sound plays.
                                if (!p.m_213877_() && p.m_6084_()) {
                                    p.m_9236_().m_5594_(null, p.m_20183_(), MyMod.ASCENDWITH_SOUND.get(), SoundSource.AMBIENT, 0.2F, 1.0F);
                                }
                            });

                            // Counts rewinds per wearer; a missing tag reads as 0.
                            int timesAdjusted = p.getPersistentData().m_128451_("MidnightAdjustmentCount");
                            timesAdjusted++;
                            p.getPersistentData().m_128405_("MidnightAdjustmentCount", timesAdjusted);

                            // Achievement: Endless Nightfall
                            if (timesAdjusted >= 3 && !p.getPersistentData().m_128471_("EndlessNightfallAchieved")) {
                                // On a third rewind, with the counter going 1, 2, 3, the
                                // advancement is granted once; the flag blocks repeats and the
                                // counter is removed.
                                award(p, "endless_nightfall");
                                p.getPersistentData().m_128379_("EndlessNightfallAchieved", true);
                                p.getPersistentData().m_128473_("MidnightAdjustmentCount");
                            }
                        }
                    }
                } else {
                    // Reset counter if the night wasn't adjusted for any watcher player
                    for (ServerPlayer p : level.m_6907_()) {
                        // A failed roll removes each current wearer's counter, so the three
                        // rewinds must come at rolled dawns with no failure between them;
                        // non-wearers keep theirs.
                        if (isWearingWatcherHelmet(p)) p.getPersistentData().m_128473_("MidnightAdjustmentCount");
                    }
                }
            }
        }
    }
}
