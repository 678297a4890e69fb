package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanCourier;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanParty;
import com.example.mymod.gentleman.client.GentlemanLobbyScreen;
import com.example.mymod.gentleman.client.GentlemanMedalShopScreen;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.reward.GentlemanRewardService;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.EmberRewardShopScreen;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.kingarmor.boss.court.CourtReplyPacket;
import com.example.mymod.kingarmor.boss.court.CourtScenePacket;
import com.example.mymod.kingarmor.boss.court.client.CourtDialogueScreen;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyScreen;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.ability.LegionCommanderUltimateCooldown;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.standard.client.ArmyStandardScreen;
import com.example.mymod.networking.EmberRewardPurchasePacket;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyActionPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Legions, the Ember Throne and the New King, the court, training, unlock items, the gentleman. */
class EncounterJobsTest {

    private CompoundTag persisted;
    private CompoundTag playerData;
    private Set<Advancement> advancements;
    private Vec3 position;

    @BeforeEach
    void remember() {
        ServerPlayer player = TestHost.player();
        persisted = player.getPersistentData().m_6426_();
        playerData = PlayerDataAccess.get(player).resolve().orElseThrow().serializeNBT();
        advancements = new HashSet<>(player.m_8960_().progressStandIn().keySet());
        position = player.m_20182_();
    }

    @AfterEach
    void cleanUp() {
        ServerPlayer player = TestHost.player();
        CompoundTag tag = player.getPersistentData();
        // Every key the tag holds now is removed before the snapshot is merged back, so keys a
        // test added don't survive; the keys are copied into a list first so the tag isn't changed
        // while its own collection is walked.
        new ArrayList<>(tag.m_128431_()).forEach(tag::m_128473_);
        tag.m_128391_(persisted);
        PlayerDataAccess.get(player).resolve().orElseThrow().deserializeNBT(playerData);
        // Only advancements held before the test survive, so any a test granted are dropped here,
        // among them the first clear that visitCourt hands out.
        player.m_8960_().progressStandIn().keySet().retainAll(advancements);
        player.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        // Closes whatever screen a test left open, so the next test's screen assertions start from
        // no screen.
        Minecraft.getInstance().m_91152_(null);
    }

