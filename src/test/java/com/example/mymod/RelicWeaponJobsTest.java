/*
 * Drives each relic and adventurer weapon through mouse and key input on one shared player,
 * ticking the host between inputs and then checking health, item tags, player data and cooldowns.
 * setUp records the player's persistent data and message count, lays a stone floor and puts the
 * player back at a fixed spot. tearDown releases both buttons, removes spawned and nearby
 * non-player entities, resets the player and puts every overwritten block back. The click, useFor
 * and holdAttack helpers each press, tick, release and tick again, so inputs never overlap. Tests
 * that change player data or cooldowns undo those changes in finally blocks, because every test
 * uses the same player.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.tianshu.TianshuFormationManager;
import com.example.mymod.tianshu.TianshuItemData;
import com.example.mymod.victory.VictoryCombatHandler;
import com.example.mymod.victory.VictoryItem;
import com.example.mymod.victory.VictoryResourceHelper;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The relic and adventurer weapons, each through the player's own input on the stand-in host. */
class RelicWeaponJobsTest {
    /**
     * Mobs created through mob(), discarded first in tearDown before the wider sweep of non-player
     * entities.
     */
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * The state each position held before stone() overwrote it. putIfAbsent keeps the first state
     * seen, so a block stoned twice is still restored to what was there before the test.
     */
    private final Map<BlockPos, BlockState> replaced = new HashMap<>();
    /**
     * Persistent data taken in setUp. tearDown removes every key and merges this back, so tags a
     * test wrote do not reach the next test.
     */
    private CompoundTag persisted;
    /**
     * Message count at setUp. said() only searches messages after this index, so a message sent
     * during an earlier test cannot satisfy an assertion.
     */
    private int messagesBefore;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void setUp() {
        player = TestHost.player();
        level = player.m_284548_();
        persisted = player.getPersistentData().m_6426_();
        messagesBefore = player.standInMessages.size();
        // floor(0, 0, 12) stones x -3..3 and z -3..15 at y 63. That is enough ground for mobs
        // placed up to z 13, the Blazing Sun leap target.
        floor(0, 0, 12);
        // Every test starts at 0.5, 64, 0.5 with yaw 0 and pitch 0. The mob() positions at
        // positive z are therefore straight ahead of the player.
        player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        player.f_19789_ = 0.0F; // whatever an earlier test left: no fall, full health
        player.m_20256_(Vec3.f_82478_);
        player.m_21153_(player.m_21233_());
        player.m_5616_(0.0F);
    }

