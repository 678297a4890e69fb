/*
 * Drives each weapon through simulated mouse input and checks health, cooldowns, persistent-data
 * keys and spawned entities after set tick counts. setUp records the entities already in the
 * world, a copy of the player's persistent data and the start position, lays a stone floor and
 * puts the player on it facing positive z, where the tests place their mobs. tearDown releases
 * both buttons, lets delayed effects finish, removes every new non-player entity, clears
 * cooldowns, armour, inventory and effects, restores health, data and position, and turns every
 * placed block back to air. The helpers share the player, level and placed fields, so they work
 * only after setUp has run.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.Superlight.SuperlightBowHandler;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.celestial.CelestialAmmoHandler;
import com.example.mymod.celestial.CelestialDownfallHandler;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The weapons, each through the player's own input on the stand-in host. */
class WeaponJobsTest {
    /**
     * Bounds for every entity scan here; anything a test spawns outside this box is neither
     * counted in before nor removed by tearDown.
     */
    private static final AABB WORLD = new AABB(-2000.0D, -200.0D, -2000.0D, 2000.0D, 600.0D, 2000.0D);
    /**
     * Entities present before the test, players included; tearDown removes only entities missing
     * from this set.
     */
    private Set<Entity> before;
    /**
     * Every position floorAt or the judgment wall set to stone, so tearDown can reset exactly
     * those blocks to air.
     */
    private final Set<BlockPos> placed = new HashSet<>();
    /**
     * Filled in setUp and written back in tearDown, so flags a test leaves, such as
     * mymod:can_teleport, do not reach the next test.
     */
    private CompoundTag persisted;
    private Vec3 startPos;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void setUp() {
        player = TestHost.player();
        level = player.m_284548_();
        persisted = player.getPersistentData().m_6426_();
        startPos = player.m_20182_();
        // The predicate accepts everything, so this set holds the world's whole population inside
        // WORLD.
        before = new HashSet<>(level.m_6249_(null, WORLD, e -> true));
        // Stone at y 63 over x -3..3 and z -3..15, under the player at 0.5 and under mobs placed
        // up to z 12.5.
        floor(0, 0, 12);
        player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        player.m_5616_(0.0F);
        // Zeroing velocity stops motion left from an earlier test from moving the player off the
        // floor.
        player.m_20256_(Vec3.f_82478_);
    }

    @AfterEach
    void tearDown() {
        release(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        release(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(10); // delayed follow-ups (volley shots, strikes) run out here, not in the next test
        // Players are kept even if new, so a player joined and removed elsewhere is not discarded
        // twice.
        for (Entity e : level.m_6249_(null, WORLD, e -> !before.contains(e) && !(e instanceof ServerPlayer))) {
            e.m_146870_(); // what the weapons left behind: arrows, spears, bolts, projectiles
        }
        // Clearing each weapon's cooldown keeps one test's cooldown from refusing the next test's
        // first use.
        for (RegistryObject<Item> item : List.of(MyMod.SUPER_LIGHT, MyMod.Ochokochi, MyMod.GOLDEN_RUSH, MyMod.CUSTOM_SWORD,
                MyMod.CELESTIAL_DOWNFALL, MyMod.THUNDER_TRIDENT, MyMod.GUANLAN, MyMod.YING_JIE)) {
            player.m_36335_().m_41527_(item.get());
        }
        // wear fills these slots to reach godform; emptying them ends it for later tests.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.m_8061_(slot, ItemStack.f_41583_);
        }
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        CompoundTag data = player.getPersistentData();
        // The keys are copied into a list first, because removing them while walking the tag's own
        // key set would change the set under the loop.
        for (String key : new ArrayList<>(data.m_128431_())) {
            data.m_128473_(key);
        }
        // With the tag emptied, only the keys saved in setUp come back.
        data.m_128391_(persisted);
        player.m_7678_(startPos.f_82479_, startPos.f_82480_, startPos.f_82481_, 0.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        placed.forEach(pos -> level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
        // One tick so the client sees the restored state before the next setUp.
        TestHost.tick(1);
    }

    // ---- Super Light bow

    @Test
    void superLightVolleyShotMarkChainShotAndTapTeleport() {
        // Eight blocks ahead, inside the floor laid in setUp.
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 8.5D);
        hold(new ItemStack(MyMod.SUPER_LIGHT.get()));
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 8));

        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1, 0, 0);
        TestHost.tick(12); // attack held: the scan locks the zombie
        release(GLFW.GLFW_MOUSE_BUTTON_LEFT); // the lock-on volley: a light arrow homing on it
        TestHost.tick(2);
        // Searches 32 blocks around the player's block; exactly one arrow means the lock-on
        // produced a single homing shot.
        List<LightArrowEntity> volley = level.m_6443_(LightArrowEntity.class, new AABB(player.m_20183_()).m_82400_(32.0D), e -> true);
        assertEquals(1, volley.size());
        volley.forEach(Entity::m_146870_); // its random scatter decides when it lands: not asserted

