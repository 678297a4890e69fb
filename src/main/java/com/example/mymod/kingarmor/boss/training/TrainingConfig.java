/*
 * Holds the settings for one training session as an immutable record, with a DEFAULT instance and
 * a sanitized() copy that forces every numeric field into a fixed range and replaces null enums.
 * The record itself checks nothing, so settings taken from outside need a pass through sanitized()
 * before use.
 */
package com.example.mymod.kingarmor.boss.training;

import net.minecraft.util.Mth;

public record TrainingConfig(
       int durationSeconds,
       float referenceHealth,
       float armor,
       float toughness,
       int resistanceLevel,
       int protectionLevel,
       Mode mode,
       TargetType targetType,
       boolean undead,
       boolean flying,
       boolean aquatic,
       boolean lightBlessingCurse,
       boolean logosAdventSix,
       boolean simulatedAttacks,
       boolean retainWeaponDebuffs,
       boolean showLiveDps,
       boolean showDamageNumbers
) {
       /**
        * Defaults are 60 seconds, 500 reference health, no armor, toughness, resistance or
        * protection, and DPS mode against a NORMAL target, with only the last three display flags
        * on.
        */
       public static final TrainingConfig DEFAULT =
                     new TrainingConfig(60, 500.0F, 0.0F, 0.0F, 0, 0, Mode.DPS, TargetType.NORMAL,
                                    false, false, false, false, false, false, true, true, true);

       public TrainingConfig sanitized() {
              // Builds a new record rather than changing this one; for example durationSeconds 0
              // becomes 5 and protectionLevel 7 becomes 4, while all nine boolean flags are copied
              // unchanged.
              return new TrainingConfig(
                            Mth.m_14045_(this.durationSeconds, 5, 600),
                            Mth.m_14036_(this.referenceHealth, 1.0F, 10_000_000.0F),
                            Mth.m_14036_(this.armor, 0.0F, 30.0F),
                            Mth.m_14036_(this.toughness, 0.0F, 20.0F),
                            Mth.m_14045_(this.resistanceLevel, 0, 3),
                            Mth.m_14045_(this.protectionLevel, 0, 4),
                            this.mode == null ? Mode.DPS : this.mode,
                            this.targetType == null ? TargetType.NORMAL : this.targetType,
                            this.undead,
                            this.flying,
                            this.aquatic,
                            this.lightBlessingCurse,
                            this.logosAdventSix,
                            this.simulatedAttacks,
                            this.retainWeaponDebuffs,
                            this.showLiveDps,
                            this.showDamageNumbers);
       }

       public enum Mode {
              DPS,
              KILL
       }

       public enum TargetType {
              NORMAL,
              ELITE,
              BOSS
       }
}
