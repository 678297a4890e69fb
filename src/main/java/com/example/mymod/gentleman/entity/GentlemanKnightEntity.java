/*
 * Defines a knight mob that never walks on its own and never attacks, while its visible state
 * lives in synced entity data so clients can read it for animation. That state covers look,
 * stance, current move, court attack, skill target, challenge stacks and the rose and chosen
 * flags. Timers are stored as game-time start ticks, and the seconds getters derive elapsed time
 * from the current level time plus the partial tick. Server-side fighting is handed to a
 * KnightCombat that is created lazily, ticked only while dueling, alive and in STAND stance, and
 * also created on demand by the force methods. Incoming damage is filtered by faction relation,
 * vulnerability time and combat multipliers, health increases are blocked except through
 * restoreHealth, and lethal damage in a duel or with yields set turns into yielding at 1 HP
 * through GentlemanManager.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Каратель: бессмертный, не сдвигается с места, не атакует сам.
 * При смертельном уроне в дуэли «сдаётся» и остаётся с 1 HP.
 */
public class GentlemanKnightEntity extends PathfinderMob {

    /** Максимальное здоровье карателя. */
    public static final double DEFENSE_HEALTH = 500.0D;

    /**
     * Each stance carries the animation name clients play; PRAY and FALLEN count as kneeling,
     * which selects the smaller hitbox in the dimensions override.
     */
    public enum Stance {PRAY("pray"), RISE("rise"), SALUTE("salute"), STAND("stand"), FALLEN("fallen"), BLESS("bless");
        public final String animation;
        Stance(String anim) { this.animation = anim; }
        public boolean kneeling() { return this == PRAY || this == FALLEN; }
    }

    /** Варианты облика карателя. */
    public enum Look { WANDERER, BLESSED }

    /**
     * Enum-backed values are stored as bytes holding ordinals; look() and stance() wrap them with
     * floorMod so an out-of-range byte read from a saved tag still maps to a valid constant.
     */
    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> STANCE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Game tick at which the current stance began; 0 means no start yet, and setStance then writes
     * the stance even if it is unchanged.
     */
    private static final EntityDataAccessor<Long> STANCE_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Byte> MOVE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> MOVE_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    /**
     * A start of 0 doubles as the "no court attack" marker, so courtRunning only checks for a
     * non-zero value.
     */
    private static final EntityDataAccessor<Long> COURT_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> COURT_ANGLE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> COURT_COUNT =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Holds an entity id and starts at -1 until setSkillTarget or previewMark writes one.
     */
    private static final EntityDataAccessor<Integer> SKILL_TARGET =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> CHALLENGE_STACKS =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> CHOSEN =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ROSE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Base hitbox sizes, scaled in the dimensions override; kneeling is wider but lower, 0.9 by
     * 1.6 against 0.8 by 2.3 standing.
     */
    private static final EntityDimensions KNEELING =
            EntityDimensions.m_20395_(0.9F, 1.6F);
    private static final EntityDimensions STANDING =
            EntityDimensions.m_20395_(0.8F, 2.3F);

    /**
     * When set, a non-positive health value while alive becomes 1 HP and a yield report instead of
     * death; saved with the entity.
     */
    private boolean yields;
    /** Игровое время, до которого каратель неуязвим. */
    private long vulnerableFrom;
    /**
     * True only during restoreHealth and the duel-death path, so the health setter lets the value
     * rise; it is cleared in finally blocks.
     */
    private boolean internalHeal;
    /** Точка, к которой каратель привязан; null — не привязан. */
    private Vec3 anchor;
    /**
     * Gates combat ticking, every force method and the combat damage multiplier; turning it on
     * also drops the anchor.
     */
    private boolean dueling;
    /**
     * Not written to the tag, so after a reload combat starts fresh on the next qualifying tick or
     * forced call.
     */
    private KnightCombat combat;
    /** UUID приписанного скакуна. */
    private UUID steed;

    public GentlemanKnightEntity(EntityType<? extends GentlemanKnightEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_21553_(false);
    }

