/*
 * Applies godform perks that depend on the apotheosis path, once per player tick. On the server,
 * the path is resolved from advancements and written into PlayerData when it differs. The client
 * reads the stored value instead. Godified players then get a perk by path: 2 registers an
 * overriding flight speed source, 3 adds a knockback modifier, and 4 refills food. Each perk is
 * removed or skipped when its condition fails.
 */
package com.example.mymod.Divine;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformStateHandler {

    /**
     * The speed is returned by speedValue and applied with the OVERRIDE operation.
     */
    private static final float CELESTIAL_FLY_SPEED = 0.15f;

    /**
     * Priority 100 lets this source outrank others, depending on how FlightSourceManager compares
     * priorities. isStillValid reads the stored path, which the tick syncs before registering, so
     * the source is valid when added.
     */
    private static final FlightSource CELESTIAL_SPEED_SOURCE = new FlightSource() {
        @Override public String id() {
            return FlightSourceIds.GODFORM_AZURE;
        }

        @Override public FlightSpeedOperation speedOperation() {
            return FlightSpeedOperation.OVERRIDE;
        }

        @Override public float speedValue(ServerPlayer player) {
            return CELESTIAL_FLY_SPEED;
        }

        @Override public int priority() {
            return 100;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return GodformHandler.isGodified(player)
                    && PlayerDataAccess.get(player).map(data -> data.getApotheosisPath() == 2).orElse(false);
        }
    };

    /**
     * One shared instance is used for both adding and removing, and it is looked up by its UUID.
     */
    private static final AttributeModifier PERFECT_KNOCKBACK_RESISTANCE = new AttributeModifier(
            UUID.fromString("123e4567-e89b-12d3-a654-426614174111"),
            "Perfect Body Knockback Immunity", 1.0, AttributeModifier.Operation.ADDITION);
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;

        boolean isGodified = GodformHandler.isGodified(player);
        // The path is computed before the sync, so the stored value follows the advancements
        // rather than the other way round.
        int apotheosisPath = getApotheosisPath(player);

        if (player instanceof ServerPlayer) {
            // Missing player data counts as path 0. The update is sent only when the values
            // differ, which avoids a write on every tick.
            int synchronizedPath = PlayerDataAccess.get(player).map(PlayerData::getApotheosisPath).orElse(0);
            if (synchronizedPath != apotheosisPath) {
                PlayerDataAccess.update(player, data -> data.setApotheosisPath(apotheosisPath), true);
            }
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (isGodified && apotheosisPath == 2) {
                FlightSourceManager.register(serverPlayer, CELESTIAL_SPEED_SOURCE);
            } else {
                FlightSourceManager.remove(serverPlayer, FlightSourceIds.GODFORM_AZURE);
            }
            handlePerfectBody(serverPlayer, isGodified, apotheosisPath);
            handleMotherNourishment(serverPlayer, isGodified, apotheosisPath);
        }

    }
    private static int getApotheosisPath(Player player) {
        // On a client-side level there are no advancements to check, so the synced PlayerData
        // value is used.
        if (player.m_9236_().m_5776_()) {
            return PlayerDataAccess.get(player).map(PlayerData::getApotheosisPath).orElse(0);
        }

        // The checks run in a fixed order and the first match wins. A player holding both the
        // azure and the rejects advancements resolves to 2.
        if (player instanceof ServerPlayer sp) {
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_azure")) return 2;
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_rejects")) return 3;
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_divine")) return 4;
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_watcher")) return 1;
        }

        // 0 means no path and matches none of the perk branches.
        return 0;
    }


    /**
     * Adds or removes only when the current state differs from the wanted one. If the attribute is
     * missing, the method does nothing.
     */
    private static void handlePerfectBody(ServerPlayer player, boolean isGodified, int apotheosisPath) {
        AttributeInstance kbAttribute = player.m_21051_(Attributes.f_22278_);
        if (kbAttribute == null) return;
        boolean shouldHaveImmunity = isGodified && apotheosisPath == 3;
        boolean hasModifier = kbAttribute.m_22111_(PERFECT_KNOCKBACK_RESISTANCE.m_22209_()) != null;
        if (shouldHaveImmunity && !hasModifier) {
            kbAttribute.m_22118_(PERFECT_KNOCKBACK_RESISTANCE);
        } else if (!shouldHaveImmunity && hasModifier) {
            kbAttribute.m_22130_(PERFECT_KNOCKBACK_RESISTANCE);
        }
    }
    /**
     * Each tick, for godified path 4 players, sets both food values to 20, which holds them there
     * for as long as both conditions hold.
     */
    private static void handleMotherNourishment(ServerPlayer player, boolean isGodified, int apotheosisPath) {
        if (isGodified && apotheosisPath == 4) {
            player.m_36324_().m_38705_(20);
            player.m_36324_().m_38717_(20.0f);
        }
    }
}
