/*
 * Drives the mod's armour sets, shields and relics through a running server and client: each test
 * equips a player, spawns still mobs, ticks the level and then checks health, effects, attributes,
 * persistent tags and advancements. A lowest-priority hurt listener, registered once, records the
 * final amount for whichever entity watch last named, so damage formulas can be checked after the
 * mod's own listeners. Tests share the host player, so cleanUp discards spawned entities, removes
 * players joined through fresh and resets the host. Tests that change tags, advancements or
 * capability data undo those themselves.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.Azure.AzureGodformEffectHandler;
import com.example.mymod.Silence.SilenceShieldItem;
import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.baoshi.BaoshiBodyCodec;
import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiProgressHandler;
import com.example.mymod.baoshi.BaoshiProgressPacket;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.charm.client.GuardianCharmCatalysisScreen;
import com.example.mymod.client.ClientStasisData;
import com.example.mymod.cloak.PhantomCloakHandler;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.shield.TimeShieldHandler;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.yukong.YukongAirStepManager;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
/** The armour sets, shields and carried relics, worn, hit and used by a player in the level. */
class ArmourJobsTest {
    /** What LivingHurtEvent leaves for the player once every listener has had its say. */
    private static float hurtAfterListeners = -1.0F;
    /**
     * Entity whose hurt amount the listener records; set to null before each test so no earlier
     * hit is captured.
     */
    private static LivingEntity watched;
    /**
     * Every entity a test spawns, plus mobs it collects such as the punishment squad or decoys, so
     * cleanUp can discard them.
     */
    private static final List<Entity> SPAWNED = new ArrayList<>();
    /**
     * Players joined through fresh; cleanUp removes each one from the server's player list.
     */
    private static final List<ServerPlayer> FRESH = new ArrayList<>();
    /**
     * Block states that setFloor replaced, keyed by position, so unfloor can put them back.
     */
    private static final Map<BlockPos, BlockState> FLOOR = new HashMap<>();

    /**
     * Centre of the spawn block at its height; reset moves the host player here, and the fall and
     * stride checks measure from it.
     */
    private static Vec3 home;