    @AfterEach
    void tearDown() {
        // Both buttons are released first, so a test that failed mid-hold does not leave a button
        // down for the next test. The tick lets the release be processed before entities are
        // removed.
        release(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        release(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(1);
        // Tracked mobs go first. Then anything that is not a player within 128 blocks goes too,
        // which includes entities the weapons themselves created.
        spawned.forEach(Entity::m_146870_);
        for (Entity e : level.m_6249_(player, new AABB(player.m_20183_()).m_82400_(128.0D), e -> !(e instanceof ServerPlayer))) {
            e.m_146870_();
        }
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        CompoundTag data = player.getPersistentData();
        // The key names are copied into a list before removal, so the loop does not remove keys
        // from the set it is iterating.
        for (String key : new ArrayList<>(data.m_128431_())) {
            data.m_128473_(key);
        }
        // Merging after the full clear leaves exactly the keys recorded in setUp.
        data.m_128391_(persisted);
        player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // Restored with the same flag value stone() used to place the stone.
        replaced.forEach((pos, state) -> level.m_7731_(pos, state, 3));
        TestHost.tick(1);
    }

    // ---- Ying Jie ascension

    @Test
    void ascensionSpearsDomainThreeFlowersDaluoThenSealing() {
        // Looked up before the award, so the finally block can remove this advancement's progress
        // whatever fails in between.
        Advancement ascension = TestHost.server().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", YingJieAscension.ASCENSION_ADVANCEMENT));
        AdvancementHelper.awardAdvancement(player, YingJieAscension.ASCENSION_ADVANCEMENT);
        PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel(YingJieAscension.ENTRY_ID, 6), true);
        try {
            // Widens the pad to x -6..6, where floor() only covers -3..3. The aims at yaw 90 and
            // 270 then also face stone.
            for (int x = -6; x <= 6; x++) {
                for (int z = -6; z <= 6; z++) {
                    stone(new BlockPos(x, 63, z));
                }
            }
            ItemStack yingJie = new ItemStack(MyMod.YING_JIE.get());
            // The sword starts with 10 stored layers. After the five spears the check expects 5.
            yingJie.m_41784_().m_128405_(YingJieHelper.DAO_LAYERS_KEY, 10);
            hold(yingJie);
            // A dummy 9 blocks ahead. Its 1000 max health means no hit in this long test kills it,
            // and the attribute set to 1.0 is the same one the lance test uses to keep its dummy
            // in place.
            Mob dummy = mob(EntityType.f_20524_, 0.5D, 9.0D);
            dummy.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
            dummy.m_21153_(1000.0F);
            dummy.m_21051_(Attributes.f_22278_).m_22100_(1.0D);

            // Xuan Du: sneak and hold attack, one spear straight down and four around it
            Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
            TestHost.tick(1);
            // Each pair is yaw then pitch. Pitch 90 looks straight down for the centre spear, and
            // pitch 30 at yaw 0, 90, 180 and 270 aims the other four spears to the four sides.
            float[][] aims = {{0.0F, 90.0F}, {0.0F, 30.0F}, {90.0F, 30.0F}, {180.0F, 30.0F}, {270.0F, 30.0F}};
            for (float[] aim : aims) {
                player.m_146922_(aim[0]);
                player.m_146926_(aim[1]);
                // A 12-tick attack hold followed by 3 idle ticks casts one spear per aim while
                // shift stays down.
                holdAttack(12);
                TestHost.tick(3);
            }
            Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
            TestHost.tick(1);
            assertEquals(5, YingJieHelper.getDaoBodyLayers(player.m_21205_()), "a layer per spear");
            assertTrue(YingJieAscensionManager.isInsideFiveQiDomain(player), "four spears round a centre one");
            // 15 damage is more than the cap, so health landing at max minus 5 shows that the cap
            // applied rather than the full hit.
            player.m_6469_(player.m_269291_().m_269264_(), 15.0F);
            assertEquals(player.m_21233_() - 5.0F, player.m_21223_(), 0.001F, "the domain caps a hit at 5");
            player.m_21153_(player.m_21233_());

            // Three Flowers: the combo finisher (essence), a Luo volley's three shells (qi) and its Gefa parry (spirit)
            player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            TestHost.tick(1);
            // Each click takes 2 ticks and is followed by its wait, so the combo spans 46 + 8 = 54
            // ticks.
            int[] waits = {7, 8, 11, 20}; // past each step's lockout; the lunge stops short of the dummy
            for (int wait : waits) {
                click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
                TestHost.tick(wait);
            }
            player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 15.0F); // aimed a little down, under the dash's lift
            // The dummy is set 2.5 blocks ahead at yaw 180, facing the player, before the volley
            // and the hit credited to it.
            dummy.m_7678_(0.5D, 64.0D, 3.0D, 180.0F, 0.0F);
            TestHost.tick(1);
            assertFalse(YingJieAscensionManager.isThreeFlowersActive(player));
            useFor(5); // a short release: the Luo volley, which opens the Gefa window
            // A 4-point hit with the dummy as attacker, taken right after the short release.
            // Unchanged health shows the parry window was open.
            player.m_6469_(player.m_269291_().m_269333_(dummy), 4.0F);
            assertEquals(player.m_21233_(), player.m_21223_(), 0.001F, "Gefa parried the hit");
            TestHost.tick(20);
            assertTrue(YingJieAscensionManager.isThreeFlowersActive(player), "essence, qi and spirit");
            assertTrue(player.m_150110_().f_35936_, "Three Flowers grants flight");

            // Daluo: sneak and hold use past 30 ticks
            Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 1, 0);
            TestHost.tick(1);
            // 32 ticks clears the 30-tick threshold by two. Shift is let go only after the use
            // button is released.
            useFor(32);
            Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
            assertTrue(YingJieAscensionManager.isDaluoActive(player), "Daluo cast");
            // 50 damage is far more than max health, so unchanged health shows Daluo stopped the
            // whole hit.
            player.m_6469_(player.m_269291_().m_269333_(dummy), 50.0F);
            assertEquals(player.m_21233_(), player.m_21223_(), 0.001F, "invulnerable in Daluo");
            // 150 ticks in the celestial form before the attack click ends it, then 30 more ticks
            // for the return.
            TestHost.tick(150);
            click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // the attack key ends the celestial form
            TestHost.tick(30);
            assertFalse(YingJieAscensionManager.isDaluoActive(player), "returned to truth");

            // Godified on top of the awarded ascension seals the weapon. The checks that follow
            // show a short use no longer changes the layer count.
            PlayerDataAccess.update(player, data -> data.setGodified(true), false); // ascended and godified: sealed
            TestHost.tick(1);
            assertTrue(YingJieAscension.isSealed(player));
            int layers = YingJieHelper.getDaoBodyLayers(player.m_21205_());
            useFor(5);
            assertEquals(layers, YingJieHelper.getDaoBodyLayers(player.m_21205_()), "sealed: no Luo");
            // The absence of this persistent key shows the sealed release never opened a Gefa
            // window.
            assertFalse(player.getPersistentData().m_128441_("mymod:gefa_active_until"));
        } finally {
            // Undoes everything the test set: shift and sneaking off, godified and attunement
            // reset, the advancement progress removed, and attunement refreshed from that state.
            // Fall damage is cleared last.
            Minecraft.getInstance().keyStandIn(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
            player.m_20260_(false);
            PlayerDataAccess.update(player, data -> {
                data.setGodified(false);
                data.setConceptAttunementLevel(YingJieAscension.ENTRY_ID, 0);
            }, true);
            player.m_8960_().progressStandIn().remove(ascension);
            YingJieAscensionManager.refreshAttunement(player);
            player.m_7911_(0.0F);
        }
        // Checked after cleanup: once the ascension state is reset, the flight that Three Flowers
        // granted is gone.
        assertFalse(player.m_150110_().f_35936_);
    }