    /**
     * Starts from the pathfinder-mob defaults and overrides seven attributes, the first taking
     * DEFENSE_HEALTH as the health value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, DEFENSE_HEALTH)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LOOK, (byte) Look.WANDERER.ordinal());
        this.f_19804_.m_135372_(STANCE, (byte) Stance.PRAY.ordinal());
        this.f_19804_.m_135372_(STANCE_START, 0L);
        this.f_19804_.m_135372_(MOVE, (byte) KnightMove.NONE.ordinal());
        this.f_19804_.m_135372_(MOVE_START, 0L);
        this.f_19804_.m_135372_(COURT_START, 0L);
        this.f_19804_.m_135372_(COURT_ANGLE, 0f);
        this.f_19804_.m_135372_(COURT_COUNT, (byte) 0);
        this.f_19804_.m_135372_(SKILL_TARGET, -1);
        this.f_19804_.m_135372_(CHALLENGE_STACKS, (byte) 0);
        this.f_19804_.m_135372_(ROSE, false);
        this.f_19804_.m_135372_(CHOSEN, false);
    }

    /**
     * floorMod keeps the index in range even for a negative byte: with two looks, a stored -1 maps
     * to index 1, BLESSED.
     */
    public Look look() { return Look.values()[Math.floorMod(this.f_19804_.m_135370_(LOOK), Look.values().length)]; }
    public Stance stance() { return Stance.values()[Math.floorMod(this.f_19804_.m_135370_(STANCE), Stance.values().length)]; }

    public void setLook(Look look) { this.f_19804_.m_135381_(LOOK, (byte) look.ordinal()); }
    public void setStance(Stance stance) {
        // Setting the current stance again is a no-op once it has a start tick, so the animation
        // clock is not restarted; the first call after the defaults, with start 0, always stamps
        // the time.
        if (stance == stance() && this.f_19804_.m_135370_(STANCE_START) != 0L) return;
        this.f_19804_.m_135381_(STANCE, (byte) stance.ordinal());
        this.f_19804_.m_135381_(STANCE_START, this.m_9236_().m_46467_());
        // Called after the stance changes so the stance-dependent size is reapplied on this side;
        // clients do the same in the synced-data callback.
        m_6210_();
    }

    /**
     * Moves the start tick back so the stance looks older; rewinding 40 ticks adds 2 seconds to
     * stanceSeconds.
     */
    public void rewindStance(long ticks) { this.f_19804_.m_135381_(STANCE_START, this.f_19804_.m_135370_(STANCE_START) - ticks); }

    public float stanceSeconds(float partial) {
        // Elapsed ticks plus partial, divided by 20 and clamped at 0 so a start in the future
        // reads 0; start 100, time 130 and partial 0.5 give 1.525 seconds.
        return Math.max(0f, (this.m_9236_().m_46467_() - this.f_19804_.m_135370_(STANCE_START) + partial) / 20f);
    }

    public KnightMove move() { return KnightMove.byId(this.f_19804_.m_135370_(MOVE)); }

    /**
     * Unlike setStance, this always restarts the move clock, even when the same move is set again.
     */
    public void setMove(KnightMove move) {
        this.f_19804_.m_135381_(MOVE, (byte) move.ordinal());
        this.f_19804_.m_135381_(MOVE_START, this.m_9236_().m_46467_());
    }

    public float moveSeconds(float partial) {
        return Math.max(0f, (this.m_9236_().m_46467_() - this.f_19804_.m_135370_(MOVE_START) + partial) / 20f);
    }

    public void rewindMove(long ticks) { this.f_19804_.m_135381_(MOVE_START, this.f_19804_.m_135370_(MOVE_START) - ticks); }

    // ── состояние court-атаки ────────────────────────────────────────────────
    void setCourt(long start, float angle, int count) {
        // count is stored as a byte, so values above 127 wrap negative; the call to setMove clears
        // the current move and restamps its clock.
        this.f_19804_.m_135381_(COURT_ANGLE, angle);
        this.f_19804_.m_135381_(COURT_COUNT, (byte) count);
        this.f_19804_.m_135381_(COURT_START, start);
        setMove(KnightMove.NONE);
    }

