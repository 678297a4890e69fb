/*
 * Supplies the shared base for rig mobs: a synced byte action id plus the game time it began, from
 * which subclasses read elapsed ticks or seconds for both logic and animation. Subclasses switch
 * phases with setAction, map ids to animation names through animation, and may override glow.
 * Knight and attempt links live in persistent data as UUIDs, and harm checks defer to the dungeon
 * faction relation.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Base for the Gentleman's rig creatures: a synced action id and the game time it started. */
public abstract class GentlemanRigMob extends Monster {
    public static final int NONE = 0;

    /**
     * Stored as a byte, so action ids must lie in 0 to 127; larger ids wrap negative when read
     * back through action().
     */
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData.m_135353_(GentlemanRigMob.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.m_135353_(GentlemanRigMob.class, EntityDataSerializers.f_244073_);

    protected GentlemanRigMob(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, (byte) NONE);
        this.f_19804_.m_135372_(ACTION_START, 0L);
    }

    @Override
    protected void m_8099_() { this.f_21345_.m_25352_(0, new FloatGoal(this)); }

    public int action() { return this.f_19804_.m_135370_(ACTION); }

    /**
     * Starting any action, even the current one again, restamps ACTION_START with the current game
     * time, so actionTicks restarts from zero.
     */
    public void setAction(int id) {
        this.f_19804_.m_135381_(ACTION, (byte) id);
        this.f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
    }

    /** Moves the action's start back by the given ticks, so it counts as already running. */
    public void rewindAction(long ticks) { this.f_19804_.m_135381_(ACTION_START, this.f_19804_.m_135370_(ACTION_START) - ticks); }

    /**
     * Elapsed ticks since the action began: a start of 100 read at game time 130 gives 30, or 40
     * after rewindAction(10).
     */
    public long actionTicks() { return m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START); }

    /**
     * Adds the partial tick before dividing by 20: start 100, time 130, partial 0.5 gives 30.5 /
     * 20 = 1.525 s; a start later than the current time yields 0.
     */
    public float actionSeconds(float partial) { return Math.max(0f, (m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START) + partial) / 20f); }

    public abstract String animation(int action);

    public float loopSeconds(float partial) { return (this.f_19797_ + partial) / 20f; }

    /** Glow strength; subclasses override. */
    public float glow(float partial) { return 0f; }

    public void interrupt() { setAction(NONE); this.m_21573_().m_26573_(); }

    /**
     * Returns null on the client, when no knight UUID is bound, or when the UUID does not resolve
     * to a living entity that passes the m_6084_ check.
     */
    protected LivingEntity knight() {
        if (m_9236_() instanceof ServerLevel level && getPersistentData().m_128403_("fantasyweapons:gentleman_knight")
                && level.m_8791_(getPersistentData().m_128342_("fantasyweapons:gentleman_knight")) instanceof LivingEntity living && living.m_6084_()) return living;
        return null;
    }

    public void bindKnight(UUID id) { getPersistentData().m_128362_("fantasyweapons:gentleman_knight", id); }

    /** The attempt id stored on this creature, or null if none is bound. */
    protected UUID attempt() {
        return getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }

    protected boolean hostile(Entity other) {
        return DungeonAffiliations.relation(this, other) == DungeonFaction.Relation.HOSTILE;
    }

    /**
     * A victim qualifies only if it passes both state checks, is not a player for whom m_7500_
     * holds, and the dungeon relation marks it hostile.
     */
    protected boolean canHarm(LivingEntity victim) {
        return victim.m_6084_() && !victim.m_5833_() && !(victim instanceof Player player && player.m_7500_()) && hostile(victim);
    }

    /** Whether the source's attacker is hostile to this creature. */
    protected boolean fromGuardian(DamageSource source) {
        return source.m_7639_() != null && hostile(source.m_7639_());
    }

    /**
     * Yaw is atan2 of the offset minus 90 degrees: a point straight along +z gives 0 and one along
     * +x gives -90, which forward() maps back to those directions; height is ignored.
     */
    protected void face(Vec3 point) {
        double dx = point.f_82479_ - this.m_20185_(), dz = point.f_82481_ - this.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.m_146922_(yaw); this.m_5618_(yaw); this.m_5616_(yaw);
    }

    protected Vec3 forward() {
        float yaw = this.m_146908_() * ((float) Math.PI / 180f);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    protected boolean m_6125_() { return false; }
    public boolean m_6149_() { return false; }
    public boolean m_6785_(double distance) { return false; }
    @Override protected boolean m_8028_() { return false; }
    /**
     * Loading resets the action to NONE, so a reloaded rig never resumes mid-action; ACTION_START
     * is not read from the tag.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.f_19804_.m_135381_(ACTION, (byte) NONE); }
}