    // ---- Victory

    @Test
    void victorySweepHitsAndKillCreditFillsEnergy() {
        // A zombie 3 blocks ahead with 1 health, so the first sweep hit kills it and earns both
        // the hit and the kill credit.
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 3.5D);
        zombie.m_21153_(1.0F);
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        hold(victory);
        TestHost.tick(1);

        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // the client swaps the vanilla attack for a sweep request
        // Hit plus kill give 20 + 80 = 100 thirds of a half point. In whole half points that is
        // 33, with the remaining third not counted.
        assertFalse(zombie.m_6084_(), "the sweep killed the zombie");
        // unattuned: a hit is 20 thirds, a kill 80 thirds of a half point
        assertEquals(33, VictoryResourceHelper.getHalfPoints(player.m_21205_()));
    }

    @Test
    void victorySelfChargeFillsEnergyAndReleaseAtFullCastsUltimate() {
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        // 194 of the 200 the test treats as full. Gains of 2 at ticks 4, 8 and 12 reach 200 within
        // useFor(14), so the release happens at full.
        VictoryResourceHelper.setHalfPoints(victory, 194);
        hold(victory);
        // A hardened dummy 10 blocks ahead, beyond ordinary reach but inside the ultimate's range
        // 20.
        Mob dummy = mob(EntityType.f_20524_, 0.5D, 10.5D);
        dummy.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        dummy.m_21153_(1000.0F);
        TestHost.tick(1);

        useFor(14); // frozen in place, 2 half points every 4 ticks
        assertTrue(VictoryCombatHandler.isUltimateActive(player), "released at full: the ultimate");
        assertEquals(0, VictoryResourceHelper.getHalfPoints(player.m_21205_()), "the ultimate spends the energy");
        // Waits for the ultimate to end, capped at 300 ticks so an ultimate that never ends fails
        // the next assertion instead of hanging the test.
        for (int i = 0; i < 300 && VictoryCombatHandler.isUltimateActive(player); i++) {
            TestHost.tick(1);
        }
        assertFalse(VictoryCombatHandler.isUltimateActive(player));
        assertTrue(dummy.m_21223_() < 1000.0F, "the range-20 slash struck");
    }

    // ---- Tianshu Edict sword

    @Test
    void tianshuStrokesAndTheFullSequenceOpensFormationWhichRightClickCloses() {
        ItemStack sword = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        // The formation needs 100 intent. The early-release test shows that the same inputs with
        // 50 intent do nothing.
        TianshuItemData.setIntent(sword, player, 100);
        hold(sword);
        Mob dummy = mob(EntityType.f_20524_, 0.5D, 2.5D);
        dummy.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        dummy.m_21153_(1000.0F);
        TestHost.tick(1);

        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // L1
        assertTrue(dummy.m_21223_() < 1000.0F, "L1 pierces");
        float afterL1 = dummy.m_21223_();
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // R combo: four arcs
        // 25 ticks let the four-arc right combo finish before the next stroke is entered.
        TestHost.tick(25);
        assertTrue(dummy.m_21223_() < afterL1, "the right combo cuts");
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // L1
        // The 10- and 12-tick gaps keep the two left clicks as separate strokes, L1 then L2.
        TestHost.tick(10);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // L2
        TestHost.tick(12);
        assertFalse(TianshuFormationManager.isActive(player));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // R: the sequence is complete
        TestHost.tick(25);
        assertTrue(TianshuFormationManager.isActive(player), "L1 R L1 L2 R with 100 intent opens the formation");
        assertTrue(TianshuItemData.intent(player.m_21205_()) < 100, "the formation spent the intent");

        // A right click while the formation is open closes it, and 45 ticks allow the close to
        // complete.
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // closes it
        TestHost.tick(45);
        assertFalse(TianshuFormationManager.isActive(player));
    }

    // ---- Lance "We Can Change Everything"

    @Test
    void lanceComboThenGardenFlurryMarksFragranceThenTapRidesChosenSteed() {
        hold(new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
        Mob dummy = mob(EntityType.f_20524_, 0.5D, 2.5D);
        dummy.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        dummy.m_21153_(1000.0F);
        dummy.m_21051_(Attributes.f_22278_).m_22100_(1.0D); // stays within the flurry's cone
        TestHost.tick(1);

        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // the combo's first beat
        TestHost.tick(10);
        float afterBeat = dummy.m_21223_();
        assertTrue(afterBeat < 1000.0F, "the flick lands");

        // 21 ticks is one past the 20-tick threshold. The 52-tick wait lets the whole flurry play
        // out.
        useFor(21); // held 20 ticks without the Chosen state: Garden Flurry
        TestHost.tick(52);
        assertTrue(dummy.m_21223_() < afterBeat, "the flurry strikes");
        // Fragrance sits in the target's persistent data as one compound per attacker UUID, with
        // the stack count under key s.
        CompoundTag marks = dummy.getPersistentData().m_128469_("fantasyweapons:fragrance");
        assertEquals(5, marks.m_128469_(player.m_20148_().toString()).m_128451_("s"), "Fragrance stacks to 5");
        // The lance state lives inside the player's persisted compound under LanceCombat.KEY. Its
        // cooldown is an absolute game time, which is why it is compared with the level's game
        // time.
        CompoundTag lance = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG)
                .m_128469_(LanceCombat.KEY);
        assertTrue(lance.m_128454_("cooldown") > level.m_46467_(), "the flurry leaves a cooldown");

        // 100 ticks let the flurry's cooldown pass before the tap.
        TestHost.tick(100);
        float beforeRide = dummy.m_21223_();
        useFor(3); // a tap: Chosen Ride
        assertTrue(player.m_20202_() instanceof ChosenSteedEntity, "mounted on the chosen steed");
        assertEquals(1, LanceCombat.chosen(player), "the ride makes the player Chosen");
        Minecraft.getInstance().renderStandIn(0, 0, 0.0F); // the lance drawn in hand, the chosen steed under it
        TestHost.tick(12);
        assertTrue(dummy.m_21223_() < beforeRide, "the opening turn sweeps");

        // Each click takes two ticks, so ticks counts game time. At most 200 clicks are tried
        // before the dismount check fails.
        int ticks = 0;
        while (player.m_20159_() && ticks < 400) { // a use press while circling kicks off
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            ticks += 2;
        }
        assertFalse(player.m_20159_(), "the kick takes the rider off");
        TestHost.tick(25);
        // Read 25 ticks after the kick. More than 100 ticks remaining fits a 150-tick cooldown
        // started by the ride.
        assertTrue(lance.m_128454_("cooldown") - level.m_46467_() > 100L, "the ride's 150-tick cooldown");
        // Clears the lance's item cooldown so it does not carry into later use of the shared
        // player.
        player.m_36335_().m_41527_(MyMod.WE_CAN_CHANGE_EVERYTHING.get());
    }

    // ---- Rebirth sword

    @Test
    void rebirthKillSealsPactWhichAddsDamageAndExecutes() {
        String skeletonId = "minecraft:skeleton";
        // 107 recorded skeleton kills, so killing the skeleton below is the 108th.
        PlayerDataAccess.update(player, data -> data.setRebirthPactKills(skeletonId, 107), false);
        try {
            hold(new ItemStack(MyMod.REBIRTH_SWORD.get()));
            Mob first = mob(EntityType.f_20524_, 0.5D, 2.5D);
            first.m_21153_(1.0F);
            attack(first);
            assertFalse(first.m_6084_());
            // resolve().orElseThrow() fails the test outright if the player has no data attached.
            PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
            assertTrue(data.hasRebirthPact(skeletonId), "the 108th kill seals the pact");
            assertTrue(said("message.fantasyweapons.rebirth.pact"));

            Mob second = mob(EntityType.f_20524_, 0.5D, 2.5D);
            float before = second.m_21223_();
            attack(second);
            // iron sword 6 attack, +1 for the one pact
            assertEquals(7.0F, before - second.m_21223_(), 0.01F);
            // The skeleton qualifies through the pact keyed by minecraft:skeleton. The zombie
            // placed 3 blocks to the side has no pact and does not.
            assertTrue(ExecutionDamageTraits.qualifiesExecution(player.m_269291_().m_269075_(player), second));
            assertFalse(ExecutionDamageTraits.qualifiesExecution(player.m_269291_().m_269075_(player),
                    mob(EntityType.f_20501_, 3.5D, 2.5D)), "no pact with zombies");
        } finally {
            // Resets the count whatever failed, so the next test starts without recorded skeleton
            // kills.
            PlayerDataAccess.update(player, data -> data.setRebirthPactKills(skeletonId, 0), false);
        }
    }

    // ---- Paladin

    @Test
    void paladinOathTakesKillingBlowThenCrusadeShieldAbsorbsAndBoostsWeapon() {
        hold(new ItemStack(MyMod.PALADIN.get()));
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 6.5D);
        try {
            // A one-tick use swears the oath and starts the item cooldown, both checked next.
            useFor(1);
            assertTrue(PaladinHandler.isSacrificeActive(player), "using it swears the oath");
            assertTrue(player.m_36335_().m_41519_(MyMod.PALADIN.get()));

            // 100 damage is lethal at any normal maximum. The oath leaves exactly 1 health and
            // moves the state to stage 2 with 8 shield layers.
            player.m_6469_(player.m_269291_().m_269333_(zombie), 100.0F);
            assertEquals(1.0F, player.m_21223_(), 0.001F, "the oath took the killing blow");
            PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
            assertEquals(2, data.getPaladinStage());
            assertEquals(8, data.getPaladinShieldLayers());

            // Reset so the 5-point hit straight after the first one is taken as a new hit.
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(zombie), 5.0F);
            assertEquals(1.0F, player.m_21223_(), 0.001F, "a layer absorbed the hit");
            assertEquals(7, data.getPaladinShieldLayers());
            // A base of 4 plus 1 per remaining layer: 4 + 7 = 11. The stage-0 check in the later
            // Paladin test sees the same base of 4 alone.
            assertEquals(4.0F + 7.0F, PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21205_()), 0.001F);
        } finally {
            PlayerDataAccess.update(player, data -> {
                data.clearPaladinCombatState();
                data.clearSkillTimer("paladin_item_cooldown_until");
                data.clearSkillTimer("paladin_crusade_cooldown_until");
            }, false);
            player.m_36335_().m_41527_(MyMod.PALADIN.get());
        }
    }

    // ---- Moon Rite blade

    @Test
    void moonRiteChargedReleaseSlashesThriceAndKillBanksFollowUp() {
        ItemStack blade = new ItemStack(MyMod.MOON_RITE.get());
        hold(blade);
        Mob weak = mob(EntityType.f_20524_, 0.5D, 3.5D);
        weak.m_21153_(1.0F);
        // 31 ticks reach tier 3, and the 8 ticks after let the slashes land.
        useFor(31); // tier 3
        TestHost.tick(8);
        assertFalse(weak.m_6084_());
        // A fresh blade starts at 0 damage, so 1 means exactly one point of wear from this
        // release.
        assertEquals(1, blade.m_41773_(), "one durability per release");
        assertTrue(said("message.fantasyweapons.moon_rite_follow_up"));

        // A fresh target at full health, so its loss is exactly the three cuts: 3 × 4.8 = 14.4.
        Mob target = mob(EntityType.f_20524_, 0.5D, 3.5D);
        // With a follow-up banked, a one-tick use is enough to fire it.
        useFor(1); // the banked follow-up fires tier 3 at once
        TestHost.tick(8);
        // three cuts of 80% of 6 attack: the first physical, the second half, the third magic
        assertEquals(3 * 4.8F, target.m_21233_() - target.m_21223_(), 0.01F);

        player.m_36324_().m_38705_(17); // no natural regeneration
        player.m_21153_(10.0F); // carried and hurt: 1 health a second
        // 20 ticks is one second, so health goes from 10 to 11.
        TestHost.tick(20);
        assertEquals(11.0F, player.m_21223_(), 0.001F);
    }

    // ---- Spirit Fox bow

    @Test
    void spiritFoxArrowHitCallsAmbushTwelveTicksLater() {
        hold(new ItemStack(MyMod.SPIRIT_FOX.get()));
        // Four arrows in the inventory give the bow something to fire.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 4));
        Mob skeleton = mob(EntityType.f_20524_, 0.5D, 8.5D);
        // 20 ticks of drawing, then up to 5 ticks for the arrow to cross 8 blocks. The loop stops
        // as soon as the skeleton's health drops.
        useFor(20);
        for (int i = 0; i < 5 && skeleton.m_21223_() >= skeleton.m_21233_(); i++) {
            TestHost.tick(1);
        }
        float afterArrow = skeleton.m_21223_();
        assertTrue(afterArrow < skeleton.m_21233_(), "the arrow hit");
        // Still untouched after 10 more ticks and struck after 13, which brackets the 12-tick
        // delay from the hit.
        TestHost.tick(10);
        assertEquals(afterArrow, skeleton.m_21223_(), 0.001F, "nothing before the fox");
        TestHost.tick(3);
        assertEquals(afterArrow - 3.0F, skeleton.m_21223_(), 0.001F, "the fox strikes for 3");
    }


    @Test
    void victoryHolyWaveKillingAPlayerWithItsOwnWaveDoesNotCrashTheTick() {
        // A second player joins so one Victory wave can kill another player who also has a wave in
        // flight.
        ServerPlayer rival = TestHost.server().m_6846_().joinStandInPlayer("VictoryRival");
        try {
            for (ServerPlayer p : List.of(player, rival)) {
                // Both players get attunement 2 and hold Victory, so both requests produce a holy
                // wave.
                PlayerDataAccess.update(p, data -> data.setConceptAttunementLevel(
                        VictoryItem.CONCEPT_ENTRY_ID, 2), true);
                p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.VICTORY.get()));
            }
            // the rival 6.5 ahead, out of the 6-block sweep but in the 6.8 holy wave, facing away
            rival.m_7678_(0.5D, 64.0D, 7.0D, 0.0F, 0.0F);
            rival.m_21153_(1.0F);
            VictoryCombatHandler.requestAttack(rival); // the rival's wave is first in the list
            VictoryCombatHandler.requestAttack(player);
            TestHost.tick(8); // the player's wave kills the rival, whose death drops the rival's wave mid-loop
            assertFalse(rival.m_6084_(), "the holy wave killed the rival");
        } finally {
            // The rival leaves the server whatever happened in the try block, so later tests see
            // only the usual player.
            TestHost.server().m_6846_().m_11286_(rival);
            TestHost.tick(20); // the sweep cooldown runs out for the next test
            PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel(
                    VictoryItem.CONCEPT_ENTRY_ID, 0), true);
        }
    }

    // ---- Blazing Sun axe

    @Test
    void blazingSunHoldReleasedShortStrikesMiddleLeapsLongCallsCavalry() {
        hold(new ItemStack(MyMod.BLAZING_SUN.get()));
        Mob near = mob(EntityType.f_20524_, 0.5D, 2.5D);
        attack(near); // a tap: the short strike at the entity looked at
        assertTrue(near.m_21223_() < near.m_21233_(), "short release strikes");
        near.m_146870_();

        // Faces straight along z again, since attack() turned the player toward the first mob.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // The target stands at z 13 and the player at 0.5, so ending at 13.5 ± 0.3 is a leap of
        // about 13 blocks.
        Mob far = mob(EntityType.f_20524_, 0.5D, 13.0D);
        holdAttack(25);
        TestHost.tick(20);
        assertEquals(13.5D, player.m_20189_(), 0.3D, "leapt 13 blocks ahead");
        // Max health minus exactly 8 shows the shockwave was the only damage this mob took.
        assertEquals(far.m_21233_() - 8.0F, far.m_21223_(), 0.001F, "the landing shockwave");

        try {
            // 41 ticks is the long hold, against 25 for the leap and a click for the short strike.
            holdAttack(41);
            assertTrue(IronCavalryHandler.isActive(player), "a long hold calls the Iron Cavalry");
            assertTrue(player.m_20159_(), "mounted");
        } finally {
            // Removes the cavalry owned by this player and waits 2 ticks. That dismount is what
            // the check after the finally block relies on.
            IronCavalryHandler.cancelOwnedBy(player.m_20148_());
            TestHost.tick(2);
            player.m_36335_().m_41527_(MyMod.BLAZING_SUN.get());
        }
        assertFalse(player.m_20159_());
    }

    // ---- adventurer weapons

    @Test
    void adventurerWeaponsBurnDrainAndBreakArmour() {
        hold(new ItemStack(MyMod.INCENDIARY_AXE.get()));
        Mob burning = mob(EntityType.f_20524_, 0.5D, 2.5D);
        attack(burning);
        assertTrue(burning.m_20094_() > 0, "set on fire");

        hold(new ItemStack(MyMod.SOUL_DRAIN_SWORD.get()));
        Mob drained = mob(EntityType.f_20524_, 0.5D, 2.5D);
        player.m_36324_().m_38705_(17); // no natural regeneration
        player.m_21153_(10.0F);
        attack(drained);
        float dealt = drained.m_21233_() - drained.m_21223_();
        // For example, if the sword dealt 5 damage, health goes from 10 to 11.
        assertEquals(10.0F + dealt * 0.2F, player.m_21223_(), 0.001F, "a fifth of the damage healed");

        hold(new ItemStack(MyMod.ARMOR_BREAKER_AXE.get()));
        Mob bare = mob(EntityType.f_20524_, 0.5D, 2.5D);
        attack(bare);
        // Damage to the bare skeleton is the baseline without armour.
        float unarmoured = bare.m_21233_() - bare.m_21223_();
        // Discarded so the next attack() looks at the zombie placed on the same spot.
        bare.m_146870_();
        Mob armoured = mob(EntityType.f_20501_, 0.5D, 2.5D);
        attack(armoured);
        // half the zombie's 2 armour added before armour applies
        assertEquals(unarmoured + 1.0F, armoured.m_21233_() - armoured.m_21223_(), 0.2F);
    }

    // ---- rules the jobs rest on

    @Test
    void chargedWeaponsReleasedEarlyDoNothingOrKeepWhatTheyGained() {
        Mob dummy = mob(EntityType.f_20524_, 0.5D, 3.5D);

        ItemStack blade = new ItemStack(MyMod.MOON_RITE.get());
        hold(blade);
        useFor(8); // under one tier
        TestHost.tick(8);
        assertEquals(dummy.m_21233_(), dummy.m_21223_(), 0.001F, "no Moon Rite below tier 1");
        assertEquals(0, blade.m_41773_(), "and no wear");

        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        // 100 half points. Eight ticks give two gains of 2, making 104, far below full.
        VictoryResourceHelper.setHalfPoints(victory, 100);
        hold(victory);
        TestHost.tick(1);
        useFor(8); // two gains of 2, released before full
        assertFalse(VictoryCombatHandler.isUltimateActive(player), "no ultimate below full");
        assertEquals(104, VictoryResourceHelper.getHalfPoints(player.m_21205_()), "the charge keeps its gain");

        ItemStack sword = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        // 50 intent, half of what the formation needs.
        TianshuItemData.setIntent(sword, player, 50);
        hold(sword);
        // The dummy from the Moon Rite check is raised to 1000 health so the sword's strokes
        // cannot kill it.
        dummy.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        dummy.m_21153_(1000.0F);
        TestHost.tick(1);
        // The same L1 R L1 L2 R inputs and waits as the formation test, so intent is the only
        // difference.
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        TestHost.tick(25);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(10);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(12);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        TestHost.tick(25);
        assertFalse(TianshuFormationManager.isActive(player), "the full sequence without 100 intent");
        assertTrue(TianshuItemData.intent(player.m_21205_()) >= 50, "nothing spent");
    }

    @Test
    void paladinOathWaitsOutItsStagesAndCooldowns() {
        hold(new ItemStack(MyMod.PALADIN.get()));
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 6.5D);
        try {
            useFor(1);
            player.m_6469_(player.m_269291_().m_269333_(zombie), 100.0F); // the oath takes it: crusade
            // Clears the item cooldown so the second use reaches the oath logic. Stage 2 then
            // shows the crusade itself blocks a new oath.
            player.m_36335_().m_41527_(MyMod.PALADIN.get());
            useFor(1);
            PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
            assertEquals(2, data.getPaladinStage(), "no new oath during the crusade");

            // 400 ticks end the crusade, and the weapon bonus falls back to the base of 4 with no
            // layers.
            TestHost.tick(400);
            assertEquals(0, data.getPaladinStage(), "the crusade runs out");
            assertEquals(4.0F, PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21205_()), 0.001F);
            // 600 ticks in all have passed, enough for the item cooldown but short of the
            // 2400-tick crusade cooldown.
            TestHost.tick(200);
            assertTrue(data.getSkillTimer("paladin_item_cooldown_until") <= level.m_46467_(), "the item cooldown is over");
            useFor(1);
            assertFalse(PaladinHandler.isSacrificeActive(player), "the 2400-tick crusade cooldown still holds");
        } finally {
            PlayerDataAccess.update(player, data -> {
                data.clearPaladinCombatState();
                data.clearSkillTimer("paladin_item_cooldown_until");
                data.clearSkillTimer("paladin_crusade_cooldown_until");
            }, false);
            player.m_36335_().m_41527_(MyMod.PALADIN.get());
        }
    }

    // ---- helpers

    private void floor(int x0, int z0, int z1) {
        // Stones x0-3..x0+3 and z0-3..z1+3 at y 63, one below the y 64 where players and mobs are
        // placed.
        for (int x = x0 - 3; x <= x0 + 3; x++) {
            for (int z = z0 - 3; z <= z1 + 3; z++) {
                stone(new BlockPos(x, 63, z));
            }
        }
    }

    /** Places stone, keeping what was there for the tear-down to put back. */
    private void stone(BlockPos pos) {
        replaced.putIfAbsent(pos, level.m_8055_(pos));
        level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
    }

    private <T extends Mob> T mob(EntityType<T> type, double x, double z) {
        T mob = type.m_20615_(level);
        // Yaw 180 turns the mob back toward the player standing near the origin.
        mob.m_7678_(x, 64.0D, z, 180.0F, 0.0F);
        mob.m_21557_(true);
        level.m_7967_(mob);
        // Tracked so tearDown discards it even if it has moved far away.
        spawned.add(mob);
        return mob;
    }

    private void hold(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
    }

    /** Looks at the target and clicks attack once the swing has fully recharged. */
    private void attack(Entity target) {
        // 30 ticks let the swing recharge. Looking at the target and ticking once puts the new aim
        // in place before the click.
        TestHost.tick(30);
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20299_(1.0F));
        TestHost.tick(1);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /** Holds the attack key (left mouse button) for the given ticks, then lets go. */
    private static void holdAttack(int ticks) {
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1, 0, 0);
        TestHost.tick(ticks);
        release(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(1);
    }

    private boolean said(String key) {
        // Only messages added since setUp are searched, matching any message whose text contains
        // the key.
        return player.standInMessages.subList(messagesBefore, player.standInMessages.size()).stream()
                .anyMatch(c -> c.getString().contains(key));
    }

    /** Presses and lets go of a mouse button within one tick. */
    private static void click(int button) {
        // Two ticks per click: one with the button down and one after it is let go.
        Minecraft.getInstance().mouseStandIn(button, 1, 0, 0);
        TestHost.tick(1);
        release(button);
        TestHost.tick(1);
    }

    /** Holds the use key (right mouse button) for the given ticks, then lets go. */
    private static void useFor(int ticks) {
        // Takes ticks + 1 game ticks in all. The extra tick lets the release be handled before the
        // caller's next step.
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 1, 0, 0);
        TestHost.tick(ticks);
        release(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        TestHost.tick(1);
    }

    private static void release(int button) {
        // Only changes the button state. Callers tick afterwards for the release to take effect.
        Minecraft.getInstance().mouseStandIn(button, 0, 0, 0);
    }
}
