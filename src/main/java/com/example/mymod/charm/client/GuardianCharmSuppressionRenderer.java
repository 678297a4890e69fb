/*
 * Guardian charm suppression effects are drawn on the client. Each incoming visual packet plays
 * sounds and spawns particles at once, then is queued as a timed effect stamped with the level
 * time. The end-of-tick handler drops effects whose age has reached their lifetime. After
 * particles are rendered, each queued effect near the camera is drawn as coloured quads: ribbons,
 * stars, runes and ground rings, built from world positions offset by the camera. The shared
 * effect list belongs to one client level and is emptied when that level changes or goes away, or
 * when the player logs out.
 */
package com.example.mymod.charm.client;

import com.example.mymod.networking.GuardianCharmSuppressionVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmSuppressionRenderer {
   /**
    * Lifetimes are compared against differences in level time, so a special effect lasts 14 ticks
    * instead of 8.
    */
   private static final double NORMAL_DURATION = 8.0D;
   private static final double SPECIAL_DURATION = 14.0D;
   /**
    * Kept squared so it can be compared with a squared distance. Effects farther than 72 blocks
    * from the camera are not drawn, but they still expire on schedule.
    */
   private static final double MAX_DISTANCE_SQR = 72.0D * 72.0D;
   /**
    * Once this many effects are queued, the oldest is removed before a new one is added.
    */
   private static final int MAX_EFFECTS = 64;
   /**
    * Ordered oldest first, because new effects are always appended at the end.
    */
   private static final List<GuardianCharmSuppressionRenderer.Effect> EFFECTS = new ArrayList<>();
   /**
    * The level the queued effects belong to, or null after clear.
    */
   private static ClientLevel activeLevel;

   private GuardianCharmSuppressionRenderer() {}

   /**
    * Nothing is queued, played or spawned while no client level is loaded. With 64 effects already
    * queued, index 0 (the oldest) is removed, so the list stays at 64.
    */
   public static void handle(GuardianCharmSuppressionVisualPacket packet) {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      if (level == null) return;
      ensureLevel(level);
      if (EFFECTS.size() >= MAX_EFFECTS) EFFECTS.remove(0);
      EFFECTS.add(new GuardianCharmSuppressionRenderer.Effect(packet, level.m_46467_()));
      playArrivalSound(level, packet);
      spawnArrivalMotes(level, packet);
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      // The body runs only in the END phase, so expiry happens once per tick.
      if (event.phase != TickEvent.Phase.END) return;
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      // When no level is loaded, both the queue and the remembered level are dropped.
      if (level == null) {
         clear();
         return;
      }
      ensureLevel(level);
      double now = level.m_46467_();
      // A normal effect started at time 100 is removed on the tick where now reaches 108, because
      // 108 - 100 >= 8.
      EFFECTS.removeIf(effect -> now - effect.startedAt >= effect.duration());
   }

   @SubscribeEvent
   public static void onRenderLevel(RenderLevelStageEvent event) {
      // Drawing happens only at the after-particles stage. Returning early when the list is empty
      // avoids touching the buffers at all.
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) return;
      Minecraft minecraft = Minecraft.m_91087_();
      ClientLevel level = minecraft.f_91073_;
      if (level == null) return;
      ensureLevel(level);

      Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
      // Adding the partial tick lets the age advance smoothly between ticks, so reveal and fade
      // don't step.
      double now = level.m_46467_() + event.getPartialTick();

      PoseStack poseStack = event.getPoseStack();
      MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
      VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());

      // The push, then the translate by the negative camera position, turns world-space vertices
      // into camera-relative ones. The matching pop restores the stack for later renderers.
      poseStack.m_85836_();
      poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
      Matrix4f matrix = poseStack.m_85850_().m_252922_();

      for (GuardianCharmSuppressionRenderer.Effect effect : EFFECTS) {
         Vec3 owner = effect.owner();
         if (owner.m_82557_(camera) > MAX_DISTANCE_SQR) continue;
         double age = now - effect.startedAt;
         if (effect.packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL) {
            renderSpecial(consumer, matrix, effect, camera, age);
         } else {
            renderNormal(consumer, matrix, effect, camera, age);
         }
      }

      poseStack.m_85849_();
      // Ending the batch here flushes this frame's quads while the translated matrix is still the
      // one they were built with.
      buffers.m_109912_(RenderType.m_110502_());
   }

   /**
    * Progress runs from 0 to 1 over 8 ticks. Reveal eases in over the first 28% of that time, and
    * fade eases out from 22% to 100%. At age 4, progress is 0.5, reveal is 1, and fade = 1 -
    * smooth(0.359) ≈ 0.71.
    */
   private static void renderNormal(VertexConsumer consumer, Matrix4f matrix,
         GuardianCharmSuppressionRenderer.Effect effect, Vec3 camera, double age) {
      float progress = Mth.m_14036_((float) (age / NORMAL_DURATION), 0.0F, 1.0F);
      float reveal = smooth(Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F));
      float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.22F) / 0.78F, 0.0F, 1.0F));
      Vec3 owner = effect.owner();
      Vec3 target = effect.target();
      // The beam end slides from owner to target as reveal grows, so the line appears to shoot
      // outward.
      Vec3 lineEnd = owner.m_165921_(target, reveal);

      // A wide, dimmer outer ribbon and a narrow, bright core are drawn along the same segment.
      drawCrossRibbon(consumer, matrix, owner, lineEnd, 0.022D, 0.50F, 0.92F, 1.0F, fade * 0.72F);
      drawCrossRibbon(consumer, matrix, owner, lineEnd, 0.008D, 1.0F, 0.93F, 0.66F, fade * 1.0F);
      drawBillboardStar(consumer, matrix, owner, camera, 0.22D + reveal * 0.08D, effect.rotation(),
            0.56F, 0.94F, 1.0F, fade * 0.82F);
      // The target star turns the opposite way to the owner star, at 0.7 of its angle.
      drawBillboardStar(consumer, matrix, target, camera, 0.42D + reveal * 0.12D, -effect.rotation() * 0.7D,
            0.95F, 0.82F, 0.42F, fade * 0.88F);
   }

   /**
    * Reveal finishes within the first 20% of the 14 ticks, and fade begins at 38%, so the special
    * effect holds at full strength longer than the normal one.
    */
   private static void renderSpecial(VertexConsumer consumer, Matrix4f matrix,
         GuardianCharmSuppressionRenderer.Effect effect, Vec3 camera, double age) {
      float progress = Mth.m_14036_((float) (age / SPECIAL_DURATION), 0.0F, 1.0F);
      float reveal = smooth(Mth.m_14036_(progress / 0.20F, 0.0F, 1.0F));
      float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.38F) / 0.62F, 0.0F, 1.0F));
      Vec3 owner = effect.owner();
      Vec3 target = effect.target();
      // The direction is flattened to horizontal. When owner and target share x and z, it falls
      // back to +Z so the normalize below never works on a zero vector.
      Vec3 forward = target.m_82546_(owner).m_82542_(1.0D, 0.0D, 1.0D);
      if (forward.m_82556_() < 1.0E-6D) forward = new Vec3(0.0D, 0.0D, 1.0D);
      forward = forward.m_82541_();
      // Right is forward turned 90 degrees in the horizontal plane. Together with up, it spans an
      // upright barrier plane that faces the target.
      Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
      Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

      // The barrier sits 0.72 blocks in front of the owner, raised by 0.03.
      Vec3 barrier = owner.m_82549_(forward.m_82490_(0.72D)).m_82520_(0.0D, 0.03D, 0.0D);
      drawPlanarStar(consumer, matrix, barrier, right, up, 0.92D * reveal, effect.rotation() * 0.35D,
            0.58F, 0.94F, 1.0F, fade * 0.88F);
      // The smaller inner star is pushed 0.015 forward so it lies just off the outer star's plane.
      drawPlanarStar(consumer, matrix, barrier.m_82549_(forward.m_82490_(0.015D)), right, up, 0.55D * reveal,
            -effect.rotation(), 1.0F, 0.88F, 0.52F, fade * 1.0F);
      drawBarrierRunes(consumer, matrix, barrier, right, up, 1.10D * reveal, progress, fade);

      // The ring uses the packet's ground height rather than the target's height.
      Vec3 hitGround = new Vec3(effect.packet.targetX(), effect.packet.groundY(), effect.packet.targetZ());
      // The radius grows from 0.35 to 3.2 with eased progress; at progress 0.5 it is 0.35 + 0.5 ×
      // 2.85 = 1.775. The ring starts fading at 55%.
      double radius = 0.35D + smooth(progress) * 2.85D;
      float ringFade = 1.0F - smooth(Mth.m_14036_((progress - 0.55F) / 0.45F, 0.0F, 1.0F));
      drawGroundRing(consumer, matrix, hitGround, radius, 28, 0.74F, 0.92F, 1.0F, ringFade * 0.78F);
      // The inner ring is 0.11 smaller but never below 0.12, and is lifted 0.012 so it stays off
      // the outer ring.
      drawGroundRing(consumer, matrix, hitGround.m_82520_(0.0D, 0.012D, 0.0D), Math.max(0.12D, radius - 0.11D), 14,
            1.0F, 0.80F, 0.38F, ringFade * 0.74F);
      drawBillboardStar(consumer, matrix, target, camera, 0.52D + reveal * 0.18D, effect.rotation(),
            1.0F, 0.89F, 0.55F, fade * 0.72F);
   }

   /**
    * Two quads along the segment, one vertical and one horizontal, give a plus-shaped
    * cross-section that stays visible from most viewing angles. Zero-length or near-invisible
    * ribbons are skipped.
    */
   private static void drawCrossRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
         double halfWidth, float red, float green, float blue, float alpha) {
      Vec3 direction = end.m_82546_(start);
      if (direction.m_82556_() < 1.0E-7D || alpha <= 0.002F) return;
      direction = direction.m_82541_();
      Vec3 vertical = new Vec3(0.0D, halfWidth, 0.0D);
      Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
      // A purely vertical direction makes the cross product with up vanish, so the side offset
      // falls back to the X axis.
      if (side.m_82556_() < 1.0E-7D) side = new Vec3(halfWidth, 0.0D, 0.0D);
      else side = side.m_82541_().m_82490_(halfWidth);
      quad(consumer, matrix,
            start.m_82549_(vertical), end.m_82549_(vertical), end.m_82546_(vertical), start.m_82546_(vertical), red, green, blue, alpha);
      quad(consumer, matrix,
            start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side), red, green, blue, alpha * 0.76F);
   }

   /**
    * Builds a plane facing the camera: the normal points toward the camera, right is up crossed
    * with the normal, and the plane's up axis completes the basis. If the camera is straight above
    * or below the centre, right falls back to the X axis.
    */
   private static void drawBillboardStar(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 camera,
         double radius, double rotation, float red, float green, float blue, float alpha) {
      Vec3 normal = camera.m_82546_(center);
      if (normal.m_82556_() < 1.0E-7D) normal = new Vec3(0.0D, 0.0D, 1.0D);
      normal = normal.m_82541_();
      Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(normal);
      if (right.m_82556_() < 1.0E-7D) right = new Vec3(1.0D, 0.0D, 0.0D);
      right = right.m_82541_();
      Vec3 up = normal.m_82537_(right).m_82541_();
      drawPlanarStar(consumer, matrix, center, right, up, radius, rotation, red, green, blue, alpha);
   }

   /**
    * Rotates the right/up basis by the given angle. Two long, thin diamonds form a four-point
    * cross, and two shorter, dimmer ones lie on the diagonals. A radius near zero is skipped,
    * which hides the special stars while reveal is still 0.
    */
   private static void drawPlanarStar(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
         double radius, double rotation, float red, float green, float blue, float alpha) {
      if (radius <= 0.001D || alpha <= 0.002F) return;
      Vec3 axisX = right.m_82490_(Math.cos(rotation)).m_82549_(up.m_82490_(Math.sin(rotation)));
      Vec3 axisY = up.m_82490_(Math.cos(rotation)).m_82546_(right.m_82490_(Math.sin(rotation)));
      drawDiamondQuad(consumer, matrix, center, axisX, axisY, radius * 0.28D, radius, red, green, blue, alpha);
      drawDiamondQuad(consumer, matrix, center, axisX, axisY, radius, radius * 0.28D, red, green, blue, alpha * 0.92F);
      Vec3 diagonalA = axisX.m_82549_(axisY).m_82541_();
      Vec3 diagonalB = axisY.m_82546_(axisX).m_82541_();
      drawDiamondQuad(consumer, matrix, center, diagonalA, diagonalB, radius * 0.16D, radius * 0.62D,
            red, green, blue, alpha * 0.62F);
      drawDiamondQuad(consumer, matrix, center, diagonalA, diagonalB, radius * 0.62D, radius * 0.16D,
            red, green, blue, alpha * 0.62F);
   }

   /**
    * The corners sit at +Y, +X, -Y and -X along the given axes, in that order, so a single quad
    * forms a rhombus.
    */
   private static void drawDiamondQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
         Vec3 axisX, Vec3 axisY, double radiusX, double radiusY,
         float red, float green, float blue, float alpha) {
      quad(consumer, matrix,
            center.m_82549_(axisY.m_82490_(radiusY)), center.m_82549_(axisX.m_82490_(radiusX)),
            center.m_82546_(axisY.m_82490_(radiusY)), center.m_82546_(axisX.m_82490_(radiusX)),
            red, green, blue, alpha);
   }

   private static void drawBarrierRunes(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
         Vec3 right, Vec3 up, double radius, float progress, float alpha) {
      for (int i = 0; i < 8; i++) {
         // Eight runes are spaced 45 degrees apart, and the whole ring turns by up to 0.22 radians
         // as progress goes from 0 to 1.
         double angle = Math.PI * 2.0D * i / 8.0D + progress * 0.22D;
         Vec3 rune = center.m_82549_(right.m_82490_(Math.cos(angle) * radius))
               .m_82549_(up.m_82490_(Math.sin(angle) * radius));
         Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
         Vec3 tangent = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
         // Each rune extends 0.07 along the tangent and 0.14 along the radius, so its long point
         // faces outward.
         drawDiamondQuad(consumer, matrix, rune, tangent, radial, 0.07D, 0.14D, 0.96F, 0.84F, 0.48F, alpha * 0.66F);
      }
   }

   /**
    * Draws the ring as a number of separate flat segments. Each segment covers 68% of its slice of
    * the circle, leaving gaps between them, and its edges are straight rather than curved.
    */
   private static void drawGroundRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius,
         int pieces, float red, float green, float blue, float alpha) {
      if (alpha <= 0.002F) return;
      double halfWidth = 0.035D;
      for (int i = 0; i < pieces; i++) {
         double start = Math.PI * 2.0D * i / pieces;
         double end = Math.PI * 2.0D * (i + 0.68D) / pieces;
         // The inner edge is floored at 0.01 so a tiny radius never produces a negative inner
         // edge.
         double inner = Math.max(0.01D, radius - halfWidth);
         double outer = radius + halfWidth;
         quad(consumer, matrix,
               center.m_82520_(Math.cos(start) * inner, 0.0D, Math.sin(start) * inner),
               center.m_82520_(Math.cos(start) * outer, 0.0D, Math.sin(start) * outer),
               center.m_82520_(Math.cos(end) * outer, 0.0D, Math.sin(end) * outer),
               center.m_82520_(Math.cos(end) * inner, 0.0D, Math.sin(end) * inner),
               red, green, blue, alpha);
      }
   }

   /**
    * Emits the four corners in the order given, so each caller's ordering decides the shape.
    */
   private static void quad(VertexConsumer consumer, Matrix4f matrix,
         Vec3 first, Vec3 second, Vec3 third, Vec3 fourth,
         float red, float green, float blue, float alpha) {
      vertex(consumer, matrix, first, red, green, blue, alpha);
      vertex(consumer, matrix, second, red, green, blue, alpha);
      vertex(consumer, matrix, third, red, green, blue, alpha);
      vertex(consumer, matrix, fourth, red, green, blue, alpha);
   }

   private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
         float red, float green, float blue, float alpha) {
      // Each point is transformed by the camera-relative matrix before its colour is attached.
      consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
   }

   /**
    * Both variants play at the owner's position: three layered sounds for the special variant, two
    * quieter ones otherwise.
    */
   private static void playArrivalSound(ClientLevel level, GuardianCharmSuppressionVisualPacket packet) {
      if (packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL) {
         play(level, packet, SoundEvents.f_12346_, 0.82F, 1.16F);
         play(level, packet, SoundEvents.f_276532_, 0.64F, 1.08F);
         play(level, packet, SoundEvents.f_11739_, 0.30F, 1.58F);
      } else {
         play(level, packet, SoundEvents.f_144243_, 0.30F, 1.68F);
         play(level, packet, SoundEvents.f_144052_, 0.18F, 1.38F);
      }
   }

   private static void play(ClientLevel level, GuardianCharmSuppressionVisualPacket packet,
         SoundEvent sound, float volume, float pitch) {
      level.m_7785_(packet.ownerX(), packet.ownerY(), packet.ownerZ(), sound,
            SoundSource.PLAYERS, volume, pitch, false);
   }

   private static void spawnArrivalMotes(ClientLevel level, GuardianCharmSuppressionVisualPacket packet) {
      boolean special = packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL;
      int count = special ? 12 : 4;
      for (int i = 0; i < count; i++) {
         // The low 5 bits of the seed turn the whole burst by up to 31 × 0.071 ≈ 2.2 radians, so
         // different packets scatter differently.
         double angle = Math.PI * 2.0D * i / count + (packet.seed() & 31L) * 0.071D;
         double speed = special ? 0.055D : 0.022D;
         // Every third mote uses the first particle type. Upward speed cycles through 0.012, 0.021
         // and 0.030 as i % 3 goes 0, 1, 2.
         level.m_7106_(i % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175827_,
               packet.targetX(), packet.targetY(), packet.targetZ(),
               Math.cos(angle) * speed, 0.012D + i % 3 * 0.009D, Math.sin(angle) * speed);
      }
      // One extra mote rises straight up from the owner.
      level.m_7106_(ParticleTypes.f_123810_, packet.ownerX(), packet.ownerY(), packet.ownerZ(),
            0.0D, 0.018D, 0.0D);
   }

   /**
    * Smoothstep, 3x² - 2x³, applied to a clamped input: 0.25 gives 0.15625, and 0.5 gives 0.5.
    */
   private static float smooth(float value) {
      float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
      return clamped * clamped * (3.0F - 2.0F * clamped);
   }

   /**
    * Compares by identity, so any new level object discards effects queued for the previous one.
    */
   private static void ensureLevel(ClientLevel level) {
      if (activeLevel == level) return;
      EFFECTS.clear();
      activeLevel = level;
   }

   @SubscribeEvent
   public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      clear();
   }

   private static void clear() {
      EFFECTS.clear();
      activeLevel = null;
   }

   /**
    * startedAt holds the level time when the packet arrived, and age is measured from it.
    */
   private record Effect(GuardianCharmSuppressionVisualPacket packet, long startedAt) {
      private double duration() {
         return packet.visual() == GuardianCharmSuppressionVisualPacket.Visual.SPECIAL
               ? SPECIAL_DURATION : NORMAL_DURATION;
      }

      private Vec3 owner() {
         return new Vec3(packet.ownerX(), packet.ownerY(), packet.ownerZ());
      }

      private Vec3 target() {
         return new Vec3(packet.targetX(), packet.targetY(), packet.targetZ());
      }

      /**
       * Maps the low 16 bits of the seed onto 0 to 2π, so a seed always gives the same fixed star
       * angle. Low bits of 0x8000 give about π.
       */
      private double rotation() {
         return (packet.seed() & 0xFFFFL) / (double) 0xFFFFL * Math.PI * 2.0D;
      }
   }
}
