package com.example.mymod.kingarmor.relic;

/** Which item use animations the Meteor Fall input lets through. */
public final class MeteorFallInputPolicy {
    private MeteorFallInputPolicy() {}

    public static boolean allowsUseAnimation(String animation) {
        // Null or any other name is refused; matching is case-sensitive.
        return "EAT".equals(animation) || "DRINK".equals(animation) || "BLOCK".equals(animation);
    }
}
