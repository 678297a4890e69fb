/*
 * Sets up the one Forge SimpleChannel that carries every custom message here, and offers static
 * helpers for sending on it. register() builds the channel and stores it in INSTANCE. It then
 * registers each message class with an id, a direction, a decoder, an encoder and a handler that
 * runs on the main thread. All ids come from one shared counter, so the order of the registrations
 * alone fixes them. Both sides must run register() in the same order so that an id names the same
 * class on client and server. The send helpers all go through INSTANCE, so register() must have
 * run before any of them is called. Server code uses the PacketDistributor helpers to reach one
 * player, trackers, a dimension or a radius, while client code uses sendToServer.
 */
package com.example.mymod.networking;

import com.example.mymod.baoshi.BaoshiSyncPacket;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLinePacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.GentlemanTrialPacket;
import com.example.mymod.gentleman.lance.LancePackets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Every member is static, so the channel and the id counter are shared by all callers in the
 * process.
 */
public class ModMessages {
    /**
     * Exact string exchanged in the handshake. Both accepted-version predicates compare with
     * equals, so a client announcing "5.95" connects while one announcing "5.9" is refused. If a
     * message layout or the registration order changes while this string stays the same, builds
     * whose ids differ can still connect to each other.
     */
    private static final String PROTOCOL_VERSION = "5.95";
    /**
     * Null until register() assigns it. Every send helper below dereferences it without a check,
     * so calling one earlier throws a NullPointerException.
     */
    private static SimpleChannel INSTANCE;
    /**
     * Next discriminator to hand out. It starts at 0 and grows by one per registration, so the
     * first message gets 0, the second 1, and so on. Nothing resets it, so a second call to
     * register() would keep counting from where the first stopped.
     */
    private static int packetId = 0;
    /**
     * Post-increment: returns the current value, then leaves the counter one higher. Three calls
     * return 0, 1 and 2 and leave the counter at 3.
     */
    private static int id() {
        return packetId++;
    }

    /**
     * Must run once, on both client and server, before any send. The list is order-sensitive
     * because each id() takes the next number, so inserting a message in the middle shifts the id
     * of every message after it. Appending at the end leaves all existing ids unchanged.
     */
    public static void register() {
        // The channel id is fantasyweapons:messages. The version supplier is what this side
        // announces, and the two predicates decide what it accepts from the other side. Because
        // they use equals, a peer that lacks the channel, or reports any other string, does not
        // match and the connection is refused.
        final SimpleChannel net = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("fantasyweapons", "messages"))
                .networkProtocolVersion(() -> PROTOCOL_VERSION)
                .clientAcceptedVersions(PROTOCOL_VERSION::equals)
                .serverAcceptedVersions(PROTOCOL_VERSION::equals)
                .simpleChannel();

