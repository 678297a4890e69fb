package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanRules;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Haste on the besiegers the Bell-Priest's ring reaches. A multiply-total speed
 *  modifier under one fixed id, so repeated rings renew it instead of stacking. */
public final class BellHaste {

    /**
     * A fixed id makes the modifier findable and ensures one copy at most per mob.
     */
    private static final UUID ID = UUID.fromString("a3c1e7d2-4b5f-4e8a-9c0d-6f2b8e1d3a57");
    private static final String SOURCE = "fantasyweapons:bell_source";
    private static final String UNTIL = "fantasyweapons:bell_until";

    private BellHaste() {}

    /** Applies (or renews) the haste on {@code mob} until {@code until} (game time). */
    public static void apply(Mob mob, GentlemanBellPriestEntity priest, long until) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // Renewing leaves an existing modifier in place and only refreshes the source and expiry
        // below.
        if (speed.m_22111_(ID) == null) {
            // Multiply-total at 0.30 makes the final speed 1.3 times itself, on top of the segment
            // scaling.
            speed.m_22118_(new AttributeModifier(ID, "gentleman bell haste", GentlemanRules.BELL_HASTE,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // The latest priest to ring becomes the source, so the haste then follows that priest's
        // life.
        mob.getPersistentData().m_128362_(SOURCE, priest.m_20148_());
        mob.getPersistentData().m_128356_(UNTIL, until);
    }

    /** Whether {@code mob} carries a priest's haste. */
    public static boolean active(Mob mob) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        return speed != null && speed.m_22111_(ID) != null;
    }

    /** Keeps the haste while its priest is alive and the granted time has not run
     *  out; otherwise strips it. Returns whether the haste is still active. */
    public static boolean tick(ServerLevel level, Mob mob, long now) {
        // Mobs never hasted have no expiry and are left alone.
        if (!mob.getPersistentData().m_128441_(UNTIL)) return false;
        boolean sourceAlive = mob.getPersistentData().m_128403_(SOURCE)
                && level.m_8791_(mob.getPersistentData().m_128342_(SOURCE))
                        instanceof GentlemanBellPriestEntity priest && priest.m_6084_();
        // The haste ends on whichever comes first: its expiry or the death or unloading of its
        // priest.
        if (now < mob.getPersistentData().m_128454_(UNTIL) && sourceAlive) return true;
        clear(mob);
        return false;
    }

    /** Strips the modifier and its markers. */
    public static void clear(Mob mob) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(ID);
        mob.getPersistentData().m_128473_(SOURCE);
        mob.getPersistentData().m_128473_(UNTIL);
    }
}
