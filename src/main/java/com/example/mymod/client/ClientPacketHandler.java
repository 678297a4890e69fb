/*
 * Client-side entry points for server messages: most methods hand a packet or its fields to one
 * renderer, HUD or client state holder, screen methods open, refresh or close GUI screens, and a
 * few write synced values onto the local player or its items. Screen snapshots either update the
 * matching screen that is already open or, when the packet asks for it, open a new one. Player
 * capability data that cannot be applied yet, because there is no level or no matching player
 * entity, is queued by UUID and retried by flushPendingPlayerData until it applies or is older
 * than 10 seconds. The pending map is the only state and is a plain HashMap, so sync, flush and
 * clear need to run on one thread.
 */
package com.example.mymod.client;

import com.example.mymod.Divine.GodformHaloRenderer;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmetRenderHandler;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.HUD.MamasDryFoodBagHUD;
import com.example.mymod.LegacyChoice.LegacyChoiceScreen;
import com.example.mymod.YingJie.AfterimageRenderer;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.charm.client.GuardianCharmCatalysisScreen;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.kingarmor.boss.client.EmberRewardShopScreen;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.kingarmor.boss.client.ExpeditionDialogueHud;
import com.example.mymod.kingarmor.boss.client.FoxHuntFx;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyHud;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyScreen;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.kingarmor.legion.client.MeteorFallSoundManager;
import com.example.mymod.kingarmor.legion.social.client.ClientLegionSocialState;
import com.example.mymod.kingarmor.relic.client.ClientIronCavalryState;
import com.example.mymod.kingarmor.relic.client.IronCavalryVisualRenderer;
import com.example.mymod.kingarmor.relic.client.MeteorVfxRenderer;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.kingarmor.standard.client.ArmyStandardScreen;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.FoxHuntPacket;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerDataProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ClientPacketHandler {

    /**
     * Pending entries older than this many milliseconds are discarded by flushPendingPlayerData
     * without a final apply attempt.
     */
    private static final long PENDING_PLAYER_DATA_TTL_MS = 10_000L;
    /**
     * Keyed by player UUID, so a newer unapplied sync for the same player replaces the older one
     * and only the latest snapshot waits.
     */
    private static final Map<UUID, PendingPlayerData> PENDING_PLAYER_DATA = new HashMap<>();

    private ClientPacketHandler() {
    }

    public static void syncGodformFlight(int playerId, UUID playerUuid, boolean flying) {
        GodformHaloRenderer.updateFlightState(playerId, playerUuid, flying);
    }

    public static void updateWatcherSpectators(WatcherSpectatorSnapshotPacket packet) {
        WatcherHelmetRenderHandler.updateSpectatorSnapshots(packet.spectators());
    }

    public static void syncLegionIdentity(int playerId, UUID legionMainId, boolean remove) {
        ClientLegionIdentityRegistry.update(playerId, legionMainId, remove);
    }

    public static void playLegionSocialVisual(LegionSocialVisualPacket packet) {
        ClientLegionSocialState.handle(packet);
    }

    public static void showExpeditionDialogue(ExpeditionDialoguePacket packet) {
        ExpeditionDialogueHud.show(packet);
    }

    public static void updateIronCavalry(IronCavalryStatePacket.State state) {
        ClientIronCavalryState.update(state);
    }

    public static void playMeteorVfx(MeteorVfxPacket packet) {
        MeteorVfxRenderer.handle(packet);
    }

    public static void playIronCavalryVisual(IronCavalryVisualPacket packet) {
        IronCavalryVisualRenderer.handle(packet);
    }

    public static void playFoxHunt(FoxHuntPacket packet) {
        FoxHuntFx.handle(packet);
    }

    /**
     * The HUD is refreshed for every snapshot; views other than 0, 2 and 3 change only the HUD.
     */
    public static void updateTrainingDummy(TrainingDummySnapshotPacket packet) {
        TrainingDummyHud.update(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        // views 0 and 2 open the screen, view 3 closes it
        if (packet.view() == 0 || packet.view() == 2) {
            // A new TrainingDummyScreen is built from the packet each time, even when one is
            // already open, rather than updating the existing instance.
            minecraft.m_91152_(new TrainingDummyScreen(packet));
        } else if (packet.view() == 3
                && minecraft.f_91080_ instanceof TrainingDummyScreen) {
            // Reached only when f_91080_ holds a TrainingDummyScreen, so a late view-3 snapshot
            // leaves any other screen in place.
            minecraft.m_91152_(null);
        }
    }

    public static void showTrainingDummyHit(float finalDamage) {
        TrainingDummyHud.showHit(finalDamage);
    }

    public static void syncYingJieAscension(SyncYingJieAscensionPacket packet) {
        ClientYingJieAscensionState.update(packet);
    }

    public static void playYingJieAscensionVisual(YingJieAscensionVisualPacket packet) {
        ClientYingJieAscensionState.addVisual(packet);
    }

    public static void updateMeteorFallSound(java.util.UUID castId, int entityId, boolean playing,
                                             double x, double y, double z) {
        MeteorFallSoundManager.update(castId, entityId, playing, x, y, z);
    }

    public static void openLegacyChoiceScreen() {
        Minecraft.m_91087_().m_91152_(new LegacyChoiceScreen());
    }

    public static void openGuardianCharmCatalysis(GuardianCharmCatalysisOpenPacket packet) {
        Minecraft.m_91087_().m_91152_(new GuardianCharmCatalysisScreen(packet));
    }


    public static void triggerMamasBagHud() {
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a player the trigger is dropped, not deferred.
        if (player != null) {
            MamasDryFoodBagHUD.trigger(player);
        }
    }

    public static void openCodexScreen(int todayTotal, List<CodexDiscovery> fresh) {
        Minecraft.m_91087_().m_91152_(new CodexScreen(todayTotal, fresh));
    }

    /**
     * An open CodexScreen is updated in place; otherwise a screen from CodexScreen.reopen() is
     * shown only when openScreen() is set, and a snapshot without it is discarded.
     */
    public static void updateWeaponAppearance(WeaponAppearanceSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof CodexScreen screen) {
            screen.applyAppearance(packet);
        } else if (packet.openScreen()) {
            CodexScreen screen = CodexScreen.reopen();
            // The reopened screen is passed to m_91152_ before applyAppearance, so the appearance
            // goes to the same instance that is now current.
            minecraft.m_91152_(screen);
            screen.applyAppearance(packet);
        }
    }

    public static void openArmyStandardScreen(boolean hasWeapon,
                                              String authorizedType,
                                              ArmyStandardSummonMode learnedMode,
                                              String voiceCommand,
                                              int cooldownTicks) {
        Minecraft.m_91087_().m_91152_(new ArmyStandardScreen(
                hasWeapon,
                authorizedType,
                learnedMode,
                voiceCommand,
                cooldownTicks
        ));
    }

    /**
     * An open lobby takes the snapshot in place; otherwise a new lobby is built from the packet
     * only when openScreen() is true.
     */
    public static void openEmberThroneLobby(EmberThroneLobbySnapshotPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EmberThroneLobbyScreen screen) {
            screen.applySnapshot(packet);
        } else if (packet.openScreen()) {
            minecraft.m_91152_(new EmberThroneLobbyScreen(packet));
        }
    }

    /**
     * Shop snapshots follow the lobby rule: one arriving without openScreen() while another screen
     * is current is discarded.
     */
    public static void openEmberRewardShop(EmberRewardShopSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EmberRewardShopScreen screen) {
            screen.applySnapshot(packet);
        } else if (packet.openScreen()) {
            minecraft.m_91152_(new EmberRewardShopScreen(packet));
        }
    }

    /**
     * Title data reaches the codex by the same route as weapon appearance, so either packet can
     * reopen the codex and the other then lands on the open instance.
     */
    public static void openTitleCatalog(TitleCatalogPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof CodexScreen screen) {
            screen.applyTitles(packet);
        } else if (packet.openScreen()) {
            CodexScreen screen = CodexScreen.reopen();
            minecraft.m_91152_(screen);
            screen.applyTitles(packet);
        }
    }

    public static void setStepHeight(float height) {
        // The height is applied once to the player in f_91074_; if there is none, it is not stored
        // for later.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // 把服务端同步来的步高应用到客户端玩家
            player.m_274367_(height);
        }
    }

    public static void setRadiance(java.util.UUID id, int radiance, int max) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a player the radiance update is dropped.
        if (player == null) return;

        // 遍历背包，找到那把同步过来的唯一 UUID 的神兵
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // Only stacks carrying a mymod:golden_rush_id tag are compared; the first whose id
            // equals the synced UUID gets the radiance and max and the loop stops, so later stacks
            // with the same id are untouched and no match means no change.
            if (stack.m_41782_() && stack.m_41783_().m_128403_("mymod:golden_rush_id")) {
                if (id.equals(stack.m_41783_().m_128342_("mymod:golden_rush_id"))) {
                    RadianceHelper.setSyncedRadiance(stack, radiance, max);
                    break;
                }
            }
        }
    }

    public static void setGlideState(boolean canGlide, long endTime) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        // The end time is written only when gliding is allowed; a false flag removes the key
        // instead, so a missing key means glide was revoked here or never granted.
        if (canGlide) {
            player.getPersistentData().m_128356_("mymod:can_glide_until", endTime);
        } else {
            player.getPersistentData().m_128473_("mymod:can_glide_until");
        }
    }

    public static void syncDecoy(int decoyId, int ownerId, int duration, boolean remove) {
        // Removal needs no level, so a decoy can be cleared even while the level is null; creation
        // needs the level to look up the owner.
        if (remove) {
            // 消失指令：清理内存
            AfterimageRenderer.removeStationaryDecoy(decoyId);
        } else {
            // 生成指令：借用主角的实体数据来创建幻影
            if (Minecraft.m_91087_().f_91073_ == null) return;
            net.minecraft.world.entity.Entity owner = Minecraft.m_91087_().f_91073_.m_6815_(ownerId);
            // If ownerId is absent or is not a player, no decoy is created and nothing is queued
            // for retry, unlike player data.
            if (owner instanceof net.minecraft.world.entity.player.Player p) {
                AfterimageRenderer.addStationaryDecoy(decoyId, p, duration);
            }
        }
    }

    public static void setErosionLevel(int level) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a player the level is dropped rather than kept for a later apply.
        if (player != null) {
            player.getPersistentData().m_128405_("mymod:erosion_level", level);
        }
    }

    /**
     * Tries to apply at once; on failure the data is queued under the UUID with the entity id and
     * receive time, and on success any older queued copy is removed so a later flush cannot
     * overwrite the fresh data with stale data.
     */
    public static void syncPlayerData(int playerId, UUID playerUuid, CompoundTag nbt) {
        if (!applyPlayerData(playerId, playerUuid, nbt)) {
            PENDING_PLAYER_DATA.put(playerUuid, new PendingPlayerData(playerId, nbt.m_6426_(), System.currentTimeMillis()));
        } else {
            PENDING_PLAYER_DATA.remove(playerUuid);
        }
    }

    /**
     * Queued data lands only when this is called, so it has to be called again and again. Expiry
     * is checked first: an entry received at 1 000 ms and flushed at 11 001 ms is 10 001 ms old,
     * exceeds 10 000 and is dropped; at 11 000 ms it is still retried.
     */
    public static void flushPendingPlayerData() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PendingPlayerData>> iterator = PENDING_PLAYER_DATA.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingPlayerData> entry = iterator.next();
            PendingPlayerData pending = entry.getValue();
            if (now - pending.receivedAt() > PENDING_PLAYER_DATA_TTL_MS) {
                // Removal goes through the iterator because removing from the map directly while
                // walking its entry set would throw ConcurrentModificationException.
                iterator.remove();
                continue;
            }
            // The entity id captured at receipt is reused; if that player now has a different id,
            // the UUID check in applyPlayerData fails every time and the entry waits until it
            // expires.
            if (applyPlayerData(pending.entityId(), entry.getKey(), pending.data())) {
                iterator.remove();
            }
        }
    }

    public static void clearPendingPlayerData() {
        // Drops every queued entry at once, including ones that have not yet expired.
        PENDING_PLAYER_DATA.clear();
    }

    /**
     * Succeeds only when a level exists and the entity at playerId is a Player with the given
     * UUID; the UUID check keeps data off a different entity that now uses the same id.
     */
    private static boolean applyPlayerData(int playerId, UUID playerUuid, CompoundTag nbt) {
        if (Minecraft.m_91087_().f_91073_ == null) {
            return false;
        }
        Entity me = Minecraft.m_91087_().f_91073_.m_6815_(playerId);
        if (me instanceof Player player && player.m_20148_().equals(playerUuid)) {
            // True is returned once the UUID matches, whether or not the capability is present, so
            // a player without it still has its queued entry cleared.
            player.getCapability(PlayerDataProvider.CAPABILITY).ifPresent(cap -> {
                cap.deserializeSyncNBT(nbt);
            });
            return true;
        }
        return false;
    }

    /**
     * The UUID is the map key, so the record keeps only the entity id, the data and its
     * System.currentTimeMillis() receipt time.
     */
    private record PendingPlayerData(int entityId, CompoundTag data, long receivedAt) {
    }
}
