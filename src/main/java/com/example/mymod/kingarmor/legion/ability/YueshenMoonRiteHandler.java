package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The yueshen commander's Moon Rite: a 30-tick charge with a cue at each tier, then the three
 * slashes of the relic three ticks apart, each 80% of the commander's attack in a front arc.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenMoonRiteHandler {
    /**
     * Persistent-data key holding the game time from which the next rite may start.
     */
    private static final String READY_AT_KEY = "fantasyweapons:yueshen_moon_rite_ready_at";
    private static final int CHARGE_TICKS = 30;
    /**
     * Ends the cast at tick 42, leaving five ticks after the last slash at 37 in which the
     * commander stays halted.
     */
    private static final int END_TICK = 42;
    /** Ticks after a rite ends before the next may start. */
    private static final long COOLDOWN_TICKS = 160L;
    /**
     * Radius in blocks of both the search box and the squared-distance check in slash.
     */
    private static final double SLASH_RANGE = 9.0D;

    /**
     * The level is kept because both the commander and the target are looked up by UUID in it each
     * tick; tick starts at 0 and is raised before use, so the first handled tick is 1.
     */
    private static final class Cast {
        private final ServerLevel level;
        private final UUID targetId;
        private int tick;

        private Cast(ServerLevel level, UUID targetId) {
            this.level = level;
            this.targetId = targetId;
        }
    }

    /**
     * Keyed by commander UUID; an entry exists exactly while a rite runs, which isActive relies
     * on.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private YueshenMoonRiteHandler() {}

    public static boolean isActive(Skeleton commander) {
        return CASTS.containsKey(commander.m_20148_());
    }

    public static boolean tryStart(Skeleton commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || isActive(commander)
                || !LegionRelations.canTarget(commander, target)
                || level.m_46467_() < commander.getPersistentData().m_128454_(READY_AT_KEY)) {
            return false;
        }
        CASTS.put(commander.m_20148_(), new Cast(level, target.m_20148_()));
        // Halts the current path; tick repeats this every tick so the commander stays in place.
        commander.m_21573_().m_26573_();
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled so each cast advances once per server tick.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }
        // A copy is iterated so casts can be removed from CASTS inside the loop.
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            Cast cast = entry.getValue();
            Entity raw = cast.level.m_8791_(entry.getKey());
            // Short-circuit order means tick is never called for a commander that is missing or
            // dead; either way the cast is dropped.
            if (!(raw instanceof Skeleton commander) || !commander.m_6084_() || !tick(commander, cast)) {
                CASTS.remove(entry.getKey());
                // The cooldown counts from the rite's end and is written only when the commander
                // can be found: a rite ending at game time 5000 allows the next from 5160.
                if (raw instanceof Skeleton commander) {
                    commander.getPersistentData().m_128356_(READY_AT_KEY,
                            cast.level.m_46467_() + COOLDOWN_TICKS);
                }
            }
        }
    }

    /** Advances one cast; false once it has ended. */
    private static boolean tick(Skeleton commander, Cast cast) {
        cast.tick++;
        commander.m_21573_().m_26573_();
        // A dead or vanished target only stops the facing; the rite goes on and still slashes
        // whatever lies in front.
        if (cast.level.m_8791_(cast.targetId) instanceof LivingEntity target && target.m_6084_()) {
            commander.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        // Ticks 10, 20 and 30 give cue tiers 1, 2 and 3.
        if (cast.tick % 10 == 0 && cast.tick <= CHARGE_TICKS) {
            MoonRiteHandler.playChargeCue(cast.level, commander, cast.tick / 10, SoundSource.HOSTILE, 0.48F);
        }
        // Slashes on ticks 31, 34 and 37, indexes 0 to 2.
        int sinceCharge = cast.tick - CHARGE_TICKS - 1;
        // Example: at tick 34 sinceCharge is 3, which passes both tests and gives slash index 1.
        if (sinceCharge >= 0 && sinceCharge <= 6 && sinceCharge % 3 == 0) {
            slash(commander, cast.level, sinceCharge / 3);
        }
        return cast.tick < END_TICK;
    }

    private static void slash(Skeleton commander, ServerLevel level, int index) {
        // Read again at each slash; with an attack of 10 each slash deals 8.
        float damage = (float) (commander.m_21133_(Attributes.f_22281_) * 0.8D);
        // The look vector is flattened to the horizontal plane; looking almost straight up or down
        // leaves it near zero, so the body's yaw gives the direction instead.
        Vec3 forward = commander.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 0.01D) {
            forward = Vec3.m_82498_(0.0F, commander.m_146908_());
        }
        Vec3 facing = forward.m_82541_();
        // The inflated box is a coarse query that the squared-distance filter trims to a sphere of
        // SLASH_RANGE.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, commander.m_20191_().m_82400_(SLASH_RANGE),
                entity -> LegionRelations.canTarget(commander, entity)
                        && entity.m_20280_(commander) <= SLASH_RANGE * SLASH_RANGE)) {
            // A target almost directly above or below has a near-zero offset, skips the arc test
            // and is always hit; otherwise a dot below -0.18 (about 100 degrees off facing) is
            // spared, so the arc spans roughly 200 degrees.
            Vec3 toward = target.m_20182_().m_82546_(commander.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            // Targets well behind the commander are spared.
            if (toward.m_82556_() > 0.01D && facing.m_82526_(toward.m_82541_()) < -0.18D) {
                continue;
            }
            // Clearing the hurt-invulnerability timer lets each of the three slashes, three ticks
            // apart, land on the same target.
            target.f_19802_ = 0;
            // The impact effect appears only when applySlashDamage reports the damage went
            // through.
            if (MoonRiteHandler.applySlashDamage(commander, target, damage, index)) {
                MoonRiteHandler.spawnSlashImpact(level, target, index);
            }
        }
        // The swing visual and sound play once per slash, whether or not anything was hit.
        MoonRiteHandler.playSlashVisual(level, commander, facing, index, 3, SoundSource.HOSTILE);
        commander.m_6674_(InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }
}
