// Stand-in for Minecraft's HoverEvent: just what this mod calls.
package net.minecraft.network.chat;

/**
 * Has no equals: unlike Minecraft, same action and value compare unequal.
 */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }


    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> action) { return this.action == action ? (T) value : null; }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
