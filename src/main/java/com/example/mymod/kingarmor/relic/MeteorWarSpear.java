package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MeteorWarSpear {
    private final UUID id = UUID.randomUUID();
    private final ServerLevel level;
    private final Entity horse;
    private final Vec3 origin;
    private Vec3 point;
    private boolean removed;

    /**
     * Launch point: three blocks above the eyes, pushed forward along the body
     * facing and sideways toward the main hand.
     */
    public static Vec3 releasePoint(LivingEntity watcher) {
        // Uses body yaw with zero pitch, so the offset stays horizontal whatever the head does.
        Vec3 look = Vec3.m_82498_(0, watcher.f_20883_);
        // Perpendicular to look in the horizontal plane; hand sign flips it to the off side for
        // left-handed watchers.
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        double hand = watcher.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        return watcher.m_146892_()
                .m_82520_(0.0, 3.0, 0.0)
                .m_82549_(look.m_82490_(0.65))
                .m_82549_(side.m_82490_(0.35 * hand));
    }

    /** Sends the launch cue to nearby clients. */
    public MeteorWarSpear(ServerLevel level, Entity horse, Vec3 from, Vec3 to, int flightTicks) {
        this.level = level;
        this.horse = horse;
        this.origin = from;
        this.point = to;
        // Radius 12 is fixed for launch and embed; only pull and cue take it from the caller.
        send(MeteorVfxPacket.Phase.LAUNCH, from, to, flightTicks, 12.0F);
    }

    public boolean isRemoved() { return removed; }

    /** Moves the embedded spear to {@code to}. */
    public void embed(Vec3 to) {
        this.point = to;
        send(MeteorVfxPacket.Phase.EMBED, origin, to, 0, 12.0F);
    }

    /** Sends the pull cue toward {@code rider}. */
    public void pull(Vec3 rider, float radius) {
        this.point = rider;
        send(MeteorVfxPacket.Phase.PULL, origin, rider, 0, radius);
    }

    /** Stops the client effect; only the first call sends. */
    public void discard() {
        if (removed) return;
        removed = true;
        // Stop is sent at the last known point so the 192-block broadcast centres where the spear
        // now is.
        send(MeteorVfxPacket.Phase.STOP, point, point, 0, 0.0F);
    }

    private void send(MeteorVfxPacket.Phase phase, Vec3 from, Vec3 to, int flightTicks, float radius) {
        // Broadcast is centred on the destination point, not the origin or horse.
        ModMessages.sendToAllAround(new MeteorVfxPacket(id, horse.m_19879_(), phase,
                from, to, flightTicks, radius), level.m_46472_(),
                to.f_82479_, to.f_82480_, to.f_82481_, 192);
    }

    /** One-off cue at a point, keyed by the horse's UUID. */
    public static void cue(ServerLevel level, Entity horse, MeteorVfxPacket.Phase phase,
                           Vec3 point, float radius) {
        // Keyed by the horse's UUID, so these one-off cues share no id with any spear instance.
        ModMessages.sendToAllAround(new MeteorVfxPacket(horse.m_20148_(), horse.m_19879_(), phase,
                point, point, 0, radius), level.m_46472_(),
                point.f_82479_, point.f_82480_, point.f_82481_, 192);
    }
}
