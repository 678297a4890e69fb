/*
 * Draws all Ying Jie world effects once per frame after the weather stage, passing one
 * YingJieBrush through five effect renderers in fixed order and then through the retained Luo
 * impacts before finishing it. luoImpact stores hits in a capped list tied to the level they were
 * recorded in; the client tick prunes expired entries, and logout or a level change empties the
 * list. Each impact's family, derived from its profile, decides both how long it lives and how it
 * is drawn.
 */
package com.example.mymod.YingJie.client.fx;

import com.example.mymod.YingJie.BingJieEffectRenderer;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.client.YingJieAscensionRenderer;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;
import com.example.mymod.YingJie.client.YingJieGefaVisualEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world-space renderer entry for the Ying Jie effects. After weather it draws every effect subsystem through one
 * {@link YingJieBrush}, and it keeps the short-lived Luo impacts recorded through {@link #luoImpact(Vec3, Vec3, int)},
 * ageing them out each client tick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieFxRenderer {
    /** Squared camera distance beyond which retained impacts are not drawn. */
    private static final double IMPACT_DISTANCE_SQR = 128.0 * 128.0;
    /** Hard cap on retained impacts; the oldest entries leave first. */
    private static final int MAX_IMPACTS = 48;
    /**
     * Kept oldest first, since luoImpact appends and trimming removes from the front.
     */
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * The level the stored impacts belong to; any other level empties the list.
     */
    private static ClientLevel impactLevel;

    private YingJieFxRenderer() {
    }

    /** One retained impact, with its presentation seed and the game tick it started. */
    private record Impact(Vec3 position, Vec3 direction, int profile, long seed, long startTick) {
    }

    /** Record a hit that the renderer should visualise. */
    public static void luoImpact(Vec3 position, Vec3 direction, int profile) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        if (level != impactLevel) {
            IMPACTS.clear();
            impactLevel = level;
        }
        // Mixes the position's x and z with the game time so repeated hits at one spot on
        // different ticks get different seeds; y does not enter the seed.
        long seed = Double.doubleToLongBits(position.f_82479_ * 31.0 + position.f_82481_) ^ level.m_46467_() * 0x9E3779B9L;
        // A direction with squared length under 1e-8 falls back to YingJieBrush.Z instead of
        // normalising a zero vector.
        IMPACTS.add(new Impact(position, direction.m_82556_() < 1.0e-8 ? YingJieBrush.Z : direction.m_82541_(),
                YingJieAppearanceResolver.sanitizeProfile(profile), seed, level.m_46467_()));
        if (IMPACTS.size() > MAX_IMPACTS) {
            // With 50 entries this clears the first two, leaving the newest 48.
            IMPACTS.subList(0, IMPACTS.size() - MAX_IMPACTS).clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only at the END phase, and only while something is stored.
        if (event.phase != TickEvent.Phase.END || IMPACTS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || level != impactLevel) {
            IMPACTS.clear();
            return;
        }
        long now = level.m_46467_();
        // Entries outlive their family's life by one tick: with a life of 10, an impact started at
        // tick 100 is removed at tick 112 (age 12 > 11).
        IMPACTS.removeIf(impact -> now - impact.startTick > family(impact).luoImpactLife() + 1);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        IMPACTS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        // Fractional time, so ages advance smoothly between ticks.
        double now = level.m_46467_() + partialTick;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        YingJieBrush brush = YingJieBrush.begin(event.getPoseStack(), camera);
        BingJieEffectRenderer.render(brush, now);
        YingJieAscensionRenderer.render(brush, level, partialTick, now);
        YingJieEntityTracks.render(brush, partialTick, now);
        YingJieComboVisualEffects.render(brush, now);
        YingJieGefaVisualEffects.render(brush, now);
        for (Impact impact : IMPACTS) {
            // Compared squared against 128 squared, so no square root is taken.
            if (impact.position.m_82557_(camera) > IMPACT_DISTANCE_SQR) {
                continue;
            }
            float age = (float) (now - impact.startTick);
            // A negative age, from a start tick ahead of the current time, is skipped like an
            // expired one.
            if (age < 0.0F || age > family(impact).luoImpactLife()) {
                continue;
            }
            family(impact).luoImpact(brush, new YingJieFrames.LuoImpact(
                    impact.position, impact.direction, age, impact.seed));
        }
        // Called once, after every subsystem and impact has drawn into this brush.
        brush.finish();
    }

    private static YingJieFamily family(Impact impact) {
        return YingJieFamilies.of(YingJieAppearanceResolver.spellStyle(impact.profile));
    }
}
