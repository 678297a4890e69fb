/*
 * Runs callbacks a given number of server ticks later. The clock advances once per END phase of
 * each server tick. Callbacks can be bound to a scope UUID, and closing that scope drops its
 * pending work. Due tasks are pulled from the queue under the class lock and run outside it. A
 * server stop resets the queue, the scopes and the counters.
 */
package com.example.mymod.server;

import com.example.mymod.dungeon.DungeonParticipation;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Executes server callbacks after an explicit game-tick delay.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedTaskScheduler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The queue is ordered by due tick, then by insertion sequence, so tasks due on the same tick
     * run in the order they were scheduled.
     */
    private static final PriorityQueue<ScheduledTask> TASKS = new PriorityQueue<>();
    /**
     * Only scopes present in this set accept new tasks and have their queued tasks run.
     */
    private static final Set<UUID> ACTIVE_SCOPES = new HashSet<>();
    /**
     * Counts completed END-phase ticks since startup or since the last server stop.
     */
    private static long currentTick;
    /**
     * A monotonic tie-breaker that keeps tasks due on the same tick in first-in, first-out order.
     */
    private static long nextSequence;

    private DelayedTaskScheduler() {
    }

    public static synchronized void scheduleTask(long delayTicks, Runnable task) {
        // The delay is raised to at least one tick. At tick 100, a delay of 0 gives due tick 101
        // and a delay of 5 gives 105, so a task never runs within the tick that scheduled it.
        long dueTick = currentTick + Math.max(1L, delayTicks);
        TASKS.add(new ScheduledTask(dueTick, nextSequence++, null, task));
    }

    /**
     * Binds a player callback to that player's current dungeon participation so an old run cannot run
     * after instance teardown and reappear after the same UUID joins another run.
     */
    public static void schedulePlayerTask(ServerPlayer player, long delayTicks, Runnable task) {
        // With a scope present, the task is bound to that scope and re-checked at run time.
        // Without one, it falls back to an unscoped task.
        DungeonParticipation.taskScope(player.m_20148_()).ifPresentOrElse(
                scope -> scheduleScopedTask(scope, delayTicks, () -> {
                    // The task runs only if the same player object is still online and still in
                    // the same scope. A player who relogged or left the run is skipped.
                    if (!player.m_213877_()
                            && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                            && DungeonParticipation.taskScope(player.m_20148_())
                                    .filter(scope::equals).isPresent()) {
                        task.run();
                    }
                }),
                () -> scheduleTask(delayTicks, task));
    }

    public static synchronized void openScope(UUID scopeId) {
        ACTIVE_SCOPES.add(scopeId);
    }

    public static synchronized void scheduleScopedTask(UUID scopeId, long delayTicks, Runnable task) {
        // Scheduling into a scope that was never opened, or was already closed, is silently
        // ignored.
        if (!ACTIVE_SCOPES.contains(scopeId)) return;
        long dueTick = currentTick + Math.max(1L, delayTicks);
        TASKS.add(new ScheduledTask(dueTick, nextSequence++, scopeId, task));
    }

    public static synchronized void closeScope(UUID scopeId) {
        ACTIVE_SCOPES.remove(scopeId);
        // Also removes pending tasks of that scope, so none of them survive until their due tick.
        TASKS.removeIf(task -> scopeId.equals(task.scopeId));
    }

    public static synchronized boolean isScopeActive(UUID scopeId) {
        return ACTIVE_SCOPES.contains(scopeId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase advances the scheduler.
        if (event.phase != TickEvent.Phase.END) return;
        tick();
    }

    static void tick() {
        List<ScheduledTask> dueTasks = new java.util.ArrayList<>();
        synchronized (DelayedTaskScheduler.class) {
            currentTick++;
            // Drains every task due at or before the new tick, including any that are overdue.
            while (!TASKS.isEmpty() && TASKS.peek().dueTick <= currentTick) {
                dueTasks.add(TASKS.poll());
            }
        }

        // Execute outside the queue lock so a callback that registers follow-up work cannot deadlock or
        // mutate the priority queue being drained.
        for (ScheduledTask task : dueTasks) {
            // Skips a task whose scope was closed after it was polled, for example by an earlier
            // callback in this same tick.
            if (task.scopeId != null && !isScopeActive(task.scopeId)) continue;
            try {
                task.action.run();
            } catch (Exception exception) {
                // A failing callback is logged, and the remaining due tasks still run.
                LOGGER.error("Delayed task failed at server tick {}", currentTick, exception);
            }
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
        ACTIVE_SCOPES.clear();
        // Counters restart from zero, so the next server starts with a fresh clock and sequence.
        currentTick = 0L;
        nextSequence = 0L;
    }

    private record ScheduledTask(long dueTick, long sequence, UUID scopeId, Runnable action) implements Comparable<ScheduledTask> {
        @Override
        public int compareTo(ScheduledTask other) {
            int byTick = Long.compare(this.dueTick, other.dueTick);
            // Equal due ticks fall back to the sequence number, which makes the order total and
            // deterministic.
            return byTick != 0 ? byTick : Long.compare(this.sequence, other.sequence);
        }
    }
}
