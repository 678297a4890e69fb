package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client state for Lance: which move an entity is performing, its start world-time (for the
 * time-based choreography), and the point the move targets.
 *
 * <p>This is fed by {@link LancePackets.Visual}.
 */
public final class LancePresentation {
   /** One performance in progress, identified by the performer's entity id. */
   public static final class Performance {
      public final LanceAction action;
      public final double start;
      /** Action-specific flags sent with the visual packet. */
      public final int flags;
      public final Vec3 point;
      /** Facing direction sent with the visual packet. */
      public final float yaw;
      /** Poses captured when the performance started, used as the starting point of blends. */
      final LanceChoreo.Pose entryTp;
      final LanceChoreo.Pose entryFp;

      Performance(LanceAction action, double start, int flags, Vec3 point, float yaw,
            LanceChoreo.Pose entryTp, LanceChoreo.Pose entryFp) {
         this.action = action;
         this.start = start;
         this.flags = flags;
         this.point = point;
         this.yaw = yaw;
         this.entryTp = entryTp;
         this.entryFp = entryFp;
      }

      public double age(double now) {
         return now - start;
      }

      /** Looping actions never finish by time; others finish five ticks after their length. */
      public boolean finished(double now) {
         // For example, an action of length 20 finishes at age 25.
         return !this.action.loops() && this.age(now) >= this.action.length + LanceChoreo.RETURN_TICKS;
      }
   }

   /** Swinging state of one banner. */
   static final class Cloth {
      float angle;
      float speed;
      float outer;
      float outerSpeed;
      Vector3f lastPole;
      Vector3f lastSide;
      double lastTime = Double.NaN;
      double wave;
   }

   private static final Map<Integer, Performance> PERFORMANCES = new HashMap<>();
   private static final Map<Integer, Cloth> CLOTH = new HashMap<>();
   private static Object connection;

   private LancePresentation() {
   }

   /** Client world time plus the partial tick, or 0 without a level. */
   public static double now(float partial) {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      return level == null ? 0.0D : level.m_46467_() + partial;
   }

   private static void checkConnection() {
      Object current = Minecraft.m_91087_().m_91403_();
      if (current != connection) {
         connection = current;
         // A different connection object means a new session, so all performances and banner
         // states from the old one are discarded.
         PERFORMANCES.clear();
         CLOTH.clear();
      }
   }

   /**
    * Applies one visual frame. When a court action only changes its flags, the running
    * performance keeps its clock and entry poses so the timeline stays continuous; anything
    * else starts a new performance.
    */
   public static void accept(LancePackets.Visual packet) {
      checkConnection();
      LanceAction action = LanceAction.of(packet.action());
      Performance previous = PERFORMANCES.get(packet.entityId());
      // Only a flag change on the same court action keeps the old start time and entry poses; a
      // repeated packet with identical flags falls through and restarts the performance.
      if (previous != null && previous.action == action && packet.flags() != previous.flags
            && (action == LanceAction.COURT_STAND || action == LanceAction.COURT_WAVE || action == LanceAction.COURT_FINALE || action == LanceAction.COURT_CALL || action == LanceAction.COURT_LEAP)) {
         PERFORMANCES.put(packet.entityId(), new Performance(action, previous.start, packet.flags(),
               packet.point(), packet.yaw(), previous.entryTp, previous.entryFp));
         LanceFx.onFlags(packet.entityId(), packet.flags());
         return;
      }
      start(packet.entityId(), action, packet.flags(), packet.point(), packet.yaw());
      LanceFx.onVisual(packet, action);
   }

   static void start(int entityId, LanceAction action, int flags, Vec3 point, float yaw) {
      double now = now(Minecraft.m_91087_().m_91296_());
      Entity entity = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(entityId);
      // Capture the current poses so the new performance starts from where the old one was.
      LanceChoreo.Pose tp = (entity instanceof LivingEntity living ? tpPose(living, now)
            : LanceChoreo.TP_REST).wrapped();
      LanceChoreo.Pose fp = fpPose(entityId, now);
      if (action == LanceAction.NONE) {
         // Blend back to rest from the captured poses.
         PERFORMANCES.put(entityId, new Performance(LanceAction.NONE, now, 0, point, yaw, tp, fp));
      } else {
         PERFORMANCES.put(entityId, new Performance(action, now, flags, point, yaw, tp, fp));
      }
   }

   /** Starts or stops the charge pose locally, without waiting for a packet. */
   static void charge(int entityId, boolean on) {
      Performance current = PERFORMANCES.get(entityId);
      // Charge starts locally only when nothing else is running, so it never cuts into a live
      // move.
      if (on && (current == null || current.action == LanceAction.NONE
            || current.finished(now(0.0F)))) {
         start(entityId, LanceAction.CHARGE, 0, Vec3.f_82478_, 0.0F);
      } else if (!on && current != null && current.action == LanceAction.CHARGE) {
         start(entityId, LanceAction.NONE, 0, Vec3.f_82478_, 0.0F);
      }
   }

   /**
    * Active performance if it is still running. A release to rest is dropped after six ticks,
    * other actions once they are finished.
    */
   public static Performance performance(int entityId) {
      checkConnection();
      Performance performance = PERFORMANCES.get(entityId);
      if (performance == null) {
         return null;
      }
      double now = now(Minecraft.m_91087_().m_91296_());
      if (performance.action == LanceAction.NONE) {
         // A release to rest is kept for six ticks, one more than the five-tick blend, so the
         // blend reaches rest before it is dropped.
         if (now - performance.start > 6.0D) {
            PERFORMANCES.remove(entityId);
            return null;
         }
         return performance;
      }
      if (performance.finished(now)) {
         PERFORMANCES.remove(entityId);
         return null;
      }
      return performance;
   }

