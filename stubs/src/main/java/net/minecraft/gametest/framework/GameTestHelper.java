// Stand-in for Minecraft's GameTestHelper: just what this mod calls.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return testInfo.getLevel();
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** succeed */
    public void m_177412_() {
        testInfo.succeed();
    }

    /** runAfterDelay */
    public void m_177306_(long delay, Runnable runnable) {
        testInfo.runAtTick(testInfo.getTick() + delay, runnable);
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        GameTestSequence sequence = new GameTestSequence(testInfo);
        testInfo.addSequence(sequence);
        return sequence;
    }
}
