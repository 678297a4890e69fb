/*
 * Exercises the mod inside a running TestHost server and client: registry contents after loading,
 * player-data sync and persistence, the legion, doria, gentleman and ember commands, world malice
 * and hardcore mob scaling, step height, action locks, flight sources, gravity holds and equipment
 * reapplication. All tests share the one TestHost player, so standOnPad and cleanUp bracket each
 * test: the first lays a pad and places the player, the second discards tracked entities, empties
 * inventory and equipment, refills health, turns hardcore off and closes any screen. Helpers run
 * commands as a chosen player, read that player's collected messages, spawn or reload entities
 * beside the main player, and tick to a minute mark. Extra players a test joins are logged out by
 * that test, inside a finally block where one is used.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.gentleman.client.GentlemanLobbyScreen;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Loading, player data, the mod's commands and its server systems. */
class HostJobsTest {
    /**
     * Each entity made through spawn or reload is added here so cleanUp can discard it. Entities
     * obtained another way, such as the courier steeds and the knight, are added by hand.
     */
    private final List<Entity> spawned = new ArrayList<>();

    /** The world is air: the player stands on a stone pad, so nothing of the test falls out of the world. */
    @BeforeEach
    void standOnPad() {
        ServerPlayer p = TestHost.player();
        pad(Blocks.f_50069_);
        // x and z of 0.5 centre the player on block (0, 63, 0), the middle of the 9 by 9 pad, and
        // y 64 is the top face of that block.
        p.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
    }

