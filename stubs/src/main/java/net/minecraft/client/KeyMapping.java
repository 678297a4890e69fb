// Stand-in for Minecraft's KeyMapping: just what this mod calls.
package net.minecraft.client;

/** A named binding to one keyboard key or mouse button, with its held state. */
public class KeyMapping {
    private final String name;
    private final boolean mouse;
    private final int code;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, boolean mouse, int code) {
        this.name = name;
        this.mouse = mouse;
        this.code = code;
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    /** Counts one press, to be taken by {@link #m_90859_()}. */
    public void click() {
        clickCount++;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keysym, int scancode) {
        // Scancode ignored; the game matches it when keysym is unknown.
        return !mouse && keysym == code;
    }

    public boolean m_90830_(int button) {
        return mouse && button == code;
    }
}
