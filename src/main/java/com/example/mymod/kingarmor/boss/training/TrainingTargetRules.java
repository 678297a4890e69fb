/*
 * Answers target-category questions by reading a training dummy's profile; every check except
 * maxHealth is false for any entity that is not a TrainingDummyEntity.
 */
package com.example.mymod.kingarmor.boss.training;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TrainingTargetRules {
       private TrainingTargetRules() {
       }

       public static boolean isBoss(Entity entity) {
              return entity instanceof TrainingDummyEntity dummy
                            && TrainingGroundManager.profile(dummy).targetType() == TrainingConfig.TargetType.BOSS;
       }

       /**
        * True for both ELITE and BOSS, so a boss dummy also counts as elite.
        */
       public static boolean isElite(Entity entity) {
              return entity instanceof TrainingDummyEntity dummy
                            && TrainingGroundManager.profile(dummy).targetType() != TrainingConfig.TargetType.NORMAL;
       }

       public static boolean isFlying(LivingEntity entity) {
              return entity instanceof TrainingDummyEntity dummy
                            && TrainingGroundManager.profile(dummy).flying();
       }

       public static boolean isAquatic(LivingEntity entity) {
              return entity instanceof TrainingDummyEntity dummy
                            && TrainingGroundManager.profile(dummy).aquatic();
       }

       /**
        * Passes any entity to the manager, not only dummies.
        */
       public static float maxHealth(LivingEntity entity) {
              return TrainingGroundManager.referenceMaxHealth(entity);
       }
}
