/*
 * Keeps at most one shout per entity id, taken from Lance cue packets, and draws it as outlined
 * floating text above that player after the player has rendered. cue records a translated line
 * with the presentation clock time for SHOUT cues and passes PARRY cues to LanceFx; render looks
 * up the rendered player's entry, drops it once it is stale, and fades, pops and lifts the text by
 * its age. The map is emptied whenever the client's connection object changes, so ids from an
 * earlier session never match new entities.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceShout;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the Lance's shouts from SHOUT cues, and plays cue-time effects. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceShouts {
    /**
     * Shout lifetime in LancePresentation.now units; ages 0 to 56 are drawn, fading out over the
     * last 12.
     */
    private static final double LIFE = 56.0;
    private static final int GOLD = 0xFFE9B2;
    private static final int CRIMSON = 0x4A0712;

    private record Shout(Component text, double start) {}

    /**
     * Keyed by entity id, so a newer shout for the same entity replaces the older one.
     */
    private static final Map<Integer, Shout> SHOUTS = new HashMap<>();
    private static Object connection;

    private LanceShouts() {
    }

    public static void cue(LancePackets.Cue cue) {
        Object current = Minecraft.m_91087_().m_91403_();
        // Identity comparison: any new connection object, including null, resets the stored
        // shouts.
        if (current != connection) {
            connection = current;
            SHOUTS.clear();
        }
        double now = LancePresentation.now(0.0F);
        switch (cue.kind()) {
            case LancePackets.Cue.SHOUT -> {
                String key = LanceShout.keyOf(cue.arg());
                // An empty key means the cue's argument maps to no shout, so nothing is stored.
                if (!key.isEmpty()) {
                    SHOUTS.put(cue.entityId(), new Shout(Component.m_237115_(key), now));
                }
            }
            case LancePackets.Cue.PARRY -> LanceFx.parry(cue.entityId());
            default -> {
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderPlayerEvent.Post event) {
        if (SHOUTS.isEmpty()) {
            return;
        }
        Player player = event.getEntity();
        Shout shout = SHOUTS.get(player.m_19879_());
        if (shout == null) {
            return;
        }

        double age = LancePresentation.now(event.getPartialTick()) - shout.start;
        // A start more than 2 ahead of the clock, such as after the clock restarts, is also
        // treated as stale and removed.
        if (age > LIFE || age < -2.0) {
            SHOUTS.remove(player.m_19879_());
            return;
        }
        if (player.m_20145_()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // Fade-in reaches full after 2 units (1.6 × 0.5 × 4 hits the cap), and fade-out starts at
        // age 44; at age 50 out is 6/12 = 0.5, so alpha is 0.5.
        float in = (float) Mth.m_14008_(age / 4.0, 0.0, 1.0);
        float out = (float) Mth.m_14008_((LIFE - age) / 12.0, 0.0, 1.0);
        float alpha = Math.min(in * 1.6F, 1.0F) * out;
        if (alpha < 0.05F) {
            return;
        }
        // Overshooting pop-in scale that settles as a damped oscillation.
        float pop = 1.0F + 0.45F * (float) Math.exp(-age / 2.0) * (float) Math.cos(age * 0.9);

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(0.0, player.m_20206_() + 1.25 + age * 0.004, 0.0);
        pose.m_252781_(mc.m_91290_().m_253208_());
        float scale = 0.045F * pop;
        // Negative X and Y flip the text to read upright while facing the camera.
        pose.m_85841_(-scale, -scale, scale);

        FormattedCharSequence text = shout.text.m_7532_();
        float x = -font.m_92724_(text) / 2.0F;
        // Alpha is floored at 8 and placed in the top byte of the ARGB colour; alpha 0.5 gives 127
        // << 24.
        int textAlpha = Math.max(8, (int) (alpha * 255.0F)) << 24;
        // Draws gold text with a crimson outline at full-bright packed light.
        font.m_168645_(text, x, 0.0F, textAlpha | GOLD, textAlpha | CRIMSON,
                pose.m_85850_().m_252922_(), event.getMultiBufferSource(), 15728880);
        pose.m_85849_();
    }
}
