/*
 * Runs the Moon Rite weapon on the server. release schedules one delayed slash per tier through
 * DelayedTaskScheduler, and each slash later looks the player up again by UUID, collects living
 * targets in a box ahead that fall inside a forward arc, deals split physical and magic damage,
 * and broadcasts visuals. Two entries in the actor's persistent data link the calls: BUSY_UNTIL
 * holds the game time at which the current volley ends, so release ignores new input until then,
 * and FOLLOW_UP is raised by recordSlashKill and cleared by consumeFollowUp. A player tick hook
 * adds an attack bonus while the item is in the main hand in the dimension Level.f_46429_, and
 * heals a carrier every 20 ticks.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Owns Moon Rite input state and delayed triple-slash execution. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonRiteHandler {
    /**
     * Persistent-data key of the boolean follow-up flag, set by recordSlashKill and read and
     * cleared by consumeFollowUp.
     */
    private static final String FOLLOW_UP =
            "fantasyweapons:moon_rite_follow_up";
    /**
     * Persistent-data key of a game-time stamp that isBusy compares against the level's current
     * time.
     */
    private static final String BUSY_UNTIL =
            "fantasyweapons:moon_rite_busy_until";

    /** Returns whether a follow-up was ready, clearing it if so. */
    public static boolean consumeFollowUp(LivingEntity actor) {
        if (!actor.getPersistentData().m_128471_(FOLLOW_UP)) return false;
        actor.getPersistentData().m_128473_(FOLLOW_UP);
        return true;
    }

    /**
     * True only while the stored end time is strictly later than the current game time; for
     * example, a tier 3 release at time 100 stores 109, so the actor is busy up to and including
     * time 108.
     */
    public static boolean isBusy(LivingEntity actor) {
        return actor.getPersistentData().m_128454_(BUSY_UNTIL) > actor.m_9236_().m_46467_();
    }

    /**
     * Runs after each slash that lands; MoonRiteFollowUpRules judges the tier and the target's
     * state after the hit. Setting the flag again is harmless, and the action-bar message goes to
     * a player only on the change from not ready to ready, so several kills in one volley send it
     * once.
     */
    public static void recordSlashKill(LivingEntity actor, LivingEntity target, int tier) {
        if (!MoonRiteFollowUpRules.earnsFollowUp(
                tier, target.m_6084_(), target.m_21223_())) return;
        boolean wasReady = actor.getPersistentData().m_128471_(FOLLOW_UP);
        actor.getPersistentData().m_128379_(FOLLOW_UP, true);
        if (!wasReady && actor instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.moon_rite_follow_up"), true);
        }
    }
    /**
     * A fixed UUID lets the tick handler look up and remove this exact modifier, so it is never
     * stacked twice.
     */
    private static final UUID NETHER_ATTACK_UUID =
            UUID.fromString("5dd7c964-3647-44e9-985f-ad4dd7a57ea5");
    /**
     * Adds a flat 2.0 to the attack attribute while the main-hand and dimension condition holds.
     */
    private static final AttributeModifier NETHER_ATTACK = new AttributeModifier(
            NETHER_ATTACK_UUID, "Moon Rite nether attack", 2.0,
            AttributeModifier.Operation.ADDITION);

    /**
     * Blue dust burst used by spawnSlashImpact.
     */
    private static final DustParticleOptions MOON_BLUE =
            new DustParticleOptions(new Vector3f(0.22f, 0.62f, 1.0f), 1.0f);
    private static final DustParticleOptions RITUAL_VIOLET =
            new DustParticleOptions(new Vector3f(0.58f, 0.31f, 0.92f), 0.85f);

    private MoonRiteHandler() {}

    /** Deals the physical part as a melee attack and the magic part as indirect magic. */
    public static boolean applySlashDamage(LivingEntity actor, LivingEntity target,
                                           float damage, int index) {
        // MoonRiteDamageProfile splits the damage by cut index into a physical share and a magic
        // share; a share of zero skips its hit.
        var profile = MoonRiteDamageProfile.slash(damage, index);
        float physical = profile.physical();
        float magic = profile.magic();
        boolean landed = false;
        if (physical > 0f) {
            // Reset before each hit so the magic hit in the same tick is not blocked by immunity
            // left by the physical hit.
            target.f_19802_ = 0;
            // Players get a player-attack source and other wielders a mob-attack source, so the
            // physical part counts as the actor's own melee hit.
            DamageSource source = actor instanceof Player player
                    ? actor.m_269291_().m_269075_(player)
                    : actor.m_269291_().m_269333_(actor);
            landed = target.m_6469_(source, physical);
        }
        // Skipped when the physical hit has already killed the target; the result is true if
        // either part was accepted.
        if (magic > 0f && target.m_6084_()) {
            target.f_19802_ = 0;
            // Magic damage with the actor as both the direct and the causing entity.
            landed |= target.m_6469_(actor.m_269291_().m_269104_(actor, actor), magic);
        }
        return landed;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only at the END phase, on a server level, for a ServerPlayer.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) return;

        // Healing needs the item in either hand, while the attack bonus below needs it in the main
        // hand.
        boolean carrying = player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                || player.m_21206_().m_150930_(MyMod.MOON_RITE.get());
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        boolean netherMainHand = player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                && player.m_9236_().m_46472_() == Level.f_46429_;
        // The modifier is added only when it is missing and removed whenever the condition fails,
        // so a change of item or dimension drops the bonus on the next tick.
        if (attack != null) {
            if (netherMainHand && attack.m_22111_(NETHER_ATTACK_UUID) == null) {
                attack.m_22118_(NETHER_ATTACK);
            } else if (!netherMainHand) {
                attack.m_22120_(NETHER_ATTACK_UUID);
            }
        }

        // Heals one point whenever the player's tick counter is a multiple of 20, and only while
        // below maximum health.
        if (!carrying || player.f_19797_ % 20 != 0 || player.m_21223_() >= player.m_21233_()) return;
        player.m_5634_(1f);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175827_, player.m_20185_(),
                    player.m_20186_() + 1.0D, player.m_20189_(), 3, 0.35D, 0.55D, 0.35D, 0.01D);
        }
    }

    /**
     * Schedules one delayed slash per tier, three ticks apart, and marks the
     * player busy until the last one has fired.
     */
    public static void release(ServerPlayer player, int tier, ItemStack stack) {
        // A release during a running volley is ignored completely, including the durability cost.
        if (isBusy(player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // The busy window covers every slash at 3-tick spacing: tier 3 schedules at delays 0, 3
        // and 6 and stays busy for 9 ticks.
        player.getPersistentData().m_128356_(BUSY_UNTIL,
                player.m_9236_().m_46467_() + tier * 3L);
        // Only the UUID and dimension are captured, so each delayed task finds the player again
        // and does nothing if they have left, died or changed dimension.
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();

        for (int i = 0; i < tier; i++) {
            // Per-iteration copy for the lambda; indices run from 0 to tier - 1 and select the
            // damage split and the visuals.
            int slashIndex = i;
            DelayedTaskScheduler.schedulePlayerTask(player, i * 3L,
                    () -> executeSlash(server, playerId, dimension,
                            slashIndex, tier));
        }
        // One durability point per release, not per slash; the break callback uses the hand the
        // player is using.
        stack.m_41622_(1, player, carrier -> carrier.m_21190_(
                player.m_7655_()));
    }

    private static void executeSlash(MinecraftServer server, UUID playerId,
                                     ResourceKey<Level> expectedDimension, int cut,
                                     int tier) {
        // The player is resolved through the server player list at the moment the task runs.
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_6084_()
                || player.m_9236_().m_46472_() != expectedDimension
                || !(player.m_9236_() instanceof ServerLevel level)) return;

        // Each cut deals 80% of the current attack attribute, which already includes the tick
        // handler's bonus: an attack of 10 gives 8 per cut.
        float baseDamage = (float) (player.m_21133_(Attributes.f_22281_) * 0.8D);
        // The look vector is flattened onto the horizontal plane; looking straight up or down
        // leaves it near zero, so the yaw direction is used instead.
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (forward.m_82556_() < 0.01D) {
            forward = Vec3.m_82498_(0.0f, player.m_146908_());
        }

        // Search box centred three blocks ahead of the player.
        Vec3 center = player.m_20182_().m_82549_(forward.m_82490_(3.0D)).m_82520_(0.0D, 1.0D, 0.0D);
        // Growing a zero-size box by these amounts gives an area 11 by 5.2 by 11 blocks around the
        // centre point.
        AABB area = new AABB(center, center).m_82377_(5.5D, 2.6D, 5.5D);
        // A target must pass OldKingdomCombat.canHarm, be in line of sight, and lie within the
        // arc, where a dot of at least 0.10 allows about 84 degrees to either side of facing.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                target -> OldKingdomCombat.canHarm(player, target)
                        && player.m_142582_(target)
                        && isInsideArc(player, target, 0.10D));
        for (LivingEntity target : targets) {
            // Sanctuary rules can veto single targets, and a vetoed target gets neither damage nor
            // effects.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // Clear hit immunity so every cut can land on the same target.
            target.f_19802_ = 0;
            // Impact particles and follow-up bookkeeping happen only when at least one damage part
            // was accepted.
            if (applySlashDamage(player, target, baseDamage, cut)) {
                spawnSlashImpact(level, target, cut);
                recordSlashKill(player, target, tier);
            }
        }

        // The visual plays once per cut, even when nothing was hit.
        playSlashVisual(level, player, horizontalLook(player), cut, tier,
                SoundSource.PLAYERS);
    }

    /**
     * Only horizontal directions are compared, so a height difference does not change the arc
     * test.
     */
    private static boolean isInsideArc(ServerPlayer player, LivingEntity target, double minimumDot) {
        Vec3 facing = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        return facing.m_82526_(toTarget) >= minimumDot;
    }

    public static void playChargeCue(ServerLevel level, LivingEntity wielder,
                                     int tier, SoundSource source, float volume) {
        // Clamping keeps the pitch within range: tiers 1, 2 and 3 play at 0.88, 1.02 and 1.16, and
        // any other tier uses the nearer end.
        int clampedTier = Mth.m_14045_(tier, 1, 3);
        level.m_5594_(null, wielder.m_20183_(), MyMod.MOON_RITE_CHARGE_SOUND.get(),
                source, volume, 0.88f + (clampedTier - 1) * 0.14f);
        spawnChargeSigil(wielder, clampedTier);
    }

    public static void spawnChargeSigil(LivingEntity wielder, int tier) {
        if (!(wielder.m_9236_() instanceof ServerLevel level)) return;
        // Clients within 64 blocks in the same dimension get the charge effect with position,
        // facing and tier.
        ModMessages.sendToAllAround(new PlayEffectPacket(
                        PlayEffectPacket.EffectType.MOON_RITE_CHARGE, wielder.m_20182_(),
                        Vec3.f_82478_, horizontalLook(wielder), tier),
                level.m_46472_(), wielder.m_20185_(), wielder.m_20186_(), wielder.m_20189_(), 64.0D);
    }

    public static void playSlashVisual(ServerLevel level, LivingEntity wielder,
                                       Vec3 direction, int slashIndex, int tier, SoundSource source) {
        // A near-vertical direction is replaced by the wielder's horizontal look before
        // normalising.
        Vec3 forward = direction.m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 0.01D) forward = horizontalLook(wielder);
        forward = forward.m_82541_();
        Vec3 origin = wielder.m_20182_();
        if (wielder instanceof NewKingBossEntity boss
                && boss.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
            // The lone King records the slash for the duel instead of broadcasting it.
            boss.captureDuelSlash(RoyalDuelMove.MOON, slashIndex);
        } else {
            ModMessages.sendToAllAround(
                    PlayEffectPacket.createMoonRiteSlash(origin, forward, slashIndex, tier),
                    level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 64.0D);
        }

        // Supplemental server particles in front of the wielder, offset sideways per cut.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The cut index moves the particle point sideways: cut 0 sits 0.35 blocks to one side, cut
        // 1 is centred and cut 2 is 0.35 to the other side, 3.1 blocks ahead and 1.05 up.
        Vec3 blade = origin.m_82549_(forward.m_82490_(3.1D))
                .m_82549_(side.m_82490_((slashIndex - 1) * 0.35D))
                .m_82520_(0.0D, 1.05D, 0.0D);
        // Particle counts grow with tier and with cut index.
        level.m_8767_(ParticleTypes.f_175827_, blade.f_82479_, blade.f_82480_, blade.f_82481_,
                2 + tier, 0.75D, 0.48D, 0.25D, 0.018D);
        level.m_8767_(ParticleTypes.f_123808_, blade.f_82479_, blade.f_82480_, blade.f_82481_,
                2 + slashIndex, 1.15D, 0.55D, 0.60D, 0.05D);
        // Pitch rises with each cut: 0.86, 0.99 and 1.12 for cuts 0 to 2.
        level.m_5594_(null, wielder.m_20183_(), SoundEvents.f_12317_,
                source, 1.15f, 0.86f + slashIndex * 0.13f);
        level.m_5594_(null, wielder.m_20183_(), SoundEvents.f_276532_,
                source, 0.58f, 1.18f + slashIndex * 0.10f);
    }

    public static void spawnSlashImpact(ServerLevel level, LivingEntity target, int slashIndex) {
        // The dust count is 7 + 2 × index, and the spread scales with the target's width and
        // height, so larger targets get a wider burst.
        level.m_8767_(MOON_BLUE, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(), 7 + slashIndex * 2, target.m_20205_() * 0.42D,
                target.m_20206_() * 0.32D, target.m_20205_() * 0.42D, 0.025D);
        level.m_8767_(ParticleTypes.f_123808_, target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.50D, target.m_20189_(),
                5, 0.28D, 0.38D, 0.28D, 0.08D);
    }

    /**
     * Returns a unit horizontal direction, falling back to the yaw alone when the look vector is
     * near vertical.
     */
    private static Vec3 horizontalLook(LivingEntity wielder) {
        Vec3 look = wielder.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() > 0.01D) return look.m_82541_();
        return Vec3.m_82498_(0.0f, wielder.m_146908_())
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
    }

}
