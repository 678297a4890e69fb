/*
 * Game tests that drive the knight fight in the arena dimension, each on its own attempt owned by
 * a FakePlayer with a random UUID. Every test begins an attempt through GentlemanManager, reads
 * its slot and centre, forces the chunks around that centre and builds a release action that ends
 * the attempt and unforces those chunks. A tick-scheduled sequence then alternates fixed delays,
 * polling waits and checks, sharing state between steps through one-element arrays. Failures go
 * through check, which runs release before failing, so a failed test does not leave its attempt or
 * forced chunks behind. The duel-focused tests share setup through duelFor, and reloadKeepsDuel
 * round-trips a knight through NBT without any arena.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.defense.GentlemanEnemies;
import com.example.mymod.gentleman.defense.GentlemanWaves;
import com.example.mymod.gentleman.entity.BellHaste;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;
import com.example.mymod.gentleman.entity.KnightDirector;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * 绅士骑士一战的游戏测试，只在隔离的 runGameTestServer 任务里运行。
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class GentlemanGameTests {
    /**
     * No instances: every test and helper here is static and reached through the annotations on
     * the class.
     */
    private GentlemanGameTests() {
    }

    /**
     * Runs the whole fight from the kneeling first act to the cleanup after the finale; the
     * sequence's delays add up to well over a thousand ticks, so the timeout is 2400.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 2400)
    public static void threeActs(GameTestHelper helper) {
        // Boolean.getBoolean is true only when the JVM system property is set to "true"; in any
        // other test run the test fails at once with a pointer to the dedicated task instead of
        // touching the arena.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        // The arena lives in its own dimension; the server returns null when that level is not
        // loaded, so the test fails early rather than dereferencing it.
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        if (arena == null) {
            helper.m_177284_("Arena dimension not loaded");
            return;
        }

        // A random UUID makes each run a fresh owner, so GentlemanManager hands out a new attempt
        // and slot instead of reusing one left by an earlier run.
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanTest"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        // The slot index picks which arena centre this attempt uses; every position below is an
        // offset from it.
        Vec3 centre = GentlemanArena.center(slot);
        // The owner is placed 20 blocks along +Z from the centre, inside the field but away from
        // the knight.
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 20);
        // Forces a 9×9 block of chunks around the centre chunk (dx and dz from -4 to 4, 81
        // chunks), which spans well past the 50-block radius probed below, so the field stays
        // loaded and ticking during the test.
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }

        // Ends the attempt and unforces exactly the chunks forced above; check runs it before
        // failing and the last step runs it on success, so it must stay in step with the forcing
        // loop.
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        // One-element arrays let the step lambdas, which may only capture effectively final
        // locals, hand entities and numbers to later steps.
        Mob[] adjacent = new Mob[1];
        GentlemanEliteEntity[] elite = new GentlemanEliteEntity[1];
        // Reused: first the knight's health before the meteor, later his health before the siege
        // reaches him.
        float[] beforeMeteor = new float[1];
        try {
        // Each step waits its given number of ticks after the previous one; the polling waits are
        // retried every tick until they stop failing or the timeout runs out.
        helper.m_177425_()
                .m_177546_(3, () -> {
                    // c is the block containing the centre; its block below is expected to be the
                    // meadow and everything above c is what the plant scan reads.
                    BlockPos c = BlockPos.m_274446_(centre);

                    // ---- 场地：中央草甸、屏障环、采光、圆形边界 -----
                    check(helper, release, arena.m_8055_(c.m_7495_()).m_60713_(Blocks.f_50440_), "meadow at the centre");
                    // Samples the barrier at two points: 50 blocks out along +Z at height 6, and a
                    // diagonal point (-36, 30, -36), roughly 51 blocks out horizontally and high
                    // up.
                    check(helper, release, arena.m_8055_(c.m_7918_(0, 6, 50)).m_60713_(Blocks.f_50375_)
                            && arena.m_8055_(c.m_7918_(-36, 30, -36)).m_60713_(Blocks.f_50375_), "barrier ring");
                    // Block light must be at least 13 two blocks above the centre and at most 8
                    // two blocks up at 47 blocks along -Z, so the lighting falls off towards the
                    // rim.
                    check(helper, release, arena.m_45517_(LightLayer.BLOCK, c.m_6630_(2)) >= 13
                            && arena.m_45517_(LightLayer.BLOCK, c.m_7918_(0, 2, -47)) <= 8, "bright centre, dark rim");
                    // A point 49 blocks out must count as inside and one 52 blocks out as outside,
                    // which pins the bounds radius between the two.
                    check(helper, release, GentlemanArena.inside(slot, centre.m_82520_(0, 0, 49))
                            && !GentlemanArena.inside(slot, centre.m_82520_(0, 0, 52)), "circular bounds");

                    // ---- 场内无植物；写出地图以便查看 -----------------------------------
                    int plants = 0;
                    // Scans a 93×93 square at the centre's height, keeping only the disc of radius
                    // 46 inside the barrier.
                    for (int dx = -46; dx <= 46; dx++) {
                        for (int dz = -46; dz <= 46; dz++) {
                            // Skips the square's corners: for example dx = 40, dz = 30 gives 1600
                            // + 900 = 2500 > 2116, so that column is outside the disc.
                            if (dx * dx + dz * dz > 46 * 46) {
                                continue;
                            }
                            // The block at c's height is the layer directly on top of the ground,
                            // where grass or flowers would stand.
                            BlockState above = arena.m_8055_(c.m_7918_(dx, 0, dz));
                            if (above.m_204336_(BlockTags.f_13041_)
                                    || above.m_60713_(Blocks.f_50034_) || above.m_60713_(Blocks.f_50359_)
                                    || above.m_60713_(Blocks.f_50036_)) {
                                plants++;
                            }
                        }
                    }
                    // The count is put into the message so a failure shows how many plants were
                    // found.
                    check(helper, release, plants == 0, "no plants in the field: " + plants);
                    // Dumps a picture of the field into the working directory after the layout
                    // checks pass, for looking at by eye; it asserts nothing.
                    writeMap(arena, c);

                    // ---- 骑士跪地、流浪者装束、500 血无护甲 -------------------------------
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // In act 1 the knight must be kneeling in prayer and dressed as the wanderer.
                    check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.PRAY
                            && knight.look() == GentlemanKnightEntity.Look.WANDERER, "kneels in act 1 look");
                    // Max and current health both 500 and armour 0 before anything has hit him.
                    check(helper, release, knight.m_21233_() == 500.0F && knight.m_21223_() == 500.0F
                            && knight.m_21230_() == 0, "500 HP, no armour");

                    // 守护者、环境伤害与 /kill 都伤不到他，也不受效果与伤害吸收
                    check(helper, release, !knight.m_6469_(knight.m_269291_().m_269075_(owner), 10.0F)
                            && knight.m_21223_() == 500.0F, "guardian cannot hurt him");
                    // Two other damage sources, one of them the kill source behind /kill at 1000
                    // points, must both be refused.
                    check(helper, release, !knight.m_6469_(knight.m_269291_().m_269387_(), 10.0F)
                                    && !knight.m_6469_(knight.m_269291_().m_287172_(), 1000.0F),
                            "environment and /kill ignored");
                    // addEffect must return false for both effect instances, meaning the knight
                    // rejects mob effects outright.
                    check(helper, release, !knight.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 4))
                            && !knight.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 4)),
                            "no effects");
                    // Absorption is set directly to 50 and read back as 0, so he keeps no
                    // absorption.
                    knight.m_7911_(50.0F);
                    check(helper, release, knight.m_6103_() == 0.0F, "no absorption");

                    // 推他一把，下一步验他仍在原地
                    knight.m_5997_(4, 0.5, 4);
                    // A push plus a velocity of (3, 1, 3); the next step, four ticks later,
                    // expects him back within 0.01 blocks of the centre.
                    knight.m_20256_(new Vec3(3, 1, 3));

                    // 精英：强制施放流星，目标是骑士
                    GentlemanEliteEntity e = ModEntityTypes.GENTLEMAN_ELITE.get().m_20615_(arena);
                    // The elite spawns 15 blocks along -Z from the centre.
                    Vec3 at = centre.m_82520_(0, 0, -15);
                    e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                    // Enlisted under this attempt's id on the enemies side, like the siege the
                    // manager spawns.
                    GentlemanManager.enlist(e, run.id(), "enemies");
                    // Dressed against the knight's UUID with a time 400 ticks before now.
                    e.dress(knight.m_20148_(), arena.m_46467_() - 400L);
                    // forceMeteor makes the elite cast its meteor instead of waiting for its own
                    // choice; besiege then points it at the knight.
                    e.forceMeteor();
                    GentlemanEnemies.besiege(e, knight.m_20148_());
                    arena.m_7967_(e);
                    elite[0] = e;
                    // Health is snapshotted only after the pushes and refused hits above, which
                    // left him at 500.
                    beforeMeteor[0] = knight.m_21223_();
                })
                .m_177546_(4, () -> {
                    // Fetched again rather than kept from the previous step, since knight fails
                    // the test when the entity is missing.
                    GentlemanKnightEntity knight = knight(arena, owner, helper);

                    // ---- 推不动：仍在原地
                    check(helper, release, knight.m_20182_().m_82557_(centre) < 1.0E-4,
                            "cannot be pushed");

                    // ---- 精英：血量 100、护甲 8、攻击 9（铠甲与斧为装饰）
                    GentlemanEliteEntity e = elite[0];
                    // 100 health, 8 armour and 9 attack damage, read from the elite's attributes,
                    // so its equipment adds nothing.
                    check(helper, release, e.m_21233_() == 100.0F && e.m_21230_() == 8
                            && e.m_21133_(Attributes.f_22281_) == 9.0, "elite numbers are its own "
                            + "(plate and axe are cosmetic)");
                })
                .m_177552_(() -> {
                    // Polls each tick until the elite's meteor ability reports active; this uses
                    // the helper's failure directly instead of check, because check would end the
                    // attempt on the first unsuccessful poll.
                    if (!DungeonMeteorFallAbility.isActive(elite[0])) {
                        helper.m_177284_("meteor not cast yet");
                    }
                }).m_177552_(() -> {
                    // Then polls until the meteor is no longer active, meaning it has landed.
                    if (DungeonMeteorFallAbility.isActive(elite[0])) {
                        helper.m_177284_("meteor still in flight");
                    }
                }).m_177562_(() -> { // 精英的流星落在骑士身上
                    // The before and after health are logged so the actual meteor damage shows up
                    // even when the check passes.
                    float after = knight(arena, owner, helper).m_21223_();
                    LOGGER.info("[gentleman-gametest] meteor fall on the knight: {} -> {}",
                            beforeMeteor[0], after);
                    // The meteor must have taken at least 10 health off him: from 500, health 490
                    // or lower passes.
                    check(helper, release, after <= beforeMeteor[0] - 10.0F,
                            "meteor fall aimed at the knight");

                    // Advances only from STAGING, so the prayer begins after the meteor has landed
                    // and the run is never pushed one phase too far.
                    if (run.phase() == GentlemanRun.Phase.STAGING) {
                        run.advance(); // 流星落尽才开始祷告
                    }
                }).m_177546_(2, () -> { // 精英倒下为骑士回 5% 血
                    // Killing the elite must heal the knight by 5% of max health, capped at the
                    // health he is missing.
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // Example: max 500, before 480 gives min(20, 25) = 20 expected; before 490
                    // gives min(10, 25) = 10.
                    float before = knight.m_21223_();
                    // 1000 points from the owner is far past the elite's 100 health, so the blow
                    // kills it within this same call.
                    elite[0].m_6469_(elite[0].m_269291_().m_269075_(owner), 1000.0F);
                    float healed = knight.m_21223_() - before;
                    check(helper, release, Math.abs(healed - Math.min(knight.m_21233_() - before,
                            knight.m_21233_() * 0.05F)) < 0.01F, "a fallen elite restores 5% of his health: " + healed);
                }).m_177546_(3, () -> {   // ---- 祷告开始 ----
                    // Three ticks after the advance above, the run must be in DEFENSE.
                    check(helper, release, run.phase() == GentlemanRun.Phase.DEFENSE, "prayer begins");
                    GentlemanKnightEntity knight = knight(arena, owner, helper);

                    // 紧贴骑士的一个僵尸士兵
                    GentlemanWaves rolls = new GentlemanWaves(1L);
                    // The soldier stands 2 blocks along +X from the knight, close enough for the
                    // slow near him to apply.
                    Vec3 at = knight.m_20182_().m_82520_(2, 0, 0);
                    // Built through GentlemanEnemies.create with the first segment and a roller
                    // seeded with 1, a zombie aimed at the knight's position.
                    Mob mob = GentlemanEnemies.create(arena, run.id(), knight.m_20148_(),
                            GentlemanWaves.Kind.ZOMBIE, GentlemanWaves.SEGMENTS.get(0), rolls, at, knight.m_20182_());
                    arena.m_7967_(mob);
                    adjacent[0] = mob;
                    // Reused here as the knight's health before the siege, which the wait below
                    // compares against.
                    beforeMeteor[0] = knight.m_21223_();
                }).m_177546_(6, () -> {
                    // ---- 骑士附近的士兵被减速（读属性）----
                    Mob mob = adjacent[0];
                    // Six ticks later the soldier's movement speed must be below 70% of its base:
                    // a base of 0.23 must read under 0.161.
                    check(helper, release, mob.m_21133_(Attributes.f_22279_) < mob.m_21172_(Attributes.f_22279_) * 0.70,
                            "the grace slows him near the knight");
                }).m_177552_(() -> {
                    // Waits until the knight has lost health, so the soldier has actually struck
                    // him before the next checks.
                    if (knight(arena, owner, helper).m_21223_() >= beforeMeteor[0]) {
                        helper.m_177284_("siege never reached him");
                    }
                }).m_177562_(() -> {
                    // ---- 铁剑，伤害按表 ----
                    Mob mob = adjacent[0];
                    // The soldier holds an iron sword and has attack damage 5.0.
                    check(helper, release, mob.m_21205_().m_150930_(Items.f_42383_)
                            && mob.m_21133_(Attributes.f_22281_) == 5.0, "iron sword, table damage");

                    // ---- 玩家一击杀死，下一步验无掉落无经验
                    mob.m_6469_(mob.m_269291_().m_269075_(owner), 1000.0F);
                }).m_177546_(2, () -> {
                    // Two ticks after the 1000-point blow the soldier must be dead.
                    check(helper, release, adjacent[0].m_21224_(), "player may kill a soldier");
                    // Drops and experience orbs are searched within 6 blocks around the dead
                    // soldier's box.
                    AABB near = adjacent[0].m_20191_().m_82400_(6);
                    check(helper, release, arena.m_45976_(ItemEntity.class, near).isEmpty()
                            && arena.m_45976_(ExperienceOrb.class, near).isEmpty(),
                            "no drops, no experience");
                }).m_177546_(60, () -> {
                    // Sixty ticks later at least one enemies-side mob is inside the area box; the
                    // advance then starts act 2.
                    check(helper, release, siege(arena, centre) > 0, "waves are marching");
                    run.advance();
                }).m_177546_(18, () -> {   // ---- 幕2：围攻原地冻结 ----
                    // Passes only when every enemies-side mob in the box has no AI and at least
                    // one exists, so an empty field cannot pass as frozen.
                    check(helper, release, arena.m_6443_(Mob.class, area(centre),
                            e -> isSiege(e) && !e.m_21525_()).isEmpty() && siege(arena, centre) > 0,
                            "act 2 freezes the siege in place");
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // After the advance he must still be kneeling.
                    check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.PRAY, "still on his knee");
                    // A mob attack from the soldier must be refused while he is in this part of
                    // act 2.
                    check(helper, release, !knight.m_6469_(knight.m_269291_().m_269333_(adjacent[0]), 5.0F), "untouchable while the answer comes");
                }).m_177546_(24, () -> {
                    // Twenty-four ticks later he must be rising.
                    check(helper, release, knight(arena, owner, helper).stance() == GentlemanKnightEntity.Stance.RISE, "he rises");
                }).m_177546_(224, () -> {
                    // 224 ticks after that he must wear the blessed look and the field must hold
                    // no enemies-side mobs.
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    check(helper, release, knight.look() == GentlemanKnightEntity.Look.BLESSED, "answered");
                    check(helper, release, siege(arena, centre) == 0, "the bloom swept the field");
                    // ---- 场地化为骑士的殿堂：立柱与石台 ----
                    Vec3 pillar = GentlemanHall.pillar(centre, 0);
                    // The first pillar's column, 5 blocks above the centre, must hold the f_50283_
                    // block.
                    check(helper, release, arena.m_8055_(net.minecraft.core.BlockPos.m_274561_(
                            pillar.f_82479_, centre.f_82480_ + 5, pillar.f_82481_)).m_60713_(Blocks.f_50283_),
                            "the field has become the knight's hall: a pillar stands");
                    // The centre block must be the dais block f_50282_, and his feet one block
                    // above the centre, within 0.001.
                    check(helper, release, arena.m_8055_(BlockPos.m_274446_(centre)).m_60713_(Blocks.f_50282_)
                            && Math.abs(knight.m_20186_() - (centre.f_82480_ + 1)) < 0.001,
                            "he stands on the dais");
                    // Advances into the duel.
                    run.advance();
                }).m_177546_(2, () -> {   // ---- 决斗：500 血、20 护甲，先祝福 ----
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // Two ticks in: 500 health, full, and 20 armour.
                    check(helper, release, knight.m_21233_() == 500.0F && knight.m_21223_() == 500.0F
                            && knight.m_21230_() == 20, "duel: 500 HP for one, 20 armour");
                    // The duel opens with his blessing, during which the owner's 5-point blow must
                    // be refused.
                    check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.BLESS, "the blessing first");

                    // 祝福与敬礼期间不可打断
                    check(helper, release, !knight.m_6469_(knight.m_269291_().m_269075_(owner), 5.0F),
                            "the blessing and salute cannot be interrupted");
                }).m_177546_(118, () -> {
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // 118 ticks later the salute must be over and he must be standing.
                    check(helper, release, knight.stance() == GentlemanKnightEntity.Stance.STAND, "salute ends");
                    // Now the owner's 5-point blow must land and take health off him.
                    check(helper, release, knight.m_6469_(knight.m_269291_().m_269075_(owner), 5.0F)
                            && knight.m_21223_() < 500.0F, "duel damage lands");

                    // ---- 致命一击让他认输而不死 ----
                    knight.f_19802_ = 0;
                    // The timer was reset just above so this blow is not absorbed by the cooldown
                    // from the 5-point hit; 100000 is far beyond his health, yet he must stay
                    // alive and the run must be in VICTORY.
                    knight.m_6469_(knight.m_269291_().m_269075_(owner), 100000.0F);
                    // Yielding replaces death: the check needs both the living knight and the
                    // VICTORY phase.
                    check(helper, release, knight.m_6084_() && run.phase() == GentlemanRun.Phase.VICTORY, "a lethal blow makes him yield");
                }).m_177546_(2, () -> check(helper, release, knight(arena, owner, helper).stance()
                        == GentlemanKnightEntity.Stance.FALLEN, "kneels on the banner"))
                .m_177546_(234, () -> {
                    // After the finale the knight's UUID must no longer resolve to an entity in
                    // the arena.
                    check(helper, release, arena.m_8791_(GentlemanManager.knightForGameTest(owner)) == null, "fades after the finale");

                    // ---- 收尾：这一局清理干净，场地为重试重新铺好 ----
                    check(helper, release, GentlemanManager.cleanedForGameTest(owner), "attempt cleaned");
                    // The dais block must be gone from the centre and the barrier back at 50
                    // blocks along +Z, so the field is ready for another attempt.
                    check(helper, release, !arena.m_8055_(BlockPos.m_274446_(centre)).m_60713_(Blocks.f_50282_)
                            && arena.m_8055_(BlockPos.m_274446_(centre).m_7918_(0, 2, 50)).m_60713_(Blocks.f_50375_),
                            "field laid out afresh for the retry");
                    LOGGER.info("[gentleman-gametest] three acts verified at t={}", arena.m_46467_());
                    // Releasing here ends the attempt and unforces the chunks before the sequence
                    // reports success.
                    release.run();
                })
                .m_177543_();
        } catch (RuntimeException exception) { // 失败时也结束这一局并释放区块。
            // release runs before the exception is rethrown, so the attempt ends and the chunks
            // are unforced when building the sequence throws.
            release.run(); throw exception;
        }
    }

    /**
     * Checks the three special enemies in one attempt: the pilgrim's interruptible blow, the bell
     * priest's haste and the windmill's slam and exposed core.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void specials(GameTestHelper helper) {
        // Same system-property gate as the other arena tests.
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        // This test takes the arena level without a null test.
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanSpecials"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        // The owner stands 30 blocks along +Z, out of the way of the enemies placed below.
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        // Forces a 7×7 block of chunks (49) around the centre chunk, which the release below
        // unforces.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }

        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        // Each one-element array carries an entity or number from the step that sets it to later
        // steps.
        GentlemanPilgrimEntity[] pilgrim = new GentlemanPilgrimEntity[1];
        GentlemanBellPriestEntity[] priest = new GentlemanBellPriestEntity[1];
        GentlemanWindmillEntity[] windmill = new GentlemanWindmillEntity[1];
        Mob[] soldier = new Mob[1];
        float[] health = new float[1];
        // The wall's lower block, kept so the step after the slam can check that both blocks are
        // air.
        BlockPos[] wall = new BlockPos[1];
        try {
        helper.m_177425_()
                .m_177546_(3, () -> { // ---- 朝圣者：蓄力一击可被打断 ----
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // The pilgrim stands 1.8 blocks along +X from the centre, with yaw 90.
                    GentlemanPilgrimEntity p = ModEntityTypes.GENTLEMAN_PILGRIM.get().m_20615_(arena);
                    p.m_7678_(centre.f_82479_ + 1.8, centre.f_82480_, centre.f_82481_, 90, 0);
                    GentlemanManager.enlist(p, run.id(), "enemies");
                    // Bound to the knight so its blow targets him.
                    p.bindKnight(knight.m_20148_());
                    arena.m_7967_(p);
                    pilgrim[0] = p;
                    // The knight's health before the pilgrim's first blow.
                    health[0] = knight.m_21223_();
                }).m_177552_(() -> {
                    // Waits until the first blow has taken at least about 14 health: from 500,
                    // 486.01 or lower stops the wait.
                    if (knight(arena, owner, helper).m_21223_() > health[0] - 14.0F + 0.01F) {
                        helper.m_177284_("the pilgrim's blow has not landed");
                    }
                }).m_177562_(() -> { // 第一击落下后再切阶段
                    // The phase moves on only after the first blow; the STAGING test stops it
                    // advancing twice.
                    if (run.phase() == GentlemanRun.Phase.STAGING) {
                        run.advance();
                    }
                }).m_177552_(() -> {
                    // Polls until the pilgrim's action value reads 1, the second wind-up.
                    if (pilgrim[0].action() != 1) {
                        helper.m_177284_("waiting for the second wind-up");
                    }
                }).m_177562_(() -> {
                    // Health is read again just before the interrupting hit, so the later
                    // comparison ignores the first blow.
                    health[0] = knight(arena, owner, helper).m_21223_();
                    // A single point from the owner must put the pilgrim straight into action 3.
                    pilgrim[0].m_6469_(pilgrim[0].m_269291_().m_269075_(owner), 1.0F);
                    check(helper, release, pilgrim[0].action() == 3,
                            "a guardian's blow breaks the wind-up");
                }).m_177546_(34, () -> {
                    // Thirty-four ticks later health must be exactly what it was, so the broken
                    // blow dealt nothing.
                    check(helper, release, knight(arena, owner, helper).m_21223_() == health[0],
                            "the broken blow never lands");
                    // The pilgrim is removed so it does not strike during the bell checks.
                    pilgrim[0].m_146870_();

                    // ---- 钟祭司：钟声让附近士兵加速 ----
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // The priest stands 38 blocks along -Z from the centre.
                    GentlemanBellPriestEntity b = ModEntityTypes.GENTLEMAN_BELL_PRIEST.get().m_20615_(arena);
                    Vec3 at = centre.m_82520_(0, 0, -38);
                    b.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                    GentlemanManager.enlist(b, run.id(), "enemies");
                    b.bindKnight(knight.m_20148_());
                    // Stationed at its own position with the current game time.
                    b.station(at, arena.m_46467_());
                    arena.m_7967_(b);
                    priest[0] = b;

                    // A zombie soldier 3 blocks along +X from the priest, aimed at the centre,
                    // built with roller seed 2.
                    Mob z = GentlemanEnemies.create(arena, run.id(), knight.m_20148_(),
                            GentlemanWaves.Kind.ZOMBIE, GentlemanWaves.SEGMENTS.get(0), new GentlemanWaves(2L),
                            at.m_82520_(3, 0, 0), centre);
                    // Without AI the zombie stays beside the priest instead of walking off, so the
                    // bell keeps reaching it.
                    z.m_21557_(true);
                    arena.m_7967_(z);
                    soldier[0] = z;
                }).m_177552_(() -> {
                    // Polls until the bell's haste is active on the soldier.
                    if (!BellHaste.active(soldier[0])) {
                        helper.m_177284_("not rung yet");
                    }
                }).m_177562_(() -> {
                    // Movement speed must be over 120% of base: a base of 0.23 must read above
                    // 0.276.
                    check(helper, release, soldier[0].m_21133_(Attributes.f_22279_) > soldier[0].m_21172_(
                            Attributes.f_22279_) * 1.2, "the bell hastens the soldier");
                    // Advances out of STAGING once, and only if still there.
                    if (run.phase() == GentlemanRun.Phase.STAGING) {
                        run.advance();
                    }
                    // The priest is killed at once with 1000 points.
                    priest[0].m_6469_(priest[0].m_269291_().m_269075_(owner), 1000.0F);
                }).m_177546_(8, () -> {
                    // Eight ticks after the priest dies, the soldier's haste must be gone.
                    check(helper, release, !BellHaste.active(soldier[0]), "the haste ends with its priest");
                    // The soldier is removed before the windmill part begins.
                    soldier[0].m_146870_();

                    // ---- 风车：猛撞破墙，核心露出时受伤更重 ----
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // The windmill spawns 11 blocks along +Z from the centre.
                    GentlemanWindmillEntity w = ModEntityTypes.GENTLEMAN_WINDMILL.get().m_20615_(arena);
                    Vec3 at = centre.m_82520_(0, 0, 11);
                    // Yaw 180 faces -Z, towards the knight at the centre.
                    w.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180, 0); // 朝 -Z 转向骑士
                    // The body rotation is set as well, so its body faces the same way.
                    w.m_5618_(180);
                    GentlemanManager.enlist(w, run.id(), "enemies");
                    w.bindKnight(knight.m_20148_());
                    arena.m_7967_(w);
                    windmill[0] = w;

                    // 风车与骑士之间垒一堵两格高的可破坏墙
                    wall[0] = BlockPos.m_274446_(at.m_82520_(0, 0, -3.5));
                    // Two stacked blocks at 3.5 blocks along -Z from the windmill, placed through
                    // the manager, which stand between it and the knight.
                    GentlemanManager.placeForGameTest(owner, wall[0]);
                    GentlemanManager.placeForGameTest(owner, wall[0].m_7494_());
                }).m_177552_(() -> {
                    // Polls until the windmill reports its core exposed, which follows a slam.
                    if (!windmill[0].exposed()) {
                        helper.m_177284_("no slam yet");
                    }
                }).m_177562_(() -> {
                    // Both wall blocks must now be air.
                    check(helper, release, arena.m_8055_(wall[0]).m_60795_()
                            && arena.m_8055_(wall[0].m_7494_()).m_60795_(), "the slam broke the wall it met");

                    // 核心露出时 10 点打出 16 点
                    float before = windmill[0].m_21223_();
                    // The invulnerability timer is reset so this hit is not swallowed by a recent
                    // one.
                    windmill[0].f_19802_ = 0;
                    windmill[0].m_6469_(windmill[0].m_269291_().m_269075_(owner), 10.0F);
                    float open = before - windmill[0].m_21223_();
                    // With the core open a 10-point hit must take 16 health, within 0.01.
                    check(helper, release, Math.abs(open - 16.0F) < 0.01F, "the open core takes the blow badly: " + open);
                    // Health after the open-core hit, the baseline for the shut-core hit.
                    health[0] = windmill[0].m_21223_();
                }).m_177552_(() -> {
                    // Polls until the core is no longer exposed.
                    if (windmill[0].exposed()) {
                        helper.m_177284_("still open");
                    }
                }).m_177562_(() -> {
                    windmill[0].f_19802_ = 0;
                    windmill[0].m_6469_(windmill[0].m_269291_().m_269075_(owner), 10.0F);
                    float shut = health[0] - windmill[0].m_21223_();
                    // With the housing shut the same 10-point hit must take only 3.5 health.
                    check(helper, release, Math.abs(shut - 3.5F) < 0.01F, "the shut housing turns most of it: " + shut);
                    LOGGER.info("[gentleman-gametest] specials verified at t={}", arena.m_46467_());
                    release.run();
                })
                .m_177543_();
        } catch (RuntimeException exception) { // 失败时也结束这一局并释放区块。
            release.run(); throw exception;
        }
    }

    /**
     * Checks the old horse: it stays away while the knight is unhurt, charges in when his health
     * is forced down, walks to him in the next phase and later waits at the edge of the duel.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1800)
    public static void steed(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanSteed"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }

        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        Mob[] soldier = new Mob[1];
        GentlemanSteedEntity[] horse = new GentlemanSteedEntity[1];
        boolean[] reared = new boolean[1];
        try {
        helper.m_177425_()
                .m_177546_(3, () -> run.advance()) // 跳过预备阶段
                .m_177546_(2, () -> {
                    GentlemanKnightEntity knight = knight(arena, owner, helper);

                    // 他未受伤时马不出现
                    check(helper, release, steeds(arena, centre, run).isEmpty(), "no horse while he is unhurt");

                    // 身旁放一个士兵，再把他压到 350 血
                    Mob z = GentlemanEnemies.create(arena, run.id(), knight.m_20148_(),
                            GentlemanWaves.Kind.ZOMBIE, GentlemanWaves.SEGMENTS.get(0), new GentlemanWaves(3L),
                            centre.m_82520_(4.5, 0, 0), centre);
                    // A zombie soldier 4.5 blocks along +X from the centre, so the horse has a
                    // siege target beside him.
                    arena.m_7967_(z);
                    soldier[0] = z;
                    // Health is forced straight to 350 (70% of 500), which the next wait expects
                    // to bring the horse.
                    knight.m_21153_(350.0F);
                }).m_177552_(() -> {
                    // Polls for a live steed tagged with this attempt; the failure throws, so
                    // found.get(0) runs only once the list is non-empty.
                    List<GentlemanSteedEntity> found = steeds(arena, centre, run);
                    if (found.isEmpty()) {
                        helper.m_177284_("the old horse has not come");
                    }
                    horse[0] = found.get(0);
                }).m_177562_(() -> {
                    // ---- 老马冲进来 ----
                    check(helper, release, horse[0].look() == GentlemanSteedEntity.Look.WANDERER
                            && horse[0].charging(), "the nag charges in");
                }).m_177552_(() -> {
                    // ---- 记下它是否人立过 ----
                    if (horse[0].action() == 3) {
                        // Records a rear on any poll where the horse's action is 3, since the rear
                        // may be over before the charge ends.
                        reared[0] = true;
                    }
                    // Waits until this horse is no longer alive, which ends its charge.
                    if (horse[0].m_6084_()) {
                        helper.m_177284_("still charging");
                    }
                }).m_177562_(() -> {
                    check(helper, release, reared[0], "it reared beside him");
                    // The soldier passes if it is dead or below max health.
                    check(helper, release, !soldier[0].m_6084_() || soldier[0].m_21223_()
                            < soldier[0].m_21233_(), "the siege beside him was struck");
                    check(helper, release, knight(arena, owner, helper).m_6084_(), "the knight stands");

                    // ——清场；再压到 225 血，等第二次冲锋
                    soldier[0].m_146870_();
                    // Health is forced down to 225 (45% of 500) for a second charge.
                    knight(arena, owner, helper).m_21153_(225.0F);
                }).m_177552_(() -> {
                    // Polls until a steed tagged with this attempt exists again.
                    if (steeds(arena, centre, run).isEmpty()) {
                        helper.m_177284_("no second charge");
                    }
                }).m_177562_(() -> run.advance()) // 马不再冲锋，只朝他走来
                .m_177546_(2, () -> {
                    List<GentlemanSteedEntity> found = steeds(arena, centre, run);
                    // After the advance exactly one horse may exist; the count goes into the
                    // message.
                    check(helper, release, found.size() == 1, "one horse walks to him: "
                            + found.size());
                    // The horse reference now points at the walking horse.
                    horse[0] = found.get(0);
                    check(helper, release, !horse[0].charging(), "the charge gave way to the walk");
                }).m_177546_(244, () -> {
                    // 马随他一同变样
                    check(helper, release, horse[0].look() == GentlemanSteedEntity.Look.BLESSED,
                            "changed with him");
                    // 244 ticks later it must have the blessed look and be within 4.5 blocks of
                    // the centre.
                    check(helper, release, horse[0].m_20182_().m_82554_(centre) < 4.5,
                            "at his side: " + horse[0].m_20182_().m_82554_(centre));
                }).m_177552_(() -> {
                    // Polls until the run reaches DUEL.
                    if (run.phase() != GentlemanRun.Phase.DUEL) {
                        helper.m_177284_("waiting for the duel");
                    }
                }).m_177546_(138, () -> {
                    // 决斗开始后马去场边候着
                    check(helper, release, horse[0].action() == 1
                                    && horse[0].m_20189_() < centre.f_82481_ - 4.0,
                            "it goes to wait at the edge");
                    // 138 ticks into the duel the horse must show action 1 and stand more than 4
                    // blocks along -Z from the centre.
                    LOGGER.info("[gentleman-gametest] steed verified at t={}", arena.m_46467_());
                    release.run();
                })
                .m_177543_();
        } catch (RuntimeException exception) { // 失败时也结束这一局并释放区块。
            release.run(); throw exception;
        }
    }

    /**
     * Checks that in the duel the knight leaves the dais, uses at least two moves, hurts a
     * 1000-health guardian and can be hurt back.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void duel(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanDuel"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }

        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        Mob[] guardian = new Mob[1];
        // Collects each distinct move seen while polling; NONE is never added.
        Set<KnightMove> seen = EnumSet.noneOf(KnightMove.class);
        try {
        helper.m_177425_()
                .m_177546_(3, () -> { // 一路推进到决斗
                    // Three advances in a row carry the run from STAGING to DUEL at once.
                    run.advance();
                    run.advance();
                    run.advance();
                })
                .m_177546_(122, () -> {
                    // 122 ticks later, past the salute, the knight must report dueling.
                    check(helper, release, knight(arena, owner, helper).dueling(), "the duel opens after the salute");

                    // 一个 1000 血、不动的守护者木桩
                    Mob stand = EntityType.f_20493_.m_20615_(arena);
                    // A mob 9 blocks along +Z from the centre, facing -Z, without AI so it stays
                    // put.
                    stand.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 9, 180, 0);
                    stand.m_21557_(true);
                    // Max health and health are both raised to 1000 so it outlasts the fight.
                    stand.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
                    stand.m_21153_(1000.0F);
                    // Registered as a guardian of this attempt, which makes it one the knight
                    // fights.
                    GentlemanManager.guardianForGameTest(owner, stand);
                    arena.m_7967_(stand);
                    guardian[0] = stand;
                }).m_177552_(() -> {
                    // 等到见过至少两种招式、木桩掉了 30 血以上
                    KnightMove move = knight(arena, owner, helper).move();
                    // NONE means no move is running.
                    if (move != KnightMove.NONE) {
                        seen.add(move);
                    }
                    // Polls until the guardian is down below 970 health and at least two different
                    // moves have been seen.
                    if (guardian[0].m_21223_() > 1000.0F - 30.0F || seen.size() < 2) {
                        helper.m_177284_("he has not fought yet: " + seen);
                    }
                }).m_177562_(() -> {
                    // 他离开了石台
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // More than 2 blocks from the centre means he has left the dais.
                    check(helper, release, knight.m_20182_().m_82554_(centre) > 2.0, "he left the dais");

                    // 守护者的攻击能伤到他
                    float before = knight.m_21223_();
                    knight.f_19802_ = 0;
                    // A 40-point attack from the guardian itself, after the timer reset on the
                    // line above, must lower his health.
                    knight.m_6469_(knight.m_269291_().m_269333_(guardian[0]), 40.0F);
                    check(helper, release, knight.m_21223_() < before, "a guardian's blow lands on him");
                    LOGGER.info("[gentleman-gametest] duel verified at t={}: moves {}, guardian {}",
                            arena.m_46467_(), seen, guardian[0].m_21223_());
                    release.run();
                })
                .m_177543_();
        } catch (RuntimeException exception) { // 失败时也结束这一局并释放区块。
            release.run(); throw exception;
        }
    }

    /**
     * Checks the court sweep: it hits a guardian on the ground hard, misses one standing 4 blocks
     * up while the tower stands, razes the tower in the end and leaves the dais.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void court(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanCourt"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }

        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        Mob[] ground = new Mob[1];
        Mob[] high = new Mob[1];
        // The tower stands 10 blocks along +X and 10 along +Z from the centre.
        BlockPos tower = BlockPos.m_274446_(centre.m_82520_(10, 0, 10));
        // Starts true and flips to false on any poll where the tower's base block is still
        // standing and the high guardian has lost health.
        boolean[] untouchedWhileStanding = {true};
        boolean[] started = new boolean[1];
        try {
        helper.m_177425_()
                .m_177546_(3, () -> {
                    run.advance();
                    run.advance();
                    run.advance();
                })
                .m_177546_(122, () -> { // 场上立一座 4 格高的塔
                    // Four blocks stacked from the tower's base upward.
                    for (int y = 0; y < 4; y++) {
                        GentlemanManager.placeForGameTest(owner, tower.m_6630_(y));
                    }

                    // 地面与塔顶各放一个守护者
                    ground[0] = guardian(arena, owner, centre.m_82520_(0, 0, 14));
                    // The high guardian stands on top of the fourth block, 4 blocks above the
                    // ground.
                    high[0] = guardian(arena, owner, Vec3.m_82539_(tower.m_6630_(4)));
                    // Starts the court directly with the knight's forceCourt instead of waiting
                    // for him to choose it.
                    knight(arena, owner, helper).forceCourt(false);
                }).m_177552_(() -> {
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // started records that the court ran at least once, so the wait cannot finish
                    // before the cast has begun.
                    if (knight.courtRunning()) {
                        started[0] = true;
                    }
                    // The high guardian only counts as hit while the tower's base is not air.
                    if (!arena.m_8055_(tower).m_60795_() && high[0].m_21223_() < high[0].m_21233_()) {
                        untouchedWhileStanding[0] = false;
                    }
                    // Waits until the court has started and has then ended.
                    if (!started[0] || knight.courtRunning()) {
                        helper.m_177284_("sweeping");
                    }
                }).m_177562_(() -> {
                    // 地面守护者被扫掉近八成血
                    check(helper, release, !ground[0].m_6084_() || ground[0].m_21233_()
                            - ground[0].m_21223_() >= ground[0].m_21233_() * 0.79F, "the ground guardian was swept: "
                            + ground[0].m_21223_());

                    // 塔还立着时，塔顶的守护者不该掉血
                    check(helper, release, untouchedWhileStanding[0], "four blocks up is above the phantom");
                    // Every tower block must be air after the final sweep.
                    for (int y = 0; y < 4; y++) {
                        check(helper, release, arena.m_8055_(tower.m_6630_(y)).m_60795_(), "the last sweep razed the tower");
                    }
                    // The dais block at the centre must survive the sweeps.
                    check(helper, release, arena.m_8055_(BlockPos.m_274446_(centre))
                            .m_60713_(Blocks.f_50282_), "the dais stays");
                    LOGGER.info("[gentleman-gametest] court verified at t={}", arena.m_46467_());
                    release.run();
                })
                .m_177543_();
        } catch (RuntimeException exception) { // 失败时也结束这一局并释放区块。
            release.run(); throw exception;
        }
    }

    /**
     * Checks that the court cast is called off when too many guardians stand around; the timeout
     * is short because it ends 45 ticks after the court starts.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 400)
    public static void crowdedCourtIsCancelled(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanCrowd"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        // This test forces no chunks, so its release only ends the attempt.
        Runnable release = () -> GentlemanManager.endForGameTest(owner);
        try {
        helper.m_177425_()
                .m_177546_(3, () -> {
                    run.advance();
                    run.advance();
                    run.advance();
                })
                .m_177546_(122, () -> {
                    // Thirteen guardians stand well above the sweeps: the court is overcrowded.
                    for (int i = 0; i < 13; i++) {
                        // Thirteen guardians in a row from 12 blocks along -X to 12 along +X (i =
                        // 0 gives -12, i = 12 gives +12), 8 blocks up and 20 blocks along +Z.
                        guardian(arena, owner, centre.m_82520_(2 * i - 12, 8, 20));
                    }
                    // Same forced start as in the court test, with an extra argument of 0.0.
                    knight(arena, owner, helper).forceCourt(false, 0.0);
                })
                // The first windup (tick 32 of the cast) finds more than 12 guardians: the cast ends.
                .m_177546_(45, () -> check(helper, release, !knight(arena, owner, helper).courtRunning(),
                        "the overcrowded court was cancelled"))
                .m_177562_(release)
                .m_177543_();
        } catch (RuntimeException exception) {
            release.run(); throw exception;
        }
    }

    /**
     * Checks the ride: the knight mounts, the steed leaps three times, the landings hurt a ground
     * guardian and break a wall beside it, and he dismounts at the end.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 1600)
    public static void ride(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanRide"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }

        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        Mob[] guardian = new Mob[1];
        BlockPos[] wall = new BlockPos[1];
        boolean[] mounted = new boolean[1];
        // Counts rising edges into steed action 4; lastAction starts at -1 so a first poll already
        // in action 4 counts once.
        int[] leaps = new int[1];
        int[] lastAction = {-1};
        // Remembered once seen, because the check runs after the ride ends.
        boolean[] wallBroke = new boolean[1];
        try {
        helper.m_177425_()
                .m_177546_(3, () -> {
                    run.advance();
                    run.advance();
                    run.advance();
                })
                .m_177546_(122, () -> {
                    // 地面守护者，身旁一格垒一堵两格高的可破坏墙
                    guardian[0] = guardian(arena, owner, centre.m_82520_(12, 0, -6));
                    // Two stacked blocks one block along +X from the guardian, placed through the
                    // manager.
                    wall[0] = BlockPos.m_274446_(centre.m_82520_(13, 0, -6));
                    GentlemanManager.placeForGameTest(owner, wall[0]);
                    GentlemanManager.placeForGameTest(owner, wall[0].m_7494_());
                    // Starts the ride directly and expects riding() true at once.
                    knight(arena, owner, helper).forceRide();
                    check(helper, release, knight(arena, owner, helper).riding(), "the ride begins");
                }).m_177552_(() -> {
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // mounted latches true the first time he is seen as a passenger.
                    if (knight.m_20159_()) {
                        mounted[0] = true;
                    }

                    // 按坐骑动作的切换数跃起次数
                    Entity mount = knight.m_20202_();
                    if (mount instanceof GentlemanSteedEntity s) {
                        // A leap is counted only when the action turns into 4, so several polls in
                        // the same leap count once.
                        if (s.action() == 4 && lastAction[0] != 4) {
                            leaps[0]++;
                        }
                        lastAction[0] = s.action();
                    }

                    // 记下墙是否碎了
                    if (arena.m_8055_(wall[0]).m_60795_()) {
                        wallBroke[0] = true;
                    }
                    // Waits until he has been seen mounted and the ride has ended.
                    if (!mounted[0] || knight.riding()) {
                        helper.m_177284_("riding");
                    }
                }).m_177562_(() -> {
                    GentlemanKnightEntity knight = knight(arena, owner, helper);
                    // Exactly three leaps; the count goes into the message.
                    check(helper, release, leaps[0] == 3, "three leaps: " + leaps[0]);

                    // 骑行结束后他下马
                    check(helper, release, !knight.m_20159_(), "he dismounts: vehicle " + knight.m_20202_()
                            + " t=" + arena.m_46467_());
                    // The guardian must have lost more than 10 of its 1000 health.
                    check(helper, release, guardian[0].m_21223_() < guardian[0].m_21233_() - 10.0F,
                            "the landings struck: " + guardian[0].m_21223_());
                    check(helper, release, wallBroke[0], "what stood where it came down broke");
                    LOGGER.info("[gentleman-gametest] ride verified at t={}: guardian {}",
                            arena.m_46467_(), guardian[0].m_21223_());
                    release.run();
                })
                .m_177543_();
        } catch (RuntimeException exception) { // 失败时也结束这一局并释放区块。
            release.run(); throw exception;
        }
    }

    /**
     * Checks the virtue trial: three statues appear, the knight's oath shield absorbs a blow,
     * breaking statues passes their virtues to the breaker, and victory clears statues and trial.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 800)
    public static void trials(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }

        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "GentlemanTrials"));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        int slot = GentlemanManager.slotForGameTest(owner);
        Vec3 centre = GentlemanArena.center(slot);
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 30);
        ChunkPos middle = new ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        List<GentlemanStatueEntity> statues = new ArrayList<>();
        try {
            helper.m_177425_()
                    .m_177546_(3, () -> {
                        // Three advances carry the run into the duel.
                        run.advance(); run.advance(); run.advance();
                    })
                    .m_177546_(122, () -> GentlemanManager.startTrialForGameTest(owner))
                    .m_177546_(2, () -> {
                        // Live statues in the area box are collected once and reused by the last
                        // step.
                        statues.addAll(arena.m_6443_(GentlemanStatueEntity.class, area(centre), Entity::m_6084_));
                        check(helper, release, statues.size() == 3, "three statues: " + statues.size());
                        for (GentlemanStatueEntity statue : statues) {
                            // Each statue's height must be the centre's y plus 11.2, within 0.01.
                            check(helper, release, Math.abs(statue.m_20186_() - (centre.f_82480_ + 11.2)) < 0.01, "20 blocks up");
                        }

                        // 他的誓言护盾先挡下这一击
                        GentlemanKnightEntity knight = knight(arena, owner, helper);
                        // A 20-point blow from the owner after the timer reset must leave his
                        // health unchanged.
                        float before = knight.m_21223_();
                        knight.f_19802_ = 0;
                        knight.m_6469_(knight.m_269291_().m_269075_(owner), 20.0F);
                        check(helper, release, knight.m_21223_() == before, "his oath shield takes the blow first");

                        // orElseThrow on a missing statue ends the step with an exception rather
                        // than a check.
                        GentlemanStatueEntity valor = statues.stream()
                                .filter(st -> st.virtue() == GentlemanTrial.Virtue.VALOR).findFirst().orElseThrow();
                        // 100 points from the owner breaks the valour statue.
                        valor.m_6469_(valor.m_269291_().m_269075_(owner), 100.0F);
                        GentlemanTrial trial = GentlemanManager.trialOf(owner).orElseThrow();
                        // Valour must now be held by the owner and no longer by the knight.
                        check(helper, release, trial.has(owner.m_20148_(), GentlemanTrial.Virtue.VALOR)
                                && !trial.knightHas(GentlemanTrial.Virtue.VALOR), "valour passes to the one who broke it");

                        // 打破誓言雕像：打破者得到满血量的护盾
                        GentlemanStatueEntity oath = statues.stream()
                                .filter(st -> st.virtue() == GentlemanTrial.Virtue.OATH).findFirst().orElseThrow();
                        oath.m_6469_(oath.m_269291_().m_269075_(owner), 100.0F);
                        // The owner's oath shield must equal the owner's max health exactly.
                        check(helper, release, trial.shield(owner.m_20148_()) == owner.m_21233_(), "an oath shield of full health");
                        // Victory is called straight away to end the trial.
                        run.victory();
                    })
                    .m_177546_(3, () -> {
                        // Three ticks later none of the collected statues may be alive, and the
                        // manager must report no trial for this owner.
                        check(helper, release, statues.stream().noneMatch(Entity::m_6084_), "the trial's end clears them");
                        check(helper, release, GentlemanManager.trialOf(owner).isEmpty(), "no trial after it");
                        LOGGER.info("[gentleman-gametest] trials verified at t={}", arena.m_46467_());
                        release.run();
                    }).m_177543_();
        } catch (RuntimeException exception) { release.run(); throw exception; }
    }

    /** 直接推进到决斗阶段的一局。 */
    private record Duel(ServerLevel arena, FakePlayer owner, GentlemanRun run, Vec3 centre,
            Runnable release) {
    }

    /**
     * Builds a duel attempt for the duel-skill tests: begins the attempt, forces a 7×7 block of
     * chunks, makes the matching release and advances three times straight to the duel.
     */
    private static Duel duelFor(GameTestHelper helper, String name) {
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(GentlemanArena.DIMENSION);
        FakePlayer owner = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), name));
        GentlemanRun run = GentlemanManager.beginForGameTest(owner);
        Vec3 centre = GentlemanArena.center(GentlemanManager.slotForGameTest(owner));
        // The owner stands 44 blocks along +Z, far from the knight's skills.
        owner.m_6027_(centre.f_82479_, centre.f_82480_, centre.f_82481_ + 44);
        net.minecraft.world.level.ChunkPos middle = new net.minecraft.world.level.ChunkPos(BlockPos.m_274446_(centre));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, true);
            }
        }
        Runnable release = () -> {
            GentlemanManager.endForGameTest(owner);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    arena.m_8602_(middle.f_45578_ + dx, middle.f_45579_ + dz, false);
                }
            }
        };
        // The run advances during setup, before any ticks, so callers wait 122 ticks for the
        // salute themselves.
        run.advance();
        run.advance();
        run.advance();
        return new Duel(arena, owner, run, centre, release);
    }

    /**
     * Checks that a charge into a 5-wide, 3-high wall breaks the wall, stops the knight in a daze
     * and spares the guardian behind it.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 800)
    public static void windmill(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel d = duelFor(helper, "GentlemanWindmill");
        Mob[] stand = new Mob[1];
        // The wall's middle base block sits 9 blocks along +Z, between the knight and the guardian
        // at 16.
        BlockPos wall = BlockPos.m_274446_(d.centre().m_82520_(0, 0, 9)); // 冲向 +Z
        boolean[] dazed = new boolean[1];
        try {
            helper.m_177425_()
                    .m_177546_(122, () -> {
                        // 后面一个 1000 血守护者，前面一堵 5×3 的墙
                        stand[0] = guardian(d.arena(), d.owner(), d.centre().m_82520_(0, 0, 16));
                        // Fifteen blocks: x from -2 to 2 around the wall's middle, three high.
                        for (int x = -2; x <= 2; x++) {
                            for (int y = 0; y < 3; y++) {
                                GentlemanManager.placeForGameTest(d.owner(), wall.m_7918_(x, y, 0));
                            }
                        }
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // Yaw 0 faces +Z, towards the wall.
                        knight.m_146922_(0.0F); // 朝向 +Z
                        // Forces the charge at once instead of waiting for the director to choose
                        // it.
                        knight.forceSkill(KnightDirector.Skill.CHARGE);
                        // The charge must mark the guardian by its entity id.
                        check(helper, d.release(), knight.skillTarget() == stand[0].m_19879_(),
                                "the one he charges is marked");
                    })
                    .m_177552_(() -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // dazed latches because the dazed move may end before a later poll.
                        if (knight.move() == KnightMove.DAZED) {
                            dazed[0] = true;
                        }
                        if (!dazed[0]) {
                            helper.m_177284_("charging");
                        }
                    })
                    .m_177562_(() -> {
                        // The wall's middle base block must be air.
                        check(helper, d.release(), d.arena().m_8055_(wall).m_60795_(), "the wall he hit broke");
                        // The guardian must still be at full health.
                        check(helper, d.release(), stand[0].m_21223_() == stand[0].m_21233_(),
                                "the wall saved the guardian behind it");
                        LOGGER.info("[gentleman-gametest] windmill verified at t={}", d.arena().m_46467_());
                        d.release().run();
                    }).m_177543_();
        } catch (RuntimeException exception) { d.release().run(); throw exception; }
    }

    /**
     * Checks that a charge at a guardian standing behind a hall pillar leaves the pillar whole and
     * the guardian unhurt.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 600)
    public static void pillarCharge(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel d = duelFor(helper, "GentlemanPillarCharge");
        Mob[] stand = new Mob[1];
        // Pillar 0 of the hall around this centre.
        Vec3 pillar = GentlemanHall.pillar(d.centre(), 0);
        // Example: a pillar 20 blocks along +X gives away = (1, 0, 0); the guardian then stands 5
        // blocks past the pillar.
        Vec3 away = pillar.m_82546_(d.centre()).m_82541_(); // 中心指向立柱的单位向量
        boolean[] dazed = new boolean[1];
        try {
            helper.m_177425_()
                    .m_177546_(122, () -> {
                        // 守护者站在立柱后方 5 格
                        stand[0] = guardian(d.arena(), d.owner(), pillar.m_82549_(away.m_82490_(5)));
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // 面朝立柱
                        knight.m_146922_((float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)));
                        // The yaw set just above is degrees(atan2(-x, z)) of the away vector: for
                        // (1, 0, 0) it is -90, facing +X, towards the pillar.
                        knight.forceSkill(KnightDirector.Skill.CHARGE);
                        check(helper, d.release(), knight.skillTarget() == stand[0].m_19879_(),
                                "the one behind the pillar is marked");
                    })
                    .m_177552_(() -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        if (knight.move() == KnightMove.DAZED) {
                            dazed[0] = true;
                        }
                        if (!dazed[0]) {
                            helper.m_177284_("charging at " + knight.m_20182_() + " move " + knight.move());
                        }
                    })
                    .m_177562_(() -> {
                        // 柱身仍在
                        net.minecraft.core.BlockPos shaft = net.minecraft.core.BlockPos.m_274561_(
                                pillar.f_82479_, 8.0, pillar.f_82481_);
                        // The shaft is checked at x and z of the pillar and absolute height 8,
                        // which must not be air.
                        check(helper, d.release(), !d.arena().m_8055_(shaft).m_60795_(), "the pillar still stands");
                        check(helper, d.release(), stand[0].m_21223_() == stand[0].m_21233_(),
                                "the pillar saved the guardian behind it");
                        LOGGER.info("[gentleman-gametest] pillar charge verified at t={}", d.arena().m_46467_());
                        d.release().run();
                    }).m_177543_();
        } catch (RuntimeException exception) { d.release().run(); throw exception; }
    }

    /**
     * Checks the helm: raised, it refuses ranged damage and sends an arrow back; three blows up
     * close break it and leave him dazed.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 600)
    public static void helm(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel d = duelFor(helper, "GentlemanHelm");
        Mob[] archer = new Mob[1];   // 远处射箭的
        Mob[] fighter = new Mob[1];  // 贴身近战的
        Arrow[] arrow = new Arrow[1];
        try {
            helper.m_177425_()
                    .m_177546_(122, () -> {
                        // The archer stands 14 blocks along +Z, the fighter 2 blocks along +X.
                        archer[0] = guardian(d.arena(), d.owner(), d.centre().m_82520_(0, 0, 14));
                        fighter[0] = guardian(d.arena(), d.owner(), d.centre().m_82520_(2, 0, 0));
                        // Forces the helm skill.
                        knight(d.arena(), d.owner(), helper).forceSkill(KnightDirector.Skill.HELM);
                    })
                    .m_177546_(12, () -> { // 头盔举起后放箭
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // Twelve ticks after the skill starts the helm must be up.
                        check(helper, d.release(), knight.helmRaised(), "the helm is up");
                        float before = knight.m_21223_();

                        // 远程伤害伤不到他
                        Arrow shot = new Arrow(d.arena(), archer[0]);
                        // An arrow damage source at 20 points must be refused and his health
                        // unchanged.
                        check(helper, d.release(), !knight.m_6469_(knight.m_269291_().m_269418_(shot, archer[0]), 20.0F)
                                && knight.m_21223_() == before, "nothing from afar reaches him");
                        // 再朝他胸口真射一支
                        shot.m_6027_(knight.m_20185_(), knight.m_20186_() + 1.5, knight.m_20189_() + 6);
                        // Placed 6 blocks along +Z of him at chest height (1.5 up) and moving 1.5
                        // blocks per tick along -Z, straight at him.
                        shot.m_20334_(0, 0, -1.5);
                        d.arena().m_7967_(shot);
                        arrow[0] = shot;
                    })
                    .m_177546_(8, () -> { // 箭已被弹回
                        // Eight ticks later the arrow must be owned by the knight or be moving
                        // along +Z, either meaning it turned back.
                        check(helper, d.release(), arrow[0].m_19749_() instanceof GentlemanKnightEntity
                                || arrow[0].m_20184_().f_82481_ > 0, "the arrow turned back");

                        // 贴身连打三下
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // The timer is reset before each of the three 6-point mob attacks, so all
                        // three land within one tick.
                        for (int i = 0; i < 3; i++) {
                            knight.f_19802_ = 0;
                            knight.m_6469_(knight.m_269291_().m_269333_(fighter[0]), 6.0F);
                        }
                    })
                    .m_177546_(2, () -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // Two ticks later the helm must be down and he must be dazed.
                        check(helper, d.release(), !knight.helmRaised() && knight.move() == KnightMove.DAZED,
                                "three blows up close break it and he reels");
                        LOGGER.info("[gentleman-gametest] helm verified at t={}", d.arena().m_46467_());
                        d.release().run();
                    }).m_177543_();
        } catch (RuntimeException exception) { d.release().run(); throw exception; }
    }

    /**
     * Checks the challenge: he names one guardian, fights it one-on-one until he is dazed, then
     * drops the target and leaves the champion with an effect.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 900)
    public static void challenge(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel d = duelFor(helper, "GentlemanChallenge");
        Mob[] champion = new Mob[1];
        boolean[] broke = new boolean[1];
        // Highest challenge stack count seen, for the wait's message.
        int[] maxStacks = new int[1];
        Set<KnightMove> seenMoves = EnumSet.noneOf(KnightMove.class);
        try {
            helper.m_177425_()
                    .m_177546_(122, () -> {
                        // The champion stands 3 blocks along +Z.
                        champion[0] = guardian(d.arena(), d.owner(), d.centre().m_82520_(0, 0, 3));
                        // Made invulnerable so the fight cannot end by killing it.
                        champion[0].m_20331_(true); // 挑战对象不会被打死
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // A 4-point hit from the champion opens the fight before the challenge is
                        // forced.
                        knight.m_6469_(knight.m_269291_().m_269333_(champion[0]), 4.0F); // 确保战端已开
                        knight.forceSkill(KnightDirector.Skill.CHALLENGE);
                        // The challenge must target the champion by entity id.
                        check(helper, d.release(), knight.skillTarget() == champion[0].m_19879_(),
                                "he names them");
                    })
                    .m_177552_(() -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        if (knight.move() == KnightMove.DAZED) {
                            broke[0] = true;
                        }
                        // Stacks and moves are collected only for the message while the wait keeps
                        // polling.
                        maxStacks[0] = Math.max(maxStacks[0], knight.challengeStacks());
                        if (knight.move() != KnightMove.NONE) {
                            seenMoves.add(knight.move());
                        }

                        // The wait ends the first time he is seen dazed.
                        if (!broke[0]) {
                            helper.m_177284_("single combat: max " + maxStacks[0] + " moves " + seenMoves
                                    + " move " + knight.move() + " target " + knight.skillTarget()
                                    + " dist " + knight.m_20270_(champion[0]));
                        }
                    })
                    .m_177562_(() -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // A target of -1 means he holds no skill target any more.
                        check(helper, d.release(), knight.skillTarget() == -1, "the challenge is over");
                        // The champion must now carry the f_19600_ effect.
                        check(helper, d.release(), champion[0].m_21023_(MobEffects.f_19600_),
                                "the champion is emboldened");
                        LOGGER.info("[gentleman-gametest] challenge verified at t={}", d.arena().m_46467_());
                        d.release().run();
                    }).m_177543_();
        } catch (RuntimeException exception) { d.release().run(); throw exception; }
    }

    /**
     * Checks the vow: at low health he swears it at once, cannot be hurt while swearing, and 70
     * ticks later has the rose and is alive.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 600)
    public static void vow(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        Duel d = duelFor(helper, "GentlemanVow");
        try {
            helper.m_177425_()
                    .m_177546_(122, () -> {
                        // A guardian 20 blocks along +Z gives the duel someone to fight.
                        guardian(d.arena(), d.owner(), d.centre().m_82520_(0, 0, 20));
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // 28% of max health: 500 gives 140.
                        knight.m_21153_(knight.m_21233_() * 0.28F); // 血量压低，随即立誓
                    })
                    .m_177546_(4, () -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // Four ticks later his move must be VOW and an owner blow must be refused.
                        check(helper, d.release(), knight.move() == KnightMove.VOW, "he swears the vow");
                        check(helper, d.release(), !knight.m_6469_(knight.m_269291_().m_269075_(d.owner()), 5.0F),
                                "untouchable meanwhile");
                    })
                    .m_177546_(70, () -> {
                        GentlemanKnightEntity knight = knight(d.arena(), d.owner(), helper);
                        // Seventy ticks later rose() must be true and he must still be alive.
                        check(helper, d.release(), knight.rose() && knight.m_6084_(),
                                "the rose is sworn");
                        LOGGER.info("[gentleman-gametest] vow verified at t={}", d.arena().m_46467_());
                        d.release().run();
                    }).m_177543_();
        } catch (RuntimeException exception) { d.release().run(); throw exception; }
    }

    /** 一个不动的 1000 血守护者木桩。 */
    private static Mob guardian(ServerLevel arena, FakePlayer owner, Vec3 at) {
        // Used by most duel tests: a mob without AI, 1000 max and current health, facing -Z,
        // registered as this attempt's guardian before it is added to the level.
        Mob stand = EntityType.f_20493_.m_20615_(arena);
        stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180, 0);
        stand.m_21557_(true);
        stand.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
        stand.m_21153_(1000.0F);
        // Registering before adding means it counts as a guardian from its first tick in the
        // level.
        GentlemanManager.guardianForGameTest(owner, stand);
        arena.m_7967_(stand);
        return stand;
    }

    /**
     * Returns only live steeds whose persistent data holds this attempt's UUID, so horses left by
     * other attempts are ignored; the hasUUID test comes before getUUID.
     */
    private static List<GentlemanSteedEntity> steeds(ServerLevel arena, Vec3 centre, GentlemanRun run) {
        return arena.m_6443_(GentlemanSteedEntity.class, area(centre),
                s -> s.m_6084_() && s.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                        && s.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt").equals(run.id()));
    }

    /**
     * A missing key reads back as a string other than "enemies", so mobs without the side tag are
     * never counted.
     */
    private static boolean isSiege(Entity e) {
        return "enemies".equals(
                e.getPersistentData().m_128461_("fantasyweapons:gentleman_side"));
    }

    /**
     * Counts enemies-side mobs in the area box, alive or not.
     */
    private static int siege(ServerLevel arena, Vec3 centre) {
        return arena.m_6443_(Mob.class, area(centre), GentlemanGameTests::isSiege).size();
    }

    /**
     * A box 160 blocks wide on x and z around the centre, from y 0 to 64, enclosing the whole
     * field with room to spare.
     */
    private static AABB area(Vec3 centre) {
        return new AABB(centre.f_82479_ - 80, 0, centre.f_82481_ - 80,
                centre.f_82479_ + 80, 64, centre.f_82481_ + 80);
    }

    /**
     * 场地鸟瞰写进工作目录：左边是地貌，右边是方块光照的灰阶图。
     * 半径 82（整场 165×165），每格 4 像素。
     */
    private static void writeMap(ServerLevel arena, BlockPos c) {
        // Radius 82 gives 165×165 columns; each column becomes a 4×4 pixel square.
        final int r = 82;
        final int size = r * 2 + 1, scale = 4;
        // Two panels side by side with a 4-pixel gap: width 165·2·4 + 4 = 1324, height 165·4 =
        // 660.
        BufferedImage image = new BufferedImage(size * 2 * scale + scale, size * scale, BufferedImage.TYPE_INT_RGB);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // 自上而下找第一块可见方块
                int rgb = 0x101014, light = 0;
                // Walks absolute heights 12 down to 0, taking the first block that is not air,
                // barrier or f_152480_; a column with none keeps the dark default and light 0.
                for (int y = 12; y >= 0; y--) {
                    // Subtracting c's y turns the relative offset into an absolute height y.
                    BlockPos pos = c.m_7918_(dx, y - c.m_123342_(), dz);
                    BlockState state = arena.m_8055_(pos);
                    if (!state.m_60795_() && !state.m_60713_(Blocks.f_50375_)
                            && !state.m_60713_(Blocks.f_152480_)) {
                        // The block's map colour gives the base RGB.
                        int col = state.m_284242_(arena, pos).f_283871_;
                        // Higher blocks are drawn brighter: y = 3 gives 0.75, y = 12 gives 1.29,
                        // capped at 1.25, y = 0 gives 0.57.
                        float shade = 0.75F + 0.06F * (y - 3);
                        rgb = tint(col, Math.min(1.25F, shade));
                        // The light is read one block above the hit block, where a player would
                        // stand.
                        light = arena.m_45517_(LightLayer.BLOCK, pos.m_7494_());
                        break;
                    }
                }
                // Barrier presence is tested separately at 6 blocks above c, so the ring shows
                // even though the scan skips barriers.
                if (arena.m_8055_(c.m_7918_(dx, 6, dz)).m_60713_(Blocks.f_50375_)) {
                    // Example: 0x808080 tinted by 0.55 gives 0x464646; ORing 0x300000 lifts red to
                    // 0x76.
                    rgb = tint(rgb, 0.55F) | 0x300000; // 屏障：压暗带红
                }
                // Light 0–15 times 17 spans 0–255 and fills all three channels: 15 gives 0xFFFFFF,
                // 8 gives 0x888888.
                int lightRgb = 0x010101 * Math.min(255, light * 17); // 灰阶，0~15 → 0~255
                for (int px = 0; px < scale; px++) {
                    for (int pz = 0; pz < scale; pz++) {
                        // Left panel: column (dx, dz) at pixel ((dx + r)·4, (dz + r)·4), so +X
                        // goes right and +Z goes down.
                        image.setRGB((dx + r) * scale + px, (dz + r) * scale + pz, rgb);
                        // Right panel: the same layout shifted by 165·4 + 4 = 664 pixels.
                        image.setRGB(size * scale + scale + (dx + r) * scale + px, (dz + r) * scale + pz, lightRgb);
                    }
                }
            }
        }
        try {
            // Written as a PNG file in the process's working directory, replaced on each run.
            ImageIO.write(image, "png", new File("gentleman_arena_map.png"));
        } catch (IOException exception) {
            // A failed write is only logged; the test goes on.
            LOGGER.warn("arena map not written", exception);
        }
    }

    /**
     * Scales each 8-bit channel by k and caps it at 255; truncation rounds down, so 0xFF by 0.55
     * gives 140 (0x8C).
     */
    private static int tint(int rgb, float k) {
        int red = Math.min(255, (int) ((rgb >> 16 & 0xFF) * k));
        int green = Math.min(255, (int) ((rgb >> 8 & 0xFF) * k));
        int blue = Math.min(255, (int) ((rgb & 0xFF) * k));
        return red << 16 | green << 8 | blue;
    }

    /**
     * Resolves the attempt's knight by the UUID the manager keeps.
     */
    private static GentlemanKnightEntity knight(ServerLevel arena, FakePlayer owner, GameTestHelper helper) {
        UUID id = GentlemanManager.knightForGameTest(owner);
        // A null UUID or an entity no longer in the level both lead to the failure below.
        Entity entity = id == null ? null : arena.m_8791_(id);
        if (entity instanceof GentlemanKnightEntity knight) {
            return knight;
        }
        // The helper's failure always throws; the throw that follows only satisfies the compiler's
        // need for a return value.
        helper.m_177284_("knight missing");
        throw new IllegalStateException();
    }

    /**
     * Runs in the framework's own test level without the system-property gate, and saves a knight
     * in duel state to NBT and loads it into a fresh one.
     */
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 100)
    public static void reloadKeepsDuel(GameTestHelper helper) {
        // Only the test's own level is used; no attempt, arena or chunk forcing is involved.
        ServerLevel level = helper.m_177100_();
        GentlemanKnightEntity knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        // create can return null, so both knights are tested before use.
        if (knight == null) {
            helper.m_177284_("knight not created");
            return;
        }

        // Duel state is set directly on a knight that is never added to the level.
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        knight.setDueling(true);
        knight.setYields(true);
        knight.setChosen(true);
        UUID steed = UUID.randomUUID();
        knight.bindSteed(steed);

        CompoundTag tag = new CompoundTag();
        // Saves the knight's data into the tag without its type id.
        knight.m_20240_(tag);
        GentlemanKnightEntity again = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        if (again == null) {
            helper.m_177284_("knight not created");
            return;
        }

        // Loads the saved tag into the second, fresh knight.
        again.m_20258_(tag);
        // Dueling, yielding, chosen and the STAND stance must all survive the round trip;
        // otherwise the message lists each value as loaded.
        if (again.dueling() && again.yields() && again.chosen()
                && again.stance() == GentlemanKnightEntity.Stance.STAND) {
            helper.m_177412_();
        } else {
            helper.m_177284_("reloaded knight lost his duel: dueling=" + again.dueling() + " yields="
                    + again.yields() + " chosen=" + again.chosen() + " stance=" + again.stance());
        }
    }

    /**
     * Every assertion in the arena tests goes through here.
     */
    private static void check(GameTestHelper helper, Runnable release, boolean condition, String message) {
        if (!condition) {
            // release runs first because the helper's failure throws, and nothing after that call
            // would run.
            release.run();
            helper.m_177284_(message);
        }
    }

    /**
     * Shared by the tests for their progress lines and by writeMap for a failed write.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
}
