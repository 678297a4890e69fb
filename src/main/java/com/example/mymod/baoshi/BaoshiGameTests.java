/*
 * Runs one game test that drives the body cycle twice on a fake player. The first pass uses
 * BaoshiLifeCycle through a hand-built bridge adapter and checks the fixed 108 maximum, blocked
 * health writes, frozen food, rewind healing, lethal interception and restored attributes and
 * hunger. The second pass uses BaoshiRuntime and BaoshiProgressHandler from a saved state and
 * checks entry, persistent-data stability, equipment locks, health across relogging and the lethal
 * return that damages and affects a nearby zombie. The finally block undoes the changes even when
 * a check fails.
 */
package com.example.mymod.baoshi;

import com.example.mymod.MyMod;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class BaoshiGameTests {
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void vanillaHooks(GameTestHelper helper) {
        // Without the system property the test stops early with this message and changes nothing.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        // The m_6667_ override throws, so the test fails if that path is reached at any point.
        class TestPlayer extends FakePlayer {
            TestPlayer(ServerLevel level, GameProfile name) { super(level, name); }
            @Override public boolean m_6673_(DamageSource source) { return false; }
            @Override public void m_6667_(DamageSource source) {
                throw new AssertionError("Player death must not run");
            }
        }
        TestPlayer player = new TestPlayer(
                helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "BaoshiTest"));
        BaoshiBodyState state = new BaoshiBodyState();
        BaoshiServerBodySession session = new BaoshiServerBodySession(player);
        BaoshiLifeCycle life = new BaoshiLifeCycle(state, session);
        // The starting attribute base and health are kept so the finally block can put them back.
        double originalBase = player.m_21051_(Attributes.f_22276_).m_22115_();
        float oldHealth = player.m_21223_();
        // Setting the attribute to 40 and health to 17 makes the live player match the
        // OriginalBody(17, 40, 12, 3, 2) passed to enter below.
        player.m_21051_(Attributes.f_22276_).m_22100_(40.0);
        player.m_21153_(17.0f);
        // The adapter answers only for this player. It forwards health writes and damage to the
        // life cycle.
        BaoshiLifeBridge.install(new BaoshiLifeBridge.Adapter() {
            @Override public boolean active(net.minecraft.world.entity.player.Player target) {
                return target == player && life.active();
            }
            @Override public boolean rejectHealthWrite(
                    net.minecraft.world.entity.player.Player target,
                    float requested) {
                return life.rejectHealthWrite(requested, player.m_21223_());
            }
            @Override public float finalDamage(
                    net.minecraft.world.entity.player.Player target,
                    DamageSource source,
                    float amount) {
                return life.finalDamage(amount);
            }
            @Override public float maximum(net.minecraft.world.entity.player.Player target) {
                // The maximum is the original one only while returning, and the fixed form maximum
                // at every other time.
                return state.phase() == BaoshiBodyState.Phase.RETURNING
                        ? session.originalMaximum()
                        : BaoshiBodyState.FORM_MAX_HEALTH;
            }
        });
        try {
            // Twelve thousand eligible ticks from zero give 12000 * 107 / 12000 = 107 bao with no
            // remainder, one short of MAX_BAO.
            state.accumulatePassive(BaoshiBodyState.PASSIVE_FILL_TICKS);
            life.enter(new BaoshiBodyState.OriginalBody(17.0f, 40.0f, 12, 3.0f, 2.0f));
            life.finishEntry();
            helper.m_246336_(player.m_21233_() == 108.0f
                    && player.m_21223_() == 108.0f, "Fixed 108 hook");
            // The attribute is raised to 500 while manifested. The reported maximum must still be
            // 108, and 500 is what the return must later keep.
            player.m_21051_(Attributes.f_22276_).m_22100_(500.0);
            helper.m_246336_(player.m_21233_() == 108.0f, "Ignore max health modifiers");
            // A 40 hit leaves 108 - 40 = 68 form health and passes the full 40 on.
            float applied = net.minecraftforge.common.ForgeHooks.onLivingDamage(
                    player, player.m_269291_().m_269425_(), 40.0f);
            helper.m_246336_(applied == 40.0f
                    && state.formHealth() == 68.0f, "Final damage hook");
            // The damage write is applied, then a direct write of 108 is attempted. Only the first
            // may change health, so it must read 68.
            player.m_21153_(player.m_21223_() - applied);
            player.m_21153_(BaoshiBodyState.FORM_MAX_HEALTH);
            helper.m_246336_(player.m_21223_() == 68.0f, "Direct healing blocked");
            // Food data is set to 8 and ticked; the value must still read 8 afterwards.
            player.m_36324_().m_150378_(8.0f);
            player.m_36324_().m_38710_(player);
            helper.m_246336_(player.m_36324_().m_150380_() == 8.0f, "Food tick frozen");
            // The authorised rewind raises 68 by 10 to 78.
            helper.m_246336_(life.rewindKersain(10.0f) == 10.0f
                    && player.m_21223_() == 78.0f, "Authorized rewind");
            // A 200 hit exceeds the 78 left, so nothing reaches the player and the whole 200 is
            // recorded.
            applied = net.minecraftforge.common.ForgeHooks.onLivingDamage(
                    player, player.m_269291_().m_269425_(), 200.0f);
            helper.m_246336_(applied == 0.0f && player.m_6084_()
                    && state.lethalDamage() == 200.0f, "Lethal damage intercepted before death");
            // A no-op retaliation satisfies the claim that the return step needs.
            life.retaliate(() -> {});
            life.returnOriginal();
            helper.m_246336_(player.m_21233_() == 500.0f
                    && player.m_21223_() == 17.0f, "Original attributes preserved");
            helper.m_246336_(player.m_36324_().m_38702_() == 12, "Original hunger restored");

            // From here the production runtime is used, starting from a saved state rather than
            // the adapter above.
            BaoshiRuntime.install();
            BaoshiBodyState actual = new BaoshiBodyState();
            // The same 107 bao is encoded into persistent data before login, so login reads it.
            actual.accumulatePassive(BaoshiBodyState.PASSIVE_FILL_TICKS);
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.BAOSHI_BODY.get()));
            player.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42747_));
            player.getPersistentData().m_128365_("fantasyweapons_baoshi_body",
                    BaoshiBodyCodec.encode(actual));
            BaoshiProgressHandler.login(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerLoggedInEvent(player));
            // The zombie has 1000 health and stands 2 blocks away, so later damage and effect
            // transfer can be measured.
            Zombie enemy = new Zombie(EntityType.f_20501_, helper.m_177100_());
            enemy.m_21051_(Attributes.f_22276_).m_22100_(1.0e3);
            enemy.m_21153_(1.0e3f);
            enemy.m_6034_(player.m_20185_() + 2.0, player.m_20186_(),
                    player.m_20189_());
            helper.m_177100_().m_7967_(enemy);
            // One recorded hit by the player on the zombie, then a tick, must be enough to start
            // entry.
            BaoshiProgressHandler.finalDamage(enemy, player.m_269291_().m_269075_(player), 5.0f);

            BaoshiProgressHandler.tick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
            helper.m_246336_(BaoshiRuntime.active(player), "Production cultivation entry");
            // Sixty ticks must be enough to finish entry and show full 108 health.
            for (int i = 0; i < 60; i++) {
                BaoshiRuntime.tick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.END, player));
            }
            helper.m_246336_(BaoshiRuntime.active(player)
                    && player.m_21223_() == 108.0f, "Production manifested");
            // References to the stored compound and its break_effects entry are kept, so the check
            // after the idle tick compares identity, not equality.
            CompoundTag stableRoot = player.getPersistentData()
                    .m_128469_("fantasyweapons_baoshi_body");
            Tag stableEffects = stableRoot.m_128423_("break_effects");
            // An idle manifested tick must not replace the persistent body data.
            BaoshiRuntime.tick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
            helper.m_246336_(stableRoot == player.getPersistentData()
                    .m_128469_("fantasyweapons_baoshi_body")
                            && stableEffects == stableRoot
                    .m_128423_("break_effects"),
                    "Idle manifested tick does not rebuild persistent snapshot");
            // A pickup click on slot 6 must leave the carried stack empty and the chestplate still
            // worn.
            player.f_36095_.m_150399_(6, 0, ClickType.PICKUP, player);
            helper.m_246336_(player.f_36095_.m_142621_().m_41619_()
                    && player.m_6844_(EquipmentSlot.CHEST)
                    .m_41720_() instanceof BaoshiChestplate, "Armor pickup locked");
            // Using the item in the main hand must return FAIL.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42473_));
            helper.m_246336_(Items.f_42473_.m_7203_(player.m_9236_(), player,
                    InteractionHand.MAIN_HAND).m_19089_() == net.minecraft.world
                            .InteractionResult.FAIL, "Right-click armor swap locked");
            // A 40 hit brings 108 down to 68, and that value must survive a logout and login.
            applied = net.minecraftforge.common.ForgeHooks.onLivingDamage(
                    player, player.m_269291_().m_269425_(), 40.0f);
            player.m_21153_(player.m_21223_() - applied);
            BaoshiRuntime.logout(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerLoggedOutEvent(player));
            BaoshiRuntime.login(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(player.m_21223_() == 68.0f, "Production reload retains health");
            // Disable spawn protection so the lethal hit actually lands.
            try {
                // If the field cannot be found by this name or set, the test fails with the cause
                // attached.
                Field spawnProtection = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                spawnProtection.setAccessible(true);
                spawnProtection.setInt(player, 0);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Could not disable test player's spawn protection",
                        exception);
            }
            // An effect with amplifier 1 and 100 ticks is applied before the hit so that the
            // return can hand it to the zombie.
            player.f_19802_ = 0;
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
            // A 500 hit must leave the player alive at exactly 1.0 health. The offhand item must
            // still be in place afterwards.
            boolean hit = player.m_6469_(player.m_269291_().m_269425_(), 500.0f);
            helper.m_246336_(player.m_6084_() && player.m_21223_() == 1.0f,
                    "Actual lethal hit keeps original alive; hit=" + hit
                            + " health=" + player.m_21223_());
            helper.m_246336_(player.m_21206_().m_150930_(Items.f_42747_),
                    "Totem not consumed");
            // After sixty more ticks the form must be gone. Health 17 and food 12 are the values
            // the player had when this second body was recorded.
            for (int i = 0; i < 60; i++) {
                BaoshiRuntime.tick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.END, player));
            }
            helper.m_246336_(!BaoshiRuntime.active(player)
                    && player.m_21223_() == 17.0f
                    && player.m_36324_().m_38702_() == 12, "Production return completed");
            // Some ticks have passed since the effect was applied, so the transferred duration
            // only needs to fall within 1 to 100.
            helper.m_246336_(enemy.m_21223_() < 1.0e3f, "Recorded final blow returned as damage");
            MobEffectInstance transferred = enemy.m_21124_(MobEffects.f_19597_);
            helper.m_246336_(transferred != null && transferred.m_19564_() == 1
                    && transferred.m_19557_() > 0
                    && transferred.m_19557_() <= 100,
                    "Negative effect transferred with remaining duration");
            // Reached only if every check above passed.
            helper.m_177412_();
        } finally {
            // Runs even on failure. It resets the runtime and restores the saved attribute base
            // and health, then clears the saved body data so later tests start clean.
            BaoshiRuntime.logout(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerLoggedOutEvent(player));
            BaoshiRuntime.install();
            player.m_21051_(Attributes.f_22276_).m_22100_(originalBase);
            player.m_21153_(oldHealth);
            player.getPersistentData().m_128473_("fantasyweapons_baoshi_body");
        }
    }
}
