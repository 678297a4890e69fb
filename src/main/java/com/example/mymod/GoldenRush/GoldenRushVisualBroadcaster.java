/*
 * Packs a Golden Rush visual event into a GoldenRushVisualPacket and sends it through ModMessages
 * to clients within BROADCAST_RADIUS of the event origin in the given level. The effect byte and
 * variant are passed through unchanged; callers in this document use 0 and 1 for hymn start and
 * stop, 2 for a sweep and 7 for spear impacts.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.networking.GoldenRushVisualPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class GoldenRushVisualBroadcaster {
    private static final double BROADCAST_RADIUS = 112.0D;

    private GoldenRushVisualBroadcaster() {
    }

    public static void send(ServerLevel level, Entity actor, byte effectType, Vec3 origin,
            Vec3 direction, float strength, int variant) {
        // Effects without hit targets delegate with an empty id array.
        send(level, actor, effectType, origin, direction, strength, variant, new int[0]);
    }

    public static void send(ServerLevel level, Entity actor, byte effectType, Vec3 origin,
            Vec3 direction, float strength, int variant, int... targets) {
        // Fall back to +Z when the direction is too short to normalize
        Vec3 normalized = direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();

        // A null actor is encoded as entity id -1, the direction travels as three floats, and each
        // packet carries a fresh value from the level's m_213780_ source.
        ModMessages.sendToAllAround(new GoldenRushVisualPacket(
                        effectType,
                        actor == null ? -1 : actor.m_19879_(),
                        origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        (float) normalized.f_82479_, (float) normalized.f_82480_, (float) normalized.f_82481_,
                        strength, variant, level.m_213780_().m_188505_(), targets),
                level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, BROADCAST_RADIUS);
    }
}
