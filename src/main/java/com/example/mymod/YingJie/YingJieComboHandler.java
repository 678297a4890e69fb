/*
 * Runs a four-step melee combo on the server for players holding the weapon. executeComboAttack
 * checks that the player may attack and advances a per-player ComboState kept in COMBOS. It then
 * sends a visual packet and opening sounds, and dispatches by step: steps 0 and 1 are cone
 * strikes, step 2 is a lunge along a path checked against terrain, and step 3 is a finisher
 * scheduled 2 ticks later. Every hit goes through damageTarget. COMBOS entries are dropped on
 * login, logout, dimension change, clone and server stop, so stale timing never carries into a new
 * session.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieComboVisualPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class YingJieComboHandler {

    /**
     * Ticks after the last accepted input before the chain restarts at step 0. ComboState tests
     * gameTime strictly greater than the reset tick, so an input exactly 30 ticks later still
     * continues the chain.
     */
    private static final int COMBO_RESET_TICKS = 30;
    /**
     * The six per-step tables below are indexed by step 0 to 3 and must stay four entries long in
     * the same order. An entry here is the minimum gap before the next input is accepted; for
     * example, after step 3 any press in the next 14 ticks is rejected.
     */
    private static final int[] INPUT_LOCKOUTS = { 5, 6, 9, 14 };
    private static final int[] ANIMATION_TICKS = { 8, 9, 11, 15 };
    private static final double[] RANGES = { 4.2, 5.0, 5.8, 7.0 };
    /**
     * Half-widths in degrees for isInsideArc. Step 2's zero is never read, because the lunge
     * filters targets by distance to its path instead.
     */
    private static final double[] HALF_ANGLES = { 48.0, 68.0, 0.0, 76.0 };
    /**
     * Fraction of the computed weapon damage dealt per step. The finisher at 1.5 outweighs the
     * first two hits combined (0.6).
     */
    private static final float[] DAMAGE_MULTIPLIERS = { 0.30F, 0.30F, 0.5F, 1.50F };

    /**
     * Keyed by player UUID; entries are created lazily on the first attack and discarded by the
     * lifecycle handlers at the end of the class.
     */
    private static final Map<UUID, ComboState> COMBOS = new HashMap<>();

    private YingJieComboHandler() {
    }

    public static void executeComboAttack(ServerPlayer player) {
        if (!canAttack(player)) {
            return;
        }
        // This tick value drives both the input lockout and the chain reset inside
        // ComboState.accept.
        long gameTime = player.m_284548_().m_46467_();
        ComboState state = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new ComboState());
        // A result of -1 means the press fell inside the lockout; the held item's visual profile
        // is only stored when the chain starts at step 0.
        int step = state.accept(gameTime, YingJieAppearanceResolver.visualProfile(player.m_21205_()));
        if (step < 0) {
            return;
        }
        // The label is 1-based: step 0 records "ying_jie.combo.1", the same label damageTarget
        // pushes into the training damage context.
        TrainingGroundManager.recordCast(player, "ying_jie.combo." + (step + 1));

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        Vec3 forward = horizontalLook(player);
        // Only the lunge is shortened by terrain; the other steps report their full range as
        // visual reach.
        Vec3 lungeEnd = step == 2 ? findLungeEnd(level, player, origin, forward, RANGES[step])
                : origin.m_82549_(forward.m_82490_(RANGES[step]));
        // Reach is floored at 0.25, so a fully blocked lunge with distance 0 still sends a visible
        // length to clients.
        float visualReach = (float) Math.max(0.25, origin.m_82554_(lungeEnd));

        // Broadcast to players within 112 blocks of the origin in this dimension, carrying a
        // random value from the level's random source and the profile stored at step 0.
        ModMessages.sendToAllAround(new YingJieComboVisualPacket(player.m_19879_(), step, ANIMATION_TICKS[step],
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, (float) forward.f_82479_, (float) forward.f_82480_,
                        (float) forward.f_82481_, visualReach, level.m_213780_().m_188505_(), state.appearanceProfile),
                level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 112.0);

        player.m_21011_(InteractionHand.MAIN_HAND, true);
        playOpeningSound(level, origin, step);

        // Steps 2 and 3 open a timed window in persistent data of 6 and 7 ticks; the finisher's
        // damage lands 2 ticks after the press, which is inside its 7-tick window.
        if (step == 2) {
            grantGefaWindow(player, 6, state.appearanceProfile);
            executeLunge(player, origin, lungeEnd, forward);
        } else if (step == 3) {
            grantGefaWindow(player, 7, state.appearanceProfile);
            scheduleHeavenGateStrike(player, origin, forward, state.appearanceProfile);
        } else {
            executeArcStrike(player, origin, forward, step);
        }
    }

    /**
     * All conditions must hold. The delayed finisher calls this again, so switching away from the
     * weapon during the 2-tick delay cancels the strike.
     */
    private static boolean canAttack(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && YingJieAscension.canUseAbilities(player)
                && player.m_21205_().m_150930_(MyMod.YING_JIE.get());
    }

    /**
     * Uses a coarse box, then an exact cone test. The box spans from the origin to the point at
     * full range ahead, inflated by 0.72 of the range sideways and 2.25 vertically; for step 0
     * that is about 3.02 blocks each side.
     */
    private static void executeArcStrike(ServerPlayer player, Vec3 origin, Vec3 forward, int step) {
        Vec3 eye = origin.m_82520_(0.0, player.m_20192_(), 0.0);
        AABB search = new AABB(origin, origin.m_82549_(forward.m_82490_(RANGES[step]))).m_82377_(
                RANGES[step] * 0.72, 2.25, RANGES[step] * 0.72);
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class, search,
                candidate -> isValidTarget(player, candidate)
                        && isInsideArc(eye, forward, candidate, RANGES[step], HALF_ANGLES[step]));

        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, step)) {
                continue;
            }
            // Knockback is applied only to targets that were actually hurt, with step 0 lighter at
            // 0.18 and step 1 at 0.42.
            float knockback = step == 0 ? 0.18F : 0.42F;
            target.m_147240_(knockback, -forward.f_82479_, -forward.f_82481_);
        }
        player.m_36334_();
    }

    /**
     * Targets are gathered along the start-to-end path before the player is moved, so the path is
     * judged from where the lunge began.
     */
    private static void executeLunge(ServerPlayer player, Vec3 start, Vec3 end, Vec3 forward) {
        ServerLevel level = player.m_284548_();
        AABB path = new AABB(start, end).m_82377_(1.45, 1.65, 1.45);
        // A candidate passes if its center is no more than 0.35 blocks behind the start along
        // forward, and within sqrt(2.35), about 1.53 blocks, of the path raised 0.9 blocks.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, path,
                candidate -> isValidTarget(player, candidate)
                        && candidate.m_20191_().m_82399_().m_82546_(start).m_82526_(forward) >= -0.35
                        && distanceToSegmentSqr(candidate.m_20191_().m_82399_(),
                        start.m_82520_(0.0, 0.9, 0.0), end.m_82520_(0.0, 0.9, 0.0)) <= 2.35);

        // The player is relocated to the end computed by findLungeEnd, which has already been
        // checked for collisions.
        player.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        player.m_20256_(forward.m_82490_(0.24));
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;

        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, 2)) {
                continue;
            }
            // Each hurt target receives a 12-tick effect at amplifier 1 with both boolean flags
            // off, plus a 0.28 knockback.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
            target.m_147240_(0.28F, -forward.f_82479_, -forward.f_82481_);
        }
        player.m_36334_();
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                net.minecraft.sounds.SoundEvents.f_12517_, net.minecraft.sounds.SoundSource.PLAYERS, 0.82F, 1.36F);
    }

    /**
     * Captures the server, UUID and dimension rather than the player object, so the task looks the
     * player up again when it runs. Origin and forward are frozen at the moment of the press. If
     * there is no server, the finisher silently never happens.
     */
    private static void scheduleHeavenGateStrike(ServerPlayer player, Vec3 origin, Vec3 forward, int appearanceProfile) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        DelayedTaskScheduler.schedulePlayerTask(player, 2L,
                () -> executeHeavenGateStrike(server, playerId, dimension, origin, forward, appearanceProfile));
    }

    private static void executeHeavenGateStrike(MinecraftServer server, UUID playerId,
                                                ResourceKey<Level> dimension, Vec3 origin, Vec3 forward,
                                                int appearanceProfile) {
        // Aborts if the player has left, is in another dimension, or can no longer attack when the
        // 2-tick delay ends.
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_284548_().m_46472_().equals(dimension) || !canAttack(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // The cone is measured from the captured origin, so the finisher lands where it began even
        // if the player moved in the meantime.
        Vec3 eye = origin.m_82520_(0.0, player.m_20192_(), 0.0);
        AABB search = new AABB(origin, origin.m_82549_(forward.m_82490_(RANGES[3])))
                .m_82377_(RANGES[3] * 0.75, 3.4, RANGES[3] * 0.75);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, search,
                candidate -> isValidTarget(player, candidate)
                        && isInsideArc(eye, forward, candidate, RANGES[3], HALF_ANGLES[3]));
        // Knockback radiates horizontally from a point 3.6 blocks ahead. A target standing on that
        // point has no usable direction, so it is pushed along forward instead.
        Vec3 impactCenter = origin.m_82549_(forward.m_82490_(3.6));
        boolean completedHit = false;
        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, 3)) {
                continue;
            }
            completedHit = true;
            // This only extends fatigue stacks that are already active; it never adds a stack.
            YingJieDebuffHandler.refreshFatigueDuration(target);
            Vec3 outward = target.m_20182_().m_82546_(impactCenter).m_82542_(1.0, 0.0, 1.0);
            if (outward.m_82556_() < 0.0001) {
                outward = forward;
            }
            outward = outward.m_82541_();
            target.m_147240_(0.82F, -outward.f_82479_, -outward.f_82481_);
        }
        // The flower mark needs at least one target that damageTarget reported as hurt.
        if (completedHit) {
            YingJieAscensionManager.markEssenceFlower(player, appearanceProfile);
        }
        player.m_36334_();
        level.m_6263_(null, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_,
                net.minecraft.sounds.SoundEvents.f_12521_, net.minecraft.sounds.SoundSource.PLAYERS, 1.05F, 1.32F);
        level.m_6263_(null, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_,
                net.minecraft.sounds.SoundEvents.f_276532_, net.minecraft.sounds.SoundSource.PLAYERS, 1.35F, 0.62F);
    }

    /**
     * Returns true only if the sanctuary rules allow the hit and the hurt call succeeds; callers
     * skip knockback and effects otherwise.
     */
    private static boolean damageTarget(ServerPlayer player, LivingEntity target, int step) {
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
            return false;
        }
        ItemStack weapon = player.m_21205_();
        float damage = PlayerAttackDamageService
                .calculateWeaponDamage(player, target, weapon, DAMAGE_MULTIPLIERS[step]).total();
        target.f_19802_ = 0;
        boolean hurt;
        // try-with-resources pops the training context even if the hurt call throws.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player,
                "ying_jie.combo." + (step + 1))) {
            hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    YingJieDamage.physical(player), damage);
        }
        if (!hurt) {
            return false;
        }
        // The level is multiplied by four before being passed on, so level 2 passes 8.
        int fireAspect = EnchantmentHelper.m_44914_(player);
        if (fireAspect > 0) {
            target.m_20254_(fireAspect * 4);
        }
        EnchantmentHelper.m_44823_(target, player);
        EnchantmentHelper.m_44896_(player, target);
        return true;
    }

    /**
     * Rejects the player itself, targets that fail either of the two entity checks, targets the
     * relation check ties to the player, and legion members the player owns.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.m_6084_()
                && target.m_6097_()
                && !target.m_7307_(player)
                && !LegionRelations.isOwnedLegionMember(player, target);
    }

    /**
     * Rejects targets more than 3.25 vertically from the eye or beyond range. A target straight
     * above or below has no horizontal direction and counts as inside. Otherwise it compares
     * against the cosine of the half angle: at 48 degrees the threshold is about 0.669, so a
     * target 60 degrees off axis (dot 0.5) is rejected.
     */
    private static boolean isInsideArc(Vec3 eye, Vec3 forward, LivingEntity target, double range, double halfAngleDegrees) {
        Vec3 offset = target.m_20191_().m_82399_().m_82546_(eye);
        if (Math.abs(offset.f_82480_) > 3.25 || offset.m_82556_() > range * range) {
            return false;
        }
        Vec3 horizontal = offset.m_82542_(1.0, 0.0, 1.0);
        if (horizontal.m_82556_() < 0.00001) {
            return true;
        }
        double threshold = Math.cos(Math.toRadians(halfAngleDegrees));
        return forward.m_82526_(horizontal.m_82541_()) >= threshold;
    }

    /**
     * Projects the point onto the segment with t clamped to [0, 1] and returns the squared
     * distance to that projection. A near-zero segment falls back to the distance from the start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr < 0.0000001) {
            return point.m_82557_(start);
        }
        double t = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSqr, 0.0, 1.0);
        return point.m_82557_(start.m_82549_(segment.m_82490_(t)));
    }

    /**
     * Casts rays at three heights. On any block hit, the distance is cut to the hit distance minus
     * 0.78, floored at 0; for example, with a 5.8 range and a wall 3.0 away the distance becomes
     * 2.22. It then backs off in 0.2 steps until the shifted player box has no collision, possibly
     * all the way to 0, which lunges in place.
     */
    private static Vec3 findLungeEnd(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward, double range) {
        double distance = range;
        for (double height : new double[] { 0.18, 0.92, 1.68 }) {
            Vec3 rayStart = origin.m_82520_(0.0, height, 0.0);
            Vec3 rayEnd = rayStart.m_82549_(forward.m_82490_(range));
            BlockHitResult hit = level.m_45547_(new ClipContext(rayStart, rayEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                distance = Math.min(distance, Math.max(0.0, hit.m_82450_().m_82554_(rayStart) - 0.78));
            }
        }
        AABB originalBox = player.m_20191_();
        while (distance > 0.0 && !level.m_45756_(player, originalBox.m_82383_(forward.m_82490_(distance)))) {
            distance = Math.max(0.0, distance - 0.2);
        }
        return origin.m_82549_(forward.m_82490_(distance));
    }

    /**
     * Flattens the look vector to horizontal. When looking straight up or down that leaves almost
     * nothing, so the direction is rebuilt from the player's rotation with zero pitch.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (forward.m_82556_() < 0.00001) {
            forward = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        return forward.m_82541_();
    }

    /**
     * If the previous window has already ended, the claimed flag is cleared so the new window can
     * reward again. The end tick only grows: with an existing end at now+5, a 6-tick grant gives
     * now+6. The profile is overwritten on every grant.
     */
    private static void grantGefaWindow(ServerPlayer player, int durationTicks, int appearanceProfile) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        long existing = data.m_128454_("mymod:gefa_active_until");
        if (existing < now) {
            data.m_128473_("mymod:gefa_reward_claimed");
        }
        data.m_128356_("mymod:gefa_active_until", Math.max(existing, now + durationTicks));
        data.m_128405_("mymod:gefa_appearance_profile",
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile));
    }

    /**
     * There is no default branch, so a step outside 0 to 3 plays nothing.
     */
    private static void playOpeningSound(ServerLevel level, Vec3 origin, int step) {
        switch (step) {
            case 0 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12317_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.26F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12520_, net.minecraft.sounds.SoundSource.PLAYERS, 0.48F, 1.56F);
            }
            case 1 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12317_, net.minecraft.sounds.SoundSource.PLAYERS, 1.16F, 0.78F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12516_, net.minecraft.sounds.SoundSource.PLAYERS, 0.72F, 1.26F);
            }
            case 2 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12520_, net.minecraft.sounds.SoundSource.PLAYERS, 0.94F, 1.24F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_144050_, net.minecraft.sounds.SoundSource.PLAYERS, 0.62F, 1.55F);
            }
            case 3 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_276532_, net.minecraft.sounds.SoundSource.PLAYERS, 1.18F, 0.76F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12519_, net.minecraft.sounds.SoundSource.PLAYERS, 0.68F, 0.82F);
            }
        }
    }

    /**
     * The next four handlers drop the player's combo so a fresh session, dimension or cloned
     * entity starts at step 0.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        COMBOS.clear();
    }

    /**
     * A press is rejected during the lockout, and the chain resets once the reset tick has passed.
     * Example: step 0 at tick 100 sets the lockout to 105 and the reset to 130. A press at 103
     * returns -1, a press at 110 gives step 1, and a press at 141 (past 140) restarts at 0. After
     * step 3 the chain wraps to 0.
     */
    private static final class ComboState {
        private int nextStep;
        private long nextAttackTick;
        private long resetAtTick;
        private int appearanceProfile;

        private int accept(long gameTime, int currentProfile) {
            if (gameTime < nextAttackTick) {
                return -1;
            }
            if (gameTime > resetAtTick) {
                nextStep = 0;
            }
            if (nextStep == 0) {
                appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(currentProfile);
            }
            int accepted = nextStep;
            nextAttackTick = gameTime + INPUT_LOCKOUTS[accepted];
            resetAtTick = gameTime + COMBO_RESET_TICKS;
            nextStep = (nextStep + 1) % 4;
            return accepted;
        }
    }
}
