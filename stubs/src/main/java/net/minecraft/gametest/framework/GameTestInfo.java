// Stand-in for Minecraft's GameTestInfo: just what this mod calls.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** One running game test: its tick count, delayed work, sequences and outcome. */
public class GameTestInfo {
    private record Delayed(long tick, Runnable work) {
    }

    private final ServerLevel level;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private Throwable error;
    private Throwable lastWaitError;

    public GameTestInfo(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return succeeded || error != null;
    }

    void succeed() {
        if (error == null) {
            succeeded = true;
        }
    }

    void fail(Throwable t) {
        if (!isDone()) {
            error = t;
        }
    }

    void setLastWaitError(Throwable t) {
        lastWaitError = t;
    }

    void runAtTick(long at, Runnable work) {
        delayed.add(new Delayed(at, work));
    }

    void addSequence(GameTestSequence sequence) {
        sequences.add(sequence);
    }

    private void tick() {
        tick++;
        for (Delayed d : List.copyOf(delayed)) {
            if (d.tick() <= tick && !isDone()) {
                delayed.remove(d);
                try {
                    d.work().run();
                } catch (RuntimeException | AssertionError e) {
                    fail(e);
                }
            }
        }
        for (GameTestSequence s : List.copyOf(sequences)) {
            try {
                s.tick();
            } catch (RuntimeException | AssertionError e) {
                fail(e);
            }
        }
    }

    /**
     * Runs one @GameTest method as the game-test server would, over the server's overworld: calls it, then ticks the
     * server and the test until it succeeds, fails or reaches its timeout. Returns null on success, else the failure.
     */
    public static Throwable runStandIn(Method method, MinecraftServer server) {
        // Only the timeout is read from the annotation: the template is ignored and no structure
        // is placed, whereas Minecraft builds the test's structure first.
        GameTest spec = method.getAnnotation(GameTest.class);
        int timeout = spec == null ? 100 : spec.m_177042_();
        GameTestInfo info = new GameTestInfo(server.m_129783_());
        try {
            method.setAccessible(true);
            method.invoke(null, new GameTestHelper(info));
        } catch (InvocationTargetException e) {
            return e.getCause();
        } catch (IllegalAccessException e) {
            return e;
        }
        while (!info.isDone() && info.tick < timeout) {
            try {
                server.tickStandIn();
            } catch (RuntimeException | AssertionError e) {
                info.fail(e);
                break;
            }
            info.tick();
        }
        if (info.succeeded) {
            return null;
        }
        if (info.error != null) {
            return info.error;
        }
        // Minecraft reports a timeout as a GameTestTimeoutException; here it is a plain
        // GameTestAssertException, told apart only by its message.
        return new GameTestAssertException("Didn't succeed or fail within " + timeout + " ticks"
                + (info.lastWaitError != null ? ": " + info.lastWaitError.getMessage() : ""));
    }
}
