/*
 * Game tests that drive combat handlers directly with fake players and hand-built events, then
 * assert on the state those handlers keep. They cover eagle-eye draw charging, Silence projectile
 * holds, stasis shield cooldowns, delayed death rewards and fatigue expiry. Each test first calls
 * isolated, so it aborts outside a run that sets the dedicated system property. The eagle-eye and
 * Silence tests clean up per-player state in finally blocks, so a failed assertion cannot leave
 * holds or draw counters behind for later tests.
 */
package com.example.mymod.combat;

import com.example.mymod.EffectHandler.EagleEyeEffectHandler;
import com.example.mymod.MyMod;
import com.example.mymod.Silence.SilenceProjectileHolds;
import com.example.mymod.YingJie.YingJieDebuffHandler;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class EngineeringGameTests {
    /**
     * Boolean.getBoolean reads a JVM system property, so every test throws unless the run sets
     * fantasyweapons.baoshiGameTests to true.
     */
    private static void isolated() {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            throw new IllegalStateException("Use the isolated runGameTestServer task");
        }
    }

    /**
     * A random UUID for each call gives every fake player a distinct identity, so per-player state
     * in the handlers never collides between players or runs.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        return new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * Builds an END-phase server tick event with a supplier that always returns true, bound to the
     * test level's server, for handlers that react to server ticks.
     */
    private static TickEvent.ServerTickEvent serverTick(GameTestHelper helper) {
        return new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, helper.m_177100_().m_7654_());
    }

    /**
     * Equips the helmet, starts using the main-hand item, then counts START-phase ticks. 39 ticks
     * leave precision unarmed, the 40th arms it, and a single consume spends it.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void eagleEyeThresholdAndEquipment(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "EagleAudit");
        try {
            player.m_8061_(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(MyMod.EAGLE_EYE_HELMET.get()));
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42411_));
            player.m_6672_(net.minecraft.world.InteractionHand.MAIN_HAND);
            // Exactly 39 ticks, one short of the count at which the following assertions expect
            // precision to arm.
            for (int i = 0; i < 39; ++i) {
                EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            }
            helper.m_246336_(!EagleEyeEffectHandler.consumePrecisionShot(player), "39 ticks cannot arm precision");
            EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            helper.m_246336_(EagleEyeEffectHandler.consumePrecisionShot(player), "40 ticks arm precision");
            helper.m_246336_(!EagleEyeEffectHandler.consumePrecisionShot(player), "Precision is consumed once");

            // One more tick after the spent shot, then the helmet is removed with no tick in
            // between; consuming must still fail.
            EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            player.m_8061_(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.f_41583_);
            helper.m_246336_(!EagleEyeEffectHandler.consumePrecisionShot(player),
                    "Unequip before tick cannot spend stale precision");
            // The next tick sees no helmet and must reset the draw counter to zero.
            EagleEyeEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            helper.m_246336_(EagleEyeEffectHandler.getBowDrawTicks(player) == 0, "Unequip clears draw state");
            helper.m_177412_();
        } finally {
            // The logout handler discards the fake player's tracked state even when an assertion
            // throws.
            EagleEyeEffectHandler.onLogout(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    /**
     * Two owners hold the Silence item in the off hand at the same spot, with the arrow one block
     * away. The test then checks each way a hold can end: ownership, range, logout, a broken
     * shield, reload, a dimension change and unloading.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void silenceOwnershipAndLifecycle(GameTestHelper helper) {
        isolated();
        FakePlayer first = player(helper, "SilenceA");
        FakePlayer second = player(helper, "SilenceB");
        Arrow arrow = new Arrow(EntityType.f_20548_, helper.m_177100_());
        ThunderTridentEntity trident = new ThunderTridentEntity(
                helper.m_177100_(), first, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42713_),
                false);
        try {
            for (FakePlayer owner : new FakePlayer[]{first, second}) {
                owner.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND,
                        new net.minecraft.world.item.ItemStack(MyMod.THE_SILENCE.get()));
                owner.m_6672_(net.minecraft.world.InteractionHand.OFF_HAND);
                // Both owners start at x=0 next to the arrow at x=1; the second owner moves to
                // x=40 later to fall out of range.
                owner.m_6034_(0.0D, 100.0D, 0.0D);
            }
            arrow.m_6034_(1.0D, 100.0D, 0.0D);
            helper.m_246336_(SilenceProjectileHolds.freeze(arrow, first), "First owner captures");
            // A second freeze of an already held arrow must return false rather than capture it
            // again.
            helper.m_246336_(!SilenceProjectileHolds.freeze(arrow, second), "Second owner does not replay capture");
            SilenceProjectileHolds.release(first);
            // Releasing the first owner alone must leave the arrow's flag set.
            helper.m_246336_(arrow.m_20068_(), "One release must preserve the other owner's hold");
            SilenceProjectileHolds.tick(serverTick(helper));
            helper.m_246336_(arrow.m_20068_(), "Remaining valid holder keeps projectile frozen");
            second.m_6034_(40.0D, 100.0D, 0.0D);
            // With the first owner released and the second 40 blocks away, this tick must drop the
            // last hold. It clears both the flag and the persistent silence_frozen marker.
            SilenceProjectileHolds.tick(serverTick(helper));
            helper.m_246336_(!arrow.m_20068_()
                            && !arrow.getPersistentData().m_128471_("mymod:silence_frozen"),
                    "Leaving range releases old projectile");

            trident.m_6034_(1.0D, 100.0D, 0.0D);
            // The flag is set true before capture, so the logout assertion can confirm that this
            // pre-capture value comes back.
            trident.m_20242_(true);
            SilenceProjectileHolds.freeze(trident, first);
            helper.m_246336_(trident.isSilenceFrozen(), "Capture updates tracked entity data");
            SilenceProjectileHolds.logout(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(first));
            helper.m_246336_(!trident.isSilenceFrozen() && trident.m_20068_(),
                    "Logout clears flag and restores original gravity");
            SilenceProjectileHolds.freeze(arrow, first);
            // Marking the off-hand stack's tag as broken must make the next tick release the
            // arrow.
            first.m_21206_().m_41784_().m_128379_("mymod:is_broken", true);
            SilenceProjectileHolds.tick(serverTick(helper));
            helper.m_246336_(!arrow.m_20068_(), "Broken shield releases captured projectiles");
            // Writes an orphaned freeze by hand: marker set, stored original value false, live
            // flag true. The join handler must then restore false from the stored value.
            arrow.getPersistentData().m_128379_("mymod:silence_frozen", true);
            arrow.getPersistentData().m_128379_("mymod:silence_original_no_gravity", false);
            arrow.m_20242_(true);
            SilenceProjectileHolds.join(new EntityJoinLevelEvent(arrow, helper.m_177100_()));
            helper.m_246336_(!arrow.m_20068_(), "Reload cannot strand an orphaned freeze");
            // The shield is unbroken again so the following freeze can succeed.
            first.m_21206_().m_41784_().m_128379_("mymod:is_broken", false);
            SilenceProjectileHolds.freeze(arrow, first);
            // The dimension event moves the first owner between two Level keys; the arrow held in
            // the old level must be released.
            SilenceProjectileHolds.dimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    first, net.minecraft.world.level.Level.f_46428_,
                    net.minecraft.world.level.Level.f_46429_));
            helper.m_246336_(!arrow.m_20068_(), "Dimension transfer releases projectiles in the old world");
            SilenceProjectileHolds.freeze(arrow, first);
            // A leave event for the arrow itself must also clear its hold.
            SilenceProjectileHolds.leave(new EntityLeaveLevelEvent(arrow, helper.m_177100_()));
            helper.m_246336_(!arrow.m_20068_(), "Unloading a held projectile clears runtime ownership");
            helper.m_177412_();
        } finally {
            // Both releases run even when an assertion fails, so no hold leaks into later tests.
            SilenceProjectileHolds.release(first);
            SilenceProjectileHolds.release(second);
        }
    }

    /**
     * Traces the stasis shield across unequip and re-equip. The spent value 7.0 survives, and a
     * 100-damage hit sets the break timer to 240. Twenty unequipped ticks bring the timer to 220
     * with the shield still at 0, and 220 more ticks reach 0 and restore the full 25.0.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void stasisUnequipDoesNotRefill(GameTestHelper helper) {
        isolated();
        FakePlayer player = player(helper, "StasisAudit");
        net.minecraft.world.item.ItemStack item = new net.minecraft.world.item.ItemStack(MyMod.STASIS_CROWN.get());
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        player.m_8061_(EquipmentSlot.HEAD, item);
        // First attunement with the crown on; the stored current value is then overwritten with
        // 7.0 to stand for a partly spent shield.
        StasisArmorHandler.refreshAttunement(player);
        data.m_128350_("mymod:stasis_current", 7.0F);
        player.m_8061_(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.f_41583_);
        StasisArmorHandler.refreshAttunement(player);
        player.m_8061_(EquipmentSlot.HEAD, item);
        StasisArmorHandler.refreshAttunement(player);
        helper.m_246336_(data.m_128457_("mymod:stasis_current") == 7.0F,
                "Reequip retains spent shield");
        // A 100-point hurt event goes straight to the handler, which must start the full 240-tick
        // break timer.
        StasisArmorHandler.onPlayerHurt(new LivingHurtEvent(player, player.m_269291_().m_269425_(), 100.0F));
        helper.m_246336_(data.m_128451_("mymod:stasis_broken_timer") == 240,
                "Hit starts full break cooldown");
        player.m_8061_(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.f_41583_);
        StasisArmorHandler.refreshAttunement(player);
        // Twenty END-phase ticks while unequipped; the timer must keep counting (240 - 20 = 220),
        // so re-equipping cannot skip the wait.
        for (int i = 0; i < 20; ++i) {
            StasisArmorHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        player.m_8061_(EquipmentSlot.HEAD, item);
        StasisArmorHandler.refreshAttunement(player);
        helper.m_246336_(data.m_128451_("mymod:stasis_broken_timer") == 220
                        && data.m_128457_("mymod:stasis_current") == 0.0F,
                "Reequip cannot bypass remaining cooldown");
        // 220 further ticks take the timer from 220 to exactly 0, the point where the full shield
        // must return.
        for (int i = 0; i < 220; ++i) {
            StasisArmorHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        helper.m_246336_(data.m_128451_("mymod:stasis_broken_timer") == 0
                        && data.m_128457_("mymod:stasis_current") == 25.0F,
                "Normal cooldown still restores full shield");
        helper.m_177412_();
    }

    /**
     * Schedules three rewards worth 100, 1 and 1000; only the 1 may land, so the total after three
     * ticks must equal 1.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void deathRewardsWaitForFinalCancellation(GameTestHelper helper) {
        isolated();
        Zombie victim = new Zombie(EntityType.f_20501_, helper.m_177100_());
        // Health is set to 0 so the victim passes the death check when the deferred task runs.
        victim.m_21153_(0.0F);
        net.minecraft.world.damagesource.DamageSource source = victim.m_269291_().m_269425_();
        AtomicInteger granted = new AtomicInteger();
        LivingDeathEvent cancelled = new LivingDeathEvent(victim, source);
        DeathConfirmation.after(cancelled, () -> granted.addAndGet(100));
        // Cancelled after scheduling: after saw an uncancelled event and queued the task, and the
        // task must skip because it re-checks cancellation.
        cancelled.setCanceled(true);
        DeathConfirmation.after(new LivingDeathEvent(victim, source), granted::incrementAndGet);
        Zombie rescued = new Zombie(EntityType.f_20501_, helper.m_177100_());
        rescued.m_21153_(0.0F);
        DeathConfirmation.after(new LivingDeathEvent(rescued, source), () -> granted.addAndGet(1000));
        // Health goes back to 20 before the deferred check runs, so the 1000 reward must be
        // suppressed.
        rescued.m_21153_(20.0F);
        // Waiting three ticks leaves room for the one-tick delay DeathConfirmation uses.
        helper.m_177306_(3L, () -> {
            helper.m_246336_(granted.get() == 1, "Only final, uncancelled death may grant rewards");
            helper.m_177412_();
        });
    }

    /**
     * Starts from forty stacks whose expiry is one tick in the past. Applying fatigue must restart
     * at 1 rather than add to 40, and refreshing an expired entry must remove both keys.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void fatigueCannotRefreshExpiredStacks(GameTestHelper helper) {
        isolated();
        Zombie victim = new Zombie(EntityType.f_20501_, helper.m_177100_());
        net.minecraft.nbt.CompoundTag data = victim.getPersistentData();
        data.m_128405_("mymod:fatigue_stacks", 40);
        // The expiry is the current game time minus 1, so it has already passed when applyFatigue
        // reads it.
        data.m_128356_("mymod:fatigue_expire_time", helper.m_177100_().m_46467_() - 1L);
        YingJieDebuffHandler.applyFatigue(victim);
        helper.m_246336_(data.m_128451_("mymod:fatigue_stacks") == 1,
                "First hit after expiry starts at one");
        // The expiry is forced into the past again before the refresh call.
        data.m_128356_("mymod:fatigue_expire_time", helper.m_177100_().m_46467_() - 1L);
        YingJieDebuffHandler.refreshFatigueDuration(victim);
        helper.m_246336_(!data.m_128441_("mymod:fatigue_stacks")
                        && !data.m_128441_("mymod:fatigue_expire_time"),
                "Refresh cannot resurrect expired fatigue");
        helper.m_177412_();
    }
}