        // Assigned before any message is added. Registrations go through the local net, and later
        // sends go through INSTANCE; both are the same channel.
        INSTANCE = net;
        // Id 0, client to server. The decoder is the constructor that takes the buffer, and encode
        // must write fields in the order that constructor reads them. consumerMainThread makes
        // Forge queue handle onto the main game thread and mark the packet handled, so the handler
        // may touch world state.
        net.messageBuilder(GentlemanActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(GentlemanActionPacket::new)
                .encoder(GentlemanActionPacket::encode)
                .consumerMainThread(GentlemanActionPacket::handle)
                .add();
        // Id 1, server to client. From here through id 7, every message is sent by the server and
        // handled on the client.
        net.messageBuilder(GentlemanLinePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanLinePacket::new)
                .encoder(GentlemanLinePacket::encode)
                .consumerMainThread(GentlemanLinePacket::handle)
                .add();
        net.messageBuilder(GentlemanTrialPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanTrialPacket::new)
                .encoder(GentlemanTrialPacket::encode)
                .consumerMainThread(GentlemanTrialPacket::handle)
                .add();
        net.messageBuilder(GentlemanStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanStatePacket::new)
                .encoder(GentlemanStatePacket::encode)
                .consumerMainThread(GentlemanStatePacket::handle)
                .add();
        net.messageBuilder(GentlemanLobbyPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GentlemanLobbyPacket::new)
                .encoder(GentlemanLobbyPacket::encode)
                .consumerMainThread(GentlemanLobbyPacket::handle)
                .add();
        // Id 5, server to client. The encoder method is called encode here and toBytes in most
        // later registrations; either name only has to fit the builder's message-and-buffer
        // consumer.
        net.messageBuilder(BaoshiSyncPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BaoshiSyncPacket::new)
                .encoder(BaoshiSyncPacket::encode)
                .consumerMainThread(BaoshiSyncPacket::handle)
                .add();
        // Id 6. The lambda only forwards to toBytes and behaves the same as the method references
        // used elsewhere.
        net.messageBuilder(PlayEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PlayEffectPacket::new)
                .encoder((msg, buf) -> msg.toBytes(buf))
                .consumerMainThread(PlayEffectPacket::handle)
                .add();
        // Id 7. It advances the counter with packetId++ directly instead of through id(), which
        // yields the same value and increment, so the next registration still gets 8.
        net.messageBuilder(GrandJudgmentVisualPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GrandJudgmentVisualPacket::new)
                .encoder(GrandJudgmentVisualPacket::toBytes) // 直接使用 toBytes
                .consumerMainThread(GrandJudgmentVisualPacket::handle)
                .add();
        // Id 8, server to client. The next registration, id 9, is the first client-to-server
        // message since id 0.
        net.messageBuilder(OpenLegacyChoiceGuiPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenLegacyChoiceGuiPacket::new)
                .encoder(OpenLegacyChoiceGuiPacket::toBytes)
                .consumerMainThread(OpenLegacyChoiceGuiPacket::handle)
                .add();
        // Id 9, client to server. Here consumerMainThread runs the handler on the server's main
        // thread, where it can act on the sending player's world.
        net.messageBuilder(PlayerChoseLegacyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PlayerChoseLegacyPacket::new)
                .encoder(PlayerChoseLegacyPacket::toBytes)
                .consumerMainThread(PlayerChoseLegacyPacket::handle)
                .add();
        // Ids 10 to 17, this one through SyncMengZhaoStatePacket, are all server to client.
        net.messageBuilder(SyncDotToClientPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncDotToClientPacket::new)
                .encoder(SyncDotToClientPacket::toBytes)
                .consumerMainThread(SyncDotToClientPacket::handle)
                .add();
        net.messageBuilder(StareAtPlayerPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StareAtPlayerPacket::new)
                .encoder(StareAtPlayerPacket::toBytes)
                .consumerMainThread(StareAtPlayerPacket::handle)
                .add();
        net.messageBuilder(VisualGlitchPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VisualGlitchPacket::new)
                .encoder(VisualGlitchPacket::toBytes)
                .consumerMainThread(VisualGlitchPacket::handle)
                .add();
        net.messageBuilder(SyncErosionLevelToClientPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncErosionLevelToClientPacket::new)
                .encoder(SyncErosionLevelToClientPacket::toBytes)
                .consumerMainThread(SyncErosionLevelToClientPacket::handle)
                .add();
        net.messageBuilder(BingJieEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BingJieEffectPacket::new)
                .encoder(BingJieEffectPacket::toBytes)
                .consumerMainThread(BingJieEffectPacket::handle)
                .add();
        net.messageBuilder(SyncAscendedStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncAscendedStatePacket::new)
                .encoder(SyncAscendedStatePacket::toBytes)
                .consumerMainThread(SyncAscendedStatePacket::handle)
                .add();
        net.messageBuilder(GefaFeedbackPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GefaFeedbackPacket::new)
                .encoder(GefaFeedbackPacket::toBytes)
                .consumerMainThread(GefaFeedbackPacket::handle)
                .add();
        net.messageBuilder(SyncMengZhaoStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncMengZhaoStatePacket::new)
                .encoder(SyncMengZhaoStatePacket::toBytes)
                .consumerMainThread(SyncMengZhaoStatePacket::handle)
                .add();
        // Id 18, client to server. It is the only server-bound message between ids 10 and 19.
        net.messageBuilder(YingJieSkillPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieSkillPacket::new)
                .encoder(YingJieSkillPacket::toBytes)
                .consumerMainThread(YingJieSkillPacket::handle)
                .add();
        net.messageBuilder(TriggerAfterimageEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerAfterimageEffectPacket::new)
                .encoder(TriggerAfterimageEffectPacket::toBytes)
                .consumerMainThread(TriggerAfterimageEffectPacket::handle)
                .add();
        // Id 20, client to server; id 21 just below goes the other way. Each direction needs its
        // own registration and id, even when the data is related.
        net.messageBuilder(UpdateGlideStatePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(UpdateGlideStatePacket::new)
                .encoder(UpdateGlideStatePacket::toBytes)
                .consumerMainThread(UpdateGlideStatePacket::handle)
                .add();
        net.messageBuilder(SyncGlideStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncGlideStatePacket::new)
                .encoder(SyncGlideStatePacket::toBytes)
                .consumerMainThread(SyncGlideStatePacket::handle)
                .add();
        // Ids 22 to 25 alternate: 22 is server-bound, 23 client-bound, 24 server-bound and 25
        // client-bound.
        net.messageBuilder(RequestLootPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestLootPacket::new)
                .encoder(RequestLootPacket::toBytes)
                .consumerMainThread(RequestLootPacket::handle)
                .add();
        net.messageBuilder(SendLootResultPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SendLootResultPacket::new)
                .encoder(SendLootResultPacket::toBytes)
                .consumerMainThread(SendLootResultPacket::handle)
                .add();
        net.messageBuilder(RequestLootPoolSyncPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestLootPoolSyncPacket::new)
                .encoder(RequestLootPoolSyncPacket::toBytes)
                .consumerMainThread(RequestLootPoolSyncPacket::handle)
                .add();
        // Id 25. The call after its add() on the same line registers LootWarehouseActionPacket as
        // id 26, client to server. It counts in the order like any other registration.
        net.messageBuilder(SyncLootPoolsPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncLootPoolsPacket::new)
                .encoder(SyncLootPoolsPacket::toBytes)
                .consumerMainThread(SyncLootPoolsPacket::handle)
                .add();net.messageBuilder(LootWarehouseActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(LootWarehouseActionPacket::new)
                .encoder(LootWarehouseActionPacket::toBytes)
                .consumerMainThread(LootWarehouseActionPacket::handle)
                .add();
        // Ids 27 to 29 are all server to client.
        net.messageBuilder(LootWarehouseFeedbackPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LootWarehouseFeedbackPacket::new)
                .encoder(LootWarehouseFeedbackPacket::toBytes)
                .consumerMainThread(LootWarehouseFeedbackPacket::handle)
                .add();
        net.messageBuilder(WorldEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WorldEffectPacket::new)
                .encoder(WorldEffectPacket::toBytes)
                .consumerMainThread(WorldEffectPacket::handle)
                .add();
        net.messageBuilder(SyncApotheosisPathPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncApotheosisPathPacket::new)
                .encoder(SyncApotheosisPathPacket::toBytes)
                .consumerMainThread(SyncApotheosisPathPacket::handle)
                .add();
        // Id 30, client to server. The encoder writes no bytes, so this message crosses the
        // network with an empty payload. Its buffer constructor must therefore read nothing, and
        // no field of the message is transmitted.
        net.messageBuilder(YingJieAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieAttackPacket::new).encoder((msg,b)->{})
                .consumerMainThread(YingJieAttackPacket::handle).add();
        // Id 31, server to client.
        net.messageBuilder(YingJieComboVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieComboVisualPacket::new).encoder(YingJieComboVisualPacket::toBytes)
                .consumerMainThread(YingJieComboVisualPacket::handle).add();
        // Id 32, client to server. Ids 33 to 37 after it are all server to client.
        net.messageBuilder(CelestialRiftAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(CelestialRiftAttackPacket::new).encoder(CelestialRiftAttackPacket::toBytes)
                .consumerMainThread(CelestialRiftAttackPacket::handle).add();
        net.messageBuilder(CelestialRiftAnimationPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftAnimationPacket::new).encoder(CelestialRiftAnimationPacket::toBytes)
                .consumerMainThread(CelestialRiftAnimationPacket::handle).add();
        net.messageBuilder(CelestialRiftVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftVisualPacket::new).encoder(CelestialRiftVisualPacket::toBytes)
                .consumerMainThread(CelestialRiftVisualPacket::handle).add();
        net.messageBuilder(SyncStepHeightPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStepHeightPacket::new).encoder(SyncStepHeightPacket::toBytes)
                .consumerMainThread(SyncStepHeightPacket::handle).add();
        net.messageBuilder(StarlightDodgePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StarlightDodgePacket::new).encoder(StarlightDodgePacket::toBytes)
                .consumerMainThread(StarlightDodgePacket::handle).add();
        net.messageBuilder(SyncStasisDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStasisDataPacket::new).encoder(SyncStasisDataPacket::toBytes)
                .consumerMainThread(SyncStasisDataPacket::handle).add();
        // Id 38, client to server; id 39 below is also server-bound.
        net.messageBuilder(SuperlightLockPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(SuperlightLockPacket::new)
                .encoder(SuperlightLockPacket::toBytes)
                .consumerMainThread(SuperlightLockPacket::handle)
                .add();
        net.messageBuilder(SuperlightFireVolleyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(SuperlightFireVolleyPacket::new)
                .encoder(SuperlightFireVolleyPacket::toBytes)
                .consumerMainThread(SuperlightFireVolleyPacket::handle)
                .add();
        // Id 40, server to client.
        net.messageBuilder(SyncRadiancePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncRadiancePacket::new)
                .encoder(SyncRadiancePacket::toBytes)
                .consumerMainThread(SyncRadiancePacket::handle)
                .add();

        // Id 41, client to server. Unlike every other Sync-prefixed message in this list it is
        // server-bound, so its handler runs on the server and the client sends it with
        // sendToServer.
        net.messageBuilder(SyncHymnStatePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(SyncHymnStatePacket::new)
                .encoder(SyncHymnStatePacket::toBytes)
                .consumerMainThread(SyncHymnStatePacket::handle)
                .add();
        // Id 42, client to server; id 43 below is client-bound.
        net.messageBuilder(PerformDashPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PerformDashPacket::new)
                .encoder(PerformDashPacket::toBytes)
                .consumerMainThread(PerformDashPacket::handle)
                .add();
        net.messageBuilder(SyncDecoyPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncDecoyPacket::new)
                .encoder(SyncDecoyPacket::toBytes)
                .consumerMainThread(SyncDecoyPacket::handle)
                .add();

        // Id 44, client to server.
        net.messageBuilder(LoneKingAuraTogglePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(LoneKingAuraTogglePacket::new)
                .encoder(LoneKingAuraTogglePacket::toBytes)
                .consumerMainThread(LoneKingAuraTogglePacket::handle)
                .add();
        // Ids 45 and 46 are server to client; ids 47 to 49 are client to server.
        net.messageBuilder(SyncPlayerDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncPlayerDataPacket::new)
                .encoder(SyncPlayerDataPacket::toBytes)
                .consumerMainThread(SyncPlayerDataPacket::handle)
                .add();
        net.messageBuilder(OpenCodexPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenCodexPacket::new)
                .encoder(OpenCodexPacket::toBytes)
                .consumerMainThread(OpenCodexPacket::handle)
                .add();
        net.messageBuilder(RevealCodexEntryPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RevealCodexEntryPacket::new)
                .encoder(RevealCodexEntryPacket::toBytes)
                .consumerMainThread(RevealCodexEntryPacket::handle)
                .add();
        // Id 48. The builder call is only split across lines; it takes the same class, next id and
        // direction as the one-line registrations.
        net.messageBuilder(
                        ConceptDeconstructionActionPacket.class,
                        id(),
                        NetworkDirection.PLAY_TO_SERVER
                )
                .decoder(ConceptDeconstructionActionPacket::new)
                .encoder(ConceptDeconstructionActionPacket::toBytes)
                .consumerMainThread(ConceptDeconstructionActionPacket::handle)
                .add();
        // Id 49, client to server. The call after add() on the same line registers
        // OpenArmyStandardScreenPacket as id 50, server to client.
        net.messageBuilder(VoidWalkerReturnPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(VoidWalkerReturnPacket::new)
                .encoder(VoidWalkerReturnPacket::toBytes)
                .consumerMainThread(VoidWalkerReturnPacket::handle)
                .add();net.messageBuilder(OpenArmyStandardScreenPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenArmyStandardScreenPacket::new).encoder(OpenArmyStandardScreenPacket::toBytes)
                .consumerMainThread(OpenArmyStandardScreenPacket::handle).add();
        // Id 51, client to server.
        net.messageBuilder(ArmyStandardActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ArmyStandardActionPacket::new).encoder(ArmyStandardActionPacket::toBytes)
                .consumerMainThread(ArmyStandardActionPacket::handle).add();
        // Ids 52 to 57 are all server to client.
        net.messageBuilder(TriggerMamasBagPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerMamasBagPacket::new).encoder(TriggerMamasBagPacket::toBytes)
                .consumerMainThread(TriggerMamasBagPacket::handle).add();
        net.messageBuilder(TriggerMagicalCirclePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerMagicalCirclePacket::new)
                .encoder(TriggerMagicalCirclePacket::toBytes)
                .consumerMainThread(TriggerMagicalCirclePacket::handle)
                .add();
        net.messageBuilder(SyncGodformFlightPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncGodformFlightPacket::new).encoder(SyncGodformFlightPacket::toBytes)
                .consumerMainThread(SyncGodformFlightPacket::handle).add();
        net.messageBuilder(SyncLegionIdentityPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncLegionIdentityPacket::new)
                .encoder(SyncLegionIdentityPacket::toBytes)
                .consumerMainThread(SyncLegionIdentityPacket::handle)
                .add();
        net.messageBuilder(LegionSocialVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionSocialVisualPacket::new)
                .encoder(LegionSocialVisualPacket::toBytes)
                .consumerMainThread(LegionSocialVisualPacket::handle)
                .add();
        net.messageBuilder(MeteorFallSoundPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorFallSoundPacket::new).encoder(MeteorFallSoundPacket::toBytes)
                .consumerMainThread(MeteorFallSoundPacket::handle).add();
        // Id 58, client to server. Ids 59 to 63 after it are server to client.
        net.messageBuilder(BlazingSunLeapPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(BlazingSunLeapPacket::new).encoder(BlazingSunLeapPacket::toBytes)
                .consumerMainThread(BlazingSunLeapPacket::handle).add();
        net.messageBuilder(LeylineFootfallPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LeylineFootfallPacket::new).encoder(LeylineFootfallPacket::toBytes)
                .consumerMainThread(LeylineFootfallPacket::handle).add();
        net.messageBuilder(OchokochiShockwaveVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OchokochiShockwaveVisualPacket::new).encoder(OchokochiShockwaveVisualPacket::toBytes)
                .consumerMainThread(OchokochiShockwaveVisualPacket::handle).add();
        net.messageBuilder(GoldenRushVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GoldenRushVisualPacket::new).encoder(GoldenRushVisualPacket::toBytes)
                .consumerMainThread(GoldenRushVisualPacket::handle).add();
        net.messageBuilder(CelestialMarkVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialMarkVisualPacket::new).encoder(CelestialMarkVisualPacket::toBytes)
                .consumerMainThread(CelestialMarkVisualPacket::handle).add();
        net.messageBuilder(CelestialDownfallHudStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialDownfallHudStatePacket::new).encoder(CelestialDownfallHudStatePacket::toBytes)
                .consumerMainThread(CelestialDownfallHudStatePacket::handle).add();
        // Id 64, client to server; ids 65 and 66 go back to the client.
        net.messageBuilder(YingJieAscensionActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieAscensionActionPacket::new).encoder(YingJieAscensionActionPacket::toBytes)
                .consumerMainThread(YingJieAscensionActionPacket::handle).add();
        net.messageBuilder(SyncYingJieAscensionPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncYingJieAscensionPacket::new).encoder(SyncYingJieAscensionPacket::toBytes)
                .consumerMainThread(SyncYingJieAscensionPacket::handle).add();
        net.messageBuilder(YingJieAscensionVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieAscensionVisualPacket::new).encoder(YingJieAscensionVisualPacket::toBytes)
                .consumerMainThread(YingJieAscensionVisualPacket::handle).add();
        // Id 67 is server to client; id 68 below is client to server.
        net.messageBuilder(EmberThroneLobbySnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneLobbySnapshotPacket::new).encoder(EmberThroneLobbySnapshotPacket::toBytes)
                .consumerMainThread(EmberThroneLobbySnapshotPacket::handle).add();
        net.messageBuilder(EmberThroneLobbyActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberThroneLobbyActionPacket::new).encoder(EmberThroneLobbyActionPacket::toBytes)
                .consumerMainThread(EmberThroneLobbyActionPacket::handle).add();
        // Id 69, server to client. The court and shop messages are named by fully qualified class
        // instead of an import, and their encoder is encode rather than toBytes.
        net.messageBuilder(com.example.mymod.kingarmor.boss.court.CourtScenePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.kingarmor.boss.court.CourtScenePacket::new)
                .encoder(com.example.mymod.kingarmor.boss.court.CourtScenePacket::encode)
                .consumerMainThread(com.example.mymod.kingarmor.boss.court.CourtScenePacket::handle)
                .add();
        // Id 70, client to server.
        net.messageBuilder(com.example.mymod.kingarmor.boss.court.CourtReplyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(com.example.mymod.kingarmor.boss.court.CourtReplyPacket::new)
                .encoder(com.example.mymod.kingarmor.boss.court.CourtReplyPacket::encode)
                .consumerMainThread(com.example.mymod.kingarmor.boss.court.CourtReplyPacket::handle)
                .add();
        // Id 71 is server to client; id 72 below carries the other direction.
        net.messageBuilder(com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket::new)
                .encoder(com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket::encode)
                .consumerMainThread(com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket::handle)
                .add();
        net.messageBuilder(com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket::new)
                .encoder(com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket::encode)
                .consumerMainThread(com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket::handle)
                .add();
        // Ids 73 to 77 are nested classes of LancePackets. Only Input, id 73, is client to server;
        // State, Visual, Mark and Cue, ids 74 to 77, are server to client.
        net.messageBuilder(LancePackets.Input.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(LancePackets.Input::new).encoder(LancePackets.Input::encode)
                .consumerMainThread(LancePackets.Input::handle).add();
        net.messageBuilder(LancePackets.State.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.State::new).encoder(LancePackets.State::encode)
                .consumerMainThread(LancePackets.State::handle).add();
        net.messageBuilder(LancePackets.Visual.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Visual::new).encoder(LancePackets.Visual::encode)
                .consumerMainThread(LancePackets.Visual::handle).add();
        net.messageBuilder(LancePackets.Mark.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Mark::new).encoder(LancePackets.Mark::encode)
                .consumerMainThread(LancePackets.Mark::handle).add();
        net.messageBuilder(LancePackets.Cue.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LancePackets.Cue::new).encoder(LancePackets.Cue::encode)
                .consumerMainThread(LancePackets.Cue::handle).add();
        // Id 78, server to client.
        net.messageBuilder(com.example.mymod.kingarmor.boss.court.CourtBubblePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.kingarmor.boss.court.CourtBubblePacket::new)
                .encoder(com.example.mymod.kingarmor.boss.court.CourtBubblePacket::encode)
                .consumerMainThread(com.example.mymod.kingarmor.boss.court.CourtBubblePacket::handle)
                .add();
        // Id 79 is server to client; id 80 below is client to server.
        net.messageBuilder(TitleCatalogPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleCatalogPacket::new).encoder(TitleCatalogPacket::toBytes)
                .consumerMainThread(TitleCatalogPacket::handle).add();
        net.messageBuilder(TitleActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TitleActionPacket::new).encoder(TitleActionPacket::toBytes)
                .consumerMainThread(TitleActionPacket::handle).add();
        // Id 81 is server to client; id 82 below is client to server.
        net.messageBuilder(EmberRewardShopSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberRewardShopSnapshotPacket::new).encoder(EmberRewardShopSnapshotPacket::toBytes)
                .consumerMainThread(EmberRewardShopSnapshotPacket::handle).add();
        net.messageBuilder(EmberRewardPurchasePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberRewardPurchasePacket::new).encoder(EmberRewardPurchasePacket::toBytes)
                .consumerMainThread(EmberRewardPurchasePacket::handle).add();
        // Ids 83 to 88 are all server to client.
        net.messageBuilder(ExpeditionDialoguePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ExpeditionDialoguePacket::new).encoder(ExpeditionDialoguePacket::toBytes)
                .consumerMainThread(ExpeditionDialoguePacket::handle).add();
        net.messageBuilder(IronCavalryStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryStatePacket::new).encoder(IronCavalryStatePacket::toBytes)
                .consumerMainThread(IronCavalryStatePacket::handle).add();
        net.messageBuilder(MeteorVfxPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorVfxPacket::new).encoder(MeteorVfxPacket::toBytes)
                .consumerMainThread(MeteorVfxPacket::handle).add();
        net.messageBuilder(IronCavalryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryVisualPacket::new).encoder(IronCavalryVisualPacket::toBytes)
                .consumerMainThread(IronCavalryVisualPacket::handle).add();
        net.messageBuilder(FoxHuntPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(FoxHuntPacket::new).encoder(FoxHuntPacket::toBytes)
                .consumerMainThread(FoxHuntPacket::handle).add();
        net.messageBuilder(TrainingDummySnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TrainingDummySnapshotPacket::new).encoder(TrainingDummySnapshotPacket::toBytes)
                .consumerMainThread(TrainingDummySnapshotPacket::handle).add();
        // Id 89, client to server; id 90 below goes to the client.
        net.messageBuilder(TrainingDummyActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TrainingDummyActionPacket::new).encoder(TrainingDummyActionPacket::toBytes)
                .consumerMainThread(TrainingDummyActionPacket::handle).add();
        net.messageBuilder(TrainingDummyHitPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TrainingDummyHitPacket::new).encoder(TrainingDummyHitPacket::toBytes)
                .consumerMainThread(TrainingDummyHitPacket::handle).add();
        // Id 91, client to server; id 92 below is the client-bound one.
        net.messageBuilder(VictoryAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(VictoryAttackPacket::new).encoder(VictoryAttackPacket::toBytes)
                .consumerMainThread(VictoryAttackPacket::handle).add();
        net.messageBuilder(VictoryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VictoryVisualPacket::new).encoder(VictoryVisualPacket::toBytes)
                .consumerMainThread(VictoryVisualPacket::handle).add();
        // Id 93 is server to client; id 94 below is client to server.
        net.messageBuilder(WeaponAppearanceSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WeaponAppearanceSnapshotPacket::new).encoder(WeaponAppearanceSnapshotPacket::toBytes)
                .consumerMainThread(WeaponAppearanceSnapshotPacket::handle).add();
        net.messageBuilder(WeaponAppearanceActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(WeaponAppearanceActionPacket::new).encoder(WeaponAppearanceActionPacket::toBytes)
                .consumerMainThread(WeaponAppearanceActionPacket::handle).add();
        // Ids 95 to 98 are all server to client.
        net.messageBuilder(OchokochiStompStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OchokochiStompStatePacket::new).encoder(OchokochiStompStatePacket::toBytes)
                .consumerMainThread(OchokochiStompStatePacket::handle).add();
        net.messageBuilder(SuperlightVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SuperlightVisualPacket::new).encoder(SuperlightVisualPacket::toBytes)
                .consumerMainThread(SuperlightVisualPacket::handle).add();
        net.messageBuilder(YingJieGefaVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieGefaVisualPacket::new).encoder(YingJieGefaVisualPacket::toBytes)
                .consumerMainThread(YingJieGefaVisualPacket::handle).add();
        net.messageBuilder(WatcherSpectatorSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WatcherSpectatorSnapshotPacket::new).encoder(WatcherSpectatorSnapshotPacket::toBytes)
                .consumerMainThread(WatcherSpectatorSnapshotPacket::handle).add();
        // Ids 99 and 100 are client to server; ids 101 to 103 are server to client.
        net.messageBuilder(TianshuInputPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TianshuInputPacket::new).encoder(TianshuInputPacket::toBytes)
                .consumerMainThread(TianshuInputPacket::handle).add();
        net.messageBuilder(GuanlanInputPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(GuanlanInputPacket::new).encoder(GuanlanInputPacket::toBytes)
                .consumerMainThread(GuanlanInputPacket::handle).add();
        net.messageBuilder(GuanlanStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuanlanStatePacket::new).encoder(GuanlanStatePacket::toBytes)
                .consumerMainThread(GuanlanStatePacket::handle).add();
        net.messageBuilder(GuanlanVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuanlanVisualPacket::new).encoder(GuanlanVisualPacket::toBytes)
                .consumerMainThread(GuanlanVisualPacket::handle).add();
        net.messageBuilder(EmberThroneTimerPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneTimerPacket::new).encoder(EmberThroneTimerPacket::toBytes)
                .consumerMainThread(EmberThroneTimerPacket::handle).add();
        // Id 104, client to server; ids 105 to 107 after it are server to client.
        net.messageBuilder(TianshuLockCandidatePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TianshuLockCandidatePacket::new).encoder(TianshuLockCandidatePacket::toBytes)
                .consumerMainThread(TianshuLockCandidatePacket::handle).add();
        net.messageBuilder(TianshuStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuStatePacket::new).encoder(TianshuStatePacket::toBytes)
                .consumerMainThread(TianshuStatePacket::handle).add();
        net.messageBuilder(TianshuVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuVisualPacket::new).encoder(TianshuVisualPacket::toBytes)
                .consumerMainThread(TianshuVisualPacket::handle).add();
        net.messageBuilder(TianshuComboSoundPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TianshuComboSoundPacket::new).encoder(TianshuComboSoundPacket::toBytes)
                .consumerMainThread(TianshuComboSoundPacket::handle).add();
        // Ids 108 and 109 are client to server, ids 110 to 114 are server to client, and id 115 is
        // client to server again.
        net.messageBuilder(DoriaRitualInputPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(DoriaRitualInputPacket::new).encoder(DoriaRitualInputPacket::toBytes)
                .consumerMainThread(DoriaRitualInputPacket::handle).add();
        net.messageBuilder(DoriaMenuActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(DoriaMenuActionPacket::new).encoder(DoriaMenuActionPacket::toBytes)
                .consumerMainThread(DoriaMenuActionPacket::handle).add();
        net.messageBuilder(DoriaStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaStatePacket::new).encoder(DoriaStatePacket::toBytes)
                .consumerMainThread(DoriaStatePacket::handle).add();
        net.messageBuilder(DoriaRitualVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaRitualVisualPacket::new).encoder(DoriaRitualVisualPacket::toBytes)
                .consumerMainThread(DoriaRitualVisualPacket::handle).add();
        net.messageBuilder(DoriaSanctuaryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaSanctuaryVisualPacket::new).encoder(DoriaSanctuaryVisualPacket::toBytes)
                .consumerMainThread(DoriaSanctuaryVisualPacket::handle).add();
        net.messageBuilder(DoriaSanctuaryMenuStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaSanctuaryMenuStatePacket::new).encoder(DoriaSanctuaryMenuStatePacket::toBytes)
                .consumerMainThread(DoriaSanctuaryMenuStatePacket::handle).add();
        net.messageBuilder(DoriaSanctuaryTrackingPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DoriaSanctuaryTrackingPacket::new).encoder(DoriaSanctuaryTrackingPacket::toBytes)
                .consumerMainThread(DoriaSanctuaryTrackingPacket::handle).add();
        net.messageBuilder(DoriaOpenResonancePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(DoriaOpenResonancePacket::new).encoder(DoriaOpenResonancePacket::toBytes)
                .consumerMainThread(DoriaOpenResonancePacket::handle).add();
        // Id 116 is server to client, ids 117 and 118 are client to server, and ids 119 and 120
        // are server to client.
        net.messageBuilder(GuardianCharmCatalysisOpenPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmCatalysisOpenPacket::new).encoder(GuardianCharmCatalysisOpenPacket::toBytes)
                .consumerMainThread(GuardianCharmCatalysisOpenPacket::handle).add();
        net.messageBuilder(GuardianCharmCursorPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(GuardianCharmCursorPacket::new).encoder(GuardianCharmCursorPacket::toBytes)
                .consumerMainThread(GuardianCharmCursorPacket::handle).add();
        net.messageBuilder(GuardianCharmCatalysisConfirmPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(GuardianCharmCatalysisConfirmPacket::new).encoder(GuardianCharmCatalysisConfirmPacket::toBytes)
                .consumerMainThread(GuardianCharmCatalysisConfirmPacket::handle).add();
        net.messageBuilder(GuardianCharmSuppressionVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmSuppressionVisualPacket::new).encoder(GuardianCharmSuppressionVisualPacket::toBytes)
                .consumerMainThread(GuardianCharmSuppressionVisualPacket::handle).add();
        net.messageBuilder(GuardianCharmResurgenceVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GuardianCharmResurgenceVisualPacket::new).encoder(GuardianCharmResurgenceVisualPacket::toBytes)
                .consumerMainThread(GuardianCharmResurgenceVisualPacket::handle).add();
        // Id 121, client to server; ids 122 to 125 are server to client.
        net.messageBuilder(YukongInputPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YukongInputPacket::new).encoder(YukongInputPacket::toBytes)
                .consumerMainThread(YukongInputPacket::handle).add();
        net.messageBuilder(YukongStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YukongStatePacket::new).encoder(YukongStatePacket::toBytes)
                .consumerMainThread(YukongStatePacket::handle).add();
        net.messageBuilder(YukongVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YukongVisualPacket::new).encoder(YukongVisualPacket::toBytes)
                .consumerMainThread(YukongVisualPacket::handle).add();
        net.messageBuilder(KersainStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(KersainStatePacket::new).encoder(KersainStatePacket::toBytes)
                .consumerMainThread(KersainStatePacket::handle).add();
        // Id 125. The registration after it, BaoshiProgressPacket, takes id 126 and is the last
        // one, so the counter stands at 127 when register() returns.
        net.messageBuilder(KersainVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(KersainVisualPacket::new).encoder(KersainVisualPacket::toBytes)
                .consumerMainThread(KersainVisualPacket::handle).add();
        // 僎石系统的网络消息
        net.messageBuilder(com.example.mymod.baoshi.BaoshiProgressPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(com.example.mymod.baoshi.BaoshiProgressPacket::new)
                .encoder(com.example.mymod.baoshi.BaoshiProgressPacket::encode)
                .consumerMainThread(com.example.mymod.baoshi.BaoshiProgressPacket::handle)
                .add();
    }
    /**
     * Sends only to the given player's connection. MSG must be one of the classes registered
     * above, and the supplier is read while Forge resolves the target during this call.
     */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Reaches every player tracking this player's entity and also the player itself, so an effect
     * shown around a player also appears on that player's own client.
     */
    public static <MSG> void sendToTrackingAndSelf(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message);
    }

    /**
     * Reaches players tracking the entity but not the entity itself. When the entity is a player,
     * that player's own client is left out; sendToTrackingAndSelf includes it.
     */
    public static <MSG> void sendToTrackingEntity(MSG message, net.minecraft.world.entity.Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }
    /**
     * Reaches every player currently in the given dimension, whatever their distance.
     */
    public static <MSG> void sendToDimension(MSG message, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        INSTANCE.send(PacketDistributor.DIMENSION.with(() -> dimension), message);
    }
    /**
     * Sends to players near a point in one dimension, but only after checking that a server is
     * running and can resolve that dimension.
     */
    public static <MSG> void sendToAllAround(MSG message, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, double x, double y, double z, double radius) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // If there is no current server, if m_18695_() on it is false, or if m_129880_ returns
        // null for the dimension, the method returns without sending anything, and the caller gets
        // no sign of it.
        if (server == null || !server.m_18695_() || server.m_129880_(dimension) == null) {
            return;
        }
        // NEAR targets players in that dimension within radius of (x, y, z). This TargetPoint has
        // no excluded player, so a sender inside the radius also receives the message. With radius
        // 16 at the origin, a player at (10, 0, 10), about 14.1 blocks away, receives it; one at
        // (12, 0, 12), about 17 blocks away, does not.
        INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, radius, dimension)), message);
    }
    /**
     * Client-side only: sends over the client's connection to the server. It is meant for the
     * client-to-server messages registered above.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }
}