    /**
     * Only the start is zeroed; angle and count keep their last values, but courtRunning now reads
     * false.
     */
    void clearCourt() { this.f_19804_.m_135381_(COURT_START, 0L); }

    public boolean courtRunning() { return this.f_19804_.m_135370_(COURT_START) != 0L; }

    public float courtTicks(float partial) {
        // Returns raw ticks, not seconds, and is not clamped; with no court running the start is
        // 0, so this returns the whole game time plus partial.
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(COURT_START) + partial;
    }

    public float courtAngle() { return this.f_19804_.m_135370_(COURT_ANGLE); }
    public int courtCount() { return this.f_19804_.m_135370_(COURT_COUNT); }

    public int skillTarget() { return this.f_19804_.m_135370_(SKILL_TARGET); }
    void setSkillTarget(int entityId) { this.f_19804_.m_135381_(SKILL_TARGET, entityId); }
    public int challengeStacks() { return this.f_19804_.m_135370_(CHALLENGE_STACKS); }
    /**
     * Stacks are cast to a byte, so values above 127 wrap like the court count.
     */
    void setChallengeStacks(int stacks) { this.f_19804_.m_135381_(CHALLENGE_STACKS, (byte) stacks); }
    public boolean rose() { return this.f_19804_.m_135370_(ROSE); }
    void setRose(boolean rose) { this.f_19804_.m_135381_(ROSE, rose); }
    public boolean chosen() { return this.f_19804_.m_135370_(CHOSEN); }
    public void setChosen(boolean chosen) { this.f_19804_.m_135381_(CHOSEN, chosen); }

    /**
     * False on the client or before combat exists; otherwise combat answers for the current game
     * time.
     */
    public boolean helmRaised() {
        return this.combat != null && this.m_9236_() instanceof ServerLevel level
                && this.combat.helmRaised(level.m_46467_());
    }

    /** Сообщает бою, что удар игрока был заблокирован. */
    public void blowBlocked(Player player) {
        if (this.combat != null) this.combat.blocked(player);
    }

    /** Множитель урона от атакующего; без боя — 1. */
    public float challengeBonus(Entity attacker) {
        return combat == null ? 1.0F : combat.challengeBonus(attacker);
    }

    /** Множитель урона карателя; всегда 1. */
    public double damageBonus() { return 1.0; }

    /**
     * Only stored and saved here; forceRide refuses to run while it is null.
     */
    public void bindSteed(UUID steed) { this.steed = steed; }
    UUID steedId() { return steed; }

    /** Принудительно запускает навык; только на сервере и во время дуэли. */
    public void forceSkill(KnightDirector.Skill skill) {
        // Combat is created on demand so a forced skill works before the first combat tick has
        // run.
        if (!(this.m_9236_() instanceof ServerLevel level) || !dueling) return;
        if (combat == null) combat = new KnightCombat(this);
        combat.force(level, skill);
    }

    /** Текущий навык боя; без боя — NONE. */
    public KnightDirector.Skill activeSkill() {
        return combat == null ? KnightDirector.Skill.NONE : combat.activeSkill();
    }

    /** Выставляет синхронизируемое состояние метки для предпросмотра. */
    public void previewMark(int entityId, int stacks, KnightMove move, boolean rose) {
        // Writes the synced fields directly without a combat instance, so it works outside a duel
        // and on either side; setMove also restarts the move clock.
        setSkillTarget(entityId);
        setChallengeStacks(stacks);
        setMove(move);
        setRose(rose);
    }

    /** Принудительно сажает на скакуна; нужны дуэль и привязанный скакун. */
    public void forceRide() {
        if (!(this.m_9236_() instanceof ServerLevel level) || !dueling || steed == null) return;
        if (combat == null) combat = new KnightCombat(this);
        combat.forceRide(level);
    }

    public boolean riding() {
        // False until combat exists, even on the server.
        return combat != null && combat.rideActive();
    }

    /** Принудительно запускает court-атаку; crowded выбирает вариант. */
    public void forceCourt(boolean crowded) { forceCourt(crowded, Double.NaN); }