    @BeforeAll
    static void listen() {
        // The level's spawn, where every joining player appears.
        BlockPos spawn = TestHost.player().m_284548_().m_220360_();
        // The 0.5 offsets centre the point on the block, e.g. a spawn at 10, 64, -3 gives 10.5,
        // 64, -2.5.
        home = new Vec3(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D);
        // Laid once, before any test, so every test's player stands on solid blocks.
        setFloor(Blocks.f_50069_);
        // LOWEST priority runs this after the mod's listeners, and false means it never sees a
        // cancelled event, so hurtAfterListeners stays -1 when a hit is cancelled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, event -> {
            if (event.getEntity() == watched) {
                hurtAfterListeners = event.getAmount();
            }
        });
    }

    @AfterAll
    static void unfloor() {
        // Each saved state goes back to its position once every test is done.
        FLOOR.forEach((pos, state) -> TestHost.player().m_284548_().m_7731_(pos, state, 3));
        FLOOR.clear();
    }

    /** A stone floor under the spawn, so players stand while ticks pass; what was there comes back after. */
    private static void setFloor(Block block) {
        // The block under home; the loops cover a 17 by 17 square, from -8 to +8 on x and z around
        // it.
        BlockPos below = BlockPos.m_274446_(home).m_7495_();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                BlockPos pos = below.m_7918_(x, 0, z);
                // The old state is saved before it is overwritten, so unfloor can restore it.
                FLOOR.put(pos, TestHost.player().m_284548_().m_8055_(pos));
                TestHost.player().m_284548_().m_7731_(pos, block.m_49966_(), 3);
            }
        }
    }

    @BeforeEach
    void start() {
        // Clears the watched entity and resets the sentinel before the test runs.
        watch(null);
        // Reset here as well as after each test, so the first test begins from the same state as
        // the rest.
        reset(TestHost.player());
    }

    @AfterEach
    void cleanUp() {
        // Removes each entity a test spawned or collected.
        for (Entity entity : SPAWNED) {
            entity.m_146870_();
        }
        SPAWNED.clear();
        for (ServerPlayer player : FRESH) {
            // Players joined through fresh leave the server again.
            TestHost.server().m_6846_().m_11286_(player);
        }
        FRESH.clear();
        reset(TestHost.player());
        // One tick lets the removals and the reset take effect before the next test.
        TestHost.tick(1);
    }

    /**
     * Empties the inventory, clears effects, refills health to the maximum and food to 20, then
     * puts the player at home with no motion.
     */
    private static void reset(ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_20260_(false);
        player.m_5810_();
        // Zeroed here and before every hit in hurt, so no hit is held back by one taken just
        // before.
        player.f_19802_ = 0;
        player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        player.m_20256_(Vec3.f_82478_);
    }

    private static ServerPlayer fresh(String name) {
        // Joins a player under the given name; it is kept in FRESH so cleanUp removes it.
        ServerPlayer player = TestHost.server().m_6846_().joinStandInPlayer(name);
        FRESH.add(player);
        return player;
    }

    /** Each piece put on by a right-click with it in hand; a null piece's slot is emptied. */
    private static void wear(ServerPlayer player, Item head, Item chest, Item legs, Item feet) {
        // Slots and pieces share an index, in the order of the parameters: head, chest, legs,
        // feet.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        Item[] pieces = {head, chest, legs, feet};
        for (int i = 0; i < slots.length; i++) {
            if (pieces[i] == null) {
                // A null piece empties its slot directly instead of using a right-click.
                player.m_8061_(slots[i], ItemStack.f_41583_);
            } else {
                rightClick(player, pieces[i]);
            }
        }
        // One tick after all four pieces, so checks on the set see every piece in place.
        TestHost.tick(1);
    }

    /** A right-click with the item in hand: the client's use key, or for a player with no client here the use it sends. */
    private static void rightClick(ServerPlayer player, Item item) {
        // The item replaces whatever is in the main hand.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        // Only the host player has a client here, so its right-click goes through the mouse; any
        // other player uses the item on the server directly.
        if (player == TestHost.player()) {
            holdUse(true);
            holdUse(false);
            // A tick lets the click reach the server.
            TestHost.tick(1);
        } else {
            use(player, InteractionHand.MAIN_HAND);
        }
    }

    /** A still mob beside the player, discarded after the test. */
    private static <T extends Entity> T spawn(EntityType<T> type, ServerPlayer near, double dx) {
        T entity = type.m_20615_(near.m_284548_());
        // dx moves the entity along x only; it keeps the player's height and z, with zero
        // rotation.
        entity.m_7678_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_(), 0.0F, 0.0F);
        entity.m_20242_(true);
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }
        near.m_284548_().m_7967_(entity);
        // Kept for cleanUp, which discards it after the test.
        SPAWNED.add(entity);
        return entity;
    }

    private static void watch(LivingEntity entity) {
        watched = entity;
        // -1 marks that no hurt has been recorded for the newly watched entity.
        hurtAfterListeners = -1.0F;
    }

    private static boolean hurt(ServerPlayer player, LivingEntity attacker, float amount) {
        player.f_19802_ = 0;
        watch(player);
        // Returns whether the hit was taken; false when a listener cancelled it, which the dodge
        // and filter checks count on.
        return player.m_6469_(player.m_269291_().m_269333_(attacker), amount);
    }

    // ---- King's regalia

    @Test
    void kingsRegaliaPiecesScaleWithConqueredAndGuardTheKing() {
        ServerPlayer king = TestHost.player();
        wear(king, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(),
                MyMod.KINGS_BOOTS.get());
        // Two mobs within range, one on each side, so the chestplate should count two layers.
        spawn(EntityType.f_20529_, king, 3.0D);
        spawn(EntityType.f_20529_, king, -3.0D);
        TestHost.tick(20);

        CompoundTag data = king.getPersistentData();
        // Two mobs give 2 layers; the boots' fall reduction reads 10 and the attack modifier 1.0.
        assertEquals(2, data.m_128451_("KingChestDR"));
        assertEquals(10, data.m_128451_("KingBootsFallDR"));
        assertEquals(1.0D, king.m_21051_(Attributes.f_22281_).m_22111_(
                UUID.fromString("c1d2e3f4-a5b6-4789-abcd-333333333333")).m_22218_());
        assertTrue(king.m_21023_(MobEffects.f_19606_), "leggings give resistance");

        LivingEntity zombie = spawn(EntityType.f_20501_, king, 1.0D);
        hurt(king, zombie, 10.0F);
        // 10% plus 1% per layer: with 2 layers 12% comes off, so 10 becomes 8.8.
        assertEquals(10.0F * 0.88F, hurtAfterListeners, 1.0E-4F, "chestplate: 10% + 1% per layer");

        // Off goes the crown: nothing is conquered any more, and every piece's bonus drops.
        king.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        // Twenty ticks for the pieces to recount; with the crown gone the tag stays but drops to
        // 0.
        TestHost.tick(20);
        assertEquals(0, data.m_128451_("KingChestDR"));
        wear(king, null, null, null, null);
        TestHost.tick(20);
        // With every piece off the tag is removed entirely, not just zeroed.
        assertFalse(data.m_128441_("KingChestDR"));
        // The armour modifier added by the set is gone as well.
        assertNull(king.m_21051_(Attributes.f_22284_).m_22111_(
                UUID.fromString("a1b2c3d4-e5f6-4789-abcd-111111111111")));
    }

    @Test
    void netherSubjectsSpareTheFullSetUntilTheKingStrikesOne() {
        ServerPlayer king = TestHost.player();
        wear(king, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(),
                MyMod.KINGS_BOOTS.get());
        Mob brute = spawn(EntityType.f_20512_, king, 2.0D);
        // With the full set on, the Nether mob's target stays null after being set to the King.
        brute.m_6710_(king);
        assertNull(brute.m_5448_(), "a Nether subject can't target the King");

        ServerLevel level = king.m_284548_();
        // Mobs within 16 blocks are counted before the strike, so the squad is measured as the
        // difference.
        int before = level.m_45976_(Mob.class, king.m_20191_().m_82400_(16.0D)).size();
        king.m_5706_(brute);
        List<Mob> around = level.m_45976_(Mob.class, king.m_20191_().m_82400_(16.0D));
        // Every mob in range goes to SPAWNED, squad included, so cleanUp discards them.
        SPAWNED.addAll(around);
        assertEquals(before + 4, around.size(), "the punishment squad answers");
        assertTrue(around.stream().filter(m -> m != brute).allMatch(m -> m.m_5448_() == king));
        // The broken-peace time lies ahead of the level's current game time.
        assertTrue(king.getPersistentData().m_128454_("mymod:nether_peace_broken_until") > level.m_46467_());

        brute.m_6710_(king);
        assertEquals(king, brute.m_5448_(), "peace is broken");
        // Removed so the host player carries no broken peace into later tests.
        king.getPersistentData().m_128473_("mymod:nether_peace_broken_until");
    }

    // ---- Kingdom Iron Guard

    @Test
    void ironGuardHoldsTheLineAndShrugsOffFire() {
        ServerPlayer guard = TestHost.player();
        wear(guard, MyMod.KINGDOM_IRON_GUARD_HELMET.get(), MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get(),
                MyMod.KINGDOM_IRON_GUARD_LEGGINGS.get(), MyMod.KINGDOM_IRON_GUARD_BOOTS.get());
        LivingEntity zombie = spawn(EntityType.f_20501_, guard, 1.0D);
        hurt(guard, zombie, 10.0F);
        // Standing, the blow passes unchanged: 10 stays 10.
        assertEquals(10.0F, hurtAfterListeners, 1.0E-4F, "standing, no stance");

        Minecraft mc = Minecraft.getInstance();
        UUID stance = UUID.fromString("8504ef0b-e7d8-4ba3-bbfa-0eb099295910");
        // The key reaches the server a tick later, and the handler looks every 10 ticks.
        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
        TestHost.tick(11);
        assertEquals(Pose.CROUCHING, guard.m_20089_(), "the sneak key crouches");
        // The stance shows as a knockback modifier under this id.
        assertNotNull(guard.m_21051_(Attributes.f_22278_).m_22111_(stance), "stance knockback");
        hurt(guard, zombie, 10.0F);
        // Crouching cuts 15%: 10 becomes 8.5.
        assertEquals(8.5F, hurtAfterListeners, 1.0E-4F);

        guard.f_19802_ = 0;
        watch(guard);
        // A source with no attacker; the stance's 0.85 and the set's 0.30 multiply, so 10 becomes
        // 2.55.
        guard.m_6469_(guard.m_269291_().m_269387_(), 10.0F);
        assertEquals(10.0F * 0.85F * 0.30F, hurtAfterListeners, 1.0E-4F, "four pieces against fire");

        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        // Eleven ticks after release, as for the press, before the pose and stance are read.
        TestHost.tick(11);
        assertEquals(Pose.STANDING, guard.m_20089_());
        assertNull(guard.m_21051_(Attributes.f_22278_).m_22111_(stance), "up again, no stance");

        // A shield raised in the off hand holds the line too, until the use key is let go.
        guard.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
        TestHost.tick(1);
        holdUse(true);
        TestHost.tick(11);
        assertTrue(guard.m_6117_(), "shield raised");
        assertNotNull(guard.m_21051_(Attributes.f_22278_).m_22111_(stance), "shield stance");
        holdUse(false);
        TestHost.tick(11);
        assertFalse(guard.m_6117_(), "lowered on release");
        // Checked on the client player too, so both sides agree the shield is down.
        assertFalse(mc.f_91074_.m_6117_(), "lowered on the client too");
        assertNull(guard.m_21051_(Attributes.f_22278_).m_22111_(stance));
        guard.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        // Off hand and armour are emptied so the host player wears nothing into the next test.
        wear(guard, null, null, null, null);
    }

    // ---- Stasis

    @Test
    void stasisShieldAbsorbsBreaksAndReshapes() {
        ServerPlayer player = TestHost.player();
        wear(player, MyMod.STASIS_CROWN.get(), MyMod.STASIS_CHESTPLATE.get(), MyMod.STASIS_LEGGINGS.get(),
                MyMod.STASIS_BOOTS.get());
        CompoundTag data = player.getPersistentData();
        // The max is set as soon as the set is on, before the shield has filled.
        assertEquals(100.0F, data.m_128457_(StasisArmorHandler.NBT_STASIS_MAX));
        TestHost.tick(150); // put on piece by piece, the shield reshapes up to the full set's max
        // One more tick for the update to reach the client's HUD data.
        TestHost.tick(1);
        assertEquals(100.0F, ClientStasisData.getMaxStasis(), "the HUD hears of it");

        LivingEntity zombie = spawn(EntityType.f_20501_, player, 1.0D);
        hurt(player, zombie, 10.0F);
        // Above 70% the shield takes 90%: of 10, 9 goes to the shield and 1 gets through.
        assertEquals(1.0F, hurtAfterListeners, 1.0E-4F, "90% goes to the shield above 70%");
        // 100 − 9 leaves 91.
        assertEquals(91.0F, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1.0E-4F);

        // 105 exceeds the 91 left, so the shield empties, breaks and lets 14 through.
        hurt(player, zombie, 105.0F);
        assertEquals(0.0F, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT));
        assertEquals(240, data.m_128451_(StasisArmorHandler.NBT_STASIS_BROKEN_TIMER));
        assertEquals(105.0F - 91.0F, hurtAfterListeners, 1.0E-3F, "what the shield couldn't hold spills over");
        // The player survives the 14 that spilled over.
        assertTrue(player.m_6084_());
        assertTrue(player.m_21023_(MobEffects.f_19617_), "a full set's break brings regeneration");
        assertTrue(data.m_128471_(StasisArmorHandler.NBT_STASIS_FIRST_HIT_PROT));

        // Health is refilled so the next check is about the first-hit cut alone: 10 × 0.2 = 2.
        player.m_21153_(player.m_21233_());
        hurt(player, zombie, 10.0F);
        assertEquals(2.0F, hurtAfterListeners, 1.0E-4F, "the first hit after a break is cut to 20%");
        TestHost.tick(1);
        assertTrue(ClientStasisData.getBrokenTimerTicks() > 0);

        // 240 ticks wait out the broken timer.
        TestHost.tick(240);
        assertEquals(100.0F, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), "whole again after the break");

        assertTrue(done(player, "drawing_a_prison") && done(player, "knock_of_reality"));

        wear(player, null, null, null, null);
        revoke(player, "drawing_a_prison");
        revoke(player, "knock_of_reality");
        // Every Stasis tag is removed, so later tests on the host player start with no shield.
        for (String key : new String[] {StasisArmorHandler.NBT_STASIS_CURRENT, StasisArmorHandler.NBT_STASIS_MAX,
                StasisArmorHandler.NBT_STASIS_BROKEN_TIMER, StasisArmorHandler.NBT_STASIS_OOC_TIMER,
                StasisArmorHandler.NBT_STASIS_FIRST_HIT_PROT}) {
            data.m_128473_(key);
        }
    }

    // ---- Divine set and apotheosis

    @Test
    void divineSetMakesAGodAndTheApotheosisPathShapesIt() {
        // A newly joined player, so the godform's effects never touch the host player.
        ServerPlayer god = fresh("DivineGod");
        wear(god, MyMod.WATCHER_HELMET.get(), MyMod.AZURE_COMMAND_CHESTPLATE.get(), MyMod.WHITE_ASH.get(),
                MyMod.DIVINE_BOOTS.get());
        assertTrue(GodformHandler.isGodified(god));
        // The chestplate carries an Unbreakable flag while its wearer is a god.
        assertTrue(god.m_6844_(EquipmentSlot.CHEST).m_41783_().m_128471_("Unbreakable"));

        LivingEntity zombie = spawn(EntityType.f_20501_, god, 1.0D);
        // The Watcher's crumbling layers (grown on a random roll) swallow some hits whole; of the
        // first one that lands, a god takes a fifth, at most 5.
        watch(god);
        // Up to 100 tries: the value stays -1 while a layer cancels the hit, and health is
        // refilled each time so no try kills.
        for (int i = 0; i < 100 && hurtAfterListeners < 0.0F; i++) {
            god.m_21153_(god.m_21233_());
            hurt(god, zombie, 40.0F);
        }
        // A fifth of 40 is 8, capped at 5.
        assertEquals(5.0F, hurtAfterListeners, 1.0E-4F);

        god.m_21153_(10.0F);
        TestHost.tick(20);
        // From 10 health, 20 ticks must bring at least 12.
        assertTrue(god.m_21223_() >= 12.0F, "godform heals 2 every 20 ticks");

        AdvancementHelper.awardAdvancement(god, "apotheosis_path_divine");
        god.m_36324_().m_38705_(3);
        TestHost.tick(1);
        // Food set to 3 is back to 20 after one tick.
        assertEquals(20, god.m_36324_().m_38702_(), "path 4 keeps the god fed");

        AdvancementHelper.awardAdvancement(god, "apotheosis_path_rejects");
        TestHost.tick(1);
        assertNotNull(god.m_21051_(Attributes.f_22278_).m_22111_(
                UUID.fromString("123e4567-e89b-12d3-a654-426614174111")), "path 3 (first in rank): knockback immunity");

        god.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        // Taking off the boots ends the godform within a tick.
        TestHost.tick(1);
        assertFalse(GodformHandler.isGodified(god));
        assertFalse(god.m_6844_(EquipmentSlot.CHEST).m_41783_().m_128441_("Unbreakable"), "unbreakable only while a god");
        // The knockback modifier is gone a tick later, hence the second tick.
        TestHost.tick(1);
        assertNull(god.m_21051_(Attributes.f_22278_).m_22111_(
                UUID.fromString("123e4567-e89b-12d3-a654-426614174111")));
    }

    @Test
    void azureCleansingChainEndsWhenOnlyTwoMonstersStand() {
        ServerPlayer god = fresh("AzureGod");
        wear(god, MyMod.WATCHER_HELMET.get(), MyMod.AZURE_COMMAND_CHESTPLATE.get(), MyMod.WHITE_ASH.get(),
                MyMod.DIVINE_BOOTS.get());
        // The two mobs stand 4 and 10 blocks out, 6 apart.
        LivingEntity first = spawn(EntityType.f_20501_, god, 4.0D);
        LivingEntity second = spawn(EntityType.f_20501_, god, 10.0D);
        // Only the cooldown may end the chain: the bolts do not kill and the knockback does not carry out of range.
        first.m_20331_(true);
        second.m_20331_(true);
        TestHost.tick(100); // a pair never chained counts as chained at tick 0
        AzureGodformEffectHandler.applyCleansingChain(first, god); // marks the second
        // 121 ticks cover the hops at 60 and 120, with a tick to spare.
        for (int i = 1; i <= 121; i++) {
            for (LivingEntity mob : List.of(first, second)) {
                // Each tick both mobs are put back at their offsets and stilled.
                mob.m_6021_(mob == first ? god.m_20185_() + 4.0D : god.m_20185_() + 10.0D, god.m_20186_(), god.m_20189_());
                mob.m_20256_(Vec3.f_82478_);
            }
            TestHost.tick(1);
            if (i == 60) {
                assertTrue(first.m_21023_(MobEffects.f_19620_), "the second is struck and the chain hops to the first");
            }
        }
        // The first is struck at 120; the second, struck at 60, is still on its 100-tick cooldown.
        assertFalse(second.m_21023_(MobEffects.f_19620_), "the chain ends instead of bouncing back");
    }

    @Test
    void divinePiecesWornAloneGuardTheirWearer() {
        ServerPlayer player = TestHost.player();
        wear(player, null, null, MyMod.WHITE_ASH.get(), MyMod.DIVINE_BOOTS.get());
        // Fire two blocks along x, inside the three-block radius.
        BlockPos fire = player.m_20183_().m_7918_(2, 0, 0);
        player.m_284548_().m_7731_(fire, Blocks.f_50083_.m_49966_(), 3);
        TestHost.tick(1);
        assertTrue(player.m_21023_(MobEffects.f_19607_), "White Ash: fire resistance");
        assertTrue(player.m_284548_().m_8055_(fire).m_60795_(), "and fire within 3 blocks is put out");

        // A 12-block drop onto the floor: Divine boots take the fall whole (without them it costs 8 health).
        player.m_6021_(home.f_82479_, home.f_82480_ + 12.0D, home.f_82481_);
        TestHost.tick(1);
        // Ticks until the player is on the ground, at most 60 more.
        for (int i = 0; i < 60 && !player.m_20096_(); i++) {
            TestHost.tick(1);
        }
        // Landed exactly on the floor's top.
        assertEquals(home.f_82480_, player.m_20186_(), 1.0E-6D, "landed");
        assertEquals(player.m_21233_(), player.m_21223_(), "Divine boots: no fall damage");
        assertFalse(GodformHandler.isGodified(player), "two pieces are no godform");
    }

    // ---- Starlight

    @Test
    void starlightCountsPiecesToItsAdvancementAndDodges() {
        ServerPlayer star = fresh("StarlightWearer");
        wear(star, MyMod.STARLIGHT_CROWN.get(), MyMod.STARLIGHT_CHESTPLATE.get(), MyMod.STARLIGHT_LEGGINGS.get(), null);
        assertFalse(done(star, "starlight_full"), "three pieces are not the set");
        // The fourth piece completes the set; the advancement follows one tick later.
        rightClick(star, MyMod.STARLIGHT_BOOTS.get());
        TestHost.tick(1);
        assertTrue(done(star, "starlight_full"));

        // Four pieces slip 20% of blows from an attacker: over 200 blows some land and some don't
        // (either extreme has odds below 1e-19).
        LivingEntity zombie = spawn(EntityType.f_20501_, star, 1.0D);
        int dodged = 0;
        // Each blow deals 1 with health refilled, so no landed blow kills; a false return from
        // hurt counts as a dodge.
        for (int i = 0; i < 200; i++) {
            star.m_21153_(star.m_21233_());
            if (!hurt(star, zombie, 1.0F)) {
                dodged++;
            }
        }
        assertTrue(dodged > 0 && dodged < 200, "dodged " + dodged);
        star.m_21153_(star.m_21233_());
        star.f_19802_ = 0;
        // A source with no attacker is taken every time.
        assertTrue(star.m_6469_(star.m_269291_().m_269425_(), 1.0F), "no attacker, no dodge");
    }

    // ---- Baoshi body (bao progress; the form itself is entered through a Mixin hook)

    @Test
    void baoshiBodyGathersBaoWhileWorn() {
        ServerPlayer player = TestHost.player();
        wear(player, null, MyMod.BAOSHI_BODY.get(), null, null);
        // 120 ticks of wear give 1 bao, consistent with 12000 ticks for 107.
        TestHost.tick(120);
        CompoundTag body = player.getPersistentData().m_128469_(BaoshiProgressHandler.DATA);
        assertEquals(1, BaoshiBodyCodec.decode(body).bao(), "12000 ticks fill 107 bao");
        assertEquals(1, BaoshiProgressPacket.clientBao(), "the client's HUD reads it");

        wear(player, null, null, null, null);
        TestHost.tick(1);
        // -1 on the client means no HUD is shown.
        assertEquals(-1, BaoshiProgressPacket.clientBao(), "off comes the HUD");
        // The bao tag is removed so later tests start with an empty body.
        player.getPersistentData().m_128473_(BaoshiProgressHandler.DATA);
    }

    @Test
    void baoshiFormResetsForADungeonRetryAfterItCollapses() {
        ServerPlayer player = TestHost.player();
        wear(player, null, MyMod.BAOSHI_BODY.get(), null, null);
        BaoshiBodyState full = new BaoshiBodyState();
        // A state filled by PASSIVE_FILL_TICKS of passive gain is written into the tag, so the
        // login handler loads a full body.
        full.accumulatePassive(BaoshiBodyState.PASSIVE_FILL_TICKS);
        player.getPersistentData().m_128365_(BaoshiProgressHandler.DATA, BaoshiBodyCodec.encode(full));
        // The login handler is called directly with a new event, so it reads the tag just written.
        BaoshiProgressHandler.login(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        LivingEntity zombie = spawn(EntityType.f_20501_, player, 2.0D);
        // A hit taken at 107 bao enters the form (the damage mixin reports it on the real host).
        BaoshiProgressHandler.finalDamage(player, player.m_269291_().m_269333_(zombie), 1.0F);
        // Sixty-one ticks for the form to manifest.
        TestHost.tick(61);
        assertTrue(BaoshiRuntime.active(player), "manifested");
        // An effect on the player, so the collapse has one to snapshot.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
        // A lethal blow to the form (the mixin's final-damage hook) collapses it and snapshots effects.
        BaoshiLifeBridge.finalDamage(player, player.m_269291_().m_269333_(zombie), 500.0F);
        BaoshiRuntime.resetForDungeonRetry(player);
        assertFalse(BaoshiRuntime.active(player), "a dungeon retry returns the body");
        wear(player, null, null, null, null);
        // Tag removed so the host player leaves with no body state.
        player.getPersistentData().m_128473_(BaoshiProgressHandler.DATA);
    }

    // ---- Yukong boots

    @Test
    void yukongBootsTakeAnAirStepOnASecondJumpPress() {
        ServerPlayer player = TestHost.player();
        wear(player, null, null, null, MyMod.YUKONG_BOOTS.get());
        Minecraft mc = Minecraft.getInstance();
        mc.keyStandIn(GLFW.GLFW_KEY_SPACE, 1, 0);
        TestHost.tick(2);
        mc.keyStandIn(GLFW.GLFW_KEY_SPACE, 0, 0);
        TestHost.tick(1);
        // A press from the ground starts no sequence.
        assertFalse(YukongAirStepManager.isSequenceActive(player), "not from the ground");

        // Six blocks up, then 3 ticks so the player is falling and off the ground.
        player.m_6021_(home.f_82479_, home.f_82480_ + 6.0D, home.f_82481_);
        TestHost.tick(3);
        assertFalse(player.m_20096_());
        mc.keyStandIn(GLFW.GLFW_KEY_SPACE, 1, 0);
        TestHost.tick(1);
        assertTrue(YukongAirStepManager.isCharging(player), "a press in the air charges");
        assertTrue(player.m_20184_().f_82480_ > 0.0D || player.m_20186_() > home.f_82480_ + 5.0D, "and lifts");

        // Twelve more ticks with the key held end the charge and start the strides.
        TestHost.tick(12);
        assertTrue(YukongAirStepManager.isSequenceActive(player));
        assertFalse(YukongAirStepManager.isCharging(player), "held through the charge: the strides");
        mc.keyStandIn(GLFW.GLFW_KEY_SPACE, 0, 0);
        // Up to 100 ticks for the strides to finish.
        for (int i = 0; i < 100 && YukongAirStepManager.isSequenceActive(player); i++) {
            TestHost.tick(1);
        }
        assertFalse(YukongAirStepManager.isSequenceActive(player), "three strides, then spent");
        // Horizontal distance from home must exceed 3 blocks.
        assertTrue(Math.hypot(player.m_20185_() - home.f_82479_, player.m_20189_() - home.f_82481_) > 3.0D,
                "the strides carry the player along");
        player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        // Put back on the floor, stilled and ticked, so the player is left standing.
        TestHost.tick(3);
        assertTrue(player.m_6084_());
    }

    // ---- Adventurer armour and Mama's bag

    @Test
    void adventurerPiecesAndMamasBag() {
        ServerPlayer player = TestHost.player();
        wear(player, MyMod.BERSERKER_HELMET.get(), null, MyMod.ZHOU_SHUREN_LEGGINGS.get(), null);
        LivingEntity zombie = spawn(EntityType.f_20501_, player, 1.0D);
        float health = player.m_21223_();
        player.f_19802_ = 0;
        // 8 from a source with no attacker: the leggings pay half in food, so health falls by 4
        // and food from 20 to 16.
        player.m_6469_(player.m_269291_().m_269425_(), 8.0F);
        assertEquals(health - 4.0F, player.m_21223_(), 1.0E-4F, "Zhou Shuren pays half in food");
        assertEquals(16, player.m_36324_().m_38702_());

        // Berserker: below half health the wearer's own blows land 30% harder.
        player.m_21153_(5.0F);
        watch(zombie);
        // The player's blow on the zombie at 5 health, below half of 20: 4 × 1.3 = 5.2.
        zombie.m_6469_(zombie.m_269291_().m_269075_(player), 4.0F);
        assertEquals(5.2F, hurtAfterListeners, 1.0E-4F);

        // Mama's bag feeds a hungry carrier once, then waits out its cooldown.
        player.m_150109_().m_36054_(new ItemStack(MyMod.MAMAS_DRY_FOOD_BAG.get()));
        // Food 6 triggers the bag: after a tick it reads 12 and the bag is on cooldown.
        player.m_36324_().m_38705_(6);
        TestHost.tick(1);
        assertEquals(12, player.m_36324_().m_38702_());
        assertTrue(player.m_36335_().m_41519_(MyMod.MAMAS_DRY_FOOD_BAG.get()));
        // Food 2 a tick later stays 2 while the bag cools down.
        player.m_36324_().m_38705_(2);
        TestHost.tick(1);
        assertEquals(2, player.m_36324_().m_38702_(), "one meal per 1200 ticks");
        // Cooldown and hunger-fraction tag are cleared so later tests see neither.
        player.m_36335_().m_41527_(MyMod.MAMAS_DRY_FOOD_BAG.get());
        player.getPersistentData().m_128473_("fantasyweapons:zhou_shuren_hunger_fraction");
    }

    // ---- Guardian Charm

    @Test
    void guardianCharmBindsResurgesAndIsCatalysed() {
        ServerPlayer player = TestHost.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.GUARDIAN_CHARM.get()));
        // Used on the server with no client input; the charm binds and sends its activation
        // message.
        use(player, InteractionHand.MAIN_HAND);
        assertTrue(GuardianCharmHandler.isActive(player));
        assertTrue(said(player, "message.fantasyweapons.guardian_charm.activated"));

        LivingEntity zombie = spawn(EntityType.f_20501_, player, 1.0D);
        // 100 would kill; resurgence cancels it and spends the binding.
        hurt(player, zombie, 100.0F);
        assertTrue(player.m_6084_(), "resurgence cancels the lethal blow");
        assertFalse(GuardianCharmHandler.isActive(player), "and spends the binding");

        // On cooldown, a use opens the catalysis screen; confirming pays experience for the time left.
        use(player, InteractionHand.MAIN_HAND);
        // A tick for the screen to open on the client.
        TestHost.tick(1);
        Minecraft mc = Minecraft.getInstance();
        assertInstanceOf(GuardianCharmCatalysisScreen.class, mc.f_91080_);
        // 5000 experience to pay the catalysis from.
        player.m_6756_(5000);
        TestHost.tick(2);
        // The screen is 286 by 190 and centred, e.g. a 854 by 480 window gives left 284 and top
        // 145; the click lands 40, 160 inside it.
        int left = (mc.f_91080_.f_96543_ - 286) / 2;
        int top = (mc.f_91080_.f_96544_ - 190) / 2;
        mc.mouseStandIn(0, 1, left + 40, top + 160);
        mc.mouseStandIn(0, 0, left + 40, top + 160);
        TestHost.tick(1);
        assertTrue(GuardianCharmHandler.isActive(player), "catalysed and bound again");
        // 1200 experience was taken for the time left.
        assertEquals(5000 - 1200, player.f_36079_);

        mc.m_91152_(null);
        player.m_150109_().m_6211_();
        // Charm state is cleared and synced, and experience fields zeroed, so the host player
        // leaves with none of it.
        PlayerDataAccess.update(player,
                PlayerData::clearGuardianCharm, true);
        player.f_36079_ = 0;
        player.f_36078_ = 0;
        player.f_36080_ = 0.0F;
    }

    private static Advancement advancement(String path) {
        // Looks the advancement up by its path in the fantasyweapons namespace.
        return TestHost.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", path));
    }

    private static boolean done(ServerPlayer player, String path) {
        // Whether the player's progress on the advancement counts as done.
        return player.m_8960_().m_135996_(advancement(path)).m_8193_();
    }

    /** Takes back an advancement the test earned, so the world is left as found. */
    private static void revoke(ServerPlayer player, String path) {
        player.m_8960_().progressStandIn().remove(advancement(path));
    }

    private static void use(ServerPlayer player, InteractionHand hand) {
        // Uses the item in the hand through the player's game-mode handler on the server.
        player.f_8941_.m_6261_(player, player.m_284548_(), player.m_21120_(hand), hand);
    }

    private static boolean said(ServerPlayer player, String text) {
        // True when any received message's text contains the given string.
        return player.standInMessages.stream().anyMatch(c -> c.getString().contains(text));
    }

    // ---- Time Shield

    @Test
    void timeShieldRewindsALethalBlowAndRepaysTheAggressor() {
        ServerPlayer player = fresh("KersainHolder");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.TIME_SHIELD.get()));
        LivingEntity zombie = spawn(EntityType.f_20501_, player, 1.0D);
        // 30 is more than the player's health; the rewind leaves 1.
        hurt(player, zombie, 30.0F);
        assertEquals(1.0F, player.m_21223_(), 1.0E-4F, "the rewind leaves one health");
        CompoundTag kersain = player.getPersistentData().m_128469_("fantasyweapons:kersain");
        assertTrue(kersain.m_128471_("active"));
        long now = TestHost.server().m_129783_().m_46467_();
        // Causality lasts 1200 ticks from the server level's game time.
        assertEquals(now + 1200L, kersain.m_128454_("causality_until"));

        float zombieHealth = zombie.m_21223_();
        TestHost.tick(6);
        assertTrue(player.m_21223_() > 1.0F, "health returns");
        assertTrue(zombie.m_21223_() < zombieHealth, "as debt paid to the one who struck");

        // 100 more ticks restore full health and end the rewind.
        TestHost.tick(100);
        assertEquals(player.m_21233_(), player.m_21223_());
        assertFalse(kersain.m_128471_("active"), "the rewind ends at full health");

        // On cooldown, the next lethal blow is not turned.
        player.m_21153_(2.0F);
        hurt(player, zombie, 30.0F);
        assertFalse(player.m_6084_());
    }

    // ---- The Silence

    @Test
    void silenceAbsorbsHoldsProjectilesAndBreaksWhenEmptied() {
        ServerPlayer player = TestHost.player();
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MyMod.THE_SILENCE.get()));
        ItemStack silence = player.m_21206_();
        LivingEntity zombie = spawn(EntityType.f_20501_, player, 1.0D);

        // Lowered, a hit of 1 is filtered but one of 5 lands.
        assertFalse(hurt(player, zombie, 1.0F), "a small hit never lands");
        assertTrue(hurt(player, zombie, 5.0F), "a larger one lands while lowered");
        player.m_21153_(player.m_21233_());

        holdUse(true);
        TestHost.tick(2);
        assertTrue(player.m_6117_());
        // Raised, a blow of 30 is absorbed whole and health stays full; integrity then reads 470.
        assertFalse(hurt(player, zombie, 30.0F));
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals(470, SilenceShieldItem.getIntegrity(silence));

        Arrow arrow = EntityType.f_20548_.m_20615_(player.m_284548_());
        // Five blocks east at chest height, moving west towards the player.
        arrow.m_6034_(player.m_20185_() + 5.0D, player.m_20186_() + 1.0D, player.m_20189_());
        arrow.m_20256_(new Vec3(-0.5D, 0.0D, 0.0D));
        player.m_284548_().m_7967_(arrow);
        SPAWNED.add(arrow);
        TestHost.tick(3);
        assertEquals(0.0D, arrow.m_20184_().m_82553_(), 1.0E-6D, "a projectile within 8 blocks hangs still");
        // Stopped more than 3 blocks out, before reaching the player.
        assertTrue(arrow.m_20185_() > player.m_20185_() + 3.0D);

        TestHost.tick(4);
        // 600 empties the shield and breaks it.
        assertFalse(hurt(player, zombie, 600.0F));
        assertTrue(silence.m_41783_().m_128471_("mymod:is_broken"));
        TestHost.tick(1);
        assertFalse(player.m_6117_(), "a broken shield drops from guard");
        assertTrue(hurt(player, zombie, 1.0F), "and filters nothing");
        assertTrue(done(player, "whale_fall"), "a blow over 50 that empties it");
        holdUse(false);
        // Silence tags and the advancement go, so later tests on the host player start fresh.
        for (String key : new String[] {"mymod:last_silence_recovery", "mymod:last_silence_absorb", "mymod:was_using_silence"}) {
            player.getPersistentData().m_128473_(key);
        }
        revoke(player, "whale_fall");
    }

    // ---- Mirror shield and Iron Plate shield

    @Test
    void mirrorAndIronPlateShieldsBlockAFrontalBlow() {
        ServerPlayer player = TestHost.player();
        // Facing south, towards the zombie placed on +Z.
        player.m_146922_(0.0F);
        // Yaw 0 faces +Z; the zombie goes 1.5 blocks along +Z, straight in front.
        player.m_5616_(0.0F);
        player.m_146926_(0.0F);
        LivingEntity zombie = spawn(EntityType.f_20501_, player, 0.0D);
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 1.5D);
        // The same checks run for both shields in turn.
        for (Item shield : new Item[] {MyMod.MIRROR_SHIELD.get(), MyMod.IRON_PLATE_SHIELD.get()}) {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(shield));
            TestHost.tick(1);
            holdUse(true);
            // Six ticks of hold before blocking is checked.
            TestHost.tick(6);
            assertTrue(player.m_21254_(), shield + " raised");
            assertFalse(hurt(player, zombie, 6.0F), shield + " blocks");
            // No health lost behind the shield.
            assertEquals(player.m_21233_(), player.m_21223_());
            holdUse(false);
            TestHost.tick(1);
            assertFalse(player.m_6117_(), "lowered on release");
        }
    }

    /** The use key (right mouse button) pressed or released on the client. */
    private static void holdUse(boolean down) {
        Minecraft.getInstance().mouseStandIn(1, down ? 1 : 0, 0.0D, 0.0D);
    }

    // ---- Phantom Cloak

    @Test
    void phantomCloakStanceAfterALongSneakLeavesADecoy() {
        ServerPlayer player = TestHost.player();
        player.m_150109_().m_36054_(new ItemStack(MyMod.PHANTOM_CLOAK.get()));
        Mob zombie = spawn(EntityType.f_20501_, player, 6.0D);
        // Six blocks away, already targeting the player.
        zombie.m_6710_(player);

        Minecraft mc = Minecraft.getInstance();
        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
        // Ten ticks of sneak give no invisibility.
        TestHost.tick(10);
        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        TestHost.tick(2);
        assertFalse(player.m_21023_(MobEffects.f_19609_), "half a second is not enough");

        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
        // Thirty-five ticks held bring the stance.
        TestHost.tick(35);
        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        TestHost.tick(2);
        assertTrue(PhantomCloakHandler.isInStance(player));
        assertTrue(player.m_21023_(MobEffects.f_19609_));
        // Amplifier 2 is level III.
        assertEquals(2, player.m_21124_(MobEffects.f_19596_).m_19564_(), "Speed III");
        // Silverfish within 4 blocks tagged as decoys; exactly one is expected.
        List<Silverfish> decoys = player.m_284548_().m_6443_(
                Silverfish.class, player.m_20191_().m_82400_(4.0D),
                e -> e.getPersistentData().m_128471_("mymod:is_decoy"));
        SPAWNED.addAll(decoys);
        assertEquals(1, decoys.size());
        assertEquals(decoys.get(0), zombie.m_5448_(), "hostiles turn on the decoy");

        // 160 ticks, 8 seconds at 20 ticks a second, end the stance.
        TestHost.tick(160);
        assertFalse(PhantomCloakHandler.isInStance(player), "8 s of stance");
        CompoundTag data = player.getPersistentData();
        // Keys are copied first, since removing while iterating the tag's own key set could throw.
        for (String key : new ArrayList<>(data.m_128431_())) {
            if (key.contains("cloak")) {
                data.m_128473_(key);
            }
        }
    }

    @Test
    void phantomCloakStanceAtTheFifthAttunementGrantsResistanceTwo() {
        ServerPlayer player = TestHost.player();
        player.m_150109_().m_36054_(new ItemStack(MyMod.PHANTOM_CLOAK.get()));
        // Attunement 5 is set and synced before the sneak.
        PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel("fantasyweapons:phantom_cloak", 5), true);
        Minecraft mc = Minecraft.getInstance();
        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
        TestHost.tick(15);
        mc.keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        TestHost.tick(2);
        SPAWNED.addAll(player.m_284548_().m_6443_(Silverfish.class, player.m_20191_().m_82400_(4.0D),
                e -> e.getPersistentData().m_128471_("mymod:is_decoy")));
        // Values are read before the wait and cleanup, so the asserts at the end can run after the
        // cleanup has put level and tags back.
        boolean stance = PhantomCloakHandler.isInStance(player);
        MobEffectInstance resistance = player.m_21124_(MobEffects.f_19606_);
        TestHost.tick(160);
        PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel("fantasyweapons:phantom_cloak", 0), true);
        CompoundTag data = player.getPersistentData();
        for (String key : new ArrayList<>(data.m_128431_())) {
            if (key.contains("cloak")) {
                data.m_128473_(key);
            }
        }
        assertTrue(stance);
        assertNotNull(resistance, "Resistance in stance");
        // Amplifier 1 is level II.
        assertEquals(1, resistance.m_19564_(), "Resistance II");
    }

    // ---- Void Walker

    @Test
    void voidWalkerWalksTheVoidAndEscapesALethalBlow() {
        ServerPlayer walker = fresh("VoidWalkerUser");
        walker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.VOID_WALKER.get()));
        use(walker, InteractionHand.MAIN_HAND);
        assertEquals(GameType.SPECTATOR, walker.f_8941_.m_9290_());
        assertTrue(walker.m_21023_(MobEffects.f_19611_));
        TestHost.tick(121);
        // 121 ticks after the use, survival mode returns.
        assertEquals(GameType.SURVIVAL, walker.f_8941_.m_9290_(), "6 s, then back");
        assertFalse(walker.m_21023_(MobEffects.f_19611_));
        int cooldown = VoidWalkerStateHandler.remainingCooldownTicks(walker);
        // The cooldown, read after the walk, lies between 500 and 600.
        assertTrue(cooldown > 500 && cooldown <= 600, "cooldown " + cooldown);
        use(walker, InteractionHand.MAIN_HAND);
        assertEquals(GameType.SURVIVAL, walker.f_8941_.m_9290_(), "not while cooling down");

        ServerPlayer carrier = fresh("VoidWalkerCarrier");
        carrier.m_150109_().m_36054_(new ItemStack(MyMod.VOID_WALKER.get()));
        LivingEntity zombie = spawn(EntityType.f_20501_, carrier, 1.0D);
        // The item only in inventory still turns a lethal blow into a void escape.
        hurt(carrier, zombie, 100.0F);
        assertTrue(carrier.m_6084_());
        assertEquals(GameType.SPECTATOR, carrier.f_8941_.m_9290_(), "escaped into the void");
        assertTrue(VoidWalkerStateHandler.remainingCooldownTicks(carrier) > 3000);
        TestHost.tick(121);
        assertEquals(GameType.SURVIVAL, carrier.f_8941_.m_9290_());
    }

    // ---- Avalon Purification Matrix

    @Test
    void avalonLayersPurifyHarmfulEffects() {
        ServerPlayer player = TestHost.player();
        player.m_150109_().m_36054_(new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get()));
        TestHost.tick(100);
        // 100 ticks carried grow one layer.
        assertEquals(1, layers(player), "one layer per 100 ticks");

        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100));
        assertFalse(player.m_21023_(MobEffects.f_19614_), "a layer turns the poison away");
        assertEquals(0, layers(player));
        assertTrue(player.m_36335_().m_41519_(MyMod.AVALON_PURIFICATION_MATRIX.get()), "emptied: cooldown");
        // With the layers gone, poison takes hold.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100));
        assertTrue(player.m_21023_(MobEffects.f_19614_));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100));
        assertTrue(player.m_21023_(MobEffects.f_19596_), "beneficial effects pass");

        TestHost.tick(100);
        // During cooldown no layer grows in 100 ticks.
        assertEquals(0, layers(player), "no regrowth while cooling down");
        player.m_36335_().m_41527_(MyMod.AVALON_PURIFICATION_MATRIX.get());
        // Layers and cooldown timer are zeroed and synced so later tests start without either.
        PlayerDataAccess.update(player, data -> {
            data.setPurificationLayers(0);
            data.setSkillTimer("avalon_cooldown_until", 0L);
        }, true);
    }

    private static int layers(ServerPlayer player) {
        // -1 when the player has no data capability.
        return PlayerDataAccess.get(player)
                .map(PlayerData::getPurificationLayers).orElse(-1);
    }
}
