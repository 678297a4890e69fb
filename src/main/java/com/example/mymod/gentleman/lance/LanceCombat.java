/*
 * Runs the Lance weapon on the server. Client input packets enter through input, are filtered by
 * sequence number, and then go to the running charged skill, start a combo beat or start a new
 * skill. A per-player LanceState in STATES holds the beat, the skill and the sync bookkeeping,
 * while the Chosen level and the cooldown deadline sit in the player's persisted NBT, and
 * clonePlayer copies them to the new player. The player tick handler advances the skill and the
 * beat, and sync sends a State packet only when something changed. Forge event handlers read the
 * same state to cancel or scale damage, parry hits, hold the rider on the steed, block vanilla
 * interactions and abort on death, dimension change or logout.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side combat and lifecycle for the Lance: the plain-swing combo with
 * its parry beat, the charged skills, the Chosen state and the event hooks
 * that shape damage taken and dealt while they run.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LanceCombat {

    /** Persisted-data namespace. */
    public static final String KEY = "fantasyweapons:we_can_change_everything";

    /**
     * Lock id used to register and remove the combo beat's action lock and to ask whether a beat
     * may start. It sits under KEY, beside the ".ride", ".court" and ".garden" ids that start
     * checks.
     */
    static final String COMBO_LOCK = KEY + ".combo";
    /**
     * Runtime state kept only in memory and keyed by player UUID. state() creates an entry on
     * first use, logout removes it and server stop clears the whole map.
     */
    private static final Map<UUID, LanceState> STATES = new HashMap<>();

    private LanceCombat() {
    }

    /**
     * Reads a long tick count through the player's server. Cooldown deadlines, beat starts, combo
     * expiry and mark ages are all measured against this one clock.
     */
    static long now(ServerPlayer p) {
        return p.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Only checks the item of the stack from m_21205_. This test gates input, the combo, parries
     * and the four vanilla-interaction blockers.
     */
    public static boolean holding(Player p) {
        return p.m_21205_().m_41720_() instanceof ChangeEverythingItem;
    }

    /**
     * Creates the entry lazily, so the first input or restore for a player allocates its state.
     */
    private static LanceState state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), id -> new LanceState());
    }

    /**
     * Makes both levels of compound before reading them, so a caller can write into the returned
     * tag and the write lands in the player's persisted data.
     */
    private static CompoundTag data(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128441_(KEY)) {
            persisted.m_128365_(KEY, new CompoundTag());
        }
        return persisted.m_128469_(KEY);
    }

    /**
     * Every reader clamps to the range 0 to CHOSEN_MAX, so a stored value outside that range is
     * never used as-is.
     */
    public static int chosen(Player p) {
        return Mth.m_14045_(data(p).m_128451_("chosen"), 0, LanceRules.CHOSEN_MAX);
    }

    /**
     * The sounds play only when the stored value rose after clamping. For example, calling with
     * CHOSEN_MAX + 1 while already at CHOSEN_MAX stores CHOSEN_MAX and stays silent.
     */
    static void setChosen(ServerPlayer p, int chosen) {
        int before = chosen(p);
        data(p).m_128405_("chosen", Mth.m_14045_(chosen, 0, LanceRules.CHOSEN_MAX));
        if (chosen(p) > before) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2F, 1.3F);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11700_, SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    static int cooldownLeft(ServerPlayer p) {
        // The deadline is absolute, so the remainder is deadline minus now, floored at 0. A
        // deadline of 1200 read at tick 1150 gives 50.
        return (int) Math.max(0, data(p).m_128454_("cooldown") - now(p));
    }

    static void cooldown(ServerPlayer p, int ticks) {
        // A non-positive length clears the cooldown instead of writing a deadline that is already
        // past.
        if (ticks <= 0) {
            clearCooldown(p);
            return;
        }

        // Stores the absolute deadline. With now 1000 and ticks 200, this writes cooldown 1200 and
        // cooldownTotal 200, and cooldownTotal becomes the denominator that sync sends.
        data(p).m_128356_("cooldown", now(p) + ticks);
        data(p).m_128405_("cooldownTotal", Math.max(1, ticks));
        // The item cooldown is set as well. restore re-applies it from the stored deadline after
        // login or respawn.
        p.m_36335_().m_41524_(MyMod.WE_CAN_CHANGE_EVERYTHING.get(), ticks);
    }

    static void clearCooldown(ServerPlayer p) {
        // Only the deadline is reset and cooldownTotal is left as it was. sync still floors the
        // total at 1.
        data(p).m_128356_("cooldown", 0L);
        p.m_36335_().m_41527_(MyMod.WE_CAN_CHANGE_EVERYTHING.get());
    }

    /**
     * Swing panel: attack damage (incl. flat bonuses) plus 0.5·L + 0.5 for
     * Sharpness L. Read once at beat start.
     */
    static double panel(ServerPlayer p) {
        // The level is read from the same stack that holding() checks. For example, attack 7, flat
        // bonus 1 and Sharpness 3 give 7 + 1 + (1.5 + 0.5) = 10.0.
        int sharpness = p.m_21205_().getEnchantmentLevel(Enchantments.f_44977_);
        return p.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(p, p.m_21205_())
                + (sharpness > 0 ? 0.5D * sharpness + 0.5D : 0.0D);
    }

    /** Horizontal unit look vector, safe against a vertical stare. */
    static Vec3 flatLook(Player p) {
        Vec3 look = p.m_20154_();
        // The vertical part is dropped so that lunges and swing shapes stay on the ground plane.
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // When looking almost straight up or down the horizontal length is near zero, so the
        // direction is rebuilt from yaw in degrees times pi/180. A yaw of 90 gives (-1, 0, 0).
        if (flat.m_82556_() < 1.0E-6D) {
            float yaw = p.m_146908_() * 0.017453292F;
            flat = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        }
        return flat.m_82541_();
    }

    static void visual(ServerPlayer p, LanceAction action, int flags, Vec3 point) {
        // Uses the player's own current yaw as the aim.
        visual(p, action, flags, point, p.m_146908_());
    }

    /** Sends the action animation, its origin and aim yaw to trackers and the player. */
    static void visual(ServerPlayer p, LanceAction action, int flags, Vec3 point, float yaw) {
        // The action travels as its ordinal, so the client must list LanceAction in the same
        // order.
        ModMessages.sendToTrackingAndSelf(
                new LancePackets.Visual(p.m_19879_(), action.ordinal(), flags, point, yaw), p);
    }

    static void visual(ServerPlayer p, LanceAction action) {
        // Plain form used by combo beats: no flags, with the player's own position as the origin.
        visual(p, action, 0, p.m_20182_());
    }

    static boolean harmable(ServerPlayer p, LivingEntity e) {
        // Excludes the player himself, dead entities and any ChosenSteedEntity, then leaves the
        // rest to CombatTargetingService.
        return e != p && e.m_6084_() && !(e instanceof ChosenSteedEntity)
                && CombatTargetingService.canHarm(p, e);
    }

    static boolean enemy(ServerPlayer p, LivingEntity e) {
        if (!harmable(p, e)) {
            return false;
        }
        // Narrower than harmable: the target must also be an Enemy, a Mob whose m_5448_ is this
        // player, or a player allowed by canHarmPlayer.
        return e instanceof Enemy
                || (e instanceof Mob mob && mob.m_5448_() == p)
                || (e instanceof Player other && CombatTargetingService.canHarmPlayer(p, other));
    }

    /**
     * Harmable entities whose bounding box lies within {@code radius}
     * horizontally of {@code centre}, searched from {@code below} under it to
     * {@code above} over it.
     */
    static List<LivingEntity> around(ServerPlayer p, Vec3 centre, double radius, double below, double above) {
        List<LivingEntity> out = new ArrayList<>();
        // The box is padded by 1 beyond the radius so that entities whose centre lies outside but
        // whose box reaches into the circle are still fetched. The vertical span is set by below
        // and above, not by the radius.
        AABB box = new AABB(centre.f_82479_ - radius - 1.0D, centre.f_82480_ - below, centre.f_82481_ - radius - 1.0D,
                centre.f_82479_ + radius + 1.0D, centre.f_82480_ + above, centre.f_82481_ + radius + 1.0D);
        for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, box, e2 -> harmable(p, e2))) {
            AABB b = e.m_20191_();
            // These give the distance from the centre to the nearest face of the box on each axis,
            // and 0 when the centre lies within that span. A box from 2 to 3 with the centre at 0
            // gives 2, and a box from -1 to 1 gives 0.
            double dx = Math.max(b.f_82288_ - centre.f_82479_, Math.max(0.0D, centre.f_82479_ - b.f_82291_));
            double dz = Math.max(b.f_82290_ - centre.f_82481_, Math.max(0.0D, centre.f_82481_ - b.f_82293_));
            // Squared distances are compared, so no square root is needed.
            if (dx * dx + dz * dz <= radius * radius) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * One Lance hit. In the Chosen state it partly ignores armour and leaves
     * a Fragrance mark on a surviving target.
     */
    static boolean strike(ServerPlayer p, LivingEntity target, double damage, String tag) {
        // Chosen means a level above 0. Those hits go through the armour-penetration path with
        // CHOSEN_ARMOR_PIERCE, and the damage tag is always "lance." plus the caller's tag.
        boolean chosen = chosen(p) > 0;
        DamageSource source = p.m_269291_().m_269075_(p);
        boolean landed = chosen
                ? UnifiedDamageService.dealWithArmorPenetration(p, target, source,
                (float) damage, "lance." + tag, true, LanceRules.CHOSEN_ARMOR_PIERCE)
                : UnifiedDamageService.deal(p, target, source, (float) damage, "lance." + tag, true);
        // A mark is added only when the hit landed, the player is Chosen and the target is still
        // alive afterwards, so a killing blow leaves no mark.
        if (landed && chosen && target.m_6084_()) {
            mark(p, target);
        }
        return landed;
    }

    /** Add one Fragrance stack and tell the player the new count. */
    static int mark(ServerPlayer p, LivingEntity target) {
        // FragranceMarks.add returns the new count, and the packet sends it together with the
        // FRAGRANCE_TICKS duration for the client display.
        int stacks = FragranceMarks.add(target, p.m_20148_(), now(p));
        ModMessages.sendToPlayer(
                new LancePackets.Mark(target.m_19879_(), stacks, LanceRules.FRAGRANCE_TICKS), p);
        return stacks;
    }

    static int stacks(ServerPlayer p, LivingEntity target) {
        // Counts only marks owned by this player's UUID, judged at the current tick.
        return FragranceMarks.stacks(target, p.m_20148_(), now(p));
    }

    static void cue(ServerPlayer p, int kind, int value) {
        // Sent to trackers as well as the player, so others see parry and other cues too.
        ModMessages.sendToTrackingAndSelf(new LancePackets.Cue(p.m_19879_(), kind, value), p);
    }

    /** Knock a target away from {@code origin} and lift it. */
    static void throwFrom(LivingEntity target, Vec3 origin, double horizontal, double vertical) {
        // The push direction is horizontal, from origin to target.
        Vec3 away = new Vec3(target.m_20185_() - origin.f_82479_, 0.0D, target.m_20189_() - origin.f_82481_);
        // When the target stands almost exactly on the origin, cos and sin of its entity id give a
        // direction that stays the same for each entity instead of a zero vector.
        if (away.m_82556_() < 1.0E-4D) {
            away = new Vec3(Math.cos(target.m_19879_()), 0.0D, Math.sin(target.m_19879_()));
        }
        away = away.m_82541_();
        // Each part is optional, so a zero knockback or zero lift leaves that axis of motion
        // untouched.
        if (horizontal > 0.0D) {
            target.m_147240_(horizontal, -away.f_82479_, -away.f_82481_);
        }
        if (vertical > 0.0D) {
            target.m_20256_(target.m_20184_().m_82520_(0.0D, vertical, 0.0D));
        }
        target.f_19864_ = true;
    }

    // --- input ---------------------------------------------------------------

    public static void input(ServerPlayer p, int kind, long sequence) {
        // Dead players and those for whom m_5833_ holds are dropped before the sequence is
        // checked, so their packets use up no sequence number.
        if (!p.m_6084_() || p.m_5833_()) {
            return;
        }

        LanceState s = state(p);
        // LanceState.accept decides whether this sequence is taken. A rejected packet changes
        // nothing, not even attackHeld.
        if (!s.accept(sequence)) {
            return;
        }

        // Track whether the attack button is held, for combo auto-repeat.
        if (kind == LancePackets.Input.ATTACK_RELEASE) {
            // Press and release are recorded before the skill branch, so the held flag stays
            // current while a skill runs.
            s.attackHeld = false;
        }
        if (kind == LancePackets.Input.ATTACK_PRESS) {
            s.attackHeld = true;
        }

        long now = now(p);
        // A running skill gets every input kind and this method returns, so no combo or new skill
        // can start during it. This comes before the holding check, so the skill still gets input
        // after the Lance leaves the hand.
        if (s.skill != null) {
            s.skill.input(p, s, kind, now);
            return;
        }

        // Without a skill, input also needs the Lance held and f_36096_ equal to f_36095_.
        if (!holding(p) || p.f_36096_ != p.f_36095_) {
            return;
        }

        // A press feeds the combo, a tap starts the ride and a hold starts the court or the
        // garden. Release and unknown kinds do nothing here.
        switch (kind) {
            case LancePackets.Input.ATTACK_PRESS -> attack(p, s, now);
            case LancePackets.Input.USE_TAP -> start(p, s, now, false);
            case LancePackets.Input.USE_HOLD -> start(p, s, now, true);
            default -> {
            }
        }
    }

    private static void start(ServerPlayer p, LanceState s, long now, boolean held) {
        // No skill may start during a combo beat or while the cooldown is running.
        if (s.beat != null || cooldownLeft(p) > 0) {
            return;
        }

        LanceSkill skill;
        // A tap always tries ChosenRide whatever the Chosen level. A hold picks CourtOfHonor when
        // Chosen is above 0 and GardenFlurry otherwise, and each first asks for its own lock id.
        if (!held) {
            if (!ActionLockManager.canStart(p, KEY + ".ride")) {
                return;
            }
            skill = ChosenRide.begin(p, now);
        } else if (chosen(p) > 0) {
            if (!ActionLockManager.canStart(p, KEY + ".court")) {
                return;
            }
            skill = CourtOfHonor.begin(p, now);
        } else {
            if (!ActionLockManager.canStart(p, KEY + ".garden")) {
                return;
            }
            skill = GardenFlurry.begin(p, now);
        }
        // begin returning null means the skill refused to start, and the state is left untouched.
        if (skill == null) {
            return;
        }

        s.skill = skill;
        // Clears the held and queued flags so that a button still down does not chain a combo beat
        // once the skill ends.
        s.attackHeld = false;
        s.queued = false;
        p.m_5810_();
        sync(p, s, true);
    }

    // --- combo ----------------------------------------------------------------

    private static void attack(ServerPlayer p, LanceState s, long now) {
        // Presses during a beat only set the single queued flag, so several presses collapse into
        // one follow-up that tickCombo picks up at the end of the beat.
        if (s.beat != null) {
            s.queued = true;
            return;
        }
        if (!ActionLockManager.canStart(p, COMBO_LOCK)) {
            return;
        }

        // The combo restarts at FLICK when there is no previous beat or the reset window has
        // passed. For example, a beat that ended at tick 500 keeps the chain until 500 +
        // COMBO_RESET_TICKS, and a press after that starts over.
        LanceMove move = s.lastBeat == null || now > s.comboExpires
                ? LanceMove.FLICK : s.lastBeat.next();
        begin(p, s, move, now);
    }

    private static void begin(ServerPlayer p, LanceState s, LanceMove move, long now) {
        s.beat = move;
        s.beatStart = now;
        s.queued = false;
        // Damage is taken once here and used for every hit of this beat, so a gear change in
        // mid-swing has no effect.
        s.panel = panel(p);
        ActionLockManager.register(p, comboLock(s));
        p.m_5810_();

        // The forward step is added to the current velocity only when move.step is positive and
        // m_20096_ holds.
        if (move.step > 0.0D && p.m_20096_()) {
            Vec3 forward = flatLook(p).m_82490_(move.step);
            p.m_20256_(p.m_20184_().m_82520_(forward.f_82479_, 0.0D, forward.f_82481_));
            p.f_19864_ = true;
        }

        visual(p, move.action);
        // Pitch rises along the combo.
        float pitch = 0.85F + 0.06F * move.ordinal() + p.m_217043_().m_188501_() * 0.08F;
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_11674_, SoundSource.PLAYERS, 0.8F, 1.3F + 0.05F * move.ordinal());
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, move.knockback > 0.0D ? 0.9F : 0.55F, pitch);
    }

    private static ActionLockSource comboLock(LanceState s) {
        // Priority 100, and the lock does not close containers.
        return new ActionLockSource() {
            @Override
            public String id() {
                return COMBO_LOCK;
            }

            @Override
            public int priority() {
                return 100;
            }

            @Override
            public boolean closesContainers() {
                return false;
            }

            @Override
            public boolean isStillValid(ServerPlayer player) {
                // The lock is valid only for this exact LanceState while its beat runs. After
                // logout removes the entry or the beat is cleared, it reports invalid even if
                // nobody removed it.
                return player.m_6084_() && STATES.get(player.m_20148_()) == s && s.beat != null;
            }
        };
    }

    private static void tickCombo(ServerPlayer p, LanceState s, long now) {
        LanceMove move = s.beat;
        // t counts the ticks since the beat began. hitsAt picks which ticks strike, and several
        // ticks can strike in one beat.
        int t = (int) (now - s.beatStart);
        if (move.hitsAt(t)) {
            swing(p, s, move);
        }
        // The beat lasts until t reaches move.length().
        if (t < move.length()) {
            return;
        }

        // The finished move and a fresh reset window are recorded first, so a later attack within
        // the window continues from move.next().
        s.lastBeat = move;
        s.beat = null;
        s.comboExpires = now + LanceRules.COMBO_RESET_TICKS;
        // The lock is removed before the chain check, so canStart is asked while this beat's own
        // lock is no longer registered.
        ActionLockManager.remove(p, COMBO_LOCK);

        // Chaining needs the button held or a press queued, the Lance still in hand and the lock
        // check passing. The next beat then starts on the same tick.
        if ((s.attackHeld || s.queued) && holding(p)
                && ActionLockManager.canStart(p, COMBO_LOCK)) {
            begin(p, s, move.next(), now);
        }
        // begin already clears queued. This line covers the case where no chain happened, so a
        // stale press cannot fire later.
        s.queued = false;
    }

    private static void swing(ServerPlayer p, LanceState s, LanceMove move) {
        Vec3 f = flatLook(p);
        // A FRONT_CIRCLE shape is centred spread ahead of the player, so the search adds spread
        // plus a margin of 1. For example, reach 3 and spread 1.5 search to 5.5.
        double reach = move.reach + (move.shape == LanceMove.Shape.FRONT_CIRCLE ? move.spread : 0.0D) + 1.0D;

        boolean connected = false;
        for (LivingEntity target : around(p, p.m_20182_(), reach, 1.5D, 3.5D)) {
            double dx = target.m_20185_() - p.m_20185_();
            double dz = target.m_20189_() - p.m_20189_();
            // The shape test gets the target offset, the flat look and half the target width. A
            // target must also pass m_142582_.
            if (!move.inShape(dx, dz, f.f_82479_, f.f_82481_, target.m_20205_() / 2.0F)
                    || !p.m_142582_(target)) {
                continue;
            }
            // Damage is the beat's panel times the move multiplier. The tag is the move name in
            // lower case, so FLICK becomes "lance.flick".
            if (strike(p, target, s.panel * move.multiplier,
                    move.name().toLowerCase(Locale.ROOT))) {
                connected = true;
                if (move.knockback > 0.0D || move.lift > 0.0D) {
                    // For FRONT_CIRCLE moves targets are thrown outward from the circle centre
                    // instead of from the player.
                    Vec3 anchor = move.shape == LanceMove.Shape.FRONT_CIRCLE
                            ? p.m_20182_().m_82549_(f.m_82490_(move.spread)) : p.m_20182_();
                    throwFrom(target, anchor, move.knockback, move.lift);
                }
            }
        }

        // The connect sound plays once per swing, however many targets were hit.
        if (connected) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.6F, 1.1F + 0.05F * move.ordinal());
        }
        // PLANT always plays its extra sound, whether or not anything was hit.
        if (move == LanceMove.PLANT) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11668_, SoundSource.PLAYERS, 0.35F, 1.6F);
        }
    }

    // --- per-tick driver -------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, and only for server players, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) {
            return;
        }

        // State is not created for players who are not holding the Lance. Once created, it is kept
        // and ticked until logout.
        LanceState s = STATES.get(p.m_20148_());
        if (s == null) {
            if (!holding(p)) {
                return;
            }
            s = state(p);
        }

        long now = now(p);
        if (s.skill != null) {
            s.skill.tick(p, s, now);
            // A skill that reports done is ended normally, with abort set to false.
            if (s.skill.done()) {
                finish(p, s, false);
            }
        }

        if (s.beat != null) {
            // If the player dies or stops holding the Lance mid-beat, the beat and its lock are
            // dropped without a swing. lastBeat and comboExpires are left as they were.
            if (p.m_6084_() && holding(p)) {
                tickCombo(p, s, now);
            } else {
                s.beat = null;
                ActionLockManager.remove(p, COMBO_LOCK);
            }
        }

        // Called every tick without force, and it sends only when a watched value changed.
        sync(p, s, false);
    }

    private static void finish(ServerPlayer p, LanceState s, boolean abort) {
        LanceSkill skill = s.skill;
        if (skill == null) {
            return;
        }

        // s.skill is cleared before end runs, so a nested finish or abort started from end finds
        // no skill and returns.
        s.skill = null;
        skill.end(p, s, abort);
        sync(p, s, true);
    }

    static void sync(ServerPlayer p, LanceState s, boolean force) {
        long now = now(p);
        // An empty Hud is used when there is no skill, so its defaults fill the skill fields.
        LanceSkill.Hud hud = new LanceSkill.Hud();
        if (s.skill != null) {
            s.skill.describe(hud, now);
        }

        // cooldownTotal is floored at 1 whatever is stored. lockedSlot is -1 without a skill, and
        // otherwise the f_35977_ value of m_150109_.
        LancePackets.State next = new LancePackets.State(
                chosen(p), cooldownLeft(p), Math.max(1, data(p).m_128451_("cooldownTotal")),
                s.skill == null ? 0 : s.skill.id(),
                hud.stage, hud.jumps, hud.waves, hud.kills, hud.shield, hud.shieldMax,
                hud.valor, hud.constancy, s.skill == null ? -1 : p.m_150109_().f_35977_, hud.remaining);

        LancePackets.State last = s.lastSent;
        // Cooldown counts down every tick, so it is not compared for equality. It is sent only
        // when it is more than 2 ticks above the value the last packet implies. For example, 100
        // sent at tick 1000 implies 90 at tick 1010, so 93 is sent and 90 is not.
        boolean changed = force
                || next.chosen() != last.chosen()
                || next.skill() != last.skill()
                || next.stage() != last.stage()
                || next.jumps() != last.jumps()
                || next.waves() != last.waves()
                || next.kills() != last.kills()
                || Math.abs(next.shield() - last.shield()) > 0.01F
                || next.valor() != last.valor()
                || next.constancy() != last.constancy()
                || next.lockedSlot() != last.lockedSlot()
                || next.cooldown() > last.cooldown() - (now - s.lastSentAt) + 2L
                || (s.skill != null && now - s.lastSentAt >= 20L);
        if (!changed) {
            return;
        }

        s.lastSent = next;
        s.lastSentAt = now;
        ModMessages.sendToPlayer(next, p);
    }

    // --- skill lookups for the event reactors -----------------------------------

    @Nullable
    private static LanceSkill skill(Entity e) {
        // Returns null for non-players, for players without state and for players with no running
        // skill.
        LanceState s = e instanceof ServerPlayer p ? STATES.get(p.m_20148_()) : null;
        return s == null ? null : s.skill;
    }

    @Nullable
    private static CourtOfHonor court(Entity e) {
        return skill(e) instanceof CourtOfHonor court ? court : null;
    }

    private static boolean riding(Entity e) {
        return skill(e) instanceof ChosenRide;
    }

    // --- event reactors -----------------------------------------------------------

    /**
     * Cancels fall damage during the ride or the court, and within the
     * fall-safe window.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingHurtEvent event) {
        // Runs at HIGH priority, so these hits are cancelled before the normal-priority hurt
        // scaling below.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }

        LanceState s = STATES.get(p.m_20148_());
        if (s == null) {
            return;
        }

        DamageSource source = event.getSource();
        // Only the ride and the court shield the player. Both skip one specific damage type
        // outright.
        boolean shielded = s.skill instanceof ChosenRide || s.skill instanceof CourtOfHonor;
        if (shielded && source.m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
            return;
        }
        // Damage in this tag is cancelled during those skills, and also for any player whose
        // fallSafeUntil lies in the future.
        if (source.m_269533_(DamageTypeTags.f_268549_)
                && (shielded || now(p) < s.fallSafeUntil)) {
            event.setCanceled(true);
            return;
        }
    }

    /** Valor adds 40 % to outgoing damage; Fragrance marks scale damage both ways. */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // The credited attacker may be null. court() and the instanceof tests then fail and
        // nothing changes.
        Entity attacker = event.getSource().m_7639_();
        CourtOfHonor court = court(attacker);
        if (court != null && court.valorStanding()) {
            // For example, 10 damage becomes 14 while the attacker's court has valor standing.
            event.setAmount(event.getAmount() * 1.4F);
        }

        // Marks that the victim placed on the attacker scale the damage that attacker deals to the
        // victim.
        if (event.getEntity() instanceof ServerPlayer victim && attacker instanceof LivingEntity markSource) {
            int stacks = FragranceMarks.stacks(markSource, victim.m_20148_(), now(victim));
            if (stacks > 0) {
                event.setAmount(event.getAmount()
                        * (float) LanceRules.fragranceFactor(stacks));
            }
        }

        // Marks that the attacker placed on the target scale the damage the target takes.
        // Self-damage is skipped, and the factors multiply with the valor bonus.
        if (attacker instanceof ServerPlayer giver && event.getEntity() != giver) {
            int stacks = FragranceMarks.stacks(event.getEntity(), giver.m_20148_(), now(giver));
            if (stacks > 0) {
                event.setAmount(event.getAmount()
                        * (float) LanceRules.fragranceTakenFactor(stacks));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void reduce(LivingDamageEvent event) {
        // Unmitigable and true damage skip both reductions.
        if (DamageTraits.unmitigable(event.getSource()) || TrueDamageService.isTrueDamage(event.getSource())) {
            return;
        }
        // A player runs only one skill at a time, so at most one of these two multipliers applies.
        // With constancy standing, 10 damage becomes 6.
        if (riding(event.getEntity())) {
            event.setAmount(event.getAmount() * LanceRules.RIDE_DAMAGE_TAKEN);
        }
        CourtOfHonor court = court(event.getEntity());
        if (court != null && court.constancyStanding()) {
            event.setAmount(event.getAmount() * 0.6F);
        }
    }

    /**
     * Final say on damage taken during the court: it is echoed, then absorbed
     * by the court unless a Baoshi life bridge is active.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void answer(LivingDamageEvent event) {
        // LOWEST priority, so the court sees the amount after reduce and any other handler has
        // run. Zero or negative amounts are ignored.
        CourtOfHonor court = court(event.getEntity());
        if (court == null || event.getAmount() <= 0.0F) {
            return;
        }

        // This cast holds because court() returns non-null only for a ServerPlayer with state.
        ServerPlayer p = (ServerPlayer) event.getEntity();
        // The echo gets the full amount after reduction. absorb then returns what passes through,
        // and that becomes the damage taken unless the Baoshi bridge is active.
        court.echo(p, event.getAmount());
        if (!BaoshiLifeBridge.active(p)) {
            event.setAmount(court.absorb(p, event.getAmount()));
        }

        // An unforced sync right away, so a shield change can reach the HUD before the next tick.
        LanceState s = STATES.get(p.m_20148_());
        if (s != null) {
            sync(p, s, false);
        }
    }

    /**
     * Beat parry: an incoming hit inside the current beat's parry window is
     * cancelled once per beat, recorded, and marks the attacker.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void parry(LivingAttackEvent event) {
        // This handler runs on LivingAttackEvent, before the hurt and damage handlers, so a
        // parried hit never reaches them.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getAmount() <= 0.0F) {
            return;
        }

        LanceState s = STATES.get(p.m_20148_());
        // parriedBeat holds the start tick of the beat that last parried, so each beat parries at
        // most once and a new beat with a new start may parry again.
        if (s == null || s.beat == null || s.parriedBeat == s.beatStart || !holding(p)) {
            return;
        }

        // The window is judged by how many ticks the current beat has run.
        if (!s.beat.parriesAt((int) (now(p) - s.beatStart))) {
            return;
        }

        DamageSource source = event.getSource();
        if (!GuanlanCombat.canParry(p, source)) {
            return;
        }
        // The credited entity is used first and the direct one second. Hits resolved to the player
        // himself are never parried, while a hit with neither is parried without a mark.
        Entity by = source.m_7639_() != null ? source.m_7639_() : source.m_7640_();
        if (by == p) {
            return;
        }

        s.parriedBeat = s.beatStart;
        event.setCanceled(true);
        ParryLedger.record(p);
        // The parry always cancels and is recorded. A mark is added only when the attacker is
        // living and harmable.
        if (by instanceof LivingEntity attacker && harmable(p, attacker)) {
            mark(p, attacker);
        }

        ServerLevel level = p.m_284548_();
        // The effects appear 0.8 blocks ahead along the flat look and 1.3 blocks up.
        Vec3 at = p.m_20182_().m_82549_(flatLook(p).m_82490_(0.8)).m_82520_(0.0, 1.3, 0.0);
        level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 18, 0.3, 0.3, 0.3, 0.5);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.2, 0.3, 0.2, 0.08);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS, 1.1F, 0.9F);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.3F, 1.9F);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_11699_, SoundSource.PLAYERS, 0.7F, 1.7F);
        cue(p, LancePackets.Cue.PARRY, 0);
    }

    /** No knockback while the court stands. */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Applies to any entity with a court in progress.
        if (court(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // A player's own death aborts the skill and beat. The court's kill count looks only at
        // deaths whose credited entity is a ServerPlayer with a court.
        if (event.getEntity() instanceof ServerPlayer p) {
            abort(p);
            return;
        }

        CourtOfHonor court = court(event.getSource().m_7639_());
        if (court != null && event.getSource().m_7639_() instanceof ServerPlayer killer) {
            court.killed(killer);
        }
    }

    /** The rider cannot leave the steed until the ride is releasing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mount(EntityMountEvent event) {
        // Only dismounting from a ChosenSteedEntity is considered.
        if (event.isMounting() || !(event.getEntityBeingMounted() instanceof ChosenSteedEntity)) {
            return;
        }
        // The rider stays on the steed until the ride reports releasing.
        if (skill(event.getEntityMounting()) instanceof ChosenRide ride && !ride.releasing()) {
            event.setCanceled(true);
        }
    }

    /** Vanilla attacks and interactions are blocked while the Lance is held. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaAttack(AttackEntityEvent e) {
        // These four handlers take any Player and run at HIGHEST priority, so vanilla swings and
        // clicks never act while the Lance is held.
        if (holding(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (holding(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (holding(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanillaUseEntity(PlayerInteractEvent.EntityInteract e) {
        if (holding(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    // --- lifecycle ----------------------------------------------------------------

    static void abort(ServerPlayer p) {
        // Players without state have nothing to abort.
        LanceState s = STATES.get(p.m_20148_());
        if (s == null) {
            return;
        }

        // The skill ends with abort set to true. The beat and its lock are then dropped, but
        // lastBeat and the combo window are kept.
        finish(p, s, true);
        if (s.beat != null) {
            s.beat = null;
            ActionLockManager.remove(p, COMBO_LOCK);
        }
        s.attackHeld = false;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Login and respawn both run restore.
        if (e.getEntity() instanceof ServerPlayer p) {
            restore(p);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            restore(p);
        }
    }

    private static void restore(ServerPlayer p) {
        // Only the ticks still left on the stored deadline are put back onto the item cooldown. An
        // expired deadline adds nothing.
        int ticks = cooldownLeft(p);
        if (ticks > 0) {
            p.m_36335_().m_41524_(MyMod.WE_CAN_CHANGE_EVERYTHING.get(), ticks);
        }
        // A forced sync creates the state if needed and gives the client a full snapshot.
        sync(p, state(p), true);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone e) {
        // Copies the original's Lance compound into the new player's, so Chosen and the cooldown
        // deadline carry over.
        data(e.getEntity()).m_128391_(data(e.getOriginal()).m_6426_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // A dimension change aborts like a death, but the state entry is kept.
        if (e.getEntity() instanceof ServerPlayer p) {
            abort(p);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Abort runs before the entry is removed, so finish still sees the skill. Without the
            // entry, the comboLock validity check then fails.
            abort(p);
            STATES.remove(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Drops all runtime state when the server stops. Persisted data is untouched.
        STATES.clear();
    }

    // --- preview ---------------------------------------------------------------------

    /** Deliver one Lance input as if it came from the client, with the next sequence number. */
    public static void previewInput(ServerPlayer p, int kind) {
        // Uses lastSequence + 1, the number after the last one LanceState recorded, as the
        // sequence.
        input(p, kind, state(p).lastSequence + 1L);
    }

    /** Set the Chosen state directly and clear the cooldown. */
    public static void previewChosen(ServerPlayer p, int chosen) {
        // Unlike setChosen, this writes the value without clamping and plays no sounds. Readers
        // still clamp through chosen().
        data(p).m_128405_("chosen", chosen);
        data(p).m_128356_("cooldown", 0L);
        p.m_36335_().m_41527_(MyMod.WE_CAN_CHANGE_EVERYTHING.get());
        // A forced sync, so the client shows the new Chosen level and the cleared cooldown at
        // once.
        sync(p, state(p), true);
    }
}