    /** Uses the stack from the main hand as the player does. */
    private static void use(ServerPlayer player, ItemStack stack) {
        // The stack is put in the main hand before the use call, because the use acts on that
        // hand's stack; the tick lets the server's answer, such as an opened screen, arrive.
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_6261_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND);
        TestHost.tick(1);
    }

    /** Clicks the middle of a screen-relative spot. */
    private static void click(double x, double y) {
        // Button 0 goes down and then up at the same point, so the screen sees one full click.
        Minecraft.getInstance().mouseStandIn(0, 1, x, y);
        Minecraft.getInstance().mouseStandIn(0, 0, x, y);
        TestHost.tick(1);
    }

    private static List<Skeleton> guards(ServerPlayer player) {
        // Looks 16 blocks around the player and keeps only skeletons whose OwnerUUID is this
        // player's; the key is checked first so a skeleton without one is skipped rather than
        // read.
        return player.m_9236_().m_6443_(Skeleton.class, player.m_20191_().m_82400_(16.0D),
                s -> s.getPersistentData().m_128403_("OwnerUUID")
                        && player.m_20148_().equals(s.getPersistentData().m_128342_("OwnerUUID")));
    }

    private static void lobby(EmberThroneRoomAction action, UUID subject) {
        // Goes through the same packet the lobby screen sends, with one tick for the server to
        // handle it.
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(action, subject));
        TestHost.tick(1);
    }

    private static int count(ServerPlayer player, Item item) {
        return player.m_150109_().f_35974_.stream().filter(st -> st.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    /** What the game said to the player since the given message count. */
    private static String said(ServerPlayer player, int from) {
        // from is the message count recorded before the action, so only messages sent after it are
        // searched and older ones from earlier tests can't match; a from larger than the list size
        // makes subList throw.
        StringBuilder all = new StringBuilder();
        player.standInMessages.subList(from, player.standInMessages.size())
                .forEach(c -> all.append(c.getString()).append('\n'));
        return all.toString();
    }

    // The war banner opens the lobby; create (banner needed), invite (chat link), join, kick and disband.
    @Test
    void emberThroneLobbyRunsItsActions() {
        ServerPlayer player = TestHost.player();
        // A second player, removed in the finally block even when an assertion fails, so later
        // tests see only the main player.
        ServerPlayer guest = TestHost.server().m_6846_().joinStandInPlayer("EmberGuest");
        try {
            // Without the banner the room is refused.
            lobby(EmberThroneRoomAction.CREATE, null);
            assertTrue(EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty());

            use(player, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
            assertInstanceOf(EmberThroneLobbyScreen.class, Minecraft.getInstance().f_91080_);
            lobby(EmberThroneRoomAction.CREATE, null);
            UUID room = EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).orElseThrow();

            // The guest, with no banner, may not join before being invited.
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.JOIN, room);
            // handleAction is called directly for the guest, because lobby always sends as the
            // main player.
            assertTrue(EmberThroneRoomManager.roomIdForPlayer(guest.m_20148_()).isEmpty());
            lobby(EmberThroneRoomAction.INVITE, guest.m_20148_());
            // The guest's latest message is the invitation, and its click event carries the view
            // command.
            ClickEvent link = guest.standInMessages.get(guest.standInMessages.size() - 1).m_7383_().m_131182_();
            assertEquals("/fwember view " + room, link.m_130623_());
            // Running the view command as the guest comes before the join; the earlier join
            // without an invitation was refused.
            TestHost.server().getCommands().performPrefixedCommand(guest.m_20203_(), link.m_130623_());
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.JOIN, room);
            assertTrue(EmberThroneRoomManager.areRoommates(player.m_20148_(), guest.m_20148_()));

            // Only the owner kicks; the owner can't be kicked.
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.KICK, player.m_20148_());
            lobby(EmberThroneRoomAction.KICK, player.m_20148_());
            assertEquals(Optional.of(room), EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()));
            lobby(EmberThroneRoomAction.KICK, guest.m_20148_());
            assertTrue(EmberThroneRoomManager.roomIdForPlayer(guest.m_20148_()).isEmpty());

            lobby(EmberThroneRoomAction.DISBAND, null);
            assertTrue(EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty());
            lobby(EmberThroneRoomAction.CLOSE, null);
        } finally {
            TestHost.server().m_6846_().m_11286_(guest);
        }
    }

    /** The phase of the player's encounter, or null (the encounter class is package-private). */
    private static NewKingEncounterPhase phase(ServerPlayer player) {
        // Returns null when the player has no encounter; any reflection failure becomes an
        // AssertionError, so the test fails instead of erroring.
        try {
            Optional<?> encounter = (Optional<?>) NewKingEncounterManager.class
                    .getMethod("encounterForPlayer", UUID.class).invoke(null, player.m_20148_());
            if (encounter.isEmpty()) {
                return null;
            }
            // getDeclaredMethod plus setAccessible, because the encounter's class is
            // package-private and its phase method can't be called directly.
            Method phase = encounter.get().getClass().getDeclaredMethod("phase");
            phase.setAccessible(true);
            return (NewKingEncounterPhase) phase.invoke(encounter.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void tickUntil(int limit, BooleanSupplier done) {
        // The condition is checked before each tick, so a condition that already holds costs no
        // ticks; the assertion after the loop reports the limit.
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
            TestHost.tick(1);
        }
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    private static void strike(ServerPlayer player, LivingEntity target) {
        // At most 40 hits with 20 ticks before each, up to 800 ticks in all; the loop stops as
        // soon as the target is dead.
        for (int i = 0; i < 40 && target.m_6084_(); i++) {
            TestHost.tick(20);
            player.m_5706_(target);
        }
        assertFalse(target.m_6084_());
    }

    // A solo room starts the New King; the champions fall, then the Lone King; victory gives seals and
    // the crown, then the player goes home.
    @Test
    void newKingEncounterRunsToVictoryAndRewards() {
        ServerPlayer player = TestHost.player();
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        double baseAttack = attack.m_22115_();
        // CREATE is refused without the war banner, so one is put in slot 9 first.
        player.m_150109_().m_6836_(9, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        // With the first clear taken away, the victory must also give exactly one broken crown,
        // which is asserted below.
        forget(player, FIRST_CLEAR); // a first clear also gives the broken crown
        int heard = player.standInMessages.size();
        try {
            lobby(EmberThroneRoomAction.CREATE, null);
            // START before TOGGLE_READY has to leave phase null, which shows that a start needs
            // the ready mark.
            lobby(EmberThroneRoomAction.START, null); // not ready yet: nothing starts
            assertNull(phase(player));
            lobby(EmberThroneRoomAction.TOGGLE_READY, null);
            lobby(EmberThroneRoomAction.START, null);
            tickUntil(600, () -> phase(player) == NewKingEncounterPhase.THREE_ARMIES);
            assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());

            // An attack of 100000 makes each strike lethal; the base value is restored in finally.
            attack.m_22100_(100000.0D);
            player.m_21153_(player.m_21233_());
            for (OldKingdomLegionEntity champion : player.m_9236_().m_6443_(OldKingdomLegionEntity.class,
                    player.m_20191_().m_82400_(256.0D), OldKingdomLegionEntity::isChampion)) {
                strike(player, champion);
            }
            tickUntil(400, () -> phase(player) == NewKingEncounterPhase.LONE_KING);
            NewKingBossEntity boss = player.m_9236_().m_6443_(NewKingBossEntity.class,
                    player.m_20191_().m_82400_(256.0D), b -> true).get(0);
            strike(player, boss);
            tickUntil(20, () -> count(player, MyMod.EMBER_THRONE_SEAL.get()) > 0);
            assertEquals(1, count(player, MyMod.BROKEN_KINGS_CROWN.get()));
            assertTrue(said(player, heard).contains("message.fantasyweapons.new_king.victory"));
            // The player goes back to the overworld first, and the room closes after that.
            tickUntil(400, () -> player.m_9236_().m_46472_().equals(Level.f_46428_));
            tickUntil(400, () -> EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty());
        } finally {
            attack.m_22100_(baseAttack);
        }
    }

    /** Takes an advancement away for this test (cleanUp gives it back). */
    private static void forget(ServerPlayer player, String path) {
        player.m_8960_().progressStandIn().keySet().removeIf(a -> a.m_138327_().m_135815_().equals(path));
    }

    private static final String FIRST_CLEAR = "boss_battles/ember_throne_first_clear";

    /** Enters the Ember court through the lobby's throne button (the first clear is lent, cleanUp takes it back). */
    private static void visitCourt(ServerPlayer player) {
        // The throne visit needs the first clear, so it is granted before VISIT_THRONE; cleanUp
        // drops it again.
        AdvancementHelper.awardAdvancementPath(player, FIRST_CLEAR);
        lobby(EmberThroneRoomAction.VISIT_THRONE, null);
        // Five ticks for the move into the arena dimension, where the player must be in adventure
        // mode.
        TestHost.tick(5);
        assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());
        assertEquals(GameType.ADVENTURE, player.f_8941_.m_9290_());
    }

    private static void leaveCourt(ServerPlayer player) {
        lobby(EmberThroneRoomAction.LEAVE_THRONE, null);
        TestHost.tick(2);
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
    }

    private static <T extends Entity> T near(ServerPlayer player, Class<T> type, Predicate<T> which) {
        // Takes the first match within 128 blocks; with no match get(0) throws, which fails the
        // test.
        return player.m_9236_().m_6443_(type, player.m_20191_().m_82400_(128.0D), which).get(0);
    }

    private static int field(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself and not its superclasses.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a court reply with the open dialogue's current token. */
    private static void reply(int kind, int value) {
        // The token is read from the screen open at this moment, so a reply can only be sent while
        // a dialogue is shown.
        ModMessages.sendToServer(new CourtReplyPacket(field(Minecraft.getInstance().f_91080_, "token"), kind, value));
        TestHost.tick(2);
    }

    /** Right-clicks a court figure, then goes through its scenes picking the options labelled as given. */
    private static void talk(ServerPlayer player, Entity figure, String... picks) {
        // Stands the player 3 blocks along +z from the figure before the right-click.
        player.m_6021_(figure.m_20185_(), figure.m_20186_(), figure.m_20189_() + 3.0D);
        ForgeHooks.onInteractEntity(player, figure, InteractionHand.MAIN_HAND);
        TestHost.tick(2);
        assertInstanceOf(CourtDialogueScreen.class, Minecraft.getInstance().f_91080_);
        int next = 0;
        // Picks are matched in order. When the wanted label isn't among the current options, DONE
        // moves on to the next scene; after 8 replies the loop gives up. With "topic.spar",
        // "choice.spar", for example, next reaches 2 only if both labels turn up within those 8
        // scenes.
        for (int step = 0; step < 8 && next < picks.length; step++) {
            String wanted = picks[next];
            Optional<CourtScenePacket.Option> pick = optionsOf(Minecraft.getInstance().f_91080_).stream()
                    .filter(o -> o.label().getString().contains(wanted)).findFirst();
            if (pick.isPresent()) {
                next++;
            }
            reply(pick.isPresent() ? CourtReplyPacket.CHOICE : CourtReplyPacket.DONE, pick.map(CourtScenePacket.Option::index).orElse(0));
        }
        assertEquals(picks.length, next, "court options picked");
    }

    // The throne visit; talking to the King opens the court dialogue, its shop topic opens the seal shop;
    // a purchase spends seals; the keeper's stock and the price are enforced; leaving restores the player.
    @Test
    void emberCourtTalkOpensTheSealShop() {
        ServerPlayer player = TestHost.player();
        // Divine boots are worn through the visit so their step value can be checked after the
        // return.
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        visitCourt(player);
        try {
            talk(player, near(player, NewKingBossEntity.class, b -> true), "topic.shop");
            // The shop opens only when the shop scene is ended with DONE.
            reply(CourtReplyPacket.DONE, 0); // the shop scene's end opens the shop
            assertInstanceOf(EmberRewardShopScreen.class, Minecraft.getInstance().f_91080_);

            // With 7 seals, blazing_sun is refused because it isn't this keeper's stock, and
            // victory is refused because it costs 10; the count stays 7, and only tempered_steel
            // then takes it from 7 to 6.
            player.m_150109_().m_6836_(9, new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 7));
            ModMessages.sendToServer(new EmberRewardPurchasePacket("blazing_sun")); // jinjun's stock, not the King's
            ModMessages.sendToServer(new EmberRewardPurchasePacket("victory"));     // costs 10
            TestHost.tick(1);
            assertEquals(7, count(player, MyMod.EMBER_THRONE_SEAL.get()));
            ModMessages.sendToServer(new EmberRewardPurchasePacket("tempered_steel"));
            TestHost.tick(1);
            assertEquals(6, count(player, MyMod.EMBER_THRONE_SEAL.get()));
            assertEquals(1, count(player, MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get()));
            assertEquals(0, count(player, MyMod.BLAZING_SUN.get()));
        } finally {
            // The screen is closed before leaving, since leaveCourt sends a lobby packet and
            // expects the return to the overworld.
            Minecraft.getInstance().m_91152_(null);
            leaveCourt(player);
        }
        // The Divine boots' step holds through the visit and the return, on the server and on the client.
        assertEquals(10.0F, player.m_274421_());
        assertEquals(10.0F, Minecraft.getInstance().f_91074_.m_274421_());
    }

    // Sparring: Jinjun's spar topic and choice start a match; the champion can't be hurt before the
    // countdown ends; knocking him out wins it.
    @Test
    void emberCourtSparringIsWonByKnockout() {
        ServerPlayer player = TestHost.player();
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        double baseAttack = attack.m_22115_();
        visitCourt(player);
        int heard = player.standInMessages.size();
        try {
            OldKingdomLegionEntity jinjun = near(player, OldKingdomLegionEntity.class,
                    l -> l.isEpilogueNpc() && l.getLegionKind() == OldKingdomLegionKind.JINJUN);
            talk(player, jinjun, "topic.spar", "choice.spar");
            assertTrue(said(player, heard).contains("court.fantasyweapons.sys.spar.prepare"));
            attack.m_22100_(100000.0D);
            float health = jinjun.m_21223_();
            player.m_5706_(jinjun);
            // A hit before the countdown ends must leave his health exactly unchanged.
            assertEquals(health, jinjun.m_21223_()); // still walking to his start / counting down
            // Up to 40 rounds of 20 ticks. The player is moved back to 2 blocks from Jinjun before
            // every hit because he moves during the match.
            for (int i = 0; i < 40 && !said(player, heard).contains("spar.win"); i++) {
                TestHost.tick(20);
                player.m_6021_(jinjun.m_20185_(), jinjun.m_20186_(), jinjun.m_20189_() + 2.0D);
                player.m_5706_(jinjun);
            }
            assertTrue(said(player, heard).contains("court.fantasyweapons.sys.spar.win"));
        } finally {
            attack.m_22100_(baseAttack);
            Minecraft.getInstance().m_91152_(null);
            leaveCourt(player);
        }
    }

    // A spar hit taken fully on the shield leaves no armour copy behind: a chestplate put in the bag after it
    // is still one chestplate when the player is next hurt, after the match.
    @Test
    void sparHitOnTheShieldLeavesNoArmourCopy() {
        ServerPlayer player = TestHost.player();
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        double baseAttack = attack.m_22115_();
        visitCourt(player);
        int heard = player.standInMessages.size();
        try {
            OldKingdomLegionEntity jinjun = near(player, OldKingdomLegionEntity.class,
                    l -> l.isEpilogueNpc() && l.getLegionKind() == OldKingdomLegionKind.JINJUN);
            talk(player, jinjun, "topic.spar", "choice.spar");
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            // Waits until the player is a combatant, so the shield block happens inside the match.
            tickUntil(400, () -> EmberThroneEpilogueManager.isSparringCombatant(player));
            Minecraft.getInstance().mouseStandIn(1, 1, 0.0D, 0.0D); // raise the shield
            // Six ticks give the raised shield time to start blocking before the hit.
            TestHost.tick(6);
            Vec3 look = player.m_20252_(1.0F);
            // The player stands 2 blocks back from Jinjun along the look direction, so Jinjun is
            // in front and the hit meets the shield.
            player.m_6021_(jinjun.m_20185_() - look.f_82479_ * 2.0D, jinjun.m_20186_(), jinjun.m_20189_() - look.f_82481_ * 2.0D);
            player.f_19802_ = 0;
            float health = player.m_21223_();
            player.m_6469_(player.m_269291_().m_269333_(jinjun), 4.0F); // taken on the shield
            // Health unchanged shows the whole hit landed on the shield.
            assertEquals(health, player.m_21223_());
            Minecraft.getInstance().mouseStandIn(1, 0, 0.0D, 0.0D);
            TestHost.tick(1);
            // The chestplate is taken out of its slot into the bag; the fall damage after the
            // match then shows no copy of it coming back into the slot.
            ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            player.m_150109_().m_36054_(chest); // into the bag
            attack.m_22100_(100000.0D);
            for (int i = 0; i < 40 && !said(player, heard).contains("spar.win"); i++) {
                player.m_6021_(jinjun.m_20185_(), jinjun.m_20186_(), jinjun.m_20189_() + 2.0D);
                player.m_5706_(jinjun);
                TestHost.tick(20);
            }
            assertTrue(said(player, heard).contains("court.fantasyweapons.sys.spar.win"));
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_268989_(), 1.0F); // a fall, after the match
            assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_(), "no chestplate copied back on");
            // Exactly one chestplate, the one moved into the bag, and none added by the match.
            assertEquals(1, count(player, Items.f_42469_));
        } finally {
            attack.m_22100_(baseAttack);
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            Minecraft.getInstance().m_91152_(null);
            leaveCourt(player);
        }
    }

    // A server stop in mid-spar sends the sparring player home to where they stood before the visit, not to the
    // spar's start point in the home dimension.
    @Test
    void serverStopMidSparSendsThePlayerHome() {
        ServerPlayer player = TestHost.player();
        visitCourt(player);
        try {
            OldKingdomLegionEntity jinjun = near(player, OldKingdomLegionEntity.class,
                    l -> l.isEpilogueNpc() && l.getLegionKind() == OldKingdomLegionKind.JINJUN);
            talk(player, jinjun, "topic.spar", "choice.spar");
            tickUntil(400, () -> EmberThroneEpilogueManager.isSparringCombatant(player));
            // stopAll is called directly, as the server stop would.
            EmberThroneEpilogueManager.stopAll(TestHost.server()); // as on server stop
            assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
            // position is the spot remember recorded, which is where this test began the visit;
            // within 1 block counts as back home.
            assertTrue(player.m_20182_().m_82554_(position) < 1.0D, "back where the visit began: " + player.m_20182_());
            assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
        } finally {
            Minecraft.getInstance().m_91152_(null);
            // Only left through the lobby if stopAll did not already send the player home.
            if (player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
                leaveCourt(player);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<CourtScenePacket.Option> optionsOf(Screen screen) {
        try {
            Field f = screen.getClass().getDeclaredField("options");
            f.setAccessible(true);
            // Unchecked cast: the list's element type isn't checked at runtime, so a wrong element
            // type only fails where an element is used.
            return (List<CourtScenePacket.Option>) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The training console (a right-click on its block) opens the dummy screen; a started session
    // counts down, then records the player's hits.
    @Test
    void trainingDummyRecordsHits() {
        ServerPlayer player = TestHost.player();
        visitCourt(player);
        try {
            BlockPos console = TrainingGroundManager.consolePosition(NewKingArena.centerForSlot(-1));
            // Stands the player in the middle of the block 2 blocks along +z from the console.
            player.m_6021_(console.m_123341_() + 0.5D, console.m_123342_(), console.m_123343_() + 2.5D);
            // A right-click with an empty hand on the console's top face, as the player would do
            // it.
            player.f_8941_.m_7179_(player, player.m_9236_(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(console), Direction.UP, console, false));
            TestHost.tick(1);
            assertInstanceOf(TrainingDummyScreen.class, Minecraft.getInstance().f_91080_);
            Minecraft.getInstance().m_91152_(null);

            TrainingDummyEntity dummy = near(player, TrainingDummyEntity.class, d -> true);
            ModMessages.sendToServer(new TrainingDummyActionPacket(TrainingDummyActionPacket.START, dummy.m_19879_(),
                    TrainingConfig.DEFAULT));
            TestHost.tick(1);
            // START replaces the dummy, so the old entity is removed and the live one is looked up
            // again.
            assertTrue(dummy.m_213877_()); // a fresh dummy takes its place for each session
            dummy = near(player, TrainingDummyEntity.class, d -> !d.m_213877_());
            assertTrue(TrainingGroundManager.interactionLocked(dummy));
            // 65 ticks, which this test relies on to outlast the countdown, so the hit that
            // follows is recorded.
            TestHost.tick(65);
            player.m_5706_(dummy);
            TestHost.tick(1);
            assertTrue(TrainingGroundManager.recordedDamage(dummy) > 0.0F);
            ModMessages.sendToServer(new TrainingDummyActionPacket(TrainingDummyActionPacket.RELEASE, dummy.m_19879_(),
                    TrainingConfig.DEFAULT));
            TestHost.tick(1);
            // RELEASE must lift the lock that START set.
            assertFalse(TrainingGroundManager.interactionLocked(dummy));
        } finally {
            leaveCourt(player);
        }
    }

    // The unlock items: the banner appearance and the Lone King proof are used up once, a second copy is
    // kept; a victory banner unlocks its legion banner, which the lobby's banner button then selects.
    @Test
    void unlockItemsUnlockOnce() {
        ServerPlayer player = TestHost.player();
        PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
        {
            ItemStack appearance = new ItemStack(MyMod.EMBER_BANNER_APPEARANCE.get(), 2);
            // Two copies: the first use unlocks and takes one; the second use finds the appearance
            // already unlocked and keeps the last copy.
            use(player, appearance);
            assertTrue(data.isEmberBannerAppearanceUnlocked());
            assertEquals(1, player.m_21205_().m_41613_());
            use(player, player.m_21205_());
            assertEquals(1, player.m_21205_().m_41613_());

            // A single proof is used up, which leaves the hand empty.
            use(player, new ItemStack(MyMod.LONE_KING_PROOF.get()));
            assertTrue(data.isLoneKingAuraUnlocked());
            assertTrue(player.m_21205_().m_41619_());

            use(player, new ItemStack(MyMod.YUESHEN_VICTORY_BANNER.get()));
            assertTrue(data.hasLegionVictoryBanner("yueshen"));
            assertTrue(player.m_21205_().m_41619_());
            // The banner is needed to create the room whose banner button is tested.
            player.m_150109_().m_6836_(9, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
            lobby(EmberThroneRoomAction.CREATE, null);
            // After the yueshen victory banner is used, one cycle has to select yueshen.
            lobby(EmberThroneRoomAction.CYCLE_BANNER, null);
            assertEquals("yueshen", data.getSelectedLegionBanner());
            // Disbanded so the room doesn't outlive this test.
            lobby(EmberThroneRoomAction.DISBAND, null);
        }
    }

    private static void gentleman(GentlemanActionPacket.Action action) {
        ModMessages.sendToServer(new GentlemanActionPacket(action, null));
        TestHost.tick(1);
    }

    /** The player's gentleman party, or null (the room map is private to the manager). */
    private static GentlemanParty party(ServerPlayer player) {
        try {
            // BY_PLAYER is a static map, so it is read with a null target; a player without a room
            // yields null.
            Field rooms = GentlemanManager.class.getDeclaredField("BY_PLAYER");
            rooms.setAccessible(true);
            Object room = ((Map<?, ?>) rooms.get(null)).get(player.m_20148_());
            if (room == null) {
                return null;
            }
            Field party = room.getClass().getDeclaredField("party");
            party.setAccessible(true);
            return (GentlemanParty) party.get(room);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The invitation opens the gentleman lobby; a solo party starts, reaches the duel (operator's dev
    // command), makes the knight yield; the clear pays two medals, the first-clear advancement and a courier
    // letter; the run's end brings the player home and the party can ready again.
    @Test
    void gentlemanRunClearsAndTheRoomReadiesAgain() {
        ServerPlayer player = TestHost.player();
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        double baseAttack = attack.m_22115_();
        // Without the first clear, this clear has to promise the courier letter and award the
        // advancement.
        forget(player, "boss_battles/gentleman_first_clear"); // a first clear always promises the letter
        try {
            use(player, new ItemStack(MyMod.GENTLEMAN_INVITATION.get()));
            assertInstanceOf(GentlemanLobbyScreen.class, Minecraft.getInstance().f_91080_);
            gentleman(GentlemanActionPacket.Action.CREATE);
            gentleman(GentlemanActionPacket.Action.START); // nobody ready: no start
            // START with nobody ready must leave the party unlocked.
            assertFalse(party(player).locked());
            gentleman(GentlemanActionPacket.Action.READY);
            gentleman(GentlemanActionPacket.Action.START);
            assertTrue(party(player).locked());
            tickUntil(300, () -> player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION));
            TestHost.tick(5);
            // Three dev advances take the run to the duel.
            for (int i = 0; i < 3; i++) {
                TestHost.command("/fwgentleman dev advance");
            }
            // 130 ticks, which is past tick 118 of the duel, when the knight can first be hurt.
            TestHost.tick(130); // the blessed knight can be hurt from tick 118 of the duel
            GentlemanKnightEntity knight = near(player, GentlemanKnightEntity.class, k -> true);
            attack.m_22100_(100000.0D);
            // Up to 20 hits, 20 ticks apart, each from 2 blocks away; the loop stops when the
            // first medals arrive.
            for (int i = 0; i < 20 && count(player, MyMod.GENTLEMAN_MEDAL.get()) == 0; i++) {
                player.m_6021_(knight.m_20185_(), knight.m_20186_(), knight.m_20189_() + 2.0D);
                TestHost.tick(20);
                player.m_5706_(knight);
            }
            // Exactly CLEAR_MEDALS, so a clear is paid only once.
            assertEquals(GentlemanRewardService.CLEAR_MEDALS, count(player, MyMod.GENTLEMAN_MEDAL.get()));
            assertTrue(GentlemanCourier.pending(player));
            assertTrue(AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear"));

            // The run's end unlocks the room (ready marks cleared); the party readies again, then leaves home.
            tickUntil(600, () -> !party(player).locked());
            // The unlock clears ready marks, so READY has to be sent again.
            assertFalse(party(player).ready(player.m_20148_()));
            gentleman(GentlemanActionPacket.Action.READY);
            assertTrue(party(player).ready(player.m_20148_()));
            gentleman(GentlemanActionPacket.Action.LEAVE);
            assertNull(party(player));
            assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        } finally {
            attack.m_22100_(baseAttack);
            // Leaves only if a failure stopped the test before LEAVE.
            if (party(player) != null) {
                GentlemanManager.leave(player);
            }
        }
    }

    // The medal opens the medal shop; a click on the stones' slip buys 10 stones for one medal; the lance
    // (10 medals) stays out of reach with nine.
    @Test
    void gentlemanMedalShopSellsForMedals() {
        ServerPlayer player = TestHost.player();
        use(player, new ItemStack(MyMod.GENTLEMAN_MEDAL.get(), 10));
        Screen shop = Minecraft.getInstance().f_91080_;
        assertInstanceOf(GentlemanMedalShopScreen.class, shop);
        // The shop panel is 430 by 232 and centred. On an 854 by 480 screen, for example, left is
        // 212 and top is 124, so the stones' slip is clicked at (412, 294).
        int left = (shop.f_96543_ - 430) / 2;
        int top = (shop.f_96544_ - 232) / 2;
        click(left + 200, top + 170);
        // The stones cost one medal, leaving 10 - 1 = 9.
        assertEquals(9, count(player, MyMod.GENTLEMAN_MEDAL.get()));
        assertEquals(10, count(player, MyMod.MYRIAD_STONE.get()));
        click(left + 200, top + 110);
        // The lance costs 10 medals and only 9 are left, so the count stays 9 and no lance is
        // given.
        assertEquals(9, count(player, MyMod.GENTLEMAN_MEDAL.get()));
        assertEquals(0, count(player, MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
    }

    /** Lays a 21x21 stone floor under the player where there is air; returns what it replaced. */
    private static Map<BlockPos, BlockState> floor(ServerPlayer player) {
        player.m_20256_(Vec3.f_82478_);
        Map<BlockPos, BlockState> replaced = new HashMap<>();
        BlockPos under = player.m_20183_().m_7495_();
        // From -10 to 10 on both axes makes a 21 by 21 square one block below the player.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                BlockPos at = under.m_7918_(x, 0, z);
                // Only air is replaced and recorded, so the floor can be undone by putting the
                // recorded states back.
                if (player.m_9236_().m_8055_(at).m_60795_()) {
                    replaced.put(at, player.m_9236_().m_8055_(at));
                    player.m_9236_().m_7731_(at, Blocks.f_50069_.m_49966_(), 3);
                }
            }
        }
        return replaced;
    }

    /** On: each piece put on by a right-click with it in hand; off: the slots emptied. */
    private static void wearKingsSet(ServerPlayer player, boolean on) {
        // slots and pieces pair up by index; slots is read only when taking the set off.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        Item[] pieces = {MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(),
                MyMod.KINGS_BOOTS.get()};
        for (int i = 0; i < slots.length; i++) {
            if (on) {
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(pieces[i]));
                Minecraft.getInstance().mouseStandIn(1, 1, 0.0D, 0.0D);
                Minecraft.getInstance().mouseStandIn(1, 0, 0.0D, 0.0D);
                TestHost.tick(1);
            } else {
                player.m_8061_(slots[i], ItemStack.f_41583_);
            }
        }
    }

    // The legion command raises a huguan commander; for a King in the full set it grants the Gui Ce army
    // buff and, with an enemy in reach, casts its ultimate (Blink Assault takes the commander's cooldown);
    // taking the set off strips the buff; legion clear dismisses the test legion.
    @Test
    void legionCommanderBuffsTheKingAndCastsItsUltimate() {
        ServerPlayer player = TestHost.player();
        Map<BlockPos, BlockState> floor = floor(player);
        wearKingsSet(player, true);
        List<String> said = TestHost.command("/fantasyweapons legion summon huguan commander");
        assertTrue(said.stream().anyMatch(m -> m.contains("command.fantasyweapons.legion.summoned")), said.toString());
        Skeleton commander = guards(player).get(0);
        assertTrue(LegionManager.isHighRank(commander));
        assertTrue(LegionCommanderUltimateCooldown.isReady(commander));

        Zombie enemy = EntityType.f_20501_.m_20615_(player.m_284548_());
        // The zombie stands 6 blocks along +x from the commander, as the enemy in reach.
        enemy.m_6027_(commander.m_20185_() + 6.0D, commander.m_20186_(), commander.m_20189_());
        player.m_284548_().m_7967_(enemy);
        try {
            TestHost.tick(40);
            assertTrue(player.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
            // The cooldown is spent after the 40 ticks, which shows the ultimate was cast.
            assertFalse(LegionCommanderUltimateCooldown.isReady(commander));

            wearKingsSet(player, false);
            TestHost.tick(10);
            // Within 10 ticks of taking the set off, the buff must be gone.
            assertFalse(player.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
        } finally {
            // Cleanup order: the enemy is removed, the legion is cleared, and then the floor
            // blocks are put back.
            enemy.m_146870_();
            TestHost.command("/fantasyweapons legion clear");
            floor.forEach((at, state) -> player.m_9236_().m_7731_(at, state, 3));
        }
        // Checked after clear, since the guards must be gone once the legion is cleared.
        assertTrue(guards(player).isEmpty());
    }

    // A jinjun commander's Meteor Fall in progress when the server stops is undone before the levels are saved
    // (ServerStoppingEvent), so the commander is not stored riding the temporary horse with its AI off.
    @Test
    void meteorFallIsUndoneBeforeTheServerSaves() {
        ServerPlayer player = TestHost.player();
        Map<BlockPos, BlockState> floor = floor(player);
        wearKingsSet(player, true);
        TestHost.command("/fantasyweapons legion summon jinjun commander");
        Skeleton commander = guards(player).get(0);
        Zombie enemy = EntityType.f_20501_.m_20615_(player.m_284548_());
        enemy.m_21051_(Attributes.f_22276_).m_22100_(40.0D); // a heavy target calls for the ultimate
        enemy.m_6027_(commander.m_20185_() + 6.0D, commander.m_20186_(), commander.m_20189_());
        player.m_284548_().m_7967_(enemy);
        try {
            // Started directly rather than waiting for the commander to choose it.
            assertTrue(MeteorFallHandler.tryStart(player, commander));
            TestHost.tick(10);
            // Ten ticks in, the commander is riding, so the stop hits a fall that is in progress.
            assertTrue(commander.m_20159_());
            // The stopping event is posted by hand, as the server would post it before saving.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(TestHost.server()));
            assertFalse(MeteorFallHandler.isActive(commander));
            // The commander must be off the horse, and the flag checked after this must be
            // cleared.
            assertFalse(commander.m_20159_());
            assertFalse(commander.m_21525_());
        } finally {
            enemy.m_146870_();
            wearKingsSet(player, false);
            TestHost.command("/fantasyweapons legion clear");
            floor.forEach((at, state) -> player.m_9236_().m_7731_(at, state, 3));
        }
    }

    // The army standard opens its screen; its summon button raises the bearer's legion, dismiss removes it.
    @Test
    void armyStandardSummonsAndDismissesTheLegion() {
        ServerPlayer player = TestHost.player();
        player.m_150109_().m_6836_(9, new ItemStack(MyMod.BLAZING_SUN.get()));
        use(player, new ItemStack(MyMod.ARMY_STANDARD.get()));
        Screen screen = Minecraft.getInstance().f_91080_;
        assertInstanceOf(ArmyStandardScreen.class, screen);

        // The first button's centre is at half height -10 + 10, which is the middle of the screen.
        click(screen.f_96543_ / 2.0D, screen.f_96544_ / 2.0D - 10 + 10);
        List<Skeleton> raised = guards(player);
        assertEquals(1, raised.size());
        // The legion raised in this setup is expected to be jinjun.
        assertEquals("jinjun", raised.get(0).getPersistentData().m_128461_("LegionType"));
        UUID legion = PlayerDataAccess.get(player).resolve().map(PlayerData::getArmyStandardLegionId).orElse(null);
        // The legion id stored for the player must match the id tagged on the raised skeleton.
        assertEquals(raised.get(0).getPersistentData().m_128342_("fantasyweapons:legion_id"), legion);
        assertTrue(player.m_36335_().m_41519_(MyMod.ARMY_STANDARD.get()));

        // Dismiss through the screen's last button (cooldown shown, summon buttons greyed out).
        player.m_36335_().m_41527_(MyMod.ARMY_STANDARD.get());
        use(player, player.m_21205_());
        screen = Minecraft.getInstance().f_91080_;
        // The third button is 2 * 24 below the first. On a 480-high screen, for example, that is
        // 240 - 10 + 48 + 10 = 288.
        click(screen.f_96543_ / 2.0D, screen.f_96544_ / 2.0D - 10 + 2 * 24 + 10);
        assertTrue(guards(player).isEmpty());
        assertNull(PlayerDataAccess.get(player).resolve().map(PlayerData::getArmyStandardLegionId).orElse(null));
        // The stored cooldown is reset so a later test can use the standard straight away.
        PlayerDataAccess.update(player, d -> d.setArmyStandardCooldownUntil(0L), true);
    }
}
