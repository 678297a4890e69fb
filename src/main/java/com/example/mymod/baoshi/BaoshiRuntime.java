/*
 * Keeps a per-player session for the Baoshi form on the server and drives it through its phases
 * from the player tick, while BaoshiLifeCycle decides the health rules and BaoshiServerBodySession
 * applies them to the player. Each change is saved into the player's persistent data and sent to
 * clients with BaoshiSyncPacket, and login, respawn and dimension changes rebuild the session from
 * that tag through attach. install routes the health and damage hooks of BaoshiLifeBridge back
 * into the live session. Most lookups compare the stored player by identity, so a different entity
 * object with the same UUID counts as having no session.
 */
package com.example.mymod.baoshi;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class BaoshiRuntime {
    /**
     * Live sessions keyed by player UUID. An entry is removed when its lifecycle stops being
     * active, on logout, on reset, and when the server stops.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Only effects in this set are copied from the player at collapse, restored from saved data
     * and passed on to targets of the retaliation.
     */
    private static final Set<MobEffect> TRANSFERABLE = Set.of(
            MobEffects.f_19597_, MobEffects.f_19599_, MobEffects.f_19613_,
            MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19610_, MobEffects.f_19604_,
            MobEffects.f_19612_, MobEffects.f_19620_, MobEffects.f_19590_, MobEffects.f_216964_);
    /**
     * Persistent-data key that holds the game time until which the next fall is cancelled.
     */
    private static final String FALL_GUARD = "fantasyweapons:baoshi_fall_guard";

    private static final class Session {
        final ServerPlayer player;
        final BaoshiBodyState state;
        final BaoshiLifeCycle life;
        final BaoshiServerBodySession port;
        /**
         * Countdown for the current transition. It starts at BaoshiTransition.TICKS (60), drops by
         * one each tick and is saved as phase_ticks.
         */
        int ticks = BaoshiTransition.TICKS;
        /**
         * Centre of the retaliation. It is set on entry and at collapse, and restored from saved
         * data.
         */
        Vec3 anchor;
        /**
         * Copies of the transferable effects taken when the form collapses, applied to each target
         * the retaliation hits.
         */
        List<MobEffectInstance> effects = new ArrayList<>();

        Session(ServerPlayer player, BaoshiBodyState state) {
            this.player = player;
            this.state = state;
            this.port = new BaoshiServerBodySession(player);
            this.life = new BaoshiLifeCycle(state, port);
        }
    }

    private BaoshiRuntime() {}

    public static boolean active(Player player) {
        // When f_46443_ is set, the answer comes from the mirror that BaoshiSyncPacket fills, not
        // from the session map.
        if (player.m_9236_().f_46443_) return com.example.mymod.baoshi.BaoshiSyncPacket.clientActive(player.m_20148_());
        var session = SESSIONS.get(player.m_20148_());
        return session != null && session.player == player && session.life.active();
    }

    public static void resetForDungeonRetry(ServerPlayer player) {
        var session = SESSIONS.get(player.m_20148_());
        // Does nothing unless the lifecycle agrees to reset. The cleared countdown and effects are
        // saved and sent before the session is dropped, so the stored tag and clients reflect the
        // reset.
        if (session == null || session.player != player || !session.life.resetSession()) return;
        session.ticks = 0;
        session.effects.clear();
        setDown(player);
        save(session);
        sync(session);
        SESSIONS.remove(player.m_20148_());
    }

    /**
     * Maximum health of the original body while the form is active, otherwise
     * the player's current maximum.
     */
    public static float originalMaximum(Player player) {
        var session = SESSIONS.get(player.m_20148_());
        return session != null && session.life.active() ? session.state.original().maxHealth()
                : player.m_21233_();
    }

    public static float originalHealth(Player player) {
        // Same choice as originalMaximum, for current health: the original body's stored health
        // while active, otherwise the player's own value.
        var session = SESSIONS.get(player.m_20148_());
        return session != null && session.life.active() ? session.state.original().health()
                : player.m_21223_();
    }

    static boolean inTransition(ServerPlayer player) {
        var session = SESSIONS.get(player.m_20148_());
        // Passed to GravityHoldManager.hold in rise as the hold's condition.
        return session != null && session.player == player && session.life.transitioning();
    }

    /**
     * Runs at highest priority and cancels every attack on a player whose lifecycle reports a
     * transition.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void transitioning(LivingAttackEvent event) {
        var session = SESSIONS.get(event.getEntity().m_20148_());
        if (session != null && session.player == event.getEntity() && session.life.transitioning())
            event.setCanceled(true);
    }

    /**
     * Delegates the Kersain rewind to {@link BaoshiLifeCycle} and persists the result.
     */
    public static float rewind(ServerPlayer player, float requested) {
        var session = SESSIONS.get(player.m_20148_());
        // With no session, nothing is healed and 0 is returned.
        if (session == null) {
            return 0f;
        }
        float healed = session.life.rewindKersain(requested);
        save(session);
        sync(session);
        return healed;
    }

    static boolean enter(ServerPlayer player, BaoshiBodyState state,
                         BaoshiBodyState.OriginalBody original) {
        // Entry is refused while a form is already active, and unless bao equals PASSIVE_CAP.
        if (active(player) || state.bao() != BaoshiBodyState.PASSIVE_CAP) return false;
        Session session = new Session(player, state);
        // The session is mapped before life.enter runs, so lookups during entry find it. If entry
        // is refused, the session is removed again and nothing is saved.
        SESSIONS.put(player.m_20148_(), session);
        if (!session.life.enter(original)) {
            SESSIONS.remove(player.m_20148_());
            return false;
        }
        // Anchor recorded at entry. A collapse later replaces it with the position at that moment.
        session.anchor = player.m_20182_();
        player.m_5810_();
        player.m_6915_();
        player.m_36321_();
        save(session);
        sync(session);
        return true;
    }

    @SubscribeEvent
    public static void started(ServerAboutToStartEvent event) {
        install();
    }

    static void install() {
        // maximum, rejectHealthWrite and finalDamage read the session without a null check, so the
        // bridge must call them only for players that have a session.
        BaoshiLifeBridge.install(new BaoshiLifeBridge.Adapter() {
            @Override public boolean active(Player player) {
                return BaoshiRuntime.active(player);
            }
            @Override public float maximum(Player player) {
                if (player.m_9236_().f_46443_) {
                    return com.example.mymod.baoshi.BaoshiSyncPacket
                            .clientMaximum(player.m_20148_());
                }
                var session = SESSIONS.get(player.m_20148_());
                // Returning bodies report the player's own attribute maximum, and every other
                // phase reports the fixed form maximum. sync and tracking compute the packet
                // maximum the same way.
                return session.state.phase() == BaoshiBodyState.Phase.RETURNING
                        ? session.port.originalMaximum() : BaoshiBodyState.FORM_MAX_HEALTH;
            }
            @Override public boolean rejectHealthWrite(Player player, float target) {
                // Health writes are only vetoed on the server.
                if (player.m_9236_().f_46443_) return false;
                var session = SESSIONS.get(player.m_20148_());
                // The lifecycle compares the requested value with the current health to decide the
                // veto.
                boolean rejected = session.life.rejectHealthWrite(target, player.m_21223_());
                // Accepted decreases are recorded as wounds of the body.
                if (!rejected && target > 0f && target < player.m_21223_())
                    session.life.observeReducedHealth(target);
                return rejected;
            }
            @Override public float finalDamage(Player player, DamageSource source, float amount) {
                if (player.m_9236_().f_46443_) return amount;
                var session = SESSIONS.get(player.m_20148_());
                // The phase is read before routing so that a collapse caused by this very hit can
                // be recognised.
                boolean wasManifested = session.state.phase() == BaoshiBodyState.Phase.MANIFESTED;
                float routed = session.life.finalDamage(amount);
                if (wasManifested && session.state.phase() == BaoshiBodyState.Phase.COLLAPSING) {
                    // Snapshot of the player's transferable effects at the moment of collapse,
                    // each one copied. The countdown then restarts at 60 and the anchor moves to
                    // where the body fell.
                    session.effects = new ArrayList<>(player.m_21220_().stream()
                            .filter(e -> BaoshiRuntime.TRANSFERABLE.contains(e.m_19544_()))
                            .map(MobEffectInstance::new).toList());
                    session.ticks = BaoshiTransition.TICKS;
                    session.anchor = session.player.m_20182_();
                    session.player.m_36321_();
                }
                // Saved and synced after every routed hit, not only on collapse.
                save(session);
                sync(session);
                return routed;
            }
        });
    }

    private static void save(Session session) {
        // The lifecycle state is written first, then the runtime's own fields go into the same
        // compound, so attach reads both from one tag.
        session.port.persist(session.state);
        var root = session.player.getPersistentData().m_128469_("fantasyweapons_baoshi_body");
        root.m_128405_("phase_ticks", session.ticks);
        // With no anchor, any anchor entries saved earlier stay as they were.
        if (session.anchor != null) {
            root.m_128347_("anchor_x", session.anchor.f_82479_);
            root.m_128347_("anchor_y", session.anchor.f_82480_);
            root.m_128347_("anchor_z", session.anchor.f_82481_);
        }
        // The effect list is rebuilt in full on each save, so an empty list overwrites any earlier
        // one.
        ListTag effects = new ListTag();
        for (var effect : session.effects) effects.add(effect.m_19555_(new CompoundTag()));
        root.m_128365_("break_effects", effects);
    }

    private static void sync(Session session) {
        // Nothing is sent while f_8906_ is null.
        if (session.player.f_8906_ == null) return;
        // The phase travels as its ordinal. The client treats 0 as a clear and ignores ordinals
        // out of range.
        var packet = new BaoshiSyncPacket(
                session.player.m_20148_(),
                session.state.phase().ordinal(),
                session.state.bao(),
                session.state.formHealth(),
                session.state.phase() == BaoshiBodyState.Phase.RETURNING
                        ? session.port.originalMaximum() : BaoshiBodyState.FORM_MAX_HEALTH);
        ModMessages.sendToTrackingAndSelf(packet, session.player);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the end phase of server player ticks drives the form, so it advances once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || session.player != player) return;

        // The phase before this tick decides, at the end, whether to save and sync.
        var previous = session.state.phase();
        switch (session.state.phase()) {
            case ENTERING -> {
                rise(session, player);
                // Entry lasts 60 ticks. At 0 the lifecycle finishes entry, and the player is set
                // down with a fall guard.
                if (--session.ticks <= 0) {
                    session.life.finishEntry();
                    setDown(player);
                }
            }
            case MANIFESTED -> {
                // Current health goes to the lifecycle every tick, so reductions from any source
                // are recorded.
                session.life.observeReducedHealth(player.m_21223_());

                // Food stays full while manifested; without the chestplate the form
                // collapses and returns at once.
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_150378_(0f);
                // Losing the chestplate routes the whole form health as damage, runs the
                // retaliation step with an empty action and asks for the return, skipping the
                // collapse countdown and its burst.
                if (!(player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof BaoshiChestplate)) {
                    session.life.finalDamage(session.state.formHealth());
                    session.life.retaliate(() -> {});
                    session.life.returnOriginal();
                }
            }
            case COLLAPSING -> {
                rise(session, player);
                // age is 60 minus the remaining ticks. From remaining 12 (age 48) onward, the
                // retaliation is handed to the lifecycle on every tick.
                if (BaoshiTransition.age(session.ticks) >= BaoshiTransition.BLOOM_AT) {
                    session.life.retaliate(() -> retaliate(session));
                }
                if (--session.ticks <= 0) {
                    // At the end, the retaliation is offered once more before the return. setDown
                    // runs only if the return completes; otherwise RETURNING retries the return.
                    session.life.retaliate(() -> retaliate(session));
                    if (session.life.returnOriginal()) setDown(player);
                }
            }
            // Retry the return each tick until it completes.
            case RETURNING -> {
                if (session.life.returnOriginal()) setDown(player);
            }
            default -> {
            }
        }
        // Steady manifested ticks skip the save. Any tick in another phase, or one that changed
        // phase, writes the tag.
        if (previous != BaoshiBodyState.Phase.MANIFESTED
                || session.state.phase() != previous) save(session);
        // Clients get a packet whenever the form ends or the phase changes, and otherwise when
        // f_19797_ is a multiple of 10.
        if (!session.life.active() || session.state.phase() != previous || player.f_19797_ % 10 == 0) sync(session);
        // Removal comes after the final save and sync, so the stored tag and clients see the ended
        // state.
        if (!session.life.active()) SESSIONS.remove(player.m_20148_());
    }

    private static void rise(Session session, ServerPlayer player) {
        // No rise happens while m_20159_ or m_5833_ holds.
        if (player.m_20159_() || player.m_5833_()) return;
        GravityHoldManager.hold(player, "baoshi.transition", BaoshiRuntime::inTransition);
        // Vertical speed is the one-tick step of the lift curve. At age 0 it is lift(1) - lift(0),
        // about 0.0071, and from age 30 on it is 0, so the climb totals 3.2 and then stops.
        player.m_20334_(0.0, BaoshiTransition.riseSpeed(BaoshiTransition.age(session.ticks)), 0.0);
        player.f_19789_ = 0f;
        player.f_19864_ = true;
    }

    private static void setDown(ServerPlayer player) {
        // Releases the hold under the same key rise used, stops all motion, and arms the fall
        // guard until 200 ticks of game time from now.
        GravityHoldManager.release(player, "baoshi.transition");
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        player.f_19864_ = true;
        player.getPersistentData().m_128356_(FALL_GUARD,
                player.m_9236_().m_46467_() + BaoshiTransition.FALL_GUARD_TICKS);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var data = player.getPersistentData();
        if (!data.m_128441_(FALL_GUARD)) return;
        long until = data.m_128454_(FALL_GUARD);
        // The guard is consumed by the first fall after it was set.
        data.m_128473_(FALL_GUARD);
        // Example: setting down at game time 1000 gives a guard until 1200. A fall at 1150 is
        // cancelled and one at 1300 is not, and either fall removes the guard.
        if (player.m_9236_().m_46467_() <= until) {
            event.setCanceled(true);
            player.f_19789_ = 0f;
        }
    }

    private static void retaliate(Session session) {
        ServerPlayer baoshi = session.player;
        Vec3 center = session.anchor != null ? session.anchor : baoshi.m_20182_();
        double radius = 8.0;
        // Targets are living entities near the anchor. The box is grown by 8, a squared-distance
        // test of at most 64 trims it to a sphere, and canHarm filters the rest.
        for (LivingEntity target : baoshi.m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                e -> e.m_20182_().m_82557_(center) <= radius * radius
                        && CombatTargetingService.canHarm(baoshi, e))) {
            DamageSource source = baoshi.m_269291_().m_269104_(baoshi, baoshi);
            // Targets that the sanctuary rules refuse are skipped without damage.
            if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) continue;
            boolean hit = UnifiedDamageService.deal(baoshi, target, source, session.state.lethalDamage(),
                    "skill.baoshi.requital", true);
            // Effects go only to targets that were hit and for which m_6084_ holds. Each target
            // gets new instances, so no two targets share one.
            if (hit && target.m_6084_()) {
                for (var effect : session.effects)
                    target.m_147207_(new MobEffectInstance(effect), baoshi);
            }
        }
    }

    private static void attach(ServerPlayer player) {
        // Any existing session for the UUID is dropped first, so a missing or invalid tag leaves
        // the player with none.
        SESSIONS.remove(player.m_20148_());
        CompoundTag data = player.getPersistentData();
        // 10 is the compound tag type
        if (!data.m_128425_("fantasyweapons_baoshi_body", Tag.TAG_COMPOUND)) return;
        try {
            CompoundTag root = data.m_128469_("fantasyweapons_baoshi_body");
            BaoshiBodyState state = BaoshiBodyCodec.decode(root);
            // A body stored in the ORIGINAL phase gets no session.
            if (state.phase() == BaoshiBodyState.Phase.ORIGINAL) return;
            Session session = new Session(player, state);
            // The saved countdown is clamped to 1..60. For example, a stored 0 becomes 1, so a
            // resumed transition ends on the next tick, and 75 becomes 60.
            session.ticks = Math.max(1, Math.min(BaoshiTransition.TICKS, root.m_128451_("phase_ticks")));
            // 6 is the double tag type
            session.anchor = root.m_128425_("anchor_y", Tag.TAG_DOUBLE)
                    ? new Vec3(root.m_128459_("anchor_x"), root.m_128459_("anchor_y"), root.m_128459_("anchor_z"))
                    : player.m_20182_();
            // Saved effects that fail to load, or are not transferable, are dropped.
            for (Tag raw : root.m_128437_("break_effects", Tag.TAG_COMPOUND)) {
                MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) raw);
                if (effect != null && TRANSFERABLE.contains(effect.m_19544_())) session.effects.add(effect);
            }
            // Mapped before restoreActiveBody, so lookups made during the restore find the
            // session.
            SESSIONS.put(player.m_20148_(), session);
            session.life.restoreActiveBody();
            sync(session);
        } catch (IllegalArgumentException exception) {
            // The invalid tag is left in place and only logged.
            LoggerFactory.getLogger(BaoshiRuntime.class)
                    .error("Preserving invalid Baoshi body for {}", player.m_20148_(), exception);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) attach(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The old session is saved before attach discards it, so its latest countdown, anchor
            // and effects are what the rebuild reads.
            Session old = SESSIONS.get(player.m_20148_());
            if (old != null) save(old);
            attach(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Session session = SESSIONS.remove(event.getEntity().m_20148_());
        if (session != null) {
            // Saved on logout, so the next login's attach resumes from the tag.
            save(session);
            // Clear this body's client mirror for trackers.
            var clear = new BaoshiSyncPacket(session.player.m_20148_(), 0, 0, 0f, 20f);
            ModMessages.sendToTrackingEntity(clear, session.player);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking another receives that player's current form, or a phase-0
        // packet that clears any stale mirror entry.
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof Player target)) return;
        Session session = SESSIONS.get(target.m_20148_());
        if (session != null && session.player == target) {
            ModMessages.sendToPlayer(new BaoshiSyncPacket(
                    target.m_20148_(), session.state.phase().ordinal(), session.state.bao(),
                    session.state.formHealth(),
                    session.state.phase() == BaoshiBodyState.Phase.RETURNING
                            ? session.port.originalMaximum() : BaoshiBodyState.FORM_MAX_HEALTH), viewer);
        } else {
            ModMessages.sendToPlayer(new BaoshiSyncPacket(
                    target.m_20148_(), 0, 0, 0f, target.m_21233_()), viewer);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Runs at lowest priority, after other respawn handlers, and rebuilds the session for the
        // respawned player object.
        if (event.getEntity() instanceof ServerPlayer player) attach(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Nothing is saved here; the map is only emptied.
        SESSIONS.clear();
    }
}