        useFor(25); // full draw: a normal arrow, which marks the zombie and opens the passage
        // Waits at most 10 ticks for the arrow to land and register its mark, leaving early once
        // the player's entry appears.
        for (int i = 0; i < 10 && !SuperlightBowHandler.markedTargets.containsKey(player.m_20148_()); i++) {
            TestHost.tick(1);
        }
        assertEquals(zombie.m_20148_(), SuperlightBowHandler.markedTargets.get(player.m_20148_()));
        assertTrue(player.getPersistentData().m_128471_("mymod:can_teleport"));

        float before = zombie.m_21223_();
        useFor(12); // drawn release with a live mark: the chain shot
        // Worked number: 7 × (1 − 0.4/25) = 7 × 0.984 = 6.888, the loss the assertion expects
        // within 0.01.
        assertEquals(before - 7.0F * (1.0F - 0.4F / 25.0F), zombie.m_21223_(), 0.01F); // 7, under the zombie's 2 armour

        CompoundTag data = player.getPersistentData();
        // The marking shot stores the passage's end as three doubles; the tap must land at the
        // point SuperLightBowItem.landingPoint derives from them.
        Vec3 passage = new Vec3(data.m_128459_("mymod:teleport_pos_x"), data.m_128459_("mymod:teleport_pos_y"),
                data.m_128459_("mymod:teleport_pos_z"));
        useFor(3); // a tap: through the passage
        assertEquals(SuperLightBowItem.landingPoint(passage), player.m_20182_(), "teleported to the hit point");
        // The teleport spends the passage and clears the mark, so a second tap would do nothing.
        assertFalse(player.getPersistentData().m_128471_("mymod:can_teleport"));
        assertNull(SuperlightBowHandler.getMarkedTarget(player));
    }

    // ---- Ochokochi

    @Test
    void ochokochiWarStompHitsAroundDefersDamageAndDeniesHunger() {
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 2.5D);
        hold(new ItemStack(MyMod.Ochokochi.get()));
        // Applied while the Ochokochi is held, so the next line checks the effect was refused at
        // once.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200));
        assertFalse(player.m_21023_(MobEffects.f_19612_), "carrying it denies Hunger");

        useFor(10); // too short: nothing
        assertFalse(OchokochiHandler.isWarStompActive(player));
        // 22 ticks held crosses the cast threshold that 10 ticks did not; the cast also starts the
        // item's cooldown.
        useFor(22);
        assertTrue(OchokochiHandler.isWarStompActive(player));
        assertTrue(player.m_36335_().m_41519_(MyMod.Ochokochi.get()));
        TestHost.tick(10); // first pulse: 4 + 20% of 20
        // Taking the comment's pulse as 8 damage, armour 2 leaves 8 × 0.984 = 7.872, health about
        // 12.13, below the 13 checked.
        assertTrue(zombie.m_21223_() < 20.0F - 7.0F, "shockwave hit " + zombie.m_21223_());

        float health = player.m_21223_();
        player.m_6469_(level.m_269111_().m_269333_(zombie), 6.0F);
        assertEquals(health, player.m_21223_(), "damage during the cast goes to the ledger");
        // The whole 6 damage is recorded as an int under this key, ready to be paid later.
        assertEquals(6, player.getPersistentData().m_128451_("mymod.ochokochi_dot"));
        // A third hold must start nothing; the later asserts rely on only the first cast running.
        useFor(22); // refused while active / cooling down
        TestHost.tick(200); // cast ends, the ledger settles as damage over time
        assertFalse(OchokochiHandler.isWarStompActive(player));
        assertTrue(player.m_21223_() < health, "the toll is paid afterwards");
    }

    // ---- Golden Rush

    @Test
    void goldenRushHymnSpearSignpostPursuitAndDash() {
        // The zombie sits on z 4.0, not a block centre, inside the setup floor.
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 4.0D);
        ItemStack rush = new ItemStack(MyMod.GOLDEN_RUSH.get());
        hold(rush);
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1, 0, 0);
        TestHost.tick(12); // attack held: the hymn sweeps ahead
        release(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(1);
        // Each check re-reads the held stack so radiance and tags come from what the player now
        // holds.
        rush = player.m_21205_();
        assertTrue(zombie.m_21223_() < 20.0F, "hymn hit");
        int radiance = RadianceHelper.getRadiance(rush);
        assertTrue(radiance >= 1);
        // The assertion assumes one radiance point per 1.0 hit: radiance 3 expects 17.0 health.
        assertEquals(20.0F - radiance, zombie.m_21223_(), 1.0E-4F, "each 1.0 hymn hit passes the zombie's armour whole");

        useFor(1); // spear thrown; it marks the zombie as signpost
        TestHost.tick(5);
        rush = player.m_21205_();
        assertEquals(zombie.m_20148_(), rush.m_41783_().m_128342_("mymod:signpost_target"));
        assertFalse(player.m_36335_().m_41519_(MyMod.GOLDEN_RUSH.get()), "a marked target clears the cooldown");

        // One tick of use with a live signpost starts the pursuit instead of a second throw.
        useFor(1); // pursuit: next to the target, 20 piercing damage
        rush = player.m_21205_();
        assertFalse(zombie.m_6084_());
        assertTrue(player.m_20182_().m_82554_(zombie.m_20182_()) < 3.0D);
        // The pursuit adds 30 radiance and clears the signpost, so the next use is a plain throw
        // again.
        assertEquals(radiance + 30, RadianceHelper.getRadiance(rush));
        assertFalse(rush.m_41783_().m_128441_("mymod:signpost_target"));

        // Back at the start so the dash distance is measured from z 0.5.
        player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        player.m_20260_(true); // sneaking (as the client's sneak packet sets it) + attack: the dash
        TestHost.tick(1);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(6);
        player.m_20260_(false);
        assertEquals(radiance + 30 - 20, RadianceHelper.getRadiance(player.m_21205_()), "the dash costs 20");
        // From z 0.5, ending past z 8 means the dash moved the player more than 7.5 blocks ahead.
        assertTrue(player.m_20189_() > 8.0D, "dashed ahead: " + player.m_20182_());
    }

    @Test
    void goldenRushSignpostBelongsToItsThrowerAndHasARange() {
        // A signpost whose target and owner are random ids, so the owner check fails.
        ItemStack rush = new ItemStack(MyMod.GOLDEN_RUSH.get());
        CompoundTag tag = rush.m_41784_();
        tag.m_128362_("mymod:signpost_target", UUID.randomUUID());
        tag.m_128362_("mymod:signpost_owner", UUID.randomUUID()); // someone else's
        hold(rush);
        useFor(1); // wiped, and a plain throw instead
        assertFalse(player.m_21205_().m_41783_().m_128441_("mymod:signpost_target"));
        assertFalse(level.m_6443_(GoldenSpearEntity.class, new AABB(player.m_20183_()).m_82400_(32.0D), e -> true).isEmpty());
        // The plain throw leaves the cooldown in place, unlike a throw that marks a target.
        assertTrue(player.m_36335_().m_41519_(MyMod.GOLDEN_RUSH.get()));

        // Seventy blocks ahead, past the 64-block limit; mob lays its own floor there.
        Mob far = mob(EntityType.f_20501_, 0.5D, 70.5D);
        // The first throw's cooldown is cleared so the second use is judged on range alone.
        player.m_36335_().m_41527_(MyMod.GOLDEN_RUSH.get());
        tag = player.m_21205_().m_41784_();
        tag.m_128362_("mymod:signpost_target", far.m_20148_());
        tag.m_128362_("mymod:signpost_owner", player.m_20148_());
        useFor(1); // own signpost, but beyond 64 blocks: no pursuit
        // Still within a block of the start, so no pursuit moved the player.
        assertTrue(player.m_20182_().m_82554_(new Vec3(0.5D, 64.0D, 0.5D)) < 1.0D);
        assertEquals(20.0F, far.m_21223_());
        assertFalse(player.m_21205_().m_41783_().m_128441_("mymod:signpost_target"));
    }


    // ---- Celestial Rift sword

    @Test
    void celestialRiftComboFillsEnergyAndDimensionalSlashSpendsIt() {
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 2.5D);
        hold(new ItemStack(MyMod.CUSTOM_SWORD.get()));
        // With zero rift energy the use does nothing and energy stays 0.
        useFor(1); // no energy: nothing
        assertEquals(0, CustomSword.getRiftEnergy(player.m_21205_()));

        // Attack is pressed and released at once; the 20 following ticks let the combo run its
        // steps.
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1, 0, 0);
        release(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(20);
        assertTrue(zombie.m_21223_() < 20.0F, "combo hit");
        int energy = CustomSword.getRiftEnergy(player.m_21205_());
        assertTrue(energy >= 1, "step 4 hit adds rift energy");

        // The zombie is healed and put back so the slash's hit is measured on its own.
        zombie.m_21153_(20.0F);
        zombie.m_6021_(0.5D, 64.0D, 2.5D); // back in front after the combo's knockback
        zombie.m_20256_(Vec3.f_82478_);
        useFor(1);
        TestHost.tick(40);
        // The slash spends all energy, so 0 shows it fired.
        assertEquals(0, CustomSword.getRiftEnergy(player.m_21205_()));
        assertTrue(zombie.m_21223_() < 20.0F, "dimensional slash hit");
    }

    @Test
    void celestialRiftDimensionalSlashHitsWithWeaponDamage() {
        // Max health and health are raised to 1000 so the full slash lands without killing the
        // target and its loss can be measured.
        Mob dummy = mob(EntityType.f_20524_, 0.5D, 2.5D);
        dummy.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        dummy.m_21153_(1000.0F);
        ItemStack sword = new ItemStack(MyMod.CUSTOM_SWORD.get());
        CustomSword.setRiftEnergy(sword, 1); // one energy: 4 strikes, each a physical and a magic hit
        hold(sword);
        // Read after hold's tick, so the held weapon's attack bonus is included.
        double attack = player.m_21133_(Attributes.f_22281_);
        useFor(1);
        TestHost.tick(40);
        assertEquals(0, CustomSword.getRiftEnergy(player.m_21205_()));
        // each hit is weapon damage (attack attribute), not the 1.0 multiplier: well above 8 in all
        assertTrue(1000.0F - dummy.m_21223_() > 4 * attack, "lost " + (1000.0F - dummy.m_21223_()) + ", attack " + attack);
    }

    // ---- Celestial Downfall bow

    @Test
    void celestialDownfallArrowMarksAndObliterationSpendsAmmo() {
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 4.5D);
        hold(new ItemStack(MyMod.CELESTIAL_DOWNFALL.get()));
        // A freshly held bow starts at full ammo.
        assertEquals(CelestialAmmoHandler.BASE_MAX_AMMO, CelestialAmmoHandler.getAmmo(player.m_21205_()), "filled once");

        useFor(6); // a weak black arrow
        // Waits up to 10 ticks for the arrow to reach the zombie and mark it.
        for (int i = 0; i < 10 && CelestialDownfallHandler.getMarkedTarget(player) == null; i++) {
            TestHost.tick(1);
        }
        assertEquals(zombie, CelestialDownfallHandler.getMarkedTarget(player));
        assertEquals(CelestialAmmoHandler.BASE_MAX_AMMO - 1, CelestialAmmoHandler.getAmmo(player.m_21205_()));
        TestHost.tick(10);
        float before = zombie.m_21223_();
        zombie.m_6469_(level.m_269111_().m_269425_(), 4.0F);
        // Worked number: 4 × 1.25 = 5, so health drops by exactly 5.
        assertEquals(before - 5.0F, zombie.m_21223_(), 0.01F, "a marked target takes 25% more");

        useFor(6); // under half power with a live mark: nothing
        // A weak draw with a mark spends no ammo.
        assertEquals(CelestialAmmoHandler.BASE_MAX_AMMO - 1, CelestialAmmoHandler.getAmmo(player.m_21205_()));
        useFor(25); // obliteration: the homing arrow
        // Obliteration spends one more, two below the maximum.
        assertEquals(CelestialAmmoHandler.BASE_MAX_AMMO - 2, CelestialAmmoHandler.getAmmo(player.m_21205_()));
        TestHost.tick(30);
        assertFalse(zombie.m_6084_(), "obliterated: " + zombie.m_21223_());
    }

    @Test
    void celestialDownfallBowWithNoAmmoDoesNotDraw() {
        hold(new ItemStack(MyMod.CELESTIAL_DOWNFALL.get()));
        CelestialAmmoHandler.setAmmo(player.m_21205_(), 0);
        useFor(25);
        // No arrow of any kind within 64 blocks: with zero ammo the bow never shoots.
        assertTrue(level.m_6443_(AbstractArrow.class, new AABB(player.m_20183_()).m_82400_(64.0D), e -> true).isEmpty());
        assertEquals(0, CelestialAmmoHandler.getAmmo(player.m_21205_()));
    }

    // ---- Thunder Trident

    @Test
    void thunderTridentChargedThrowStrikesAndCoolsDown() {
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 8.5D);
        hold(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        // 105 ticks passes the 100-tick charge, so the release makes the enhanced throw.
        useFor(105); // charged at 100 ticks: the enhanced throw
        assertTrue(player.m_36335_().m_41519_(MyMod.THUNDER_TRIDENT.get()));
        List<LightningBolt> bolts = level.m_6443_(LightningBolt.class, new AABB(player.m_20183_()).m_82400_(64.0D),
                bolt -> bolt.m_20186_() > player.m_20186_() + 45.0D);
        assertFalse(bolts.isEmpty(), "a bolt 50 blocks above the thrower");
        TestHost.tick(10);
        assertFalse(zombie.m_6084_(), "struck: " + zombie.m_21223_());
    }

    @Test
    void thunderTridentGrandJudgmentFromHighUpInGodform() {
        // Eyes must be above 200, so the player starts at y 220.
        player.m_7678_(0.5D, 220.0D, 0.5D, 0.0F, 0.0F);
        // Floor at y 219 over x -3..3 and z -3..23, reaching the wall.
        floorAt(219, 0, 0, 20);
        // A 7 by 6 stone wall at z 20, recorded in placed so tearDown removes it.
        for (int y = 219; y <= 224; y++) { // a wall ahead for the judgment to strike
            for (int x = -3; x <= 3; x++) {
                BlockPos pos = new BlockPos(x, y, 20);
                level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
                placed.add(pos);
            }
        }
        // Floor at y 219 over x 5..11 and z 19..25 for the zombie beside the wall.
        floorAt(219, 8, 22, 22);
        Mob zombie = mob(EntityType.f_20501_, 8.5D, 22.5D); // off the Watcher helmet's 5-degree gaze
        // mob places at y 64; this lifts the zombie onto the high floor.
        zombie.m_6021_(8.5D, 220.0D, 22.5D);
        // Each piece is put on by right-click, and together they give godform.
        wear(MyMod.WATCHER_HELMET, MyMod.AZURE_COMMAND_CHESTPLATE, MyMod.WHITE_ASH, MyMod.DIVINE_BOOTS);
        assertTrue(GodformHandler.isGodified(player));
        hold(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        useFor(45); // godform charges in 40 ticks; eyes above 200: the judgment, no thrown trident
        assertTrue(level.m_6443_(ThunderTridentEntity.class, new AABB(player.m_20183_()).m_82400_(64.0D), e -> true).isEmpty());
        assertTrue(player.m_36335_().m_41519_(MyMod.THUNDER_TRIDENT.get()));
        // The judgment has a windup, so right after the release the zombie still lives.
        assertTrue(zombie.m_6084_());
        TestHost.tick(30); // windup, then the projection comes from behind and detonates on the wall
        assertTrue(zombie.m_21023_(MobEffects.f_19610_) || !zombie.m_6084_(), "judged");
    }

    // ---- Guanlan

    @Test
    void guanlanSlashGathersWavesStillParriesAndCounters() {
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 2.5D);
        hold(new ItemStack(MyMod.GUANLAN.get()));
        // A single press and release, not a held attack.
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestHost.tick(20);
        assertTrue(zombie.m_21223_() < 20.0F, "slash hit");
        int waves = GuanlanCombat.waves(player);
        assertTrue(waves >= 1, "a hit adds a wave");

        // A right-click enters the waiting stance, checked after two ticks.
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // still: wait for a hit
        TestHost.tick(2);
        assertTrue(GuanlanCombat.isWaiting(player));
        zombie.m_21153_(20.0F);
        zombie.m_6021_(0.5D, 64.0D, 2.5D); // back in front after the slash's knockback
        zombie.m_20256_(Vec3.f_82478_);
        float health = player.m_21223_();
        player.m_6469_(level.m_269111_().m_269333_(zombie), 6.0F);
        assertEquals(health, player.m_21223_(), "parried");
        // Thirty ticks let the counter strike after the parried hit.
        TestHost.tick(30); // the counter's release
        assertTrue(zombie.m_21223_() < 20.0F, "counter hit");
        assertFalse(GuanlanCombat.isWaiting(player));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // still again inside the counter's cooldown: refused
        TestHost.tick(1);
        assertFalse(GuanlanCombat.isWaiting(player));
    }

    // ---- Ying Jie

    @Test
    void yingJieLayersComboLuoVolleyGefaParryAndBingJie() {
        Mob zombie = mob(EntityType.f_20501_, 0.5D, 2.5D);
        hold(new ItemStack(MyMod.YING_JIE.get()));
        // Three ticks of use with no layer fire nothing, checked by the empty projectile search.
        useFor(3); // no dao layer yet: nothing
        assertTrue(level.m_6443_(YingJieProjectile.class, new AABB(player.m_20183_()).m_82400_(32.0D), e -> true).isEmpty());
        // Waits up to 150 ticks for one layer to regrow.
        for (int i = 0; i < 150 && YingJieHelper.getDaoBodyLayers(player.m_21205_()) < 1; i++) {
            TestHost.tick(1);
        }
        assertEquals(1, YingJieHelper.getDaoBodyLayers(player.m_21205_()), "a layer regrows");

        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // combo step 1
        TestHost.tick(5);
        assertTrue(zombie.m_21223_() < 20.0F, "combo hit");

        // Moved to z 12.5, still on the setup floor, which runs to z 15.
        zombie.m_6021_(0.5D, 64.0D, 12.5D);
        useFor(3); // short release: the Luo volley, and a Gefa window
        // The volley spends the only layer.
        assertEquals(0, YingJieHelper.getDaoBodyLayers(player.m_21205_()));
        assertFalse(level.m_6443_(YingJieProjectile.class, new AABB(player.m_20183_()).m_82400_(32.0D), e -> true).isEmpty());
        float health = player.m_21223_();
        player.m_6469_(level.m_269111_().m_269333_(zombie), 6.0F);
        assertEquals(health, player.m_21223_(), "Gefa parry");

        player.getPersistentData().m_128473_(YingJie.MENG_ZHAO_KEY); // the parry's reward is random: no free cast
        // Consuming every layer and adding 4 sets exactly 4, whatever remains after the parry.
        YingJieHelper.consumeDaoBodyLayers(player.m_21205_(), YingJieHelper.getDaoBodyLayers(player.m_21205_()));
        YingJieHelper.addDaoBodyLayers(player.m_21205_(), 4, player);
        player.m_6021_(0.5D, 64.0D, 0.5D); // back on the floor after the recoil dash
        player.m_20256_(Vec3.f_82478_);
        zombie.m_6021_(0.5D, 64.0D, 4.5D);
        zombie.m_21153_(20.0F);
        // Six ticks for the client to see the new layers and position before the long hold.
        TestHost.tick(6);
        useFor(22); // long release: the Bing Jie field, 4 layers
        assertEquals(0, YingJieHelper.getDaoBodyLayers(player.m_21205_()));
        TestHost.tick(12);
        assertTrue(zombie.m_21223_() < 20.0F, "the field hurts");
        assertTrue(zombie.m_21023_(MobEffects.f_19597_), "and slows");
        // The baseline is read inside the field, before the hit.
        double armour = zombie.m_21133_(Attributes.f_22284_);
        player.m_6469_(level.m_269111_().m_269333_(zombie), 2.0F);
        TestHost.tick(1);
        assertTrue(zombie.m_21133_(Attributes.f_22284_) < armour, "a hit on the caster cuts the attacker's armour");
        // z 20.5 lies beyond the setup floor and outside the field, so the armour reduction is
        // lifted.
        zombie.m_6021_(0.5D, 64.0D, 20.5D);
        TestHost.tick(1);
        assertEquals(armour, zombie.m_21133_(Attributes.f_22284_), "until it leaves the field");
    }

    // ---- helpers

    private void floor(int x0, int z0, int z1) {
        // y 63 is under the feet of the player and mobs at y 64.
        floorAt(63, x0, z0, z1);
    }

    /**
     * The square spans three blocks beyond x0 each side and from z0 − 3 to z1 + 3: floor(0, 0, 12)
     * lays 7 × 19 = 133 blocks.
     */
    private void floorAt(int y, int x0, int z0, int z1) {
        for (int x = x0 - 3; x <= x0 + 3; x++) {
            for (int z = z0 - 3; z <= z1 + 3; z++) {
                BlockPos pos = new BlockPos(x, y, z);
                level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
                placed.add(pos);
            }
        }
    }

    private <T extends Mob> T mob(EntityType<T> type, double x, double z) {
        // Math.floor keeps negative coordinates on the block that contains them.
        floor((int) Math.floor(x), (int) Math.floor(z), (int) Math.floor(z));
        T mob = type.m_20615_(level);
        // Yaw 180 turns the mob toward the player near the origin.
        mob.m_7678_(x, 64.0D, z, 180.0F, 0.0F);
        // With this flag set the mob stays where placed, so hits land where the tests aim.
        mob.m_21557_(true);
        level.m_7967_(mob);
        return mob;
    }

    /** Each piece held, then put on by a right-click. */
    @SafeVarargs
    private void wear(RegistryObject<Item>... pieces) {
        // Each piece is put in the main hand and equipped by a right-click; the last tick lets the
        // set take effect.
        for (RegistryObject<Item> piece : pieces) {
            hold(new ItemStack(piece.get()));
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        }
        TestHost.tick(1);
    }

    private void hold(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Without this tick the client would still see the old hand when input arrives.
        TestHost.tick(1); // the client sees it
    }

    /** Holds the use key (right mouse button) for the given ticks, then lets go. */
    private void useFor(int ticks) {
        // The button stays down for exactly the given ticks, so useFor(25) is a 25-tick draw.
        Minecraft.getInstance().mouseStandIn(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 1, 0, 0);
        TestHost.tick(ticks);
        release(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        // One extra tick so the server handles the release before the test checks results.
        TestHost.tick(1);
    }

    /**
     * The release comes without a tick; the caller's next tick processes it.
     */
    private static void click(int button) {
        Minecraft.getInstance().mouseStandIn(button, 1, 0, 0);
        TestHost.tick(1);
        release(button);
    }

    /**
     * Only sends the button-up; nothing is processed until the next tick.
     */
    private static void release(int button) {
        Minecraft.getInstance().mouseStandIn(button, 0, 0, 0);
    }
}
