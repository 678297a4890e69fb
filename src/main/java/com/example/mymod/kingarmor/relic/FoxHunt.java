package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.FoxHuntPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side emitters for the Fox Hunt cues. Packet cues are broadcast to
 * players within 96 blocks of the actor.
 */
public final class FoxHunt {
    private FoxHunt() {}

    private static void send(LivingEntity actor, FoxHuntPacket.Cue cue, int v0, int v1,
                             Vec3 from, Vec3 to, int[] targets, List<Vec3> anchors) {
        // Client-side calls send nothing; only a server level can broadcast the cue.
        if (!(actor.m_9236_() instanceof ServerLevel level)) return;
        // The 96-block radius is centred on the actor, so cues with distant from/to points still
        // reach only players near the actor.
        ModMessages.sendToAllAround(
                new FoxHuntPacket(actor.m_19879_(), cue, v0, v1, from, to, targets, anchors),
                level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96);
    }

    /** Aim cue carrying the target ids; {@code aerial} is sent as the flag value. */
    public static void aim(LivingEntity actor, List<? extends LivingEntity> targets, int volley, boolean aerial) {
        // From and to both sit at the actor, and no anchors are sent; the second int is 1 when
        // aerial, else 0.
        send(actor, FoxHuntPacket.Cue.AIM, volley, aerial ? 1 : 0, actor.m_20182_(), actor.m_20182_(),
                targets.stream().mapToInt(Entity::m_19879_).toArray(), List.of());
    }

    /** Lock-on click sound. */
    public static void lock(LivingEntity actor) {
        actor.m_9236_().m_5594_(null, actor.m_20183_(), SoundEvents.f_11949_,
                SoundSource.HOSTILE, 1.1F, 1.35F);
    }

    /** The arrow volley from {@code muzzle}, with entity ids and points. */
    public static void volley(LivingEntity actor, Vec3 muzzle, int[] ids, List<Vec3> targets) {
        // Muzzle fills both from and to; ids and target points travel as parallel data and should
        // stay in matching order.
        send(actor, FoxHuntPacket.Cue.VOLLEY, 0, 0, muzzle, muzzle, ids, targets);
    }

    /** Vanish cue plus its sound. */
    public static void vanish(LivingEntity actor) {
        // The packet goes out before the sound; both happen on the same call, so vanish is heard
        // even without the client cue.
        send(actor, FoxHuntPacket.Cue.VANISH, 0, 0, actor.m_20182_(), actor.m_20182_(), new int[0], List.of());
        actor.m_9236_().m_5594_(null, actor.m_20183_(), SoundEvents.f_11953_,
                SoundSource.HOSTILE, 1.2F, 0.8F);
    }

    /** One dash hop; the landing sound plays only when {@code killing} is false. */
    public static void dash(LivingEntity actor, Vec3 from, Vec3 to, int ticks, boolean killing) {
        // The kill flag rides as 1 or 0 in the second int, with the hop length in ticks as the
        // first.
        send(actor, FoxHuntPacket.Cue.DASH, ticks, killing ? 1 : 0, from, to, new int[0], List.of());
        if (!killing) {
            // Sound plays at the landing block, not the actor; pitch varies randomly between 1.3
            // and 1.6.
            actor.m_9236_().m_5594_(null, BlockPos.m_274446_(to), SoundEvents.f_11953_,
                    SoundSource.HOSTILE, 0.8F, 1.3F + actor.m_217043_().m_188501_() * 0.3F);
        }
    }

    /** A passing cut at the target's position. */
    public static void cut(LivingEntity actor, LivingEntity target, int drain, int delay) {
        // Delay goes in the first int and drain in the second, the reverse of their parameter
        // order.
        send(actor, FoxHuntPacket.Cue.CUT, delay, drain, target.m_20182_(), target.m_20182_(),
                new int[]{target.m_19879_()}, List.of());
    }

    /** Back-leap from {@code from} to {@code to}. */
    public static void back(LivingEntity actor, Vec3 from, Vec3 to, int ticks) {
        send(actor, FoxHuntPacket.Cue.BACK, ticks, 0, from, to, new int[0], List.of());
    }

    /** Sheathe cue after the given delay. */
    public static void sheathe(LivingEntity actor, int zanshin) {
        // Zanshin ticks travel as the first int; no targets or anchors are sent.
        send(actor, FoxHuntPacket.Cue.SHEATHE, zanshin, 0, actor.m_20182_(), actor.m_20182_(), new int[0], List.of());
    }
}
