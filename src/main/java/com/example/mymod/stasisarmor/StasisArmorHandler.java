/*
 * Runs the server-side stasis shield for players wearing pieces of the stasis set, and keeps its
 * state in the player's persistent data under the NBT_STASIS_* keys. Each end-of-tick pass
 * recomputes the maximum from worn pieces and attunements, counts down the break and out-of-combat
 * timers, regenerates the shield and applies the ratio-based effects. onPlayerHurt splits incoming
 * damage between shield and player, and starts a break when the shield empties. Armor-slot changes
 * and refreshAttunement re-clamp the stored values. Every path ends in syncStasis, which builds a
 * snapshot and sends a packet only when PlayerSyncTracker.changed reports true.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncStasisDataPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StasisArmorHandler {

    /**
     * Maximum shield is pieces * 25 plus active attunements * 20; for example, four pieces and two
     * attunements give 100 + 40 = 140.
     */
    private static final float SHIELD_PER_PIECE = 25.0f;
    private static final float SHIELD_PER_ATTUNEMENT = 20.0f;
    /**
     * Out-of-combat delay written on every hit before reshaping may resume; attunement 1 shortens
     * it from 100 to 80 ticks.
     */
    private static final int BASE_RESHAPE_SAFETY_TICKS = 100;
    private static final int CRYSTAL_RESHAPE_SAFETY_TICKS = 80;
    /**
     * Reshape amount per tick is 0.5, plus 0.25 each for attunements 3 and 5, so it is at most 1.0
     * per tick.
     */
    private static final float BASE_RESHAPE_PER_TICK = 0.5f;
    private static final float ATTUNEMENT_RESHAPE_BONUS_PER_TICK = 0.25f;
    /**
     * Attunement 6 adds this fraction of max every tick on top of reshaping; with max 140 that is
     * 0.21 per tick, and it also runs during the safety delay.
     */
    private static final float MIRROR_WORLD_REGEN_PER_TICK = 0.0015f;

    public static final String NBT_STASIS_CURRENT = "mymod:stasis_current";
    public static final String NBT_STASIS_MAX = "mymod:stasis_max";
    public static final String NBT_STASIS_BROKEN_TIMER = "mymod:stasis_broken_timer";
    public static final String NBT_STASIS_OOC_TIMER = "mymod:stasis_ooc_timer";
    public static final String NBT_STASIS_FIRST_HIT_PROT = "mymod:stasis_first_hit_prot";

    private static final String SYNC_CHANNEL = "stasis";
    /**
     * Tick interval for the periodic sync in onPlayerTick.
     */
    private static final int PASSIVE_SYNC_INTERVAL = 5;
    /**
     * Sent when no piece is worn: all zeros with the default 0.7 threshold, so the client receives
     * an empty state.
     */
    private static final StasisSnapshot HIDDEN_SNAPSHOT = new StasisSnapshot(0.0f, 0.0f, 0, 0, 0.7f, 0, false);

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work is done once per tick in the END phase; the m_5776_() check gates the ServerPlayer
        // cast below.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();
        int pieces = getStasisArmorCount(player);

        // With no pieces worn, a running break timer keeps counting down, and the shield is
        // refilled to the stored max on the tick it goes from 1 to 0; players with no stored max
        // are skipped entirely.
        if (pieces == 0) {
            if (data.m_128441_(NBT_STASIS_MAX)) {
                int remaining = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
                if (remaining > 0) {
                    data.m_128405_(NBT_STASIS_BROKEN_TIMER, remaining - 1);
                    if (remaining == 1) {
                        data.m_128350_(NBT_STASIS_CURRENT, data.m_128457_(NBT_STASIS_MAX));
                    }
                }
                syncStasis(player);
            }
            return;
        }

        // Max is recomputed every tick so attunement changes apply even without an equipment
        // event; it is only rewritten when it differs.
        final float maxShield = getMaxShield(player, pieces);
        if (data.m_128457_(NBT_STASIS_MAX) != maxShield) {
            data.m_128350_(NBT_STASIS_MAX, maxShield);
        }

        float currentShield;
        // A missing current value starts full, and a value above max (after losing a piece or an
        // attunement) is clamped down.
        if (data.m_128441_(NBT_STASIS_CURRENT)) {
            currentShield = data.m_128457_(NBT_STASIS_CURRENT);
        } else {
            currentShield = maxShield;
            data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        }
        if (currentShield > maxShield) {
            currentShield = maxShield;
            data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        }

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int oocTimer = data.m_128451_(NBT_STASIS_OOC_TIMER);

        // While broken the timer counts down and nothing regenerates; on reaching 0 the shield
        // refills to max at once and a sound plays, so a 240-tick break ends 240 ticks after
        // triggerStasisBreak.
        if (brokenTimer > 0) {
            brokenTimer--;
            data.m_128405_(NBT_STASIS_BROKEN_TIMER, brokenTimer);
            if (brokenTimer <= 0) {
                currentShield = maxShield;
                data.m_128350_(NBT_STASIS_CURRENT, maxShield);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 2 * 1.0f);
            }
        } else {
            // Reshaping waits for the out-of-combat timer that onPlayerHurt sets on each hit; the
            // timer only counts down while the shield is below max, and a full shield clears it.
            if (currentShield < maxShield) {
                oocTimer--;
                if (oocTimer <= 0) {
                    // Writes 0 only when the stored value is non-zero, so regenerating ticks don't
                    // rewrite it each time.
                    if (data.m_128451_(NBT_STASIS_OOC_TIMER) != 0) {
                        data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
                    }
                    float reshapeRate = BASE_RESHAPE_PER_TICK;
                    if (hasAttunement(player, 3)) reshapeRate += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    if (hasAttunement(player, 5)) reshapeRate += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    currentShield = Math.min(currentShield + reshapeRate, maxShield);
                    data.m_128350_(NBT_STASIS_CURRENT, currentShield);
                } else {
                    data.m_128405_(NBT_STASIS_OOC_TIMER, oocTimer);
                }
            } else if (oocTimer != 0) {
                data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
            }
            // Needs a shield above 0, so this regen cannot restart an empty shield on its own.
            if (hasAttunement(player, 6) && currentShield > 0.0f && currentShield < maxShield) {
                currentShield = Math.min(currentShield + (maxShield * MIRROR_WORLD_REGEN_PER_TICK), maxShield);
                data.m_128350_(NBT_STASIS_CURRENT, currentShield);
            }
        }

        // The ratio drives both effects below; a zero max is guarded to give 0.
        final float shieldRatio = maxShield > 0 ? currentShield / maxShield : 0.0f;

        // With 2+ pieces, above 70% shield and not broken, f_19607_ is applied for 40 ticks,
        // renewed every 20 ticks of f_19797_ or whenever it is missing, so it stays on while the
        // condition holds.
        if (pieces >= 2 && shieldRatio > 0.7f && brokenTimer <= 0) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19607_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false));
            }
        }
        // With 3+ pieces and a ratio strictly between 0 and 0.3, f_19596_ at amplifier 1 is kept
        // up the same way, and particles spawn every 5 ticks.
        if (pieces >= 3 && shieldRatio > 0.0f && shieldRatio < 0.3f && brokenTimer <= 0) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19596_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
            }
            if (player.f_19797_ % 5 == 0) {
                player.m_284548_().m_8767_(ParticleTypes.f_175821_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
            }
        }

        // brokenTimer is 0 whenever the shield is not broken, so in that state syncStasis runs
        // every tick; while broken it runs every 5 ticks, and sending is still gated by
        // PlayerSyncTracker.changed.
        if (player.f_19797_ % PASSIVE_SYNC_INTERVAL == 0 || brokenTimer == 0) {
            syncStasis(player);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Only armor-slot changes matter; hand-slot changes are ignored.
        if (event.getSlot().m_20743_() == EquipmentSlot.Type.ARMOR) {
            updateEquipmentState(player);
        }
    }

    /**
     * HIGH priority makes the amount set here the one that normal-priority listeners see; true
     * damage skips the shield entirely.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (TrueDamageService.isTrueDamage(event.getSource())) return;

        final int pieces = getStasisArmorCount(player);
        if (pieces == 0) return;

        final CompoundTag data = player.getPersistentData();
        final float incomingDamage = event.getAmount();

        // Every non-true hit restarts the out-of-combat delay, including hits taken while broken
        // or with an empty shield.
        data.m_128405_(NBT_STASIS_OOC_TIMER, getReshapeSafetyTicks(player));

        final int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        // While broken the shield absorbs nothing; a full set with the armed flag cuts the first
        // hit whose source m_7639_() is non-null to 20% (15 becomes 3) and disarms the flag.
        if (brokenTimer > 0) {
            if (pieces == 4 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT) && event.getSource().m_7639_() != null) {
                event.setAmount(incomingDamage * 0.2f);
                data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, false);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.5f);
            }
            return;
        }

        final float maxShield = getMaxShield(player, pieces);
        // A missing current value is treated as full.
        float currentShield = data.m_128441_(NBT_STASIS_CURRENT) ? data.m_128457_(NBT_STASIS_CURRENT) : maxShield;

        // An empty shield lets the damage through unchanged.
        if (currentShield <= 0) return;

        final float shieldRatio = currentShield / maxShield;
        float absorbRate = 0.0f;

        // Absorb tiers by ratio: 90% at or above the threshold (0.7, or 0.5 with attunement 2),
        // 75% from 0.4, 60% from 0.2, else 50%; attunement 4 adds 5 points capped at 95%, a cap
        // that only the top tier reaches.
        final float absoluteRejectionThreshold = hasAttunement(player, 2) ? 0.5f : 0.7f;

        if (shieldRatio >= absoluteRejectionThreshold) {
            absorbRate = 0.9f;
        } else if (shieldRatio >= 0.4f) {
            absorbRate = 0.75f;
        } else if (shieldRatio >= 0.2f) {
            absorbRate = 0.6f;
        } else {
            absorbRate = 0.5f;
        }

        if (hasAttunement(player, 4)) {
            absorbRate = Math.min(0.95f, absorbRate + 0.05f);
        }

        // For example, 10 damage at 90% absorb sends 9 to the shield and 1 to the player; with
        // only 5 shield left, the 4 excess spills over, the player takes 5 and the shield breaks.
        float damageToShield = incomingDamage * absorbRate;
        float damageToPlayer = incomingDamage - damageToShield;

        // A shield exactly equal to the absorbed damage also breaks.
        if (currentShield <= damageToShield) {
            final float spilloverDamage = damageToShield - currentShield;
            damageToPlayer += spilloverDamage;
            currentShield = 0;
            triggerStasisBreak(player, pieces);
        } else {
            currentShield -= damageToShield;
            // Pitch uses the ratio from before this hit, so it ranges from 0.5 up to 1.5.
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144245_, SoundSource.PLAYERS, 1.0f, 0.5f + shieldRatio);
        }

        data.m_128350_(NBT_STASIS_CURRENT, currentShield);
        event.setAmount(damageToPlayer);
        syncStasis(player);
    }

    /**
     * Starts a 240-tick break, counted down in onPlayerTick. With all four pieces it also calls
     * m_21219_(), applies f_19617_ at amplifier 1 for 200 ticks, arms the first-hit reduction
     * checked in onPlayerHurt, and awards knock_of_reality if not yet held.
     */
    private static void triggerStasisBreak(ServerPlayer player, int pieces) {
        final CompoundTag data = player.getPersistentData();
        final int breakCooldown = 240;
        data.m_128405_(NBT_STASIS_BROKEN_TIMER, breakCooldown);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.8f);
        if (pieces == 4) {
            player.m_21219_();
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, false, false));
            data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, true);
            if (!AdvancementHelper.hasAdvancement(player, "knock_of_reality")) {
                AdvancementHelper.awardAdvancement(player, "knock_of_reality");
            }
        }
    }

    /**
     * Counts 0 to 4, one per armor slot holding the matching stasis item; the armor items also
     * call it from their texture and tooltip code.
     */
    public static int getStasisArmorCount(Player player) {
        int count = 0;
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.STASIS_CROWN.get()) count++;
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() == MyMod.STASIS_CHESTPLATE.get()) count++;
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_() == MyMod.STASIS_LEGGINGS.get()) count++;
        if (player.m_6844_(EquipmentSlot.FEET).m_41720_() == MyMod.STASIS_BOOTS.get()) count++;
        return count;
    }

    /**
     * Reconciles stored values with the pieces now worn: current is clamped to the new max, and a
     * previous max of zero or less starts the shield full. With no pieces it only syncs players
     * who have a stored max, which sends the hidden snapshot. A full set awards drawing_a_prison
     * once.
     */
    private static void updateEquipmentState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int pieces = getStasisArmorCount(player);

        if (pieces == 0) {
            if (!data.m_128441_(NBT_STASIS_MAX)) return;
            syncStasis(player);
            return;
        }
        float maxShield = getMaxShield(player, pieces);
        float previousMax = data.m_128457_(NBT_STASIS_MAX);
        float currentShield = data.m_128441_(NBT_STASIS_CURRENT) ? Math.min(data.m_128457_(NBT_STASIS_CURRENT), maxShield) : maxShield;
        if (previousMax <= 0) {
            currentShield = maxShield;
        }
        data.m_128350_(NBT_STASIS_MAX, maxShield);
        data.m_128350_(NBT_STASIS_CURRENT, currentShield);

        if (pieces == 4 && !AdvancementHelper.hasAdvancement(player, "drawing_a_prison")) {
            AdvancementHelper.awardAdvancement(player, "drawing_a_prison");
        }
        syncStasis(player);
    }

    /**
     * Builds the client snapshot, using HIDDEN_SNAPSHOT when nothing is worn; rejectionThreshold
     * repeats the 0.5/0.7 rule of onPlayerHurt, and cocoonArmed repeats its first-hit condition.
     */
    private static void syncStasis(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        float current = data.m_128457_(NBT_STASIS_CURRENT);
        float max = data.m_128457_(NBT_STASIS_MAX);
        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int pieces = getStasisArmorCount(player);
        if (pieces == 0) {
            current = 0.0f;
            max = 0.0f;
            brokenTimer = 0;
        }
        // 0 = full or broken, 1 = waiting out the safety delay, 2 = reshaping
        int reshape = brokenTimer <= 0 && max > 0.0f && current < max
                ? (data.m_128451_(NBT_STASIS_OOC_TIMER) > 0 ? 1 : 2)
                : 0;
        StasisSnapshot snapshot = pieces == 0
                ? HIDDEN_SNAPSHOT
                : new StasisSnapshot(current, max, brokenTimer, pieces, hasAttunement(player, 2) ? 0.5f : 0.7f,
                reshape, brokenTimer > 0 && pieces == 4 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT));
        if (PlayerSyncTracker.changed(player.m_20148_(), SYNC_CHANNEL, snapshot)) {
            ModMessages.sendToPlayer(new SyncStasisDataPacket(
                    snapshot.current(),
                    snapshot.max(),
                    snapshot.brokenTimer(),
                    snapshot.pieces(),
                    snapshot.rejectionThreshold(),
                    snapshot.reshape(),
                    snapshot.cocoonArmed()
            ), player);
        }
    }

    /**
     * Record equality covers all seven components.
     */
    private record StasisSnapshot(float current, float max, int brokenTimer, int pieces, float rejectionThreshold,
                                  int reshape, boolean cocoonArmed) {
    }

    /**
     * Recomputes max and current after attunements change, through the same path as an armor
     * change.
     */
    public static void refreshAttunement(ServerPlayer player) {
        updateEquipmentState(player);
    }

    /**
     * For example, 3 pieces and one active attunement give 75 + 20 = 95.
     */
    private static float getMaxShield(Player player, int pieces) {
        int activeAttunements = ConceptDeconstructionService.activeCount(player, CodexEntries.STASIS_SET.entryId(), 6);
        return (pieces * SHIELD_PER_PIECE) + (activeAttunements * SHIELD_PER_ATTUNEMENT);
    }

    private static int getReshapeSafetyTicks(Player player) {
        return hasAttunement(player, 1) ? CRYSTAL_RESHAPE_SAFETY_TICKS : BASE_RESHAPE_SAFETY_TICKS;
    }

    /**
     * Attunements are numbered; this class checks 1 through 6.
     */
    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, CodexEntries.STASIS_SET.entryId(), attunement);
    }
}
