/*
 * Keeps a bounded list of footwork effects built from packets, expires them on client ticks and
 * draws them when render is called. handle stamps each effect with the level's current tick and
 * keeps only the 36 newest. onClientTick drops effects that have outlived their family's gefa
 * life. render skips effects that are too far away or whose age falls outside that life, and hands
 * the rest to the family's gefa builder. The effect list and the level it belongs to are shared
 * static state, and both are cleared on logout, on a null level or when the level changes.
 */
package com.example.mymod.YingJie.client;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.networking.YingJieGefaVisualPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renders 隔法 footwork effects received by packet. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieGefaVisualEffects {
    /**
     * Upper bound on stored effects; handle discards the oldest entries beyond it.
     */
    private static final int MAX_EFFECTS = 36;
    /**
     * Squared 96-block radius, so it compares directly against the squared distance from the
     * camera.
     */
    private static final double MAX_DISTANCE_SQR = 96.0D * 96.0D;
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * The level whose tick counter the stored start ticks came from; it is compared by identity.
     */
    private static ClientLevel lastLevel;

    private YingJieGefaVisualEffects() {}

    public static void handle(YingJieGefaVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Must run before adding, so effects stamped with another level's ticks are dropped rather
        // than mixed with this level's.
        ensureLevel(level);
        EFFECTS.add(new Effect(packet.center(), YingJieBrush.horizontal(packet.direction()),
                YingJieAppearanceResolver.martialStyle(packet.appearanceProfile()), packet.seed(),
                level.m_46467_()));
        // The list is in insertion order, so with 38 entries subList(0, 2).clear() removes the two
        // oldest.
        if (EFFECTS.size() > MAX_EFFECTS) {
            EFFECTS.subList(0, EFFECTS.size() - MAX_EFFECTS).clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so expiry runs once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        ensureLevel(minecraft.f_91073_);
        long now = minecraft.f_91073_.m_46467_();
        // The extra tick keeps an effect slightly past its visible life: with life 11 and start
        // 100 it is removed at tick 113, while render already hides it once its age passes 11.
        EFFECTS.removeIf(e -> now - e.startTick > e.family().gefaLife() + 1);
    }

    /**
     * interpolatedTick must be on the same clock as startTick, the level tick plus the partial
     * tick.
     */
    public static void render(YingJieBrush brush, double interpolatedTick) {
        for (Effect effect : EFFECTS) {
            if (effect.feet.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
                continue;
            }
            // A negative age means the frame is earlier than the effect's start, and such effects
            // are skipped.
            float age = (float) (interpolatedTick - effect.startTick);
            if (age < 0.0F || age > effect.family().gefaLife()) {
                continue;
            }
            effect.family().gefa(brush, new YingJieFrames.Gefa(effect.feet, effect.direction, age, effect.seed));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clear();
        lastLevel = level;
    }

    private static void clear() {
        EFFECTS.clear();
        lastLevel = null;
    }

    /**
     * style is a family id; family() resolves it on every call through YingJieFamilies.of, which
     * clamps out-of-range ids.
     */
    private record Effect(Vec3 feet, Vec3 direction, int style, long seed, long startTick) {
        private YingJieFamily family() {
            return YingJieFamilies.of(style);
        }
    }
}