    /** firstRay — направление первого луча; NaN — на усмотрение боя. */
    public void forceCourt(boolean crowded, double firstRay) {
        // Same guards as forceSkill; the NaN default from the one-argument overload is passed
        // through unchanged.
        if (!(this.m_9236_() instanceof ServerLevel level) || !dueling) return;
        if (combat == null) combat = new KnightCombat(this);
        combat.forceCourt(level, crowded, firstRay);
    }

    public void setDueling(boolean on) {
        // Leaving a duel resets combat at the current game time and stops the current path, but
        // the combat object is kept and reused next time.
        dueling = on;
        if (on) {
            anchor = null;
            this.m_274367_(1.1F); // позволяет подниматься на целый блок
        } else {
            if (combat != null) combat.reset(this.m_9236_().m_46467_());
            this.m_21573_().m_26573_();
        }
    }
    public boolean dueling() { return dueling; }

    public void setAnchor(Vec3 anchor) {
        // Snaps the position to the anchor at once and zeroes motion; passing null only releases
        // the knight without moving it.
        this.anchor = anchor;
        if (anchor != null) { this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_); this.m_20256_(Vec3.f_82478_); }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Возвращаем карателя к якорю, если его сдвинуло.
        if (!this.m_9236_().f_46443_ && anchor != null && this.m_20182_().m_82557_(anchor) > 1.0E-4) {
            this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            f_19864_ = true;
        }
        // Combat runs only on the server, in a duel, while alive and in STAND; any other stance
        // pauses it without a reset.
        if (this.m_9236_() instanceof ServerLevel level && dueling && this.m_6084_() && stance() == Stance.STAND) {
            if (combat == null) combat = new KnightCombat(this);
            combat.tick(level);
        }
    }

    public void setYields(boolean yields) { this.yields = yields; }
    public void setVulnerableFrom(long gameTime) { this.vulnerableFrom = gameTime; }

    /** Устанавливает здоровье в обход запрета на лечение. */
    public void restoreHealth(float value) {
        // The finally block guarantees the flag drops again, so an exception in the setter cannot
        // leave increases allowed.
        internalHeal = true;
        try { m_21153_(value); } finally { internalHeal = false; }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Clients learn of a stance change through this callback and reapply the stance-based size
        // there.
        if (STANCE.equals(key)) m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Pose is ignored; the size depends only on stance, scaled by the factor from m_6134_.
        return (this.stance().kneeling() ? KNEELING : STANDING).m_20388_(this.m_6134_());
    }

    // ── бессмертие и неуязвимость к чужакам ──────────────────────────────────
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // On the client the hit is always refused; only the server decides damage.
        if (this.m_9236_().f_46443_) return false;
        // Этот тип урона проходит всегда.
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        // До vulnerableFrom и после смерти урон не проходит.
        if (this.m_9236_().m_46467_() < this.vulnerableFrom || this.m_21224_()) return false;
        // Damage with no attacking entity is refused, and so is damage from any attacker whose
        // dungeon relation to the knight is not HOSTILE.
        Entity attacker = source.m_7639_();
        if (attacker == null) return false;
        if (DungeonAffiliations.relation(attacker, this) != DungeonFaction.Relation.HOSTILE) return false;
        // В дуэли бой может изменить урон или отменить удар.
        if (dueling && combat != null) {
            // A multiplier of 0 or below cancels the hit; otherwise 10 damage with a multiplier of
            // 1.5 reaches the base handling as 15.
            float multiplier = combat.incoming(source, amount, this.m_9236_().m_46467_());
            if (multiplier <= 0.0F) return false;
            amount *= multiplier;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_5634_(float amount) {
        // Каратель не лечится.
    }

    @Override
    public void m_21153_(float health) {
        // В мире здоровье растёт только через restoreHealth; при yields смертельное значение оборачивается сдачей.
        if (!this.m_9236_().f_46443_ && this.isAddedToWorld() && !internalHeal && health > this.m_21223_()) return;
        // While yielding and alive, any value of 0 or below becomes exactly 1 HP through the base
        // setter, and the yield is reported instead of dying.
        if (!this.m_9236_().f_46443_ && yields && health <= 0.0F && this.m_6084_()) {
            super.m_21153_(1.0F);
            GentlemanManager.knightYielded(this);
            return;
        }
        super.m_21153_(health);
    }

    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override public void m_7911_(float amount) { super.m_7911_(0.0F); }
    @Override
    public void m_6667_(DamageSource source) {
        // Во время дуэли смерть превращается в сдачу с 1 HP.
        if (!this.m_9236_().f_46443_ && GentlemanManager.inDuel(this)) {
            // Restores 1 HP and turns yields on, so later lethal values also become yields instead
            // of reaching death handling again.
            internalHeal = true;
            try { super.m_21153_(1.0F); } finally { internalHeal = false; }
            yields = true;
            GentlemanManager.knightYielded(this);
            return;
        }
        // Вне дуэли сообщаем о гибели.
        if (!this.m_9236_().f_46443_) GentlemanManager.knightFell(this);
        // Outside a duel the base death handling runs only after the fall has been reported on the
        // server.
        super.m_6667_(source);
    }
    @Override public boolean m_7327_(Entity target) { return false; }
    @Override protected void m_8099_() { /* не преследует, не атакует */ }
    @Override public boolean m_6094_() { return false; }
    /**
     * These empty overrides discard the calls they receive, so the matching base behaviour never
     * runs for this mob.
     */
    @Override protected void m_7324_(Entity entity) { }
    @Override public void m_7334_(Entity entity) { }
    @Override public void m_5997_(double x, double y, double z) { }
    // У привязанного карателя остаётся только движение вниз.
    @Override public void m_20256_(Vec3 motion) {
        // With an anchor, horizontal motion is dropped and upward y is clamped to 0: (0.3, 0.5,
        // -0.2) becomes (0, 0, 0) and (0.1, -0.4, 0) becomes (0, -0.4, 0).
        super.m_20256_(anchor == null ? motion : new Vec3(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D));
    }
    @Override public void m_147240_(double strength, double x, double z) { }
    @Override public boolean m_7307_(Entity other) {
        // Anyone DungeonAffiliations marks as allied counts as an ally, in addition to the base
        // check.
        return DungeonAffiliations.areAllied(this, other) || super.m_7307_(other);
    }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override public boolean m_6785_(double distanceSq) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_6149_() { return false; }
    // Невосприимчив к этим видам урона.
    @Override public boolean m_6673_(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268546_) || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_) || source.m_276093_(DamageTypes.f_268612_)
                || super.m_6673_(source);
    }

    // ── сохранение ───────────────────────────────────────────────────────────
    @Override
    public void m_7380_(CompoundTag tag) {
        // Only look, stance and chosen are saved from synced data; move, court state, skill
        // target, stacks, rose and the stance start fall back to defaults, so the first setStance
        // after loading restamps the clock even for the same stance.
        super.m_7380_(tag);
        tag.m_128344_("KnightLook", this.f_19804_.m_135370_(LOOK));
        tag.m_128344_("KnightStance", this.f_19804_.m_135370_(STANCE));
        tag.m_128379_("KnightChosen", this.chosen());
        tag.m_128379_("KnightDueling", dueling);
        tag.m_128379_("KnightYields", yields);
        tag.m_128356_("KnightVulnerableFrom", vulnerableFrom);
        // The steed key is written only when a steed is bound; loading checks for the key and
        // leaves steed null otherwise.
        if (steed != null) tag.m_128362_("KnightSteed", steed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Bytes are restored raw; look() and stance() bring any out-of-range value back into range
        // with floorMod.
        this.f_19804_.m_135381_(LOOK, tag.m_128445_("KnightLook"));
        this.f_19804_.m_135381_(STANCE, tag.m_128445_("KnightStance"));
        this.f_19804_.m_135381_(CHOSEN, tag.m_128471_("KnightChosen"));
        // The duel flag is restored but combat is not, so combat is recreated on the first tick
        // that meets the combat conditions.
        dueling = tag.m_128471_("KnightDueling");
        yields = tag.m_128471_("KnightYields");
        vulnerableFrom = tag.m_128454_("KnightVulnerableFrom");
        steed = tag.m_128403_("KnightSteed") ? tag.m_128342_("KnightSteed") : null;
    }

    public boolean yields() { return yields; }
}
