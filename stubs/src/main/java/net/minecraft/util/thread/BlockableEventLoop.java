// Stand-in for Minecraft's BlockableEventLoop: just what this mod calls. Tasks told to it run when its owner calls runAllTasks.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements ProcessorHandle<R>, Executor {
    private final String name;
    private final Queue<R> pending = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) { this.name = name; }

    /** The thread the loop runs on (the stand-in's main thread). */
    protected abstract Thread m_6304_();

    public String name() { return name; }

    public boolean m_18695_() { return Thread.currentThread() == m_6304_(); }

    @Override public void m_6937_(R task) { pending.add(task); }

    @SuppressWarnings("unchecked")
    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else m_6937_((R) task);
    }

    /** Runs every task told so far (and those they tell). */
    public void m_18699_() {
        R task;
        while ((task = pending.poll()) != null) task.run();
    }
}
