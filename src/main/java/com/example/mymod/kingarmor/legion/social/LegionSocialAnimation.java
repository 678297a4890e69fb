package com.example.mymod.kingarmor.legion.social;

/** Gestures a legion guard can play. Travels as its ordinal in LegionSocialVisualPacket. */
public enum LegionSocialAnimation {
    /**
     * The ordinal is what travels on the wire, so new gestures go after the existing ones.
     */
    FORMAL_BOW
}
