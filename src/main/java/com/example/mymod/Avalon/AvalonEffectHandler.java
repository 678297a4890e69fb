package com.example.mymod.Avalon;

import com.example.mymod.MyMod;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While the Avalon Purification Matrix is carried, each harmful effect about to take hold is
 * refused at the cost of one purification layer. Layers grow back one every 5 seconds up to the
 * maximum; an emptied matrix rests for 30 seconds first ("avalon_cooldown_until", on the
 * overworld clock like the Time Shield's timers, mirrored to the item's vanilla cooldown).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AvalonEffectHandler {
    /**
     * Key under which ConceptDeconstructionService counts this item's active attunements.
     */
    private static final String ENTRY_ID = "fantasyweapons:avalon_purification_matrix";
    private static final String COOLDOWN_TIMER = "avalon_cooldown_until";
    private static final int BASE_LAYERS = 14;
    private static final int REGEN_INTERVAL_TICKS = 100;
    private static final int EMPTY_COOLDOWN_TICKS = 600;

    private AvalonEffectHandler() {
    }

    /**
     * 14 layers, one more for each active attunement of the Avalon concept.
     */
    public static int maximumLayers(Player player) {
        // Recomputed on every call, so an attunement change takes effect at the next regrowth
        // check or refusal without a stored maximum.
        return BASE_LAYERS + ConceptDeconstructionService.activeCount(player, ENTRY_ID, 6);
    }

    /**
     * A lowered maximum trims the layers held at once.
     */
    public static void refreshAttunement(ServerPlayer player) {
        int maximum = maximumLayers(player);
        // Only lowers the count. Layers under a raised maximum stay as they are and reach it by
        // regrowth.
        PlayerDataAccess.update(player,
                data -> data.setPurificationLayers(Math.min(data.getPurificationLayers(), maximum)), true);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server side only. Runs once per player counter step that is a multiple of 100 (every 5
        // seconds at 20 ticks per second), and only while the matrix is carried.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % REGEN_INTERVAL_TICKS != 0 || !carries(player)) {
            return;
        }
        long now = clock(player);
        int maximum = maximumLayers(player);
        PlayerDataAccess.get(player).ifPresent(data -> {
            // At most one layer per interval. Refilling 14 layers from empty takes the 30-second
            // rest plus 70 seconds.
            if (data.getSkillTimer(COOLDOWN_TIMER) <= now && data.getPurificationLayers() < maximum) {
                PlayerDataAccess.update(player,
                        updated -> updated.setPurificationLayers(updated.getPurificationLayers() + 1), true);
            }
        });
    }

    /**
     * High priority runs this ahead of normal-priority listeners, so they already see the denial.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Only harmful effects are refused, and only while at least one layer remains.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getEffectInstance().m_19544_().m_19483_() != MobEffectCategory.HARMFUL
                || AvalonPurificationMatrix.getPurificationLayers(player) <= 0
                || !carries(player)) {
            return;
        }
        event.setResult(Event.Result.DENY);
        long now = clock(player);
        PlayerDataAccess.update(player, data -> {
            data.setPurificationLayers(data.getPurificationLayers() - 1);
            if (data.getPurificationLayers() == 0) {
                // The rest starts only when this refusal empties the matrix. It is stamped on the
                // overworld clock and mirrored as a 600-tick item cooldown.
                data.setSkillTimer(COOLDOWN_TIMER, now + EMPTY_COOLDOWN_TICKS);
                player.m_36335_().m_41524_(MyMod.AVALON_PURIFICATION_MATRIX.get(), EMPTY_COOLDOWN_TICKS);
            }
        }, true);
    }

    /**
     * Overworld game time, the clock the cooldown timer is stored against, so the rest runs the
     * same in every dimension.
     */
    private static long clock(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Any inventory slot counts, not only the hands. The first match ends the scan.
     */
    private static boolean carries(Player player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(MyMod.AVALON_PURIFICATION_MATRIX.get())) {
                return true;
            }
        }
        return false;
    }
}
