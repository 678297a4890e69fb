// Stand-in for Minecraft's GameTestSequence: just what this mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/** Steps run in order, one or more per tick: a step that throws GameTestAssertException is retried next tick. */
public class GameTestSequence {
    private final GameTestInfo parent;
    private final Deque<Runnable> steps = new ArrayDeque<>();
    private long lastTick;

    GameTestSequence(GameTestInfo parent) {
        this.parent = parent;
        this.lastTick = parent.getTick();
    }

    /** thenWaitUntil */
    public GameTestSequence m_177552_(Runnable assertion) {
        steps.add(assertion);
        return this;
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable runnable) {
        steps.add(() -> executeWithoutFail(runnable));
        return this;
    }

    /** thenExecuteAfter */
    public GameTestSequence m_177546_(int ticks, Runnable runnable) {
        steps.add(() -> {
            if (parent.getTick() < lastTick + ticks) {
                throw new GameTestAssertException("Waiting");
            }
            executeWithoutFail(runnable);
        });
        return this;
    }

    /** thenSucceed */
    public void m_177543_() {
        steps.add(parent::succeed);
    }

    private void executeWithoutFail(Runnable runnable) {
        try {
            runnable.run();
        } catch (GameTestAssertException e) {
            parent.fail(e);
        }
    }

    void tick() {
        while (!steps.isEmpty() && !parent.isDone()) {
            try {
                steps.peek().run();
            } catch (GameTestAssertException e) {
                parent.setLastWaitError(e);
                return;
            }
            steps.poll();
            lastTick = parent.getTick();
        }
    }
}
