/*
 * Immutable staging state for one court character: a pose and a gesture, each with the game tick
 * it began, plus an attending flag, converted to and from a compact NBT tag. withPose and
 * withAttending return the same instance when nothing changes, so poseSince is kept. withGesture
 * always stamps a new start time, even for the same gesture. That start time drives gestureAge.
 */
package com.example.mymod.kingarmor.boss.court;

import net.minecraft.nbt.CompoundTag;

/**
 * 角色的舞台调度状态：
 * - 姿态及其起始时刻；
 * - 手势及其起始时刻；
 * - 就位标记。
 */
public record CourtState(
        CourtPose pose, long poseSince,
        CourtGesture gesture, long gestureSince,
        boolean attending) {

    public static final CourtState NONE =
            new CourtState(CourtPose.STAND, 0, CourtGesture.NONE, 0, false);

    public CompoundTag write() {
        CompoundTag t = new CompoundTag();
        // Enums are saved as byte ordinals, so reordering CourtPose or CourtGesture constants
        // changes what existing tags mean.
        t.m_128344_("p", (byte) pose.ordinal());
        t.m_128356_("ps", poseSince);
        t.m_128344_("g", (byte) gesture.ordinal());
        t.m_128356_("gs", gestureSince);
        t.m_128379_("a", attending);
        return t;
    }

    public static CourtState read(CompoundTag t) {
        // A null or empty tag gives NONE: standing, no gesture, not attending.
        if (t == null || t.m_128456_()) return NONE;
        return new CourtState(
                CourtPose.byOrdinal(t.m_128445_("p")), t.m_128454_("ps"),
                CourtGesture.byOrdinal(t.m_128445_("g")), t.m_128454_("gs"),
                t.m_128471_("a"));
    }

    public CourtState withPose(CourtPose p, long now) {
        return p == pose ? this : new CourtState(p, now, gesture, gestureSince, attending);
    }

    public CourtState withGesture(CourtGesture g, long now) {
        // This always restarts the gesture clock, so sending the same gesture again replays it
        // from the start.
        return new CourtState(pose, poseSince, g, now, attending);
    }

    public CourtState withAttending(boolean a) {
        return a == attending ? this : new CourtState(pose, poseSince, gesture, gestureSince, a);
    }

    /** 手势已播放的 tick 数；无手势或不在时长内返回 -1。 */
    public float gestureAge(long gameTime, float partialTick) {
        if (gesture == CourtGesture.NONE) return -1f;
        // Partial ticks smooth the value between ticks. Example: gestureSince 100, gameTime 103,
        // partialTick 0.5 gives age 3.5, which becomes -1 if the gesture's duration is 3.
        float age = (gameTime - gestureSince) + partialTick;
        return (age < 0f || age > gesture.duration) ? -1f : age;
    }
}
