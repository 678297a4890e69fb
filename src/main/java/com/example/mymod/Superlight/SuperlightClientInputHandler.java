package com.example.mymod.Superlight;

import com.example.mymod.MyMod;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.Superlight.client.SuperlightScannerHud;
import com.example.mymod.gentleman.client.GentlemanClientTargets;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightFireVolleyPacket;
import com.example.mymod.networking.SuperlightLockPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SuperlightClientInputHandler {
    private SuperlightClientInputHandler() {}

    /** True for the duration of a single charge. */
    public static boolean isHoldingLeftClick = false;

    public static final int MAX_ARROWS = 8;

    /** entityId → number of arrows assigned (0..MAX_ARROWS). Each arrow = 1 slot. */
    public static final Map<Integer, Integer> lockedTargets = new HashMap<>();

    /** Lock-arrival tick counters. */
    public static final int LOCK_ANIMATION_TICKS      = 14;  // one node's arrival time
    public static final int FULL_LOCK_ANIMATION_TICKS = 24;  // 8/8 payoff

    // ── Animation state ──
    private static int   lockTicks;                                    // total ticks held
    private static int   lockAcquirePulse;                             // ticks left on the acquire pulse
    private static int   fullLockAnimationTicks;                       // ticks left for 8/8 celebration
    private static final int[] lockNodeAnimationTicks = new int[MAX_ARROWS]; // per-node arrival timer
    private static int   lastLockedEntityId = -1;
    private static int   scanInterval = 10;                            // ticks between scans
    private static int   sinceScan;                                    // ticks since last scan

    /** Pentatonic pitch offsets (semitones) for the star-string lock chime. */
    private static final int[] PENTATONIC = {0, 2, 4, 7, 9, 12, 14, 16};

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton event) {
        Minecraft minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null) return;
        if (minecraft.f_91073_ == null) return;
        if (minecraft.f_91080_ != null && event.getAction() == GLFW.GLFW_PRESS) return;

        ItemStack held = player.m_21205_();
        if (!held.m_150930_(MyMod.SUPER_LIGHT.get())) return;

        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;

        if (event.getAction() == GLFW.GLFW_PRESS) {
            isHoldingLeftClick    = true;
            lockTicks             = 0;
            sinceScan             = 0;
            lockedTargets.clear();
            resetAnimation();
            SuperlightScannerHud.onStart();
            // Tell the server a charge is starting. Locking itself happens
            // client-side; the locks are sent with the fire volley.
            ModMessages.sendToServer(new SuperlightLockPacket(true));
            if (event.isCancelable()) event.setCanceled(true);
        } else if (event.getAction() == GLFW.GLFW_RELEASE && isHoldingLeftClick) {
            isHoldingLeftClick = false;
            resetAnimation();
            SuperlightScannerHud.onRelease(lockedTargets);
            if (!lockedTargets.isEmpty()) {
                // A copy is sent because lockedTargets is cleared a few lines below; sending the
                // live map would let that clear empty the payload.
                ModMessages.sendToServer(new SuperlightFireVolleyPacket(new HashMap<>(lockedTargets)));
            } else {
                // With no locks there is nothing to fire, so the server is only told the charge
                // ended.
                ModMessages.sendToServer(new SuperlightLockPacket(false));
            }
            // One-shot client cleanup of all entity glowing flags
            clearAllGlow(minecraft);
            lockedTargets.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!isHoldingLeftClick) return;

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;

        ItemStack held = player.m_21205_();
        // Switching away from the bow mid-charge ends the charge like a release but never fires,
        // even with locks held.
        if (!held.m_150930_(MyMod.SUPER_LIGHT.get())) {
            isHoldingLeftClick = false;
            resetAnimation();
            // An empty map is passed so the HUD shows no volley for the abandoned locks.
            SuperlightScannerHud.onRelease(Map.of());
            clearAllGlow(minecraft);
            lockedTargets.clear();
            ModMessages.sendToServer(new SuperlightLockPacket(false));
            return;
        }

        lockTicks++;
        sinceScan++;

        // Decay animation timers
        if (lockAcquirePulse > 0)        lockAcquirePulse--;
        if (fullLockAnimationTicks > 0)  fullLockAnimationTicks--;
        for (int i = 0; i < lockNodeAnimationTicks.length; i++) {
            if (lockNodeAnimationTicks[i] > 0) lockNodeAnimationTicks[i]--;
        }

        // Faster scans with a higher enchantment level (minimum 2 ticks)
        int level = EnchantmentHelper.m_44843_(Enchantments.f_44988_, held);
        // Each enchantment level shortens the scan gap by one tick: level 0 scans every 10 ticks,
        // level 3 every 7, and level 8 or higher bottoms out at 2.
        scanInterval = Math.max(2, 10 - level);

        // Only scan if we have room — each arrow counts as a slot.
        if (lockTicks % scanInterval == 0 && totalLocks() < MAX_ARROWS) {
            sinceScan = 0;
            scanAndAddSingleLock(player, minecraft, SuperlightAppearanceResolver.scannerStyle(held));
        }
    }

    /** Reset all per-charge animation state. Called at start/stop. */
    private static void resetAnimation() {
        lockAcquirePulse        = 0;
        fullLockAnimationTicks  = 0;
        lastLockedEntityId      = -1;
        Arrays.fill(lockNodeAnimationTicks, 0);
    }

    /**
     * Find the best single new lock target and add one arrow. No-op if no
     * candidate in cone, or if the total is already at MAX_ARROWS. Plays the
     * scanner-style lock chime.
     */
    private static void scanAndAddSingleLock(LocalPlayer player, Minecraft minecraft, int scannerStyle) {
        Vec3 eye     = player.m_146892_();
        Vec3 look    = player.m_20154_();
        double range = 50.0;
        double cone  = 15.0;

        AABB box = player.m_20191_().m_82400_(range);
        List<Mob> candidates = minecraft.f_91073_.m_6443_(
                Mob.class, box,
                e -> e.m_6084_()
                        && !ClientLegionIdentityRegistry.isOwnedBy(e.m_19879_(), player.m_20148_())
                        && (e instanceof Enemy
                            || e instanceof EnderDragon
                            || GentlemanClientTargets.hostile(e))
                        && player.m_142582_(e)
                        && e.m_20270_(player) <= range);

        LivingEntity bestMob = null;
        double bestMobDot = -1;
        for (Mob e : candidates) {
            double d = targetDot(eye, look, e);
            // The dot is clamped because normalised vectors can give a value a hair outside [-1,
            // 1], where acos returns NaN.
            double a = Math.toDegrees(Math.acos(Mth.m_14008_(d, -1.0, 1.0)));
            // A larger dot means a smaller angle, so the candidate nearest the crosshair wins; a
            // 15 degree cone means a dot of about 0.966 or more.
            if (a <= cone && d > bestMobDot) { bestMobDot = d; bestMob = e; }
        }

        LivingEntity bestPlayer = null;
        double bestPlayerDot = -1;
        for (Player p : minecraft.f_91073_.m_6907_()) {
            // Spectators, creative players and the holder are never locked.
            if (p == player || !p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
            if (p.m_20270_(player) > range) continue;
            if (!player.m_142582_(p)) continue;
            if (!player.m_7099_(p)) continue;
            double d = targetDot(eye, look, p);
            double a = Math.toDegrees(Math.acos(Mth.m_14008_(d, -1.0, 1.0)));
            if (a <= cone && d > bestPlayerDot) { bestPlayerDot = d; bestPlayer = p; }
        }

        LivingEntity best;
        if (bestMob != null && bestPlayer != null) {
            // On a tie the mob wins over the player.
            best = bestMobDot >= bestPlayerDot ? bestMob : bestPlayer;
        } else if (bestMob != null) {
            best = bestMob;
        } else if (bestPlayer != null) {
            best = bestPlayer;
        } else {
            return;
        }
        // Kept as a guard so a lock is never added past the cap even if this is reached with a
        // full set.
        if (totalLocks() >= MAX_ARROWS) return;

        // Stack a new lock for this entity id.
        int freshIndex = totalLocks();
        // The same entity can be picked again on later scans and stacks more arrows; its count is
        // the number of arrows it will receive.
        lockedTargets.merge(best.m_19879_(), 1, Integer::sum);
        lockAcquirePulse = LOCK_ANIMATION_TICKS;
        lockNodeAnimationTicks[freshIndex] = LOCK_ANIMATION_TICKS;
        lastLockedEntityId = best.m_19879_();
        // Glow is set client-side only and is undone in clearAllGlow on release or cancel.
        best.m_146915_(true);

        // The eighth lock (index 7) completes the set and starts the longer celebration timer.
        boolean completedSet = (freshIndex + 1 == MAX_ARROWS);
        if (completedSet) fullLockAnimationTicks = FULL_LOCK_ANIMATION_TICKS;

        playLockSound(player, scannerStyle, freshIndex, completedSet);
    }

    /**
     * Scanner-style lock chimes. All one-shot, no frame-spam. When the 8th
     * lock lands, an extra sound is layered for the completed set.
     */
    private static void playLockSound(LocalPlayer player, int scannerStyle, int freshIndex, boolean completedSet) {
        switch (scannerStyle) {
            case SuperlightAppearanceResolver.SUN_MEASURE -> {
                // Rising pluck, climaxing at the 8-lock payoff.
                player.m_5496_(SoundEvents.f_12215_.m_203334_(), 0.55f, 1.1f + freshIndex * 0.10f);
                if (completedSet) player.m_5496_(SoundEvents.f_12210_.m_203334_(), 0.5f, 1.0f);
            }
            case SuperlightAppearanceResolver.STAR_STRING -> {
                // Pitch is 0.7 times two to the power of semitones over 12; the fifth lock (index
                // 4, offset 7) plays at about 0.7 × 1.498 ≈ 1.05. The index is clamped to the
                // table's last entry.
                float pitch = 0.7f * (float) Math.pow(2.0, (double) PENTATONIC[Math.min(freshIndex, PENTATONIC.length - 1)] / 12.0);
                player.m_5496_(SoundEvents.f_12214_.m_203334_(), 0.6f, pitch);
                if (completedSet) {
                    player.m_5496_(SoundEvents.f_12214_.m_203334_(), 0.45f, 0.94f);
                    player.m_5496_(SoundEvents.f_12211_.m_203334_(), 0.35f, 1.41f);
                }
            }
            case SuperlightAppearanceResolver.GOLDEN_CROW -> {
                player.m_5496_(SoundEvents.f_11942_, 0.55f, 0.9f + freshIndex * 0.1f);
                if (completedSet) player.m_5496_(SoundEvents.f_11874_, 0.35f, 1.25f);
            }
            case SuperlightAppearanceResolver.PURPLE_POLARIS -> {
                player.m_5496_(SoundEvents.f_144243_, 0.8f, 0.8f + freshIndex * 0.12f);
                if (completedSet) player.m_5496_(SoundEvents.f_11739_, 0.35f, 1.4f);
            }
            default -> {
                player.m_5496_(SoundEvents.f_11871_, 0.5f, 0.5f + freshIndex * 0.15f);
                if (completedSet) player.m_5496_(SoundEvents.f_12011_, 0.6f, 2.0f);
            }
        }
    }

    /** Cosine of the angle between look direction and target center. */
    private static double targetDot(Vec3 eye, Vec3 look, LivingEntity e) {
        // The target point is mid-height, not the feet, so tall mobs are aimed at their body.
        Vec3 center = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
        Vec3 to = center.m_82546_(eye).m_82541_();
        return look.m_82526_(to);
    }

    /** Zoom the FOV inward during a charge. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!isHoldingLeftClick) return;
        // Scales whatever FOV other handlers computed, narrowing it by 15% only while charging.
        event.setFOV(event.getFOV() * 0.85f);
    }

    public static int totalLocks() {
        int n = 0;
        for (int v : lockedTargets.values()) n += v;
        return n;
    }

    /**
     * Per-node arrival factor: 0.0 right after a new arrow locks, rising to
     * 1.0 once {@link #LOCK_ANIMATION_TICKS} elapse. Node indices 0..MAX_ARROWS-1.
     */
    public static float nodeArrival(int index, float partialTick) {
        // Out-of-range indices report a fully arrived node so callers need no bounds check.
        if (index < 0 || index >= MAX_ARROWS) return 1f;
        int age = lockNodeAnimationTicks[index];
        // The timer counts down, so partialTick is subtracted to interpolate smoothly between
        // ticks; age 14 gives 0, age 7 gives about 0.5.
        return 1f - Mth.m_14036_((age - partialTick) / (float) LOCK_ANIMATION_TICKS, 0f, 1f);
    }

    /** Lock-acquire pulse (1.0 → 0.0 over LOCK_ANIMATION_TICKS). */
    public static float acquirePulse(float partialTick) {
        return Mth.m_14036_((lockAcquirePulse - partialTick) / (float) LOCK_ANIMATION_TICKS, 0f, 1f);
    }

    /** Celebration factor for the 8/8 moment (1.0 right after completion → 0 after FULL_LOCK_ANIMATION_TICKS). */
    public static float fullAnimation(float partialTick) {
        return Mth.m_14036_((fullLockAnimationTicks - partialTick) / (float) FULL_LOCK_ANIMATION_TICKS, 0f, 1f);
    }

    /**
     * Phase within the current scan cycle: 0 at each scan, climbs to ~1
     * right before the next scan fires.
     */
    public static float scanPhase(float partialTick) {
        // max(1, …) guards against division by zero even though scanInterval is kept at 2 or more.
        return Mth.m_14036_((sinceScan + partialTick) / (float) Math.max(1, scanInterval), 0f, 1f);
    }

    /** Last entity that joined the lock set. */
    public static int lastLockedEntityId() { return lastLockedEntityId; }

    // ── Client-side entity glow cleanup ──
    private static void clearAllGlow(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) return;
        // Entities no longer loaded return null and are skipped; their glow is not cleared here.
        for (int id : lockedTargets.keySet()) {
            Entity e = minecraft.f_91073_.m_6815_(id);
            if (e == null) continue;
            e.m_146915_(false);
        }
    }
}
