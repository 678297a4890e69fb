/*
 * Runs an unattended screenshot session of the New King boss. When the environment variable is
 * set, the title-screen hook creates a fresh creative world. Client ticks then drive a stage
 * machine: spawn the boss, add an armor stand as the camera, play through a list of Steps, then
 * save, delete the world and stop. Each Step can queue an action on the integrated server thread
 * and run a client action. It also places the camera relative to the boss every tick, waits its
 * delay and writes a PNG if it names a shot. Longer server-side motion is handed to a shared
 * ticker that onServerTick feeds.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.relic.client.IronCavalryVisualRenderer;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Scripted screenshot preview of the New King boss, started from the title screen when FW_NEW_KING_PREVIEW names an output directory. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class NewKingPreview {
	/**
	 * WORLD is the save folder name; deleteWorld removes it both before the world is created and
	 * after the run, so each run starts from a new save.
	 */
	private static final String ENV = "FW_NEW_KING_PREVIEW", WORLD = "zz_fw_new_king_preview";
	/**
	 * Entity id under which the camera armor stand is added to the client level.
	 */
	private static final int CAMERA_ID = -454545;

	/**
	 * One scripted beat: server runs on the server thread when the step begins, client runs right
	 * after on the client thread, camera is an offset from the boss position, delay is the tick
	 * count before the shot and the advance, and a null shot takes no screenshot. The
	 * four-argument form leaves client null.
	 */
	private record Step(@Nullable String shot, Vec3 camera, @Nullable Consumer<ServerPlayer> server, int delay, @Nullable Consumer<Minecraft> client) {
		Step(@Nullable String shot, Vec3 camera, @Nullable Consumer<ServerPlayer> server, int delay) { this(shot, camera, server, delay, null); }
	}

	/**
	 * Per-server-tick motion hook, given the first boss found and that level's game time.
	 */
	private interface Ticker {
		void tick(NewKingBossEntity boss, long time);
	}

	/**
	 * Shared between step actions and the server tick handler; warStomp and cavalry set it, and
	 * each clears it when its motion ends.
	 */
	@Nullable private static volatile Ticker ticker;
	private static volatile double rideSpeed;
	@Nullable private static volatile Horse horse;
	/**
	 * Never reset, so the preview runs at most once per client session.
	 */
	private static boolean started;
	private static Path out;
	private static List<Step> steps;
	/**
	 * index starts at -1 so the first next() selects step 0; wait counts ticks down; stage goes 0
	 * to 4; timeout counts client ticks in stages 0 to 2 and forces leave() after 24000.
	 */
	private static int index = -1, wait, stage, timeout;
	@Nullable private static ArmorStand camera;
	/**
	 * Last boss found on the client by frame(); kept when a later search finds none, and read by
	 * cue() and capture().
	 */
	@Nullable private static NewKingBossEntity king;
	/**
	 * While true, every stage-2 client tick moves the boss 0.11 along -z.
	 */
	private static boolean walking;
	/**
	 * Eye offsets from the boss position. The camera always looks at a point 1.4 above the boss.
	 * FRONT sits on the -z side, which is the direction the walk, stomp and ride motions move.
	 */
	private static final Vec3 THREE_QUARTER = new Vec3(2.3, 1.9, -3.0), SIDE = new Vec3(3.8, 1.6, 0.1),
		FRONT = new Vec3(0.3, 1.7, -3.8), BACK = new Vec3(-2.2, 2.0, 3.0), CLOSE = new Vec3(1.2, 1.9, -2.0);

	/**
	 * Adds a start step, one shot per listed frame and an end step. Shot delays are frame
	 * differences, starting from -6. For AXE, frames 11 and 16 give delays 17 and 5. Math.max
	 * keeps a duplicate or descending frame at a one-tick delay.
	 */
	private static void action(List<Step> result, RoyalDuelMove move, Vec3 cam, int... frames) {
		result.add(new Step(null, cam, player -> {
			var boss = find(player);
			if (boss == null) return;
			NewKingWeapons.equip(boss, move);
			// The presentation is scheduled for the next game tick, since the start step itself
			// lasts one tick.
			boss.beginDuelPresentation(move, player.m_284548_().m_46467_() + 1L, -1);
		}, 1));
		int previous = -6;
		String name = move.name().toLowerCase(Locale.ROOT);
		for (int frame : frames) {
			// Gives names like "axe_011", zero-padded to three digits.
			result.add(new Step(String.format("%s_%03d", name, frame), cam, null, Math.max(1, frame - previous)));
			previous = frame;
		}
		// Ends the move and leaves 30 ticks before the next move starts.
		result.add(new Step(null, cam, player -> {
			var boss = find(player);
			if (boss != null) boss.endDuelPresentation();
		}, 30));
	}

	/**
	 * The war stomp starts its presentation backdated 6 ticks. It installs a ticker for boss ages
	 * 31 to 210. Through age 150 the boss slides 0.38 per tick and records an impact every 10
	 * ticks with 6.2. After that it slides 0.16 per tick and records every 5 ticks with 5.2. At
	 * age 40, (40-30)%10 is 0, so an impact is recorded. At age 155, 125%5 is 0, so the second
	 * rate applies.
	 */
	private static void warStomp(List<Step> result) {
		result.add(new Step(null, THREE_QUARTER, player -> {
			var boss = find(player);
			if (boss == null) return;
			NewKingWeapons.equip(boss, RoyalDuelMove.WAR_STOMP);
			long start = player.m_284548_().m_46467_();
			boss.beginDuelPresentation(RoyalDuelMove.WAR_STOMP, start - 6L, -1);
			ticker = (kk, t) -> {
				long age = t - start;
				if (age > 30L && age <= 210L) {
					double speed = age <= 150L ? 0.38 : 0.16;
					kk.m_7678_(kk.m_20185_(), kk.m_20186_(), kk.m_20189_() - speed, 180.0F, 0.0F);
					kk.m_5618_(180.0F);
					kk.m_5616_(180.0F);
					int interval = age <= 150L ? 10 : 5;
					if ((age - 30L) % interval == 0L)
						kk.captureDuelImpact(RoyalDuelMove.WAR_STOMP, kk.m_20182_(), age <= 150L ? 6.2 : 5.2);
				}
				// Clears itself, so later server ticks skip the handler.
				if (age >= 211L) {
					kk.endDuelPresentation();
					ticker = null;
				}
			};
		}, 1));
		Vec3 wide = new Vec3(5.5, 5.5, -8.5), trail = new Vec3(-5.0, 7.0, 12.0);
		// Pairs of frame and camera. Each delay is the gap to the previous frame, giving 10, 12,
		// 6, 5 and so on. The frames must stay ascending, or a gap drops to zero or below.
		Object[][] shots = {
			{10, THREE_QUARTER}, {22, wide}, {28, FRONT}, {33, SIDE}, {41, THREE_QUARTER}, {43, wide},
			{46, SIDE}, {75, trail}, {120, THREE_QUARTER}, {158, THREE_QUARTER}, {165, SIDE},
			{205, THREE_QUARTER}, {211, THREE_QUARTER}, {225, trail}
		};
		int previous = 0;
		for (var shot : shots) {
			int frame = (Integer) shot[0];
			result.add(new Step(String.format("stomp_%03d", frame), (Vec3) shot[1], null, frame - previous));
			previous = frame;
		}
		result.add(new Step(null, THREE_QUARTER, null, 60));
	}

	/**
	 * Builds a visual packet from the boss's current vehicle and gives it straight to the renderer
	 * on the client. It does nothing until frame() has found the king and that king is riding. The
	 * int is passed through as the packet's last argument.
	 */
	private static Consumer<Minecraft> cue(IronCavalryVisualPacket.Visual visual, int angle) {
		return mc -> {
			if (king == null || king.m_20202_() == null) return;
			var vehicle = king.m_20202_();
			IronCavalryVisualRenderer.handle(new IronCavalryVisualPacket(king.m_19879_(), vehicle.m_19879_(), visual,
				vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), vehicle.m_146908_(), angle));
		};
	}

	/**
	 * Sets the per-tick distance used by the cavalry ticker and passes stand to the horse if one
	 * exists.
	 */
	private static Consumer<ServerPlayer> ride(double speed, boolean stand) {
		return player -> {
			rideSpeed = speed;
			var current = horse;
			if (current != null) current.m_30665_(stand);
		};
	}

	/**
	 * The first step spawns a black horse at the boss, mounts the boss on it and installs a
	 * ticker. That ticker moves the horse along -z by rideSpeed every server tick, facing yaw 180.
	 * Later steps pair speed changes with visual cues and shots. The last step tears everything
	 * down.
	 */
	private static void cavalry(List<Step> result) {
		result.add(new Step(null, SIDE, player -> {
			var boss = find(player);
			if (boss == null) return;
			NewKingWeapons.equip(boss, RoyalDuelMove.CAVALRY);
			// On a null result the whole mount setup is skipped. Later cavalry steps still run,
			// but cue() finds no vehicle and draws nothing.
			var mount = EntityType.f_20457_.m_20615_(player.m_284548_());
			if (mount == null) return;
			mount.m_28464_(Variant.BLACK);
			mount.m_30651_(true);
			mount.m_21557_(true);
			mount.m_20331_(true);
			mount.m_20225_(true);
			mount.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), 180.0F, 0.0F);
			mount.m_5618_(180.0F);
			mount.m_5616_(180.0F);
			player.m_284548_().m_7967_(mount);
			boss.m_7998_(mount, true);
			horse = mount;
			rideSpeed = 0.0;
			ticker = (kk, t) -> {
				var current = horse;
				// Stops moving once the horse is cleared, or once it reports the flag that
				// capture() logs as removed.
				if (current == null || current.m_213877_()) return;
				current.m_7678_(current.m_20185_(), current.m_20186_(), current.m_20189_() - rideSpeed, 180.0F, 0.0F);
				current.m_5618_(180.0F);
				current.m_5616_(180.0F);
			};
		}, 30));
		Vec3 barding = new Vec3(2.8, 1.3, -1.6), high = new Vec3(4.0, 5.0, 7.0), low = new Vec3(3.2, 1.2, -2.4);
		result.add(new Step("ride_00_barding", barding, null, 1));
		result.add(new Step("ride_00_side", SIDE, null, 2));
		result.add(new Step(null, THREE_QUARTER, ride(0.0, true), 1, cue(IronCavalryVisualPacket.Visual.START, 0)));
		result.add(new Step("ride_start_008", THREE_QUARTER, null, 8));
		result.add(new Step("ride_start_020", high, null, 12));
		result.add(new Step("ride_start_029", SIDE, null, 9));
		result.add(new Step(null, SIDE, ride(0.0, false), 3, cue(IronCavalryVisualPacket.Visual.STOMP, 7)));
		result.add(new Step("ride_start_034", THREE_QUARTER, null, 2));
		result.add(new Step(null, SIDE, ride(0.55, false), 2, cue(IronCavalryVisualPacket.Visual.RUN, 0)));
		result.add(new Step("ride_gallop_side", SIDE, null, 22));
		result.add(new Step("ride_gallop_quarter", THREE_QUARTER, null, 5));
		result.add(new Step("ride_gallop_trail", high, null, 5));
		// Two passes: side 0 uses "ride_sweepL" names and side 1 uses "ride_sweepR", and side is
		// also passed to both glaive cues.
		for (int side = 0; side < 2; side++) {
			String previewName = side == 0 ? "ride_sweepL" : "ride_sweepR";
			result.add(new Step(null, high, null, 1, cue(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP, side)));
			result.add(new Step(previewName + "_05", high, null, 5));
			result.add(new Step(previewName + "_09", THREE_QUARTER, null, 4));
			result.add(new Step(null, THREE_QUARTER, null, 1, cue(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE, side)));
			result.add(new Step(previewName + "_11", THREE_QUARTER, null, 1));
			result.add(new Step(previewName + "_13", low, null, 2));
			result.add(new Step(null, SIDE, null, 14));
		}
		result.add(new Step(null, SIDE, ride(0.1, true), 1, cue(IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP, 0)));
		result.add(new Step("ride_rear_06", SIDE, null, 6));
		result.add(new Step(null, SIDE, ride(0.1, false), 2, cue(IronCavalryVisualPacket.Visual.RE_STOMP, 3)));
		result.add(new Step("ride_rear_09", THREE_QUARTER, null, 1));
		result.add(new Step("ride_rear_12", high, null, 3));
		result.add(new Step(null, SIDE, ride(0.55, false), 20));
		result.add(new Step(null, SIDE, ride(0.0, true), 1, cue(IronCavalryVisualPacket.Visual.FINISHER_WINDUP, 1)));
		result.add(new Step("ride_finish_04", THREE_QUARTER, null, 4));
		result.add(new Step(null, THREE_QUARTER, ride(0.0, false), 2, cue(IronCavalryVisualPacket.Visual.RE_STOMP, 5)));
		result.add(new Step("ride_finish_07", THREE_QUARTER, null, 1));
		result.add(new Step("ride_finish_10", high, null, 3));
		result.add(new Step(null, high, null, 2, cue(IronCavalryVisualPacket.Visual.FINISHER_SWEEP, 0)));
		result.add(new Step("ride_finish_13", THREE_QUARTER, null, 1));
		result.add(new Step("ride_finish_18", FRONT, null, 5));
		// The ticker is cleared before the horse is discarded, so no server tick moves a removed
		// mount.
		result.add(new Step(null, THREE_QUARTER, player -> {
			var boss = find(player);
			ticker = null;
			var mount = horse;
			horse = null;
			if (boss != null) boss.m_8127_();
			if (mount != null) mount.m_146870_();
		}, 4, cue(IronCavalryVisualPacket.Visual.END, 0)));
		result.add(new Step("ride_end_after", THREE_QUARTER, null, 20));
	}

	/**
	 * Builds the full script in play order: rest shots, walk, each duel move, war stomp, cavalry
	 * and a final rest.
	 */
	private static List<Step> steps() {
		List<Step> result = new ArrayList<>();
		result.add(new Step("00_rest_front", FRONT, null, 40));
		result.add(new Step("00_rest_quarter", THREE_QUARTER, null, 4));
		result.add(new Step("00_rest_side", SIDE, null, 4));
		result.add(new Step("00_rest_close", CLOSE, null, 4));
		result.add(new Step("00_rest_back", BACK, null, 4));
		// walking stays true from here until the step at 239 starts, about 30+1+6 = 37 client
		// ticks, so the boss walks roughly 4 blocks.
		result.add(new Step(null, SIDE, player -> walking = true, 30));
		result.add(new Step("01_walk_side", SIDE, null, 1));
		result.add(new Step("01_walk_quarter", THREE_QUARTER, null, 6));
		result.add(new Step(null, THREE_QUARTER, player -> walking = false, 30));

		action(result, RoyalDuelMove.AXE, THREE_QUARTER, 11, 16, 19, 31, 37, 48, 57, 62, 65, 78);
		action(result, RoyalDuelMove.SWORD, THREE_QUARTER, 8, 12, 15, 27, 33, 50, 55, 70);
		action(result, RoyalDuelMove.SWORD_LUNGE, SIDE, 10, 17, 29, 35);
		action(result, RoyalDuelMove.AXE_BREAKER, SIDE, 14, 21, 46, 50, 56);
		action(result, RoyalDuelMove.SPEAR_DRIVE, SIDE, 13, 21, 36, 43);
		action(result, RoyalDuelMove.LEAP, SIDE, 6, 12, 18, 22);
		action(result, RoyalDuelMove.MOON, THREE_QUARTER, 20, 31, 34, 37, 42);
		action(result, RoyalDuelMove.VICTORY, THREE_QUARTER, 19, 40, 110, 118, 126);
		action(result, RoyalDuelMove.HEAVY_LEAP, SIDE, 16, 30, 38);
		warStomp(result);
		cavalry(result);
		// Re-equips the axe so the final shot shows the starting loadout.
		result.add(new Step("99_rest_after", THREE_QUARTER, player -> {
			var boss = find(player);
			if (boss != null) NewKingWeapons.equip(boss, RoyalDuelMove.AXE);
		}, 30));
		// With FW_NEW_KING_PREVIEW_ONLY set to "axe|stomp", "axe_011" and "stomp_010" keep their
		// names. "ride_00_side" loses its name but keeps its actions and delay, so timing is
		// unchanged.
		String only = System.getenv("FW_NEW_KING_PREVIEW_ONLY");
		if (only == null || only.isBlank()) return result;
		// Steps whose shot matches none of the '|'-separated filters still run, but take no screenshot.
		List<Step> filtered = new ArrayList<>();
		for (Step step : result)
			filtered.add(step.shot == null || Arrays.stream(only.split("\\|")).anyMatch(step.shot::contains) ? step
				: new Step(null, step.camera, step.server, step.delay, step.client));
		return filtered;
	}

	/**
	 * Returns the first boss within 256 blocks of the player's box, or null; used only inside
	 * server-thread actions.
	 */
	@Nullable private static NewKingBossEntity find(ServerPlayer player) {
		return player.m_284548_().m_45976_(NewKingBossEntity.class, player.m_20191_().m_82400_(256.0)).stream()
			.findFirst().orElse(null);
	}

	/**
	 * Fires on each screen init but acts only on the first title screen while the variable is set.
	 * World creation is queued through mc instead of running inside the event. Any failure makes
	 * the same final client call that stage 3 makes.
	 */
	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (started || !(event.getScreen() instanceof TitleScreen)) return;
		String value = System.getenv(ENV);
		if (value == null || value.isBlank()) return;
		started = true;
		out = Path.of(value);
		steps = steps();
		Minecraft mc = Minecraft.m_91087_();
		mc.m_6937_(() -> {
			try {
				Files.createDirectories(out);
				deleteWorld(mc);
				LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.EASY, true,
					new GameRules(), WorldDataConfiguration.f_244649_);
				mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260929L, false, false),
					regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_()
						.m_247748_());
			} catch (Exception e) {
				mc.m_91395_();
			}
		});
	}

	/**
	 * Runs at the end of each client tick until stage passes 3. A pause screen is closed every
	 * tick so the session never stalls on it.
	 */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91066_.f_92126_ = false;
		if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
		if (stage < 3 && ++timeout > 24000) {
			leave(mc);
			return;
		}
		switch (stage) {
			case 0 -> {
				// Stage 0 waits until the player and integrated server exist and no screen is
				// open.
				if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
				onServer(mc, player -> {
					var level = player.m_284548_();
					// On the server: sets the time, turns off two game rules and puts the player
					// at x 8.5, z 8.5. It then spawns the boss 8 blocks further along +z at yaw
					// 180, facing back toward the player, and tags it fw_dev_preview.
					level.m_8615_(6000L);
					level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
					level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
					player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F, 0.0F);
					var boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
					if (boss == null) return;
					boss.getPersistentData().m_128379_("fw_dev_preview", true);
					NewKingWeapons.equip(boss, RoyalDuelMove.AXE);
					boss.m_7678_(8.5, player.m_20186_(), 16.5, 180.0F, 0.0F);
					boss.m_5618_(180.0F);
					boss.m_5616_(180.0F);
					boss.m_21557_(true);
					boss.m_21530_();
					level.m_7967_(boss);
				});
				// Gives the spawn 60 client ticks to reach the client before the camera is set up.
				stage = 1;
				wait = 60;
			}
			case 1 -> {
				if (--wait > 0) return;
				// Stage 1 creates a client-only armor stand, adds it to the client level and
				// starts step 0.
				camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
				camera.m_6842_(true);
				camera.m_20242_(true);
				mc.f_91073_.m_104627_(CAMERA_ID, camera);
				stage = 2;
				next(mc);
			}
			case 2 -> {
				if (walking)
					onServer(mc, player -> {
						var boss = find(player);
						if (boss == null) return;
						boss.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_() - 0.11, 180.0F, 0.0F);
						boss.m_5618_(180.0F);
						boss.m_5616_(180.0F);
					});
				// The camera is repositioned every tick, so it follows a boss that the walk, stomp
				// or ride motion is moving.
				if (index < steps.size()) frame(mc, steps.get(index));
				if (--wait > 0) return;
				// The shot is taken only once wait reaches zero, so the capture happens after the
				// step's delay.
				Step step = steps.get(index);
				if (step.shot != null) capture(mc, step.shot);
				next(mc);
			}
			case 3 -> {
				// Stage 3 waits the 40 ticks set by leave(), then deletes the world and moves to
				// stage 4, which the guard at the top ignores.
				if (--wait > 0) return;
				stage = 4;
				deleteWorld(mc);
				mc.m_91395_();
			}
			default -> {}
		}
	}

	/**
	 * The server action is queued to the server thread while the client action runs at once, so a
	 * cue can run before that step's server action has applied. Past the last step it calls
	 * leave() instead.
	 */
	private static void next(Minecraft mc) {
		if (++index >= steps.size()) {
			leave(mc);
			return;
		}
		Step step = steps.get(index);
		if (step.server != null) onServer(mc, step.server);
		if (step.client != null) step.client.accept(mc);
		wait = Math.max(1, step.delay);
	}

	/**
	 * Works out yaw and pitch from the eye to the focus point. With FRONT the direction is (-0.3,
	 * -0.3, 3.8). That gives yaw atan2(0.3, 3.8) ≈ 4.5° and pitch -atan2(-0.3, 3.81) ≈ +4.5°.
	 */
	private static void frame(Minecraft mc, Step step) {
		var player = mc.f_91074_;
		if (player == null) return;
		king = mc.f_91073_.m_45976_(NewKingBossEntity.class, player.m_20191_().m_82400_(256.0)).stream().findFirst()
			.orElse(king);
		// With no boss known, the camera uses the point 8 blocks along +z from the player, where
		// stage 0 spawned it.
		Vec3 origin = king != null ? king.m_20182_() : player.m_20182_().m_82520_(0, 0, 8);
		mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
		mc.f_91066_.f_92062_ = true;
		Vec3 focus = origin.m_82520_(0, 1.4, 0), eye = origin.m_82549_(step.camera), direction = focus.m_82546_(eye);
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
		float pitch = (float) -Math
			.toDegrees(Math.atan2(direction.f_82480_, Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)));
		// Subtracts the stand's eye height so its eye lands exactly on the computed point.
		camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
		camera.f_19854_ = camera.m_20185_();
		camera.f_19855_ = camera.m_20186_();
		camera.f_19856_ = camera.m_20189_();
		camera.f_19790_ = camera.m_20185_();
		camera.f_19791_ = camera.m_20186_();
		camera.f_19792_ = camera.m_20189_();
		camera.f_19859_ = yaw;
		camera.f_19860_ = pitch;
		camera.m_5616_(yaw);
		// Switches the camera entity only when it isn't the stand already.
		if (mc.m_91288_() != camera) mc.m_91118_(camera);
	}

	/**
	 * Appends the king's position and two flags to notes.txt, then saves the main render target as
	 * name.png. Errors in either part are ignored, so one bad shot never halts the script.
	 */
	private static void capture(Minecraft mc, String name) {
		if (king != null) {
			try {
				Files.writeString(out.resolve("notes.txt"),
					String.format("%s king=(%.2f,%.2f,%.2f) alive=%s removed=%s%n", name,
						king.m_20185_(), king.m_20186_(), king.m_20189_(), king.m_6084_(), king.m_213877_()),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (Exception ignored) {}
		}
		try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
			image.m_85066_(out.resolve(name + ".png"));
		} catch (Exception ignored) {}
	}

	/**
	 * Acts only while a ticker is set and a run is active. It ticks just the first boss found
	 * within ±4096 blocks in the first level that has one, then returns.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		var current = ticker;
		if (event.phase != TickEvent.Phase.END || current == null || out == null) return;
		for (var level : event.getServer().m_129785_()) {
			for (var boss : level.m_45976_(NewKingBossEntity.class, new AABB(-4096, -64, -4096, 4096, 320, 4096))) {
				current.tick(boss, level.m_46467_());
				return;
			}
		}
	}

	/**
	 * Resolves the server-side player from the client player's UUID on the server thread. The
	 * action is dropped if there is no server, no client player or no match.
	 */
	private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
		var server = mc.m_91092_();
		if (server == null || mc.f_91074_ == null) return;
		UUID uuid = mc.f_91074_.m_20148_();
		server.execute(() -> {
			var player = server.m_6846_().m_11259_(uuid);
			if (player != null) action.accept(player);
		});
	}

	/**
	 * Enters stage 3 with a 40-tick wait, returns the camera to the player and clears the flag set
	 * in frame(). If a level is loaded, it makes the level call and shows the saving screen.
	 */
	private static void leave(Minecraft mc) {
		stage = 3;
		wait = 40;
		mc.m_91118_(mc.f_91074_);
		mc.f_91066_.f_92062_ = false;
		if (mc.f_91073_ != null) {
			mc.f_91073_.m_7462_();
			mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
		}
	}

	/**
	 * Acts only when a save named WORLD exists, and ignores errors while opening or processing it.
	 */
	private static void deleteWorld(Minecraft mc) {
		var source = mc.m_91392_();
		if (!source.m_78255_(WORLD)) return;
		try (var access = source.m_78260_(WORLD)) {
			access.m_78311_();
		} catch (Exception ignored) {}
	}

	private NewKingPreview() {}
}
