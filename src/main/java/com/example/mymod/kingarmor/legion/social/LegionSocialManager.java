package com.example.mymod.kingarmor.legion.social;

import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.world.entity.monster.Skeleton;

/** Server side of legion gestures: the guard halts and clients around it see the gesture. */
public final class LegionSocialManager {
    private LegionSocialManager() {}

    public static void playScriptedGesture(Skeleton guard, LegionSocialAnimation animation, int ticks) {
        // The guard is halted once here; nothing here keeps it still for the gesture's ticks.
        guard.m_21573_().m_26573_();
        ModMessages.sendToTrackingEntity(new LegionSocialVisualPacket(guard.m_19879_(), animation, ticks), guard);
    }
}
