/*
 * Draws the ascension visuals on the client from the player snapshots and strike records held by
 * ClientYingJieAscensionState. For each snapshot whose player is loaded and within 160 blocks of
 * the brush camera, renderPlayerState picks appearance styles and draws flowers, a five-spear qi
 * domain, and then at most one of traverse, daluo or qingyun. Strikes are then drawn through
 * either the qi or the daluo family, depending on their type. Two event handlers hide a player's
 * model, and the local player's hand, while that player's daluo phase is above 0.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieAscensionRenderer {
    /**
     * Squared so it can be compared directly with squared distances, without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0 * 160.0;

    private YingJieAscensionRenderer() {
    }

    /**
     * Players come first and strikes second. Snapshots whose player is not loaded in this level
     * are skipped, and `now` is narrowed to a float animation time.
     */
    public static void render(YingJieBrush brush, ClientLevel level, float partialTick, double now) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = brush.camera();
        float time = (float) now;
        for (SyncYingJieAscensionPacket snapshot : ClientYingJieAscensionState.players()) {
            Player player = level.m_46003_(snapshot.playerId());
            if (player == null) {
                continue;
            }
            Vec3 feet = player.m_20318_(partialTick);
            // Culling uses the feet position interpolated by partialTick, so it matches where the
            // player is drawn this frame.
            if (feet.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            renderPlayerState(brush, minecraft, player, snapshot, feet, time, partialTick);
        }
        for (ClientYingJieAscensionState.VisualStrike strike : ClientYingJieAscensionState.strikes()) {
            // A strike is culled only when both of its ends are beyond range, so a long strike
            // passing near the camera still draws.
            if (strike.end().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR
                    && strike.start().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            // The packet enum is mapped to the frame enum by ordinal. Both enums must keep their
            // constants in the same order, and a packet ordinal past the end of the frame enum
            // throws ArrayIndexOutOfBoundsException.
            YingJieFrames.StrikeType type = YingJieFrames.StrikeType.values()[strike.type().ordinal()];
            YingJieFrames.Strike frame = new YingJieFrames.Strike(type, strike.start(), strike.end(), strike.color(),
                    strike.seed(), strike.age() + partialTick, strike.maxAge());
            // Only DOMAIN_FORMED and SPEAR_IMPACT use the qi style. Every other type is drawn with
            // the daluo style.
            boolean qiEvent = strike.type() == YingJieAscensionVisualPacket.Type.DOMAIN_FORMED
                    || strike.type() == YingJieAscensionVisualPacket.Type.SPEAR_IMPACT;
            if (qiEvent) {
                YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(strike.appearanceProfile())).qiStrike(brush, frame);
            } else {
                YingJieFamilies.of(YingJieAppearanceResolver.daluoStyle(strike.appearanceProfile())).daluoStrike(brush, frame);
            }
        }
    }

    private static void renderPlayerState(YingJieBrush brush, Minecraft minecraft, Player player,
            SyncYingJieAscensionPacket snapshot, Vec3 feet, float time, float partialTick) {
        int profile = snapshot.appearanceProfile();
        // Outside the daluo phases, a player holding a non-empty stack is styled from that held
        // item instead of from the synced profile.
        if (snapshot.daluoPhase() == 0 && !YingJieAscension.heldStack(player).m_41619_()) {
            profile = YingJieAppearanceResolver.heldProfile(player);
        }
        int qiStyle = YingJieAppearanceResolver.qiStyle(profile);
        int daluoStyle = YingJieAppearanceResolver.daluoStyle(profile);
        // The low bits of the UUID seed every effect, so a player's randomised shapes stay the
        // same from frame to frame.
        long seed = snapshot.playerId().getLeastSignificantBits();
        boolean localFirstPerson = isLocalFirstPerson(minecraft, player);
        // Flowers show only in phases 0 and 1. threeFlowers forces the mask to 7, setting the
        // three low bits.
        if (snapshot.daluoPhase() <= 1 && (snapshot.threeFlowers() || snapshot.flowerMask() != 0)) {
            YingJieFamilies.of(qiStyle).flowers(brush, new YingJieFrames.Flowers(feet,
                    snapshot.threeFlowers() ? 7 : snapshot.flowerMask(), snapshot.threeFlowers(), time));
        }
        // The domain needs exactly five spears. Its centre is their average position, and its
        // radius is the largest horizontal (XZ) distance from that centre, with a floor of 1.0.
        // Spears on a circle of radius 3 give 3, and spears stacked at one point give 1.0.
        if (snapshot.fiveQiDomain() && snapshot.spears().size() == 5) {
            List<Vec3> nodes = new ArrayList<>(5);
            List<Integer> colors = new ArrayList<>(5);
            Vec3 centroid = Vec3.f_82478_;
            for (SyncYingJieAscensionPacket.SpearSnapshot spear : snapshot.spears()) {
                nodes.add(spear.position());
                colors.add((int) spear.qiColor());
                centroid = centroid.m_82549_(spear.position());
            }
            centroid = centroid.m_82490_(1.0 / nodes.size());
            double radius = 0.0;
            for (Vec3 node : nodes) {
                double dx = node.f_82479_ - centroid.f_82479_;
                double dz = node.f_82481_ - centroid.f_82481_;
                radius = Math.max(radius, Math.sqrt(dx * dx + dz * dz));
            }
            YingJieFamilies.of(qiStyle).qiDomain(brush, new YingJieFrames.QiDomain(nodes, colors, centroid,
                    Math.max(1.0, radius), feet, time, seed));
        }
        // These branches are exclusive. Phase 1 traverses, phase 2 and above draw daluo, and
        // qingyun draws only when neither applies and the camera is not the player's own
        // first-person view.
        if (snapshot.daluoPhase() == 1) {
            List<Vec3> trail = ClientYingJieAscensionState.traverseTrail(snapshot.playerId());
            // Heading comes from the last two trail points. With fewer than two points, or a
            // squared length at or below 1e-5, it falls back to YingJieBrush.Z.
            Vec3 forward = trail.size() >= 2 ? trail.get(trail.size() - 1).m_82546_(trail.get(trail.size() - 2)) : Vec3.f_82478_;
            forward = forward.m_82556_() > 1.0e-5 ? forward.m_82541_() : YingJieBrush.Z;
            YingJieFamilies.of(daluoStyle).traverse(brush, new YingJieFrames.Traverse(feet.m_82520_(0.0, 0.95, 0.0), forward,
                    trail, snapshot.collectedQiMask(), time,
                    ClientYingJieAscensionState.phaseAge(snapshot.playerId()) + partialTick));
        } else if (snapshot.daluoPhase() >= 2) {
            YingJieFamilies.of(daluoStyle).daluo(brush, new YingJieFrames.Daluo(feet, time,
                    ClientYingJieAscensionState.phaseAge(snapshot.playerId()) + partialTick, snapshot.daluoPhase(),
                    seed, localFirstPerson));
        } else if (snapshot.qingyun() && !localFirstPerson) {
            // Body yaw is blended between the previous and current tick with rotation
            // interpolation, which avoids a spin at the ±180° wrap.
            float yaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
            YingJieFamilies.of(daluoStyle).qingyun(brush, new YingJieFrames.Qingyun(feet, yaw, time, seed));
        }
    }

    /**
     * Cancels drawing of any player whose synced daluo phase is above 0. A player with no snapshot
     * is drawn normally.
     */
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (shouldHideBody(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Applies the same phase test to the local player's first-person hand.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && ClientYingJieAscensionState.get(minecraft.f_91074_.m_20148_())
                .map(snapshot -> snapshot.daluoPhase() > 0)
                .orElse(false)) {
            event.setCanceled(true);
        }
    }

    private static boolean shouldHideBody(Player player) {
        return ClientYingJieAscensionState.get(player.m_20148_())
                .map(snapshot -> snapshot.daluoPhase() > 0)
                .orElse(false);
    }

    /**
     * True only for the local player, with a first-person camera, while the camera entity is that
     * player and not some other entity being viewed.
     */
    private static boolean isLocalFirstPerson(Minecraft minecraft, Player player) {
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())
                && minecraft.f_91066_.m_92176_().m_90612_() && minecraft.m_91288_() == minecraft.f_91074_;
    }
}
