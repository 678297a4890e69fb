/*
 * Runs an unattended screenshot script on the client. It starts the first time the title screen
 * appears while the FW_CAVALRY_PREVIEW variable is set: it deletes and recreates a creative world
 * and lines zombies up along a lane. It then walks a list of timed steps. A client-tick state
 * machine has four working stages: setup, camera creation, the step loop, and wait-then-exit. Each
 * step can queue an action on the integrated server thread, run a client action, re-aim the camera
 * every tick and save a screenshot when its wait runs out. Entities spawned on the server are
 * passed to client framing and to the server tick through static fields. After the last step, or
 * after a timeout, the world is saved and deleted.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.client.KingCavalryFx;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scripted screenshot capture of the Iron Cavalry ride and related skills: a fresh creative world,
 * a free camera entity, and a list of timed steps that run server and client actions and save shots.
 *
 * <p>Activate with {@code FW_CAVALRY_PREVIEW=<output dir>}; optionally set
 * {@code FW_CAVALRY_PREVIEW_ONLY} to a {@code |}-separated list of fragments to capture only the shots
 * whose name contains one of them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CavalryPreview {
    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private CavalryPreview() {
    }

    /**
     * Names the variable that holds the output directory; the same name plus "_ONLY" names the
     * shot filter.
     */
    private static final String ENV = "FW_CAVALRY_PREVIEW";
    /**
     * Save name used both to create the world and to delete it, so any existing save with this
     * name is erased at start and at the end.
     */
    private static final String WORLD = "zz_fw_cavalry_preview";
    /**
     * Fixed id under which the client-only camera stand is added to the client level.
     */
    private static final int CAMERA_ID = -464_646;

    /** Camera placement: {@code kind} 0 is first person, 1 third person, 2 a free camera at {@code offset}. */
    private record View(int kind, Vec3 offset) {
        /** First-person view from the player. */
        static final View FIRST = new View(0, Vec3.f_82478_);
        /** Third-person view behind the player. */
        static final View THIRD = new View(1, Vec3.f_82478_);

        /** A free camera at {@code offset} from the framed subject, looking at it. */
        static View cam(double x, double y, double z) {
            // Kind 2 makes frame() put the camera at subject position plus this offset, aimed at a
            // point 1.4 above the subject.
            return new View(2, new Vec3(x, y, z));
        }
    }

    /** One script step: optional screenshot name, view, server and client actions, and ticks to wait (negative: ride age). */
    private record Step(@Nullable String shot, View view, @Nullable Consumer<ServerPlayer> server,
                        @Nullable Consumer<Minecraft> client, int delay) {
    }

    /**
     * Builds the whole script in order. Each delay counts ticks from the moment its step starts,
     * and the shot is taken when that wait ends. Shot names encode the running total after the
     * one-tick start step: 8, then 8+16=24, then 24+6=30, then 30+4=34, then 34+26=60.
     */
    private static List<Step> steps() {
        List<Step> all = new ArrayList<>();
        // Free-camera offsets reused across sections; each is relative to whichever subject
        // frame() picks at that moment.
        final View side = View.cam(4.2, 1.6, 0.4);
        final View quarter = View.cam(3.0, 2.2, -4.2);
        final View high = View.cam(4.5, 5.5, 7.5);
        final View barding = View.cam(2.8, 1.3, -1.8);

        // Start the player's ride and capture its opening.
        all.add(server(View.FIRST, 1, p -> {
            // A refused start is only written to notes.txt, and the script carries on and captures
            // whatever state results.
            if (!IronCavalryHandler.tryStartPlayer(p)) {
                note("tryStartPlayer refused");
            }
        }));
        all.add(shot("fp_start_008", View.FIRST, 8));
        all.add(shot("fp_start_024", View.FIRST, 16));
        all.add(shot("fp_start_030", View.FIRST, 6));
        all.add(shot("tp_start_034", View.THIRD, 4));

        // Gallop from several angles.
        all.add(shot("fp_gallop_060", View.FIRST, 26));
        // Gallop shots are spaced so the totals continue from 60: 60+6=66, then 70, 73, 76 and 78.
        all.add(shot("tp_gallop_066", View.THIRD, 6));
        all.add(shot("cam_gallop_side", side, 4));
        all.add(shot("cam_barding", barding, 3));
        all.add(shot("cam_trail", high, 3));
        all.add(shot("cam_top", View.cam(0.3, 5.5, 0.6), 2));

        // Two sweeps from first person, then one from the free cameras.
        for (int i = 0; i < 2; i++) {
            // Each sweep requests a strike and shoots at 5, 5+4=9, 11, 13 and 16 ticks after it. A
            // 32-tick idle step then separates it from the next cast.
            final String n = i == 0 ? "sweepA" : "sweepB";
            all.add(server(View.FIRST, 1, IronCavalryHandler::requestPlayerStrike));
            all.add(shot("fp_" + n + "_05", View.FIRST, 5));
            all.add(shot("fp_" + n + "_09", View.FIRST, 4));
            all.add(shot("fp_" + n + "_11", View.FIRST, 2));
            all.add(shot("fp_" + n + "_13", View.FIRST, 2));
            all.add(shot("tp_" + n + "_16", View.THIRD, 3));
            all.add(shot(null, View.FIRST, 32)); // pause before the next cast
        }
        // The strike request step already uses the high camera, so the view is in place before the
        // first sweep shot.
        all.add(server(high, 1, IronCavalryHandler::requestPlayerStrike));
        all.add(shot("cam_sweep_06", high, 6));
        all.add(shot("cam_sweep_11", quarter, 5));
        all.add(shot(null, View.FIRST, 32));

        // Rearing stomp.
        all.add(server(View.FIRST, 1, IronCavalryHandler::requestPlayerStomp));
        // Rear shots land 5, 8, 10 and 12 ticks after the stomp request.
        all.add(shot("fp_rear_05", View.FIRST, 5));
        all.add(shot("fp_rear_08", View.FIRST, 3));
        all.add(shot("tp_rear_10", View.THIRD, 2));
        all.add(shot("cam_rear_12", high, 2));

        // Finish, timed by ride age.
        all.add(shot("fp_finish_402", View.FIRST, -402));
        // The four finish steps use negative delays, so each one waits for a ride age rather than
        // a tick count. This keeps them aligned however long the earlier sections took.
        all.add(shot("tp_finish_407", View.THIRD, -407));
        all.add(shot("cam_finish_413", quarter, -413));
        all.add(shot("fp_finish_418", View.FIRST, -418));

        // After the ride ends.
        all.add(shot("tp_after", View.THIRD, 20));
        // Taken 20 and then 22 ticks after the last finish shot, once the ride should be over.
        all.add(shot("cam_after_side", View.cam(3.2, 1.4, 0.2), 2));

        // Replay the cavalry visual cues on a summoned mounted guard.
        all.add(new Step(null, side, CavalryPreview::mountGuard, null, 30));
        // The previous step spawns the horse and rider 30 ticks earlier, because cue() only finds
        // skeletons already present in the client level and silently does nothing otherwise.
        all.add(new Step(null, side, null, cue(IronCavalryVisualPacket.Visual.START, 0), 1));
        all.add(shot("guard_start_010", quarter, 10));
        // The server action sets the speed that onServerTick subtracts from the horse's Z each
        // tick. At 0.55 the horse covers 11 blocks in 20 ticks.
        all.add(new Step(null, side, p -> guardSpeed = 0.55, cue(IronCavalryVisualPacket.Visual.RUN, 0), 26));
        all.add(shot("guard_gallop_side", side, 20));
        all.add(shot("guard_barding", barding, 2));
        all.add(shot("guard_top", View.cam(0.3, 5.5, 0.6), 2));
        all.add(shot("guard_front", View.cam(1.2, 1.8, -4.5), 2));
        all.add(new Step(null, high, null, cue(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP, 0), 1));
        all.add(shot("guard_sweep_06", high, 6));
        all.add(new Step(null, quarter, null, cue(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE, 0), 4));
        all.add(shot("guard_sweep_11", quarter, 1));
        // Stops the horse, detaches the rider and removes the horse. onServerTick then skips the
        // removed horse, and the END cue plays on the same step.
        all.add(new Step(null, side, p -> {
            guardSpeed = 0.0;
            Horse h = guardHorse;
            Skeleton skel = guard;
            if (skel != null) {
                skel.m_8127_();
            }
            if (h != null) {
                h.m_146870_();
            }
        }, cue(IronCavalryVisualPacket.Visual.END, 0), 20));

        // A block of sturdy zombies ahead of the player.
        all.add(server(View.THIRD, 30, p -> {
            // Each zombie gets a helmet, and its health attribute and current health are both
            // raised to 400. Columns come from (i%3-1)*2.5, giving -2.5, 0 and +2.5. Rows come
            // from (i/3)*2.5, giving Z offsets of -12, -14.5 and -17; the third row holds only two
            // zombies.
            onGuard = false; // free cameras frame the player again
            ServerLevel level = p.m_284548_();
            for (int i = 0; i < 8; i++) {
                Zombie z = EntityType.f_20501_.m_20615_(level);
                if (z != null) {
                    z.m_7678_(p.m_20185_() + ((i % 3) - 1) * 2.5, p.m_20186_(), p.m_20189_() - 12.0 - (i / 3) * 2.5, 0, 0);
                    z.m_21557_(true);
                    z.m_21530_();
                    z.m_21051_(Attributes.f_22276_).m_22100_(400.0);
                    z.m_21153_(400.0f);
                    z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                    level.m_7967_(z);
                }
            }
        }));

        // Player meteor fall; shots keyed by tick, view 1 third person, 2 wide, 3 sky.
        final View wide = View.cam(9.0, 7.0, 6.0);
        // Views for the meteor table: code 1 is third person, 2 is wide, and any other code is
        // sky.
        final View sky = View.cam(-6.0, 3.0, 10.0);
        all.add(server(View.THIRD, 1, p -> {
            // The meteor starts from whatever item is in the player's main hand at that moment; a
            // refusal is only logged.
            if (!PlayerMeteorFallHandler.tryStart(p, p.m_21205_())) {
                note("meteor refused");
            }
        }));
        // Each entry is {absolute tick, view code}. The loop turns ticks into delays by
        // subtracting the previous tick: 30 and 82 become waits of 30 and 52, and 186 to 187
        // becomes a wait of 1.
        final int[][] meteor = {{30, 1}, {82, 2}, {114, 1}, {118, 2}, {134, 2}, {150, 3},
                {175, 3}, {184, 3}, {186, 3}, {187, 3}, {188, 3}, {189, 2}, {190, 2},
                {191, 2}, {192, 2}, {194, 2}, {197, 2}, {204, 2}, {214, 3}};
        int at = 0;
        for (int[] shot : meteor) {
            View view = shot[1] == 1 ? View.THIRD : shot[1] == 2 ? wide : sky;
            all.add(shot(String.format("meteor_%03d", shot[0]), view, shot[0] - at));
            at = shot[0];
        }
        // Forty idle ticks let the meteor finish before the Moon Rite section.
        all.add(shot(null, View.THIRD, 40));

        // The player draws and releases the Moon Rite, first from first person, then from the side.
        final View moonSide = View.cam(-2.6, 4.2, 3.4);
        // Two passes run the same sequence, first in first person and then from a fixed free
        // camera, with distinct name prefixes.
        for (int pass = 0; pass < 2; pass++) {
            final View view = pass == 0 ? View.FIRST : moonSide;
            final String n = pass == 0 ? "moon_fp_" : "moon_tp_";
            all.add(new Step(null, view, p -> {
                // Dismounts the player if they are riding, equips the Moon Rite and removes the
                // moon_rite_busy_until entry from persistent data. This way the second pass starts
                // without the value left by the first.
                if (p.m_20202_() != null) {
                    p.m_8127_();
                }
                p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.MOON_RITE.get()));
                p.getPersistentData().m_128473_("fantasyweapons:moon_rite_busy_until");
            }, null, 20));
            // Starts using the item on the server player and the client player, and holds a key
            // mapping down so the use continues across ticks. Step 241 releases it. Shots land at
            // 6, 24 and 32 ticks held, then 1, 4, 7 and 11 ticks after release.
            all.add(new Step(null, view, p -> p.m_6672_(InteractionHand.MAIN_HAND), mc -> {
                mc.f_91066_.f_92095_.m_7249_(true);
                mc.f_91074_.m_6672_(InteractionHand.MAIN_HAND);
            }, 1));
            all.add(shot(n + "draw_06", view, 6));
            all.add(shot(n + "tense_24", view, 18));
            all.add(shot(n + "full_32", view, 8));
            all.add(new Step(null, view, null, mc -> mc.f_91066_.f_92095_.m_7249_(false), 1));
            all.add(shot(n + "cut0", view, 1));
            all.add(shot(n + "cut1", view, 3));
            all.add(shot(n + "cut2", view, 3));
            all.add(shot(n + "after", view, 4));
            all.add(shot(null, view, 20));
        }

        // A Moon Rite commander: a charge cue per tier, then three slashes.
        all.add(new Step(null, View.cam(-2.6, 4.2, 3.4), CavalryPreview::moonCommander, null, 20));
        // The first two tiers wait 10 ticks each and the third waits 1, so the charge shot lands 2
        // ticks after the tier-3 cue.
        for (int tier = 1; tier <= 3; tier++) {
            final int k = tier;
            // Reads the volatile field once into a local, so the null check and the call see the
            // same skeleton.
            all.add(new Step(null, View.cam(-2.6, 4.2, 3.4), p -> {
                Skeleton skel = moon;
                if (skel != null) {
                    MoonRiteHandler.playChargeCue(p.m_284548_(), skel, k, SoundSource.HOSTILE, 0.48f);
                }
            }, null, k == 3 ? 1 : 10));
        }
        all.add(shot("moon_guard_charge", View.cam(-2.4, 3.6, -3.0), 1));
        for (int i = 0; i < 3; i++) {
            // Copies the loop counter because a lambda may capture only effectively final locals;
            // k is the slash index, out of 3.
            final int k = i;
            all.add(new Step(null, View.cam(-2.6, 4.2, 3.4), p -> {
                Skeleton skel = moon;
                if (skel != null) {
                    MoonRiteHandler.playSlashVisual(p.m_284548_(), skel, skel.m_20154_(), k, 3, SoundSource.HOSTILE);
                }
            }, null, 1));
            all.add(shot("moon_guard_cut" + i, View.cam(11.0, 6.5, -6.0), 2));
        }
        all.add(shot(null, View.cam(-2.6, 4.2, 3.4), 20));

        // A Huguan commander's blink assault; shots keyed by tick, view 0 near, 1 wide.
        all.add(new Step(null, View.cam(-8.0, 6.5, 8.0), CavalryPreview::foxCommander, null, 20));
        // Starts the blink assault with the player and the fox commander; nothing happens if the
        // commander failed to spawn.
        all.add(new Step(null, View.cam(-8.0, 6.5, 8.0), p -> {
            Skeleton skel = fox;
            if (skel != null) {
                HuguanBlinkAssaultHandler.tryStart(p, skel);
            }
        }, null, 1));
        // Same {tick, view} layout as the meteor table: code 0 is the near camera and anything
        // else is the wide camera.
        final int[][] huguan = {{8, 1}, {26, 0}, {40, 0}, {44, 0}, {49, 0}, {52, 1}, {56, 1},
                {58, 1}, {61, 1}, {65, 1}, {69, 1}, {74, 1}, {80, 1}, {83, 1}, {88, 1}, {92, 1},
                {95, 1}, {98, 1}, {102, 1}};
        int huguanAt = 0;
        for (int[] shot : huguan) {
            all.add(shot(String.format("fox_%03d", shot[0]), shot[1] == 0 ? View.cam(-3.2, 2.6, 3.4) : View.cam(-8.0, 6.5, 8.0), shot[0] - huguanAt));
            huguanAt = shot[0];
        }
        all.add(shot(null, View.cam(-8.0, 6.5, 8.0), 30));
        // The commander aims at the player, fires a volley at them, then sheathes.
        all.add(new Step(null, View.FIRST, p -> {
            // Aims the commander at the player, fires a volley at the player's id and at a point
            // one block above their position, then sheathes. The shots in between are from first
            // person.
            Skeleton skel = fox;
            if (skel != null) {
                FoxHunt.aim(skel, List.of(p), 30, true);
            }
        }, null, 1));
        all.add(shot("fox_self_10", View.FIRST, 10));
        all.add(shot("fox_self_26", View.FIRST, 16));
        all.add(new Step(null, View.FIRST, p -> {
            Skeleton skel = fox;
            if (skel != null) {
                FoxHunt.volley(skel, skel.m_146892_(), new int[]{p.m_19879_()}, List.of(p.m_20182_().m_82520_(0, 1, 0)));
            }
        }, null, 5));
        all.add(shot("fox_self_brand", View.FIRST, 3));
        all.add(new Step(null, View.FIRST, p -> {
            Skeleton skel = fox;
            if (skel != null) {
                FoxHunt.sheathe(skel, 0);
            }
        }, null, 10));

        // Filters only captures. A step whose name matches no fragment keeps its actions and delay
        // but loses its shot name, so every remaining shot still lands on the same tick. The bar
        // is escaped because split takes a regex. An empty fragment between two bars matches every
        // name.
        String only = System.getenv(ENV + "_ONLY");
        if (only != null && !only.isBlank()) {
            List<Step> kept = new ArrayList<>();
            for (Step s : all) {
                boolean keep = s.shot == null || Arrays.stream(only.split("\\|")).anyMatch(s.shot::contains);
                kept.add(keep ? s : new Step(null, s.view, s.server, s.client, s.delay));
            }
            all = kept;
        }
        return all;
    }

    /**
     * Removes the moon commander and clears its field, so frame() switches to the new subject. It
     * then spawns a skeleton 6 blocks along +Z with a helmet, both facing angles at 180 and
     * persistent tags naming this player by UUID. If the spawn fails, the moon field stays cleared
     * and the fox field keeps its old value.
     */
    private static void foxCommander(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Skeleton old = moon;
        if (old != null) old.m_146870_();
        moon = null;
        Skeleton s = EntityType.f_20524_.m_20615_(level);
        if (s == null) return;
        Vec3 at = p.m_20182_().m_82520_(0.0, 0.0, 6.0);
        s.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        s.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        CompoundTag data = s.getPersistentData();
        data.m_128379_("IsKingGuard", true);
        data.m_128362_("OwnerUUID", p.m_20148_());
        data.m_128359_("LegionType", "huguan");
        data.m_128379_("fantasyweapons:legion_high_rank", true);
        s.m_21557_(true);
        s.m_20331_(true);
        s.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0f, 0.0f);
        s.m_5616_(180.0f);
        s.m_5618_(180.0f);
        level.m_7967_(s);
        fox = s;
        onGuard = true;
    }

    /**
     * Written by step actions on the integrated server thread and read by frame() on the client
     * thread.
     */
    @Nullable
    private static volatile Skeleton moon;
    @Nullable
    private static volatile Skeleton fox;

    /**
     * Spawns the Moon Rite skeleton at (+3, 0, -4) from the player and marks a guard as out.
     * Unlike foxCommander, it removes nothing beforehand.
     */
    private static void moonCommander(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Skeleton s = EntityType.f_20524_.m_20615_(level);
        if (s == null) return;
        Vec3 at = p.m_20182_().m_82520_(3.0, 0.0, -4.0);
        s.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.MOON_RITE.get()));
        s.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        s.m_21557_(true);
        s.m_20331_(true);
        s.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0f, 0.0f);
        s.m_5616_(180.0f);
        s.m_5618_(180.0f);
        level.m_7967_(s);
        moon = s;
        onGuard = true;
    }

    /**
     * Spawns a black, barded horse and a Blazing Sun skeleton at the same point 6 blocks along -Z,
     * adds both to the level, then seats the skeleton on the horse. If either entity cannot be
     * created, nothing is spawned. The speed is reset to 0 so the pair stands still until the RUN
     * step sets it.
     */
    private static void mountGuard(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Skeleton s = EntityType.f_20524_.m_20615_(level);
        Horse h = EntityType.f_20457_.m_20615_(level);
        if (s == null || h == null) return;
        Vec3 at = p.m_20182_().m_82520_(0.0, 0.0, -6.0);
        h.m_28464_(Variant.BLACK);
        h.m_30651_(true);
        h.m_21557_(true);
        h.m_20331_(true);
        h.m_20225_(true);
        h.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        h.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0f, 0.0f);
        h.m_5618_(180.0f);
        h.m_5616_(180.0f);
        s.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.BLAZING_SUN.get()));
        s.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        s.m_21557_(true);
        s.m_20331_(true);
        s.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0f, 0.0f);
        level.m_7967_(h);
        level.m_7967_(s);
        s.m_7998_(h, true);
        guard = s;
        guardHorse = h;
        guardSpeed = 0.0;
        onGuard = true;
    }

    /** The mounted guard, moved along -Z by the server tick. */
    @Nullable
    private static volatile Horse guardHorse;
    /**
     * Written by the guard steps on the server thread and read by onServerTick.
     */
    @Nullable
    private static volatile Skeleton guard;
    /**
     * Blocks per tick subtracted from the horse's Z. At 0 the server tick only re-pins the facing.
     */
    private static volatile double guardSpeed;
    /**
     * While true and with no fox commander, the free camera frames the moon commander or a
     * skeleton instead of the player. The three spawn methods set it and the zombie step clears
     * it.
     */
    private static boolean onGuard;

    /**
     * Returns a client action that builds an IronCavalryVisualPacket and hands it straight to the
     * renderer. It uses the ids, position and yaw of the first skeleton found within 128 blocks
     * and of its mount. If that first skeleton isn't riding, the cue is dropped rather than trying
     * the next one.
     */
    private static Consumer<Minecraft> cue(IronCavalryVisualPacket.Visual visual, int seed) {
        return mc -> {
            if (mc.f_91073_ == null || mc.f_91074_ == null) {
                return;
            }
            List<Skeleton> riders = mc.f_91073_.m_45976_(Skeleton.class, mc.f_91074_.m_20191_().m_82400_(128));
            if (riders.isEmpty() || riders.get(0).m_20202_() == null) {
                return;
            }
            Skeleton s = riders.get(0);
            Entity h = s.m_20202_();
            IronCavalryVisualRenderer.handle(new IronCavalryVisualPacket(
                    s.m_19879_(), h.m_19879_(), visual,
                    h.m_20185_(), h.m_20186_(), h.m_20189_(), h.m_146908_(), seed));
        };
    }

    /**
     * Acts only at the END phase, only once a run has started, and only while a guard horse exists
     * and has not been removed. leave() clears the horse field to stop it.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        Horse h = guardHorse;
        if (event.phase != TickEvent.Phase.END || out == null || h == null || h.m_213877_()) {
            return;
        }
        // Move the guard's horse along -Z, facing forward.
        h.m_7678_(h.m_20185_(), h.m_20186_(), h.m_20189_() - guardSpeed, 180.0f, 0.0f);
        // Facing is re-applied every tick so the horse and its rider keep facing 180 while they
        // slide.
        h.m_5618_(180.0f);
        h.m_5616_(180.0f);
        Skeleton s = guard;
        if (s != null) {
            s.m_146922_(180.0f);
            s.m_5616_(180.0f);
            s.m_5618_(180.0f);
        }
    }

    /**
     * A step that only waits and then captures name, if non-null.
     */
    private static Step shot(String name, View view, int delay) {
        return new Step(name, view, null, null, delay);
    }

    /**
     * A step that queues an action for the server player and captures nothing.
     */
    private static Step server(View view, int delay, Consumer<ServerPlayer> action) {
        return new Step(null, view, action, null, delay);
    }

    /**
     * Null until a run starts; both tick handlers return early while it is null.
     */
    private static Path out;
    private static List<Step> steps;
    /**
     * Ensures only one run per game session, even when the title screen is shown again.
     */
    private static boolean started;
    /**
     * Starts at -1 so the first next() call moves to step 0.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Stage 0 sets up the world, 1 creates the camera, 2 runs steps, 3 waits before exit, and 4 is
     * finished.
     */
    private static int stage;
    /**
     * Counts client ticks in stages 0 to 2. At 20 ticks per second, the 18,000 limit is fifteen
     * minutes before leave() is forced.
     */
    private static int timeout;
    private static ArmorStand camera;

    /**
     * Triggers on the first title-screen init when the variable is set. World creation is queued
     * as a later task on the client, and any exception takes the same final call that ends a
     * finished run. The fixed seed makes every run generate the same terrain.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(dir);
        steps = steps();
        final Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Deleted first so each run starts from a freshly generated world rather than a
                // leftover save.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.NORMAL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20_260_930L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception exception) {
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 and above ends all work, so the final call is made only once.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Keep running when the window loses focus.
        mc.f_91066_.f_92126_ = false;
        // Closes the pause screen whenever it opens, so steps keep advancing.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // Stage 3 is excluded, so the timeout cannot fire again while the exit wait runs.
        if (stage < 3 && ++timeout > 18_000) {
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until the client player and the integrated server exist and no screen
                // (such as a loading screen) is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    // Sets the time of day to 6000, turns off two game rules and teleports the
                    // player to (8.5, 8.5) facing 180.
                    level.m_8615_(6_000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 180.0f, 0.0f);
                    p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.BLAZING_SUN.get()));
                    // Two staggered rows of sturdy zombies along the lane.
                    for (int i = 0; i < 24; i++) {
                        // Zombies alternate sides and get a small jitter, spaced 5 blocks apart
                        // along -Z. i=0 lands at x=8.5+2.5-0.8=10.2, z=-5.5, i=1 at x=6.0,
                        // z=-10.5, and i=2 at x=11.8, z=-15.5.
                        Zombie z = EntityType.f_20501_.m_20615_(level);
                        if (z == null) {
                            continue;
                        }
                        double x = 8.5 + (i % 2 == 0 ? 2.5 : -2.5) + ((i % 3) - 1) * 0.8;
                        z.m_7678_(x, p.m_20186_(), -5.5 - i * 5.0, 0, 0);
                        z.m_21557_(true);
                        z.m_21530_();
                        z.m_21051_(Attributes.f_22276_).m_22100_(400.0);
                        z.m_21153_(400.0f);
                        level.m_7967_(z);
                    }
                });
                stage = 1;
                wait = 60; // give the integrated server time to apply the setup
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // Client-only invisible armor stand used as the free camera.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                // Invisible and without gravity, the stand stays exactly where frame() places it.
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                if (mc.f_91074_ != null) {
                    // Same look as frame() holds, so the first frame doesn't jump.
                    mc.f_91074_.m_146922_(180.0f);
                    mc.f_91074_.m_146926_(8.0f);
                }
                stage = 2;
                // Runs step 0 at once and sets its wait.
                next(mc);
            }
            case 2 -> {
                // Re-apply the view every tick.
                if (index < steps.size()) {
                    // Re-applies the view even on the tick that ends the wait, so the capture sees
                    // this step's camera.
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(mc, step.shot);
                }
                next(mc);
            }
            case 3 -> {
                // Waits out the 40 ticks set by leave() before deleting the world and making the
                // final call.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Advances to the next step, or leaves after the last one. Server actions are only queued on
     * the server thread, while the client action runs immediately. Every wait is at least 1, so a
     * zero or stale delay still takes a tick.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) {
            onServer(mc, step.server);
        }
        if (step.client != null) {
            step.client.accept(mc);
        }
        if (step.delay < 0 && mc.f_91074_ != null) {
            // Negative delay: wait until the ride reaches that age.
            double age = KingCavalryFx.rideAge(mc.f_91074_, 0);
            // The ride age is read when the step starts. For a delay of -402 and an age of 380,
            // the wait is round(402-380)=22; if the age is already past 402, the wait is 1.
            wait = Math.max(1, (int) Math.round(-step.delay - age));
        } else {
            wait = Math.max(1, step.delay);
        }
    }

    /** Applies the step's view: first or third person on the player, or the free camera on the current subject. */
    private static void frame(Minecraft mc, Step step) {
        // Without a client player there is nothing to hold steady or fall back to, so the view is
        // left as is.
        if (mc.f_91074_ == null) {
            return;
        }
        // Hold the player's look steady.
        mc.f_91074_.m_146922_(180.0f);
        mc.f_91074_.m_146926_(8.0f);
        // The previous-tick angles are set too, so rendering doesn't interpolate from an older
        // look.
        mc.f_91074_.f_19859_ = 180.0f;
        mc.f_91074_.f_19860_ = 8.0f;
        mc.f_91066_.f_92062_ = step.view.kind == 2;
        if (step.view.kind == 0 || step.view.kind == 1) {
            // Player views make the player the camera entity again, undoing any earlier
            // free-camera step.
            mc.f_91066_.m_92157_(step.view.kind == 0 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }
        // The free camera renders from the stand's own eye, which is why first person is selected.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Subject: the fox commander, else the moon commander or the nearest skeleton while a guard is out, else the player.
        Entity subject = mc.f_91074_;
        Skeleton f = fox;
        // fox holds the server-side entity, so the client copy is looked up by its shared id. A
        // missing client copy falls through to the other cases.
        if (f != null && mc.f_91073_ != null && mc.f_91073_.m_6815_(f.m_19879_()) != null) {
            subject = mc.f_91073_.m_6815_(f.m_19879_());
        } else if (onGuard && mc.f_91073_ != null) {
            Skeleton m = moon;
            if (m != null && mc.f_91073_.m_6815_(m.m_19879_()) != null) {
                subject = mc.f_91073_.m_6815_(m.m_19879_());
            } else {
                // Takes the first skeleton within 128 blocks of the player, if any; otherwise the
                // player stays the subject.
                List<Skeleton> riders = mc.f_91073_.m_45976_(Skeleton.class, mc.f_91074_.m_20191_().m_82400_(128));
                if (!riders.isEmpty()) {
                    subject = riders.get(0);
                }
            }
        }
        Vec3 base = subject.m_20182_();
        Vec3 target = base.m_82520_(0.0, 1.4, 0.0);
        Vec3 eye = base.m_82549_(step.view.offset);
        Vec3 look = target.m_82546_(eye);
        // Yaw and pitch point the eye at the target. The side offset (4.2, 1.6, 0.4) gives look =
        // (-4.2, -0.2, -0.4), so yaw = atan2(4.2, -0.4) ≈ 95.4 and pitch = -atan2(-0.2, 4.22) ≈
        // 2.7, a slight downward look.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // Place the stand so its eye sits on the offset point, with no interpolation from the last tick.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Copies the current position into both sets of previous-position fields and the rotation
        // into the previous angles, so the stand shows no motion between ticks.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The stand is switched in only when needed, so repeated frames don't reset the camera
        // entity each tick.
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    /**
     * Appends one line to notes.txt in the output directory and ignores any write failure.
     */
    private static void note(String text) {
        try {
            Files.writeString(out.resolve("notes.txt"), text + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception exception) {
            // Diagnostics must never break a capture.
        }
    }

    /**
     * Logs the player position, whether they ride anything and whether cavalry is active, then
     * saves the current frame as name.png. The image is closed by try-with-resources, and a failed
     * save skips the shot silently.
     */
    private static void capture(Minecraft mc, String name) {
        if (mc.f_91074_ != null) {
            note(String.format("%s player=(%.1f,%.1f,%.1f) riding=%s active=%s", name,
                    mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_20202_() != null, ClientIronCavalryState.isActive()));
        }
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
        }
    }

    /**
     * Resolves the player by UUID inside the server task, because the client player object is not
     * the server one. The action is dropped if there is no integrated server, no client player, or
     * the server has no player with that UUID.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Moves to stage 3 with a 40-tick wait and stops the guard horse from being moved. It gives
     * the camera back to the player and, if a level is loaded, calls it and shows the saving-level
     * screen.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        guardHorse = null;
        mc.m_91118_(mc.f_91074_);
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing if no save with that name exists; errors while opening or deleting it are
     * ignored.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
        }
    }
}