    /**
     * Undoes what a test may leave on the shared player and world. The pad is rewritten last,
     * after one tick, so removals and the closed screen are processed first.
     */
    @AfterEach
    void cleanUp() {
        ServerPlayer p = TestHost.player();
        // Only entities tracked in spawned are discarded; anything a command summons must be
        // cleared by its own test.
        spawned.forEach(Entity::m_146870_);
        p.m_150109_().m_6211_();
        // Covers every slot, armour and both hands included, so boots or armour put on by a test
        // do not change step height or godform in the next one.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            p.m_8061_(slot, ItemStack.f_41583_);
        }
        p.m_20260_(false);
        p.m_20242_(false);
        p.m_21153_(p.m_21233_());
        // Resets the flag here as well as in the malice test's finally block, so a failure before
        // that block still leaves later tests outside hardcore.
        TestHost.server().standInHardcore = false;
        // Clears any open screen; the gentleman test asserts that no screen is open before its
        // first lobby command.
        Minecraft.getInstance().m_91152_(null);
        TestHost.tick(1);
        pad(Blocks.f_50016_);
    }

    /**
     * Writes the block's default state into the 81 cells with x and z from -4 to 4 at y 63, in the
     * main player's level.
     */
    private static void pad(net.minecraft.world.level.block.Block block) {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                TestHost.player().m_284548_().m_7731_(new BlockPos(x, 63, z), block.m_49966_(), 3);
            }
        }
    }

    @Test
    void loadingRegistersContentAndRunsBothSetups() {
        TestHost.server();
        // Constructor: items, effects and entity types under the mod's ids.
        assertSame(MyMod.VOID_WALKER.get(),
                ForgeRegistries.ITEMS.getValue(new ResourceLocation("fantasyweapons", "void_walker")));
        assertSame(MyMod.LIGHT_BLESSING_CURSE.get(),
                ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("fantasyweapons", "light_blessing_curse")));
        assertSame(ModEntityTypes.GENTLEMAN_STEED.get(),
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("fantasyweapons", "gentleman_steed")));
        // Common setup registered the Starlight trigger; a second registration is refused.
        assertThrows(IllegalArgumentException.class,
                () -> CriteriaTriggers.m_10595_(StarlightArmorCountTrigger.INSTANCE));
        // Client setup: the bow, shield and appearance predicates and the menu screens.
        assertNotNull(ItemProperties.m_117829_(MyMod.SUPER_LIGHT.get(), new ResourceLocation("pull")));
        assertNotNull(ItemProperties.m_117829_(MyMod.THE_SILENCE.get(), new ResourceLocation("blocking")));
        assertNotNull(ItemProperties.m_117829_(MyMod.VICTORY.get(),
                new ResourceLocation("fantasyweapons", "appearance_variant")));
        // Binding a screen factory to the loot token menu a second time is expected to throw
        // IllegalStateException. This shows the client setup already registered one.
        assertThrows(IllegalStateException.class, () -> MenuScreens.m_96206_(
                MenuTypeInit.LOOT_TOKEN_MENU.get(), com.example.mymod.LootToken.LootTokenScreen::new));
        // The gentleman's renderers are built from their rigs; a frame draws each of his entities.
        ServerLevel level = TestHost.player().m_284548_();
        // Each of the seven gentleman types is spawned next to the player through spawn, so
        // cleanUp removes it. The renderer lookup must not return null, and the type's string
        // labels any failure.
        for (EntityType<?> type : List.of(ModEntityTypes.GENTLEMAN_KNIGHT.get(), ModEntityTypes.GENTLEMAN_ELITE.get(),
                ModEntityTypes.GENTLEMAN_STEED.get(), ModEntityTypes.GENTLEMAN_STATUE.get(),
                ModEntityTypes.GENTLEMAN_PILGRIM.get(), ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(),
                ModEntityTypes.GENTLEMAN_WINDMILL.get())) {
            assertNotNull(Minecraft.getInstance().m_91290_().m_114382_(spawn(level, type)), type.toString());
        }
        // Draws one frame with all seven entities present, so a renderer that throws while drawing
        // fails the test.
        Minecraft.getInstance().renderStandIn(0, 0, 0.0F);
    }

    @Test
    void playerDataSyncsToClientAndSurvivesSaveDeathAndRelog() {
        ServerPlayer p = TestHost.player();
        // Server change with sync reaches the client's copy through SyncPlayerDataPacket.
        PlayerDataAccess.update(p, d -> d.setPurificationLayers(3), true);
        TestHost.tick(1);
        assertEquals(3, PlayerDataAccess.get(Minecraft.getInstance().f_91074_)
                .map(PlayerData::getPurificationLayers).orElse(-1));
        // Puts the main player back to 0 so later tests do not start with three layers.
        PlayerDataAccess.update(p, d -> d.setPurificationLayers(0), true);

        MinecraftServer server = TestHost.server();
        ServerPlayer keeper = server.m_6846_().joinStandInPlayer("Keeper");
        PlayerDataAccess.update(keeper, d -> {
            d.setPurificationLayers(5);
            d.setCodexGranted(true);
            // After the relog, this shield state is expected to read as paladin stage 2. After a
            // death it must read 0.
            d.setPaladinShield(10, 99L);
        }, true);
        // Relog: the data is written into the player's NBT and read back on the next join.
        server.m_6846_().m_11286_(keeper);
        keeper = server.m_6846_().joinStandInPlayer("Keeper");
        // resolve().orElseThrow fails the test if the rejoined player has no data attached,
        // instead of letting a default value pass.
        PlayerData relogged = PlayerDataAccess.get(keeper).resolve().orElseThrow();
        assertEquals(5, relogged.getPurificationLayers());
        assertTrue(relogged.isCodexGranted());
        assertEquals(2, relogged.getPaladinStage());
        // Death and respawn: the clone keeps the data but drops the paladin combat state.
        keeper.m_6074_();
        assertTrue(keeper.m_21224_());
        // The respawn returns a separate player object; its data must come from that object, not
        // from the dead keeper.
        ServerPlayer respawned = server.m_6846_().m_11236_(keeper, false);
        PlayerData after = PlayerDataAccess.get(respawned).resolve().orElseThrow();
        assertEquals(5, after.getPurificationLayers());
        assertTrue(after.isCodexGranted());
        assertEquals(0, after.getPaladinStage());
        server.m_6846_().m_11286_(respawned);
    }

    @Test
    void legionCommandSummonsAndClearsTestLegions() {
        ServerPlayer p = TestHost.player();
        // Summons with count 2. The reply must carry the summoned_multiple key, and the spawned
        // skeletons are found through their OwnerUUID tag.
        List<String> said = TestHost.command("/fantasyweapons legion summon jinjun squad 2");
        assertTrue(said.stream().anyMatch(s -> s.contains("command.fantasyweapons.legion.summoned_multiple")), said::toString);
        List<Skeleton> legion = ownedSkeletons(p);
        assertFalse(legion.isEmpty());
        assertTrue(legion.stream().anyMatch(s -> s.getPersistentData().m_128471_("IsGuardLeader")));
        // Over the count limit: a syntax error and nothing more spawns.
        TestHost.command("/fantasyweapons legion summon jinjun squad 31");
        // legion was captured after the first summon, so an equal count proves the rejected
        // command added nothing.
        assertEquals(legion.size(), ownedSkeletons(p).size());

        said = TestHost.command("/fantasyweapons legion clear");
        // The clear reply must name the number removed, which has to equal the size of the first
        // summon.
        assertTrue(said.stream().anyMatch(s -> s.contains("command.fantasyweapons.legion.cleared")
                && s.contains(String.valueOf(legion.size()))), said::toString);
        assertTrue(ownedSkeletons(p).isEmpty());
    }

    @Test
    void doriaCommandReportsStatusAndAudit() {
        // The second player gives the named lookups an existing target and is logged out in
        // finally whatever the asserts do.
        ServerPlayer guest = TestHost.server().m_6846_().joinStandInPlayer("DoriaGuest");
        try {
            // With no argument the status is for the command's source, the main player named
            // Player. A fresh host reports no record and zero pending.
            List<String> said = TestHost.command("/doria status");
            assertTrue(said.stream().anyMatch(s -> s.startsWith("[Doria] Player record=none")
                    && s.contains("pending=0")), said::toString);
            said = TestHost.command("/doria status DoriaGuest");
            assertTrue(said.stream().anyMatch(s -> s.startsWith("[Doria] DoriaGuest record=none")), said::toString);
            said = TestHost.command("/doria audit");
            assertTrue(said.stream().anyMatch(s -> s.startsWith("[Doria] dataVersion=")
                    && s.contains("records=0")), said::toString);
            // No such player: a failure, and no status line.
            said = TestHost.command("/doria status Nobody");
            assertFalse(said.stream().anyMatch(s -> s.startsWith("[Doria] Nobody")), said::toString);
            assertFalse(said.isEmpty());
        } finally {
            TestHost.server().m_6846_().m_11286_(guest);
        }
    }

    @Test
    void gentlemanCommandOpensLobbyOnlyWithInvitationAndDispatchesCourier() {
        ServerPlayer p = TestHost.player();
        // Without the invitation in the inventory, the lobby command opens no screen.
        TestHost.command("/fwgentleman lobby");
        assertNull(Minecraft.getInstance().f_91080_);
        p.m_150109_().m_36054_(new ItemStack(MyMod.GENTLEMAN_INVITATION.get()));
        TestHost.command("/fwgentleman lobby");
        assertInstanceOf(GentlemanLobbyScreen.class, Minecraft.getInstance().f_91080_);
        Minecraft.getInstance().m_91152_(null);
        // Dev: no run to advance (returns 0), a courier rides in.
        assertEquals(0, run(p, "/fwgentleman dev advance"));
        assertEquals(1, run(p, "/fwgentleman dev courier"));
        // Only steeds within 32 blocks of the player are counted. Exactly one must exist, and it
        // is tracked so cleanUp removes it.
        List<GentlemanSteedEntity> steeds = p.m_9236_().m_6443_(GentlemanSteedEntity.class,
                p.m_20191_().m_82400_(32.0D), e -> true);
        assertEquals(1, steeds.size());
        spawned.addAll(steeds);
        // It comes up and waits; the player looks at it and right-clicks: the letter is taken.
        for (int i = 0; i < 400 && !text(p).contains("message.fantasyweapons.gentleman.courier_arrives"); i++) {
            TestHost.tick(1);
        }
        // Turns the player to look at the steed's eye position so the right-click below targets
        // it.
        p.m_7618_(EntityAnchorArgument.Anchor.EYES, steeds.get(0).m_20299_(1.0F));
        TestHost.tick(1);
        // A press (action 1) and a release (action 0), each followed by a tick, make one full
        // right-click from the client.
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 1, 0.0D, 0.0D);
        TestHost.tick(1);
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, 0.0D, 0.0D);
        TestHost.tick(1);
        assertTrue(text(p).contains("message.fantasyweapons.gentleman.courier_taken"), () -> text(p).toString());
        assertEquals(1, run(p, "/fwgentleman leave"));
        // Removes the letter entry from the persisted player tag so later runs of the command
        // start without it.
        p.getPersistentData().m_128469_("PlayerPersisted").m_128473_("fantasyweapons:gentleman_letter");
    }

    @Test
    void knightOutsideAnyRunRidesAndFightsWithoutItsAttempt() {
        ServerLevel level = TestHost.player().m_284548_();
        // The steed goes 2 blocks east of the player through spawn, and the knight goes 3 blocks
        // west, so the knight is 5 blocks from the steed it is bound to by UUID.
        GentlemanSteedEntity steed = spawn(level, ModEntityTypes.GENTLEMAN_STEED.get());
        GentlemanKnightEntity knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        knight.m_6034_(TestHost.player().m_20185_() - 3.0D, 64.0D, TestHost.player().m_20189_());
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        knight.setDueling(true);
        knight.bindSteed(steed.m_20148_());
        level.m_7967_(knight);
        spawned.add(knight);
        // Called after the knight is added to the level, because riding is checked straight away.
        knight.forceRide();
        assertTrue(knight.riding());
        // No attempt tag: the field lookups fall back, the ride ends and the fight goes on.
        for (int i = 0; i < 400 && knight.riding(); i++) TestHost.tick(1);
        assertFalse(knight.riding());
        // Sixty more ticks let the fight run on without the attempt; the test passes if nothing
        // throws.
        TestHost.tick(60);
    }

    @Test
    void emberCommandViewsInvitedRoomAndRefusesOthers() {
        ServerPlayer owner = TestHost.player();
        ServerPlayer guest = TestHost.server().m_6846_().joinStandInPlayer("EmberGuest");
        try {
            TestHost.command("/fwember lobby");
            assertInstanceOf(EmberThroneLobbyScreen.class, Minecraft.getInstance().f_91080_);
            owner.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
            // Each packet goes from the client through ModMessages, and the tick after it lets the
            // server handle the packet before the next step depends on it.
            ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.CREATE, null));
            TestHost.tick(1);
            ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.INVITE, guest.m_20148_()));
            TestHost.tick(1);
            // The invite's chat link runs /fwember view <room>; the invited guest gets no expiry.
            String link = guest.standInMessages.stream()
                    .map(c -> c.m_7383_().m_131182_())
                    .filter(e -> e != null && e.m_130622_() == ClickEvent.Action.RUN_COMMAND)
                    .map(ClickEvent::m_130623_).findFirst().orElseThrow();
            assertTrue(link.startsWith("/fwember view "));
            // The invited guest may view the room: the command succeeds and no expiry message is
            // sent.
            assertEquals(1, run(guest, link));
            assertFalse(text(guest).contains("message.fantasyweapons.ember_throne.invite_expired"));
            // An unknown room and a malformed id both answer with the expiry message.
            assertEquals(1, run(guest, "/fwember view " + UUID.randomUUID()));
            assertEquals(0, run(guest, "/fwember view not-a-room"));
            assertEquals(2, text(guest).stream()
                    .filter(s -> s.contains("message.fantasyweapons.ember_throne.invite_expired")).count());
        } finally {
            // Disbands the room and logs the guest out even when an assertion failed, so the next
            // test finds no room and no extra player.
            ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.DISBAND, null));
            TestHost.tick(1);
            TestHost.server().m_6846_().m_11286_(guest);
        }
    }

    @Test
    void worldMaliceAndHardcoreBuffNewMonstersOnlyInHardcore() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = server.m_129783_();
        ServerPlayer holder = server.m_6846_().joinStandInPlayer("MaliceHolder");
        try {
            // The holder keeps both advancements while online. With hardcore on, the level below
            // is expected to be 2.
            AdvancementHelper.awardAdvancement(holder, "starlight_full");
            AdvancementHelper.awardAdvancement(holder, "new_king");
            // Outside hardcore the level is reset at the next minute mark.
            tickToMinute();
            assertEquals(0, WorldMaliceHandler.getCurrentMaliceLevel());
            // Outside hardcore a new zombie keeps its base maximum health of 20.
            assertEquals(20.0F, spawn(level, EntityType.f_20501_).m_21233_());

            server.standInHardcore = true;
            tickToMinute();
            assertEquals(2, WorldMaliceHandler.getCurrentMaliceLevel());
            Zombie zombie = spawn(level, EntityType.f_20501_);
            // At level 2 in hardcore a new zombie has 30, which is 1.5 times the unbuffed 20. The
            // current-health check shows health is filled to the new maximum, not only the maximum
            // raised.
            assertEquals(30.0F, zombie.m_21233_(), 1.0E-4F);
            assertEquals(30.0F, zombie.m_21223_(), 1.0E-4F);
            // HardcoreMobEnhancer: an elder guardian comes with 100 health.
            ElderGuardian guardian = spawn(level, EntityType.f_20563_);
            assertEquals(100.0F, guardian.m_21223_(), 1.0E-4F);
            // A reload (chunk or world) lets the mobs join again: damage stays, and no more copies come.
            AABB around = zombie.m_20191_().m_82400_(4.0D);
            // Counts living zombies within 4 blocks before the reloads, so any extra copy a rejoin
            // created would change the number.
            long zombies = level.m_6443_(Zombie.class, around, Entity::m_6084_).size();
            zombie.m_21153_(12.0F);
            // Eight save, discard and recreate cycles. Health stays at 12 instead of being
            // refilled to 30, so the spawn buff is not applied again on a later join.
            for (int i = 0; i < 8; i++) zombie = reload(level, zombie);
            assertEquals(12.0F, zombie.m_21223_(), 1.0E-4F);
            assertEquals(zombies, level.m_6443_(Zombie.class, around, Entity::m_6084_).size());
            guardian.m_21153_(40.0F);
            assertEquals(40.0F, reload(level, guardian).m_21223_(), 1.0E-4F);
            EnderDragon dragon = spawn(level, EntityType.f_20565_);
            assertEquals(1024.0F, dragon.m_21223_(), 1.0E-4F);
            dragon.m_21153_(500.0F);
            assertEquals(500.0F, reload(level, dragon).m_21223_(), 1.0E-4F);
        } finally {
            // Turns hardcore off and logs the holder out before the minute tick, so the level
            // recomputed there is 0, as asserted after the block.
            server.standInHardcore = false;
            server.m_6846_().m_11286_(holder);
            tickToMinute();
            // Removes zombies, guardians and dragons within 16 blocks of the main player, reloaded
            // copies included, whatever point the test reached.
            level.m_6443_(Entity.class, TestHost.player().m_20191_().m_82400_(16.0D),
                    e -> e instanceof Zombie || e instanceof ElderGuardian || e instanceof EnderDragon).forEach(Entity::m_146870_);
        }
        assertEquals(0, WorldMaliceHandler.getCurrentMaliceLevel());
    }

    @Test
    void stepHeightFollowsBootsAndSneakingOnServerAndClient() {
        ServerPlayer p = TestHost.player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        // The boots are in the main hand, and the client right-click below uses them, which puts
        // them on.
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 1, 0.0D, 0.0D); // a right-click puts them on
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, 0.0D, 0.0D);
        TestHost.tick(2);
        assertEquals(10.0F, p.m_274421_());
        // The client player must show the same 10 as the server player, so the value is applied on
        // both sides.
        assertEquals(10.0F, Minecraft.getInstance().f_91074_.m_274421_());
        // Holding left shift for two ticks drops the server value to 0.6.
        Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
        TestHost.tick(2);
        assertEquals(0.6F, p.m_274421_());
        Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        p.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        TestHost.tick(1);
        // After the key is released and the boots are removed, the client value is also back at
        // 0.6.
        assertEquals(0.6F, Minecraft.getInstance().f_91074_.m_274421_());

        // A respawned player is a new entity at the default step: the boots' step is applied again.
        MinecraftServer server = TestHost.server();
        ServerPlayer walker = server.m_6846_().joinStandInPlayer("Walker");
        walker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        // Sends the item use straight to the server game mode, the same effect as the client's
        // right-click, because Walker has no client.
        walker.f_8941_.m_6261_(walker, walker.m_284548_(), walker.m_21205_(), InteractionHand.MAIN_HAND);
        TestHost.tick(1);
        // The returned player is a new entity at the default step; 10 after one tick shows the
        // boots' step was applied to it.
        ServerPlayer returned = server.m_6846_().m_11236_(walker, true);
        TestHost.tick(1);
        assertEquals(10.0F, returned.m_274421_());
        server.m_6846_().m_11286_(returned);
    }

    @Test
    void actionLockDeniesAttackTossAndUseUntilItsSourceEnds() {
        ServerPlayer p = TestHost.player();
        ServerLevel level = p.m_284548_();
        Zombie zombie = spawn(level, EntityType.f_20501_);
        // A one-element array lets the test end the lock from outside the anonymous source, which
        // can only read captured values that never change.
        boolean[] valid = {true};
        ActionLockManager.register(p, new ActionLockSource() {
            public String id() { return "tests.lock"; }
            public boolean allows(ActionType action) { return action == ActionType.SWAP_HAND; }
            // The lock moves the selected hotbar slot to 2, so after one tick the selection set to
            // 0 reads 2.
            public int lockedHotbarSlot(ServerPlayer player) { return 2; }
            public boolean isStillValid(ServerPlayer player) { return valid[0]; }
        });
        p.m_150109_().f_35977_ = 0;
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42580_, 4));
        TestHost.tick(1);
        assertEquals(2, p.m_150109_().f_35977_);
        // Selection goes back to 0 so the following attack, toss and use start from the stack
        // placed in slot 0.
        p.m_150109_().f_35977_ = 0;

        p.m_5706_(zombie);
        assertEquals(20.0F, zombie.m_21223_());
        // One item is removed from slot 0, leaving 3, and then dropped. The count of 4 afterwards
        // shows the refused toss put the item back into the slot.
        p.m_36176_(p.m_150109_().m_7407_(0, 1), true);
        assertEquals(4, p.m_150109_().m_8020_(0).m_41613_());
        assertEquals(InteractionResult.FAIL,
                p.f_8941_.m_6261_(p, level, p.m_21205_(), InteractionHand.MAIN_HAND));
        assertTrue(ActionLockManager.canPerform(p, ActionType.SWAP_HAND));
        // The form that names an owner, here other.owner, must deny even the swap that the lock
        // allows.
        assertFalse(ActionLockManager.canPerform(p, "other.owner", ActionType.SWAP_HAND));

        valid[0] = false;
        // No tick comes between: the source's validity is checked when the lock is queried, so the
        // lock is gone at once and the next attack deals damage.
        assertFalse(ActionLockManager.isLocked(p));
        p.m_5706_(zombie);
        assertTrue(zombie.m_21223_() < 20.0F);
    }

    @Test
    void actionLockTossWithAFullInventoryDoesNotCrash() {
        ServerPlayer p = TestHost.player();
        // The source overrides only id and isStillValid. Because isStillValid always returns true,
        // the lock is removed by hand in finally.
        ActionLockManager.register(p, new ActionLockSource() {
            public String id() { return "tests.full"; }
            public boolean isStillValid(ServerPlayer player) { return true; }
        });
        // Fills all 36 main inventory slots with full stacks, so a refused toss has no free slot
        // to return the item to.
        for (int i = 0; i < 36; i++) {
            p.m_150109_().m_6836_(i, new ItemStack(Items.f_42580_, 64));
        }
        try {
            // A stack carried out of a chest and dropped: it cannot go back into the full inventory.
            assertDoesNotThrow(() -> p.m_36176_(new ItemStack(Items.f_42415_, 5), true));
        } finally {
            ActionLockManager.remove(p, "tests.full");
        }
    }

    @Test
    void flightSourcesAndGravityHoldsAreReconciled() {
        ServerPlayer p = TestHost.player();
        boolean[] valid = {true};
        FlightSourceManager.register(p, new FlightSource() {
            public String id() { return "tests.flight"; }
            public boolean grantsMayfly() { return true; }
            public boolean forcesFlying() { return true; }
            public FlightSpeedOperation speedOperation() { return FlightSpeedOperation.OVERRIDE; }
            public float speedValue(ServerPlayer player) { return 5.0F; }
            public boolean isStillValid(ServerPlayer player) { return valid[0]; }
        });
        TestHost.tick(1);
        // One tick after registration, the source has turned on both flight values it asks for.
        assertTrue(p.m_150110_().f_35936_);
        assertTrue(p.m_150110_().f_35935_);
        assertEquals(1.0F, p.m_150110_().m_35942_());
        // Invalidating the source and ticking once must take away both flight values and set the
        // speed back to DEFAULT_FLYING_SPEED.
        valid[0] = false;
        TestHost.tick(1);
        assertFalse(p.m_150110_().f_35936_);
        assertFalse(p.m_150110_().f_35935_);
        assertEquals(FlightSourceManager.DEFAULT_FLYING_SPEED, p.m_150110_().m_35942_());

        // Two holds keep the player weightless until both are released.
        GravityHoldManager.hold(p, "tests.a", sp -> true);
        GravityHoldManager.hold(p, "tests.b", sp -> true);
        // Releasing one of two holds leaves the player weightless; the last release gives gravity
        // back.
        GravityHoldManager.release(p, "tests.a");
        assertTrue(p.m_20068_());
        GravityHoldManager.release(p, "tests.b");
        assertFalse(p.m_20068_());
        // A hold past its ceiling (200 ticks for the Baoshi transition) is dropped by the audit,
        // and a weightless player with no hold gets gravity back.
        GravityHoldManager.hold(p, GravityHoldManager.BAOSHI_TRANSITION, sp -> true);
        // 215 ticks pass the 200-tick ceiling by 15, leaving the audit time to drop the hold and
        // restore gravity.
        TestHost.tick(215);
        assertFalse(GravityHoldManager.isHeld(p));
        assertFalse(p.m_20068_());
    }

    @Test
    void equipmentStateIsReappliedOnLoginAndRespawn() {
        MinecraftServer server = TestHost.server();
        ServerPlayer p = server.m_6846_().joinStandInPlayer("Equipped");
        for (ItemStack piece : new ItemStack[] {new ItemStack(MyMod.WATCHER_HELMET.get()),
                new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()), new ItemStack(MyMod.WHITE_ASH.get()),
                new ItemStack(MyMod.DIVINE_BOOTS.get())}) {
            p.m_21008_(InteractionHand.MAIN_HAND, piece);
            // Sends the use to the server for each piece in turn from the main hand, the same
            // effect as the client right-click that puts it on.
            p.f_8941_.m_6261_(p, p.m_284548_(), piece, InteractionHand.MAIN_HAND); // the use its client sends: put on
        }
        TestHost.tick(1);
        assertTrue(PlayerDataAccess.get(p).map(PlayerData::isGodified).orElse(false));
        // An interrupted leap left the player weightless when it logged out.
        p.m_20242_(true);
        server.m_6846_().m_11286_(p);
        p = server.m_6846_().joinStandInPlayer("Equipped");
        assertTrue(p.m_20068_());
        TestHost.tick(3);
        assertFalse(p.m_20068_());
        // Respawn without the armour: godform ends at once, though the clone copied it.
        p.m_150109_().m_6211_();
        ServerPlayer respawned = server.m_6846_().m_11236_(p, false);
        assertFalse(PlayerDataAccess.get(respawned).map(PlayerData::isGodified).orElse(true));
        server.m_6846_().m_11286_(respawned);
    }

    /**
     * Runs the line as the given player's command source and ticks once so replies and effects are
     * processed. It returns the command's result, which the tests compare with 1 for success and 0
     * for failure.
     */
    private static int run(ServerPlayer p, String line) {
        int result = TestHost.server().getCommands().performPrefixedCommand(p.createCommandSourceStack(), line);
        TestHost.tick(1);
        return result;
    }

    /**
     * Turns the player's collected messages into plain strings; the tests look for translation
     * keys inside them.
     */
    private static List<String> text(ServerPlayer p) {
        return p.standInMessages.stream().map(Component::getString).toList();
    }

    /**
     * Keeps living skeletons within 32 blocks whose OwnerUUID tag equals the player's UUID. A
     * skeleton without the tag is compared against null and is left out.
     */
    private static List<Skeleton> ownedSkeletons(ServerPlayer p) {
        return p.m_9236_().m_6443_(Skeleton.class, p.m_20191_().m_82400_(32.0D),
                s -> s.m_6084_() && p.m_20148_().equals(s.getPersistentData().m_128403_("OwnerUUID")
                        ? s.getPersistentData().m_128342_("OwnerUUID") : null));
    }

    /**
     * Places the new entity 2 blocks east of the main player at its height, adds it to the level
     * and tracks it for cleanUp.
     */
    private <T extends Entity> T spawn(ServerLevel level, EntityType<T> type) {
        ServerPlayer p = TestHost.player();
        T entity = type.m_20615_(level);
        entity.m_6034_(p.m_20185_() + 2.0D, p.m_20186_(), p.m_20189_());
        level.m_7967_(entity);
        spawned.add(entity);
        return entity;
    }

    /**
     * Imitates a chunk or world reload. The entity is saved to a tag, discarded, and a tick passes
     * so the removal is processed. A new entity of the same type then loads the tag and joins the
     * level again. Both objects stay in spawned.
     */
    @SuppressWarnings("unchecked")
    private <T extends Entity> T reload(ServerLevel level, T entity) {
        CompoundTag tag = entity.m_20240_(new CompoundTag());
        entity.m_146870_();
        TestHost.tick(1);
        T again = (T) entity.m_6095_().m_20615_(level);
        again.m_20258_(tag);
        level.m_7967_(again);
        spawned.add(again);
        return again;
    }

    /**
     * The do-while ticks at least once, so it always moves to the next multiple of 1200 ticks, one
     * minute at 20 ticks a second. From tick 1190 it takes 10 ticks, and from tick 1200 it takes a
     * full 1200.
     */
    private static void tickToMinute() {
        do {
            TestHost.tick(1);
        } while (TestHost.server().m_129921_() % 1200 != 0);
    }
}
