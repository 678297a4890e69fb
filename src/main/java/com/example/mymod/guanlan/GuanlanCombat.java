/*
 * Runs a server-side weapon whose left input slashes and right input opens a timed stance that
 * turns incoming damage into a counterattack. input starts a phase through begin, which registers
 * an action lock. The player tick then fires the slash hit at hitAt and the counter at phaseEnd,
 * applies the cooldown and chains any queued slash. Per-player timing lives in the in-memory
 * STATES map, while waves, cooldown end and form flags live in the player's persistent compound
 * under KEY. Each change to either is pushed to the owning client through sync, and lifecycle
 * events abort or drop the in-memory state.
 */
package com.example.mymod.guanlan;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.GuanlanVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All handlers are static, so STATES and the helpers are shared by every player on the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GuanlanCombat {
    /**
     * KEY names the persistent sub-compound, the action lock id and the concept checked in
     * toggleCounterForm.
     */
    private static final String KEY = "fantasyweapons:guanlan";
    /**
     * Transient per-player state that is created lazily by state() and never written to disk. The
     * lock's isStillValid compares entries by identity, so replacing or removing an entry
     * invalidates that lock.
     */
    private static final Map<UUID, GuanlanState> STATES = new HashMap<>();
    /**
     * A fixed UUID lets updatePoise find and replace its own modifier instead of stacking new
     * ones.
     */
    private static final UUID POISE = UUID.fromString("943a8990-871f-4b20-9634-6fc334b80550");
    /**
     * Caps contact visual packets per attack; damage still applies to every target past the cap.
     */
    private static final int MAX_CONTACT_BEATS = 6;
    /**
     * Damage types carrying this tag are refused by canParry.
     */
    private static final TagKey<DamageType> ENVIRONMENT =
            TagKey.m_203882_(Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "guanlan_unparryable"));
    private GuanlanCombat() {}

    /**
     * hitAt, phaseEnd, immuneUntil, comboExpires and the stored cooldown are all compared against
     * this one clock.
     */
    private static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    private static boolean holding(ServerPlayer p) { return p.m_21205_().m_41720_() instanceof GuanlanItem; }
    /**
     * Creates the PlayerPersisted and KEY compounds on first access and returns the stored
     * compound itself, so callers' writes persist and clonePlayer carries them over.
     */
    private static CompoundTag data(Player p) {
        var root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        var persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, new CompoundTag());
        return persisted.m_128469_(KEY);
    }
    /**
     * The raw stored count is passed through GuanlanRules.waves on read, and attack's writes pass
     * through it as well.
     */
    public static int waves(Player p) { return GuanlanRules.waves(data(p).m_128451_("waves")); }
    public static boolean circularCounter(Player p) { return data(p).m_128471_("circularCounter"); }

    /**
     * The form can only be changed at concept level 6 or above. The flag only changes behaviour
     * when attunement 6 is active, because counterLinear needs both.
     */
    public static void toggleCounterForm(ServerPlayer p) {
        if (ConceptDeconstructionService.level(p, KEY) < 6) return;
        data(p).m_128379_("circularCounter", !circularCounter(p)); sync(p, state(p));
    }
    private static GuanlanState state(ServerPlayer p) { return STATES.computeIfAbsent(p.m_20148_(), id -> new GuanlanState()); }
    /**
     * Unlike state(), this never creates an entry, so a player who has no state is never treated
     * as waiting.
     */
    public static boolean isWaiting(ServerPlayer p) {
        GuanlanState s = STATES.get(p.m_20148_());
        return s != null && s.waiting(now(p)) && holding(p) && p.m_6084_();
    }

    /**
     * Any failed guard drops the input silently. accept(sequence) is checked before any state
     * change, so a rejected sequence leaves the phase untouched.
     */
    public static void input(ServerPlayer p, boolean right, long sequence) {
        if (!p.m_6084_() || p.m_5833_() || !holding(p) || p.f_36096_ != p.f_36095_
                || !ActionLockManager.canStart(p, KEY)) return;
        GuanlanState s = state(p);
        if (!s.accept(sequence)) return;
        long now = now(p);
        // A left input during a slash may only be queued. tick then starts it through
        // continueSlash when the current phase ends.
        if (!right && s.queueSlash(now)) return;
        // The stance checks the cooldown end stored in NBT, while a slash relies on the state's
        // own timing.
        boolean ready = right ? s.still(now, data(p).m_128454_("cooldown")) : s.slash(now);
        if (!ready) return;
        begin(p, s, right);
    }

    private static void begin(ServerPlayer p, GuanlanState s, boolean right) {
        // The pending flag marks a stance whose cooldown has not been applied yet; cooldown clears
        // it, and login applies the default cooldown if it is still set.
        if (right) data(p).m_128379_("pending", true);
        s.lockedSlot = p.m_150109_().f_35977_;
        // Remembers the current encounter so tick can abort the action once that scheduler scope
        // ends.
        s.encounterId = NewKingEncounterManager.activeEncounterId(p.m_20148_()).orElse(null);
        // The damage value is taken at the start, so later equipment changes do not alter this
        // action's hits.
        s.panel = panel(p);
        ActionLockManager.register(p, lock(s));
        p.m_5810_();
        visual(p, s, right ? 1 : 0);
        sync(p, s);
    }

    private static void visual(ServerPlayer p, GuanlanState s, int action) {
        visual(p, s, action, 0f);
    }

    /**
     * Action codes used in this class are: 0 slash, 1 stance, 2 parry, 3 counter release, 4 end or
     * abort, and 5 contact (sent by contact). Counter packets send the counterWaves snapshot,
     * because the stored waves were already reduced at parry time. The facing comes from
     * counterDirection as atan2(-x, z): for example (0,0,1) gives 0 degrees and (1,0,0) gives -90
     * degrees.
     */
    private static void visual(ServerPlayer p, GuanlanState s, int action, float blockedDamage) {
        boolean counter = action == 2 || action == 3;
        int combo = counter
                ? GuanlanAttunements.has(s.counterMask, 6) && !s.counterLinear
                ? 6 : 0 : s.combo;
        ModMessages.sendToTrackingAndSelf(new GuanlanVisualPacket(p.m_19879_(), action, combo,
                counter ? s.counterWaves : waves(p), p.m_20182_(),
                counter ? (float) Math.toDegrees(Math.atan2(-s.counterDirection.f_82479_,
                        s.counterDirection.f_82481_)) : p.m_146908_(), counter && s.counterLinear,
                blockedDamage), p);
    }

    /**
     * Places the hit effect at the target's box centre, facing along the line from the player's
     * eye to that point.
     */
    private static void contact(ServerPlayer p, GuanlanState s, LivingEntity target, boolean counter) {
        Vec3 at = target.m_20191_().m_82399_();
        Vec3 from = at.m_82546_(p.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-from.f_82479_, from.f_82481_));
        ModMessages.sendToTrackingAndSelf(new GuanlanVisualPacket(p.m_19879_(), 5,
                counter ? 0 : s.combo, waves(p), at, yaw, counter && s.counterLinear), p);
    }

    /**
     * The lock stays valid only while the same state object is still mapped to the player and its
     * phase is not IDLE. The hotbar slot and container closing apply only while s.locked().
     */
    private static ActionLockSource lock(GuanlanState s) {
        return new ActionLockSource() {
            public String id() { return KEY; }
            public int priority() { return 110; }
            public boolean isStillValid(ServerPlayer p) {
                return p.m_6084_() && STATES.get(p.m_20148_()) == s && s.phase != GuanlanState.Phase.IDLE;
            }
            public int lockedHotbarSlot(ServerPlayer p) { return s.locked() ? s.lockedSlot : -1; }
            public boolean closesContainers() { return s.locked(); }
        };
    }

    /**
     * Adds the attack attribute, the flat base bonus and 0.5 per Sharpness level plus 0.5; for
     * example, Sharpness III adds 2.0 and no Sharpness adds nothing.
     */
    private static double panel(ServerPlayer p) {
        int sharpness = p.m_21205_().getEnchantmentLevel(Enchantments.f_44977_);
        return p.m_21133_(Attributes.f_22281_) + PlayerAttackDamageService.collectFlatBaseBonus(p, p.m_21205_())
                + (sharpness > 0 ? 0.5 * sharpness + 0.5 : 0.0);
    }

    /**
     * Direct-only damage of the f_268515_ type can only be parried when it has a causing entity.
     */
    public static boolean canParry(ServerPlayer p, DamageSource source) {
        return !DamageTraits.unmitigable(source)
                && !source.m_269533_(ENVIRONMENT) && !source.m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)
                && !ExecutionDamageTraits.qualifiesExecution(source, p)
                && (!source.m_276093_(DamageTypes.f_268515_) || source.m_7639_() != null);
    }

    /**
     * Returns true when the hit has been cancelled, including by an earlier handler. The immunity
     * window after a parry reads the player's current attunement mask, not the counter snapshot,
     * and still lets execution damage through.
     */
    public static boolean tryParry(LivingHurtEvent e) {
        if (e.isCanceled()) return true;
        if (e.getEntity() instanceof ServerPlayer protectedPlayer && e.getAmount() > 0) {
            GuanlanState activeImmunity = STATES.get(protectedPlayer.m_20148_());
            if (activeImmunity != null && now(protectedPlayer) < activeImmunity.immuneUntil
                    && GuanlanAttunements.has(GuanlanAttunements.mask(protectedPlayer), 1)
                    && !ExecutionDamageTraits.qualifiesExecution(e.getSource(), protectedPlayer)) {
                e.setCanceled(true); return true;
            }
        }
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getAmount() <= 0 || !isWaiting(p)
                || !canParry(p, e.getSource()) || !DoriaSanctuaryRules.checkAttack(e.getSource(), p).allowed()) return false;
        GuanlanState s = state(p);
        // s.parry fills counterWaves from the current wave count; every counter value below is
        // derived from that snapshot.
        if (!s.parry(now(p), waves(p))) return false;
        s.panel = panel(p);
        s.counterMask = GuanlanAttunements.mask(p);
        s.counterLinear = GuanlanAttunements.has(s.counterMask, 6)
                && !circularCounter(p);
        s.counterKilled = false;
        // Attunement 1 grants a window of 10 clock units from the parry, during which the first
        // branch of this method cancels further hits.
        if (GuanlanAttunements.has(s.counterMask, 1)) s.immuneUntil = now(p) + 10L;
        Entity attacker = e.getSource().m_7639_();
        // When no causing entity is given, the owner of a direct projectile stands in for it.
        // responsible then unwraps a projectile once more, so counterOwnedAttack refers to a
        // living source.
        if (attacker == null && e.getSource().m_7640_() instanceof Projectile projectile) attacker = projectile.m_19749_();
        Entity responsible = attacker instanceof Projectile projectile ? projectile.m_19749_() : attacker;
        s.counterOwnedAttack = responsible instanceof LivingEntity living
                && CombatTargetingService.canHarm(p, living);
        // The counter aims horizontally at the attacker, or along the player's look vector when
        // there is none.
        s.counterDirection = GuanlanGeometry.horizontal(
                attacker == null ? p.m_20154_() : attacker.m_20182_().m_82546_(p.m_20182_()), p.m_146908_());
        boolean marked = attacker instanceof LivingEntity living && marked(p, living);
        // Hitting a marked attacker can change how many waves the parry consumes; the remainder is
        // written back immediately.
        s.counterConsumed = GuanlanAttunements.consumed(s.counterWaves, s.counterMask, marked);
        data(p).m_128405_("waves", s.counterWaves - s.counterConsumed);
        e.setCanceled(true); ParryLedger.record(p); visual(p, s, 2, e.getAmount()); sync(p, s);
        return true;
    }

    /**
     * Highest priority lets a parry cancel the hit before other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent e) { tryParry(e); }

    /**
     * Forge skips cancelled events for handlers that do not opt in, so a parried hit never reaches
     * this reduction. Each wave cuts the damage by 1%; for example, 20 waves scale a hit by 0.8.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void reduction(LivingHurtEvent e) {
        if (DamageTraits.unmitigable(e.getSource())) return;
        if (e.getEntity() instanceof ServerPlayer p && holding(p)
                && GuanlanAttunements.has(GuanlanAttunements.mask(p), 2))
            e.setAmount(e.getAmount() * (1f - waves(p) * 0.01F));
    }

    private static boolean marked(ServerPlayer p, LivingEntity target) {
        // Reads without creating the marks compound, whereas mark creates it first so
        // GuanlanMarks.apply writes into the stored tag.
        return GuanlanMarks.active(target.getPersistentData().m_128469_("fantasyweapons:guanlan_marks"), p.m_20148_(), now(p));
    }
    private static void mark(ServerPlayer p, LivingEntity target) {
        var root = target.getPersistentData();
        if (!root.m_128441_("fantasyweapons:guanlan_marks")) root.m_128365_("fantasyweapons:guanlan_marks", new CompoundTag());
        GuanlanMarks.apply(root.m_128469_("fantasyweapons:guanlan_marks"), p.m_20148_(), now(p));
    }

    /**
     * Runs once per player tick, at the END phase and for server players only. Poise updates every
     * tick, even before any state exists.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        updatePoise(p);
        GuanlanState s = STATES.get(p.m_20148_());
        // State is created lazily, the first tick the weapon is held.
        if (s == null) { if (!holding(p)) return; s = state(p); sync(p, s); }
        if (s.locked()) ActionLockManager.reconcile(p);
        if (s.phase != GuanlanState.Phase.IDLE && s.encounterId != null
                && !DelayedTaskScheduler.isScopeActive(s.encounterId)) {
            abort(p); return;
        }
        if (!p.m_6084_() || !holding(p)) { if (s.phase != GuanlanState.Phase.IDLE) abort(p); return; }
        long now = now(p);
        // hitDone makes the slash damage fire only once, at or after hitAt.
        if (s.phase == GuanlanState.Phase.SLASH && !s.hitDone && now >= s.hitAt) { s.hitDone = true; attack(p, s, false); }
        if (s.phase != GuanlanState.Phase.IDLE && now >= s.phaseEnd) {
            if (s.phase == GuanlanState.Phase.COUNTER) attack(p, s, true);
            else if (s.phase == GuanlanState.Phase.STILL) visual(p, s, 4);
            // These flags are read before the phase is reset to IDLE, since both depend on the
            // phase that is ending.
            boolean cd = s.locked(), immediate = s.phase == GuanlanState.Phase.COUNTER;
            boolean continueSlash = s.phase == GuanlanState.Phase.SLASH && s.queued;
            s.phase = GuanlanState.Phase.IDLE; ActionLockManager.remove(p, KEY);
            // The counter flags feed the cooldown length before being cleared for the next action.
            if (cd) cooldown(p, GuanlanAttunements.cooldown(s.counterMask, s.counterKilled, immediate,
                    s.counterOwnedAttack, s.counterHit));
            s.counterOwnedAttack = false; s.counterHit = false;
            // begin syncs by itself, so the chained slash returns without the final sync.
            if (continueSlash && ActionLockManager.canStart(p, KEY) && s.slash(now)) { begin(p, s, false); return; }
            s.queued = false; sync(p, s);
        }
    }

    private static void attack(ServerPlayer p, GuanlanState s, boolean counter) {
        if (counter) visual(p, s, 3);
        boolean linear = counter && s.counterLinear;
        // The linear counter queries a box of about 8.85 blocks (the hypotenuse of 8.5 and 2.5)
        // before inHeaven trims it to its shape; the other forms use a 4.5 radius.
        double range = linear ? Math.hypot(8.5, 2.5)
                : counter ? 4.5 : 4.5;
        Vec3 c = p.m_20182_(), f = p.m_20154_().m_82542_(1, 0, 1).m_82541_(); boolean hit = false;
        int contacts = 0;
        // A counter uses the attunement mask captured at parry time; a slash reads the current
        // mask.
        int attacker = counter ? s.counterMask : GuanlanAttunements.mask(p);
        for (LivingEntity t : p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82377_(range, 1.5, range),
                e -> CombatTargetingService.canHarm(p, e))) {
            // dx and dz give the horizontal gap from the player's position to the nearest edge of
            // the target's box, and are 0 when the position lies within that span.
            var b = t.m_20191_(); double dx = Math.max(b.f_82288_ - c.f_82479_, Math.max(0, c.f_82479_ - b.f_82291_));
            double dz = Math.max(b.f_82290_ - c.f_82481_, Math.max(0, c.f_82481_ - b.f_82293_));
            if (linear ? !GuanlanGeometry.inHeaven(c, s.counterDirection, b) : dx * dx + dz * dz > range * range) continue;
            Vec3 toT = b.m_82399_().m_82546_(p.m_20191_().m_82399_()).m_82542_(1, 0, 1);
            // A slash also needs the target inside the forward cone (dot product at least 0.35)
            // unless it nearly overlaps the player, plus the m_142582_ check.
            if (!counter && ((toT.m_82556_() > 1.0E-2 && toT.m_82541_().m_82526_(f) < 0.35) || !p.m_142582_(t))) continue;
            boolean vulnerable = GuanlanAttunements.has(attacker, 6)
                    && marked(p, t);
            float dealt = (float) (counter ? s.panel * GuanlanAttunements.multiplier(s.counterWaves, attacker) : s.panel);
            double armor = t.m_21133_(Attributes.f_22284_);
            // Armour piercing only applies to a counter against a marked target with armour: for
            // example, armour 10 gives 0.3 and armour 2 or less gives 1.
            double piercing = counter && vulnerable && armor > 0
                    ? Math.min(1, 3.0 / armor) : 0;
            // When damage is refused, the target gets no contact effect, mark, kill credit or
            // knockback.
            if (!UnifiedDamageService.dealWithArmorPenetration(p, t, p.m_269291_().m_269075_(p), dealt,
                    counter ? (linear ? "guanlan.heaven" : "guanlan.counter") : "guanlan.slash." + s.combo, true, piercing)) continue;
            // The post-increment sends effects for the first six damaged targets only.
            hit = true; if (counter) s.counterHit = true; if (contacts++ < MAX_CONTACT_BEATS) contact(p, s, t, counter);
            // Only targets that survive the hit are marked, which makes them vulnerable to a later
            // counter.
            if (GuanlanAttunements.has(attacker, 6) && t.m_6084_()) mark(p, t);
            if (counter && vulnerable && !t.m_6084_()) s.counterKilled = true;
            if (counter) {
                Vec3 knock = toT; if (knock.m_82556_() < 1.0E-4) {
                    // golden-angle fallback so overlapping targets scatter in different directions
                    double angle = t.m_19879_() * 2.399963;
                    knock = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                }
                // Knockback grows with the wave snapshot. For example, 4 waves with attunements 3
                // and 5 give k = 0.8 and a horizontal speed of 0.65 + 0.28 = 0.93, while the
                // vertical push stays 0.18.
                double k = s.counterWaves * (0.10
                        + (GuanlanAttunements.has(attacker, 3) ? 0.05 : 0)
                        + (GuanlanAttunements.has(attacker, 5) ? 0.05 : 0));
                knock = knock.m_82541_().m_82490_(0.65 + k * 0.35);
                t.m_5997_(knock.f_82479_, 0.18, knock.f_82481_); t.f_19864_ = true;
            }
        }
        // A slash gains waves once per attack, whatever the number of targets hit. A counter that
        // hits may return part of the consumed waves.
        if (!counter && hit) {
            data(p).m_128405_("waves", GuanlanRules.waves(waves(p) + GuanlanAttunements.gain(attacker))); sync(p, s);
        } else if (counter && hit && GuanlanAttunements.refund(attacker, true, s.counterConsumed) > 0) {
            data(p).m_128405_("waves", GuanlanRules.waves(waves(p)
                    + GuanlanAttunements.refund(attacker, true, s.counterConsumed)));
            sync(p, s);
        }
    }

    /**
     * The modifier equals waves × 0.01 (for example, 15 waves give 0.15) while the player is
     * alive, holding the weapon and has attunement 2. An unchanged value is skipped, a changed one
     * is removed and re-added, and a zero value leaves no modifier.
     */
    private static void updatePoise(ServerPlayer p) {
        AttributeInstance poise = p.m_21051_(Attributes.f_22278_);
        if (poise == null) return;
        double amount = !p.m_6084_() || !holding(p) || !GuanlanAttunements.has(GuanlanAttunements.mask(p),
                2) ? 0 : waves(p) * 0.01;
        var existing = poise.m_22111_(POISE);
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-9) return;
        if (existing != null) poise.m_22120_(POISE);
        if (amount > 0) poise.m_22118_(new AttributeModifier(POISE, "Guanlan wave poise", amount,
                AttributeModifier.Operation.ADDITION));
    }

    private static void cooldown(ServerPlayer p) { cooldown(p, 50); }
    /**
     * The absolute end time is kept in NBT so restore can reapply it. A non-positive duration
     * takes the other item-cooldown branch instead of setting a cooldown.
     */
    private static void cooldown(ServerPlayer p, int duration) {
        data(p).m_128473_("pending"); data(p).m_128356_("cooldown", now(p) + duration);
        if (duration > 0) p.m_36335_().m_41524_(MyMod.GUANLAN.get(), duration);
        else p.m_36335_().m_41527_(MyMod.GUANLAN.get());
    }
    /**
     * Ending mid-action costs the default 50 only while locked. The combo, queued slash and
     * immunity window are reset; lockedSlot is left as it is.
     */
    private static void abort(ServerPlayer p) {
        GuanlanState s = STATES.get(p.m_20148_()); if (s == null) return; visual(p, s, 4);
        if (s.locked()) cooldown(p);
        s.phase = GuanlanState.Phase.IDLE; s.combo = 0; s.queued = false;
        s.immuneUntil = 0; s.counterOwnedAttack = false; s.counterHit = false;
        s.comboExpires = 0;
        ActionLockManager.remove(p, KEY); sync(p, s);
    }
    /**
     * Remaining phase and cooldown times are clamped at 0, so values already in the past are sent
     * as 0.
     */
    private static void sync(ServerPlayer p, GuanlanState s) {
        ModMessages.sendToPlayer(new GuanlanStatePacket(waves(p), s.phase.ordinal(), s.combo, s.lockedSlot,
                Math.max(0, s.phaseEnd - now(p)), Math.max(0, data(p).m_128454_("cooldown") - now(p)),
                circularCounter(p)), p);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // A stance still marked pending when the player logs in is charged the default cooldown
        // before the stored one is restored.
        if (e.getEntity() instanceof ServerPlayer p) { if (data(p).m_128471_("pending")) cooldown(p); restore(p); }
    }
    private static void restore(ServerPlayer p) {
        // The remaining time is clamped to the range 0 to Integer.MAX_VALUE before the item
        // cooldown is reapplied.
        int left = (int) Math.min(Integer.MAX_VALUE, Math.max(0, data(p).m_128454_("cooldown") - now(p)));
        if (left > 0) p.m_36335_().m_41524_(MyMod.GUANLAN.get(), left);
        sync(p, state(p));
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { if (e.getEntity() instanceof ServerPlayer p) restore(p); }
    /**
     * Merges the original player's compound into the new player's, so waves, the cooldown end and
     * the form flag carry over.
     */
    @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone e) { data(e.getEntity()).m_128391_(data(e.getOriginal()).m_6426_()); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) abort(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) abort(p); }
    /**
     * Logout aborts first, so any locked cooldown is charged, and then drops the in-memory state.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { abort(p); STATES.remove(p.m_20148_()); } }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { STATES.clear(); }
    /**
     * These three handlers cancel the default attack and block clicks while the weapon is held,
     * leaving input() as its only way to act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void vanillaAttack(AttackEntityEvent e) { if (e.getEntity().m_21205_().m_41720_() instanceof GuanlanItem) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void vanillaBlock(PlayerInteractEvent.LeftClickBlock e) { if (e.getEntity().m_21205_().m_41720_() instanceof GuanlanItem) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void vanillaUseBlock(PlayerInteractEvent.RightClickBlock e) { if (e.getEntity().m_21205_().m_41720_() instanceof GuanlanItem) e.setCanceled(true); }
}