   public static boolean performing(int entityId) {
      Performance performance = performance(entityId);
      return performance != null && performance.action != LanceAction.NONE;
   }

   public static LanceChoreo.Pose tpPose(LivingEntity entity, double now) {
      // Riders rest in the riding pose.
      LanceChoreo.Pose rest = entity.m_20159_() ? LanceChoreo.TP_RIDE : LanceChoreo.TP_REST;
      Performance performance = performance(entity.m_19879_());
      if (performance == null) {
         return rest;
      }
      if (performance.action == LanceAction.NONE) {
         // Blend over five ticks from the entry pose back to rest.
         double eased = LanceChoreo.smooth(performance.age(now) / LanceChoreo.RETURN_TICKS);
         return performance.entryTp.lerp(rest, (float) eased);
      }
      if (performance.action == LanceAction.COURT_WAVE || performance.action == LanceAction.COURT_FINALE) {
         return LanceChoreo.court(false, performance.action, performance.age(now),
               performance.flags, performance.entryTp, rest);
      }
      return LanceChoreo.sample(false, performance.action, performance.age(now),
            performance.entryTp, rest);
   }

   public static LanceChoreo.Pose fpPose(int entityId, double now) {
      Performance performance = performance(entityId);
      if (performance == null) {
         return LanceChoreo.FP_REST;
      }
      if (performance.action == LanceAction.NONE) {
         double eased = LanceChoreo.smooth(performance.age(now) / LanceChoreo.RETURN_TICKS);
         return performance.entryFp.lerp(LanceChoreo.FP_REST, (float) eased);
      }
      if (performance.action == LanceAction.COURT_WAVE || performance.action == LanceAction.COURT_FINALE) {
         return LanceChoreo.court(true, performance.action, performance.age(now),
               performance.flags, performance.entryFp, LanceChoreo.FP_REST);
      }
      return LanceChoreo.sample(true, performance.action, performance.age(now),
            performance.entryFp, LanceChoreo.FP_REST);
   }

   public static boolean leftHanded(LivingEntity entity) {
      return entity.m_5737_() == HumanoidArm.LEFT;
   }

   /**
    * Persistent swinging physics for one banner, driven by the pole's sweep and the entity's
    * motion. The integration is time-based, in sub-steps of at most a quarter tick.
    * Returns the inner and outer swing angles.
    */
   static float[] cloth(int key, Vector3f pole, Vector3f side, Vec3 motion, double now) {
      Cloth c = CLOTH.computeIfAbsent(key, ignored -> new Cloth());
      // The first call has no previous time and gets a step of zero; gaps are clamped to two ticks
      // so a pause cannot launch the banner.
      double dt = Double.isNaN(c.lastTime) ? 0.0D : Mth.m_14008_(now - c.lastTime, 0.0D, 2.0D);
      c.lastTime = now;

      Vector3f normal = new Vector3f(pole).cross(side).normalize();
      float drive = 0.0F;
      // Pole sweep adds drive only when there is a previous pole and a non-tiny step, which avoids
      // dividing by near zero.
      if (c.lastPole != null && dt > 1.0E-4D) {
         Vector3f sweep = new Vector3f(pole).sub(c.lastPole).div((float) dt);
         drive = sweep.dot(normal) * 38.0F;
      }
      drive += (float) (motion.f_82479_ * normal.x + motion.f_82480_ * normal.y + motion.f_82481_ * normal.z) * 45.0F;
      c.lastPole = new Vector3f(pole);
      c.lastSide = new Vector3f(side);
      float target = Mth.m_14036_(-drive, -82.0F, 82.0F);
      // Sub-steps are at most a quarter tick: a two-tick gap gives eight steps of 0.25, and a zero
      // step still runs once with h of zero, changing nothing.
      int steps = Math.max(1, (int) Math.ceil(dt / 0.25D));
      float h = (float) (dt / steps);
      for (int i = 0; i < steps; i++) {
         float accel = 0.55F * (target - c.angle) - 0.62F * c.speed;
         c.speed += accel * h;
         c.angle += c.speed * h * 4.0F;

         // The outer part follows 55 percent of the inner angle through its own softer spring, so
         // it lags behind the inner swing.
         float outerTarget = c.angle * 0.55F;
         float outerAccel = 0.35F * (outerTarget - c.outer) - 0.35F * c.outerSpeed;
         c.outerSpeed += outerAccel * h;
         c.outer += c.outerSpeed * h * 4.0F;
      }
      // Angles are clamped after integration, so the stored state never exceeds ±88 inner and ±70
      // outer degrees.
      c.angle = Mth.m_14036_(c.angle, -88.0F, 88.0F);
      c.outer = Mth.m_14036_(c.outer, -70.0F, 70.0F);
      // Energy is capped at 1 and only scales the flutter speed and size; it never feeds back into
      // the spring state.
      double energy = Math.min(1.0D, Math.abs(c.speed) / 30.0D + motion.m_82553_() * 2.5D);
      c.wave += dt * (0.25D + energy * 0.90D);
      float flutter = (float) (Math.sin(c.wave) * (6.0D + 16.0D * energy));
      float outerFlutter = (float) (Math.sin(c.wave * 1.70D + 1.10D) * (9.0D + 22.0D * energy));
      // Flutter is added only to the returned values and never to the stored angles.
      return new float[] { c.angle + flutter * 0.5F, c.outer + outerFlutter };
   }

}
