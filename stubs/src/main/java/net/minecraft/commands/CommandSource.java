// Stand-in for Minecraft's CommandSource: just what this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** The console's source: the stand-in prints what reaches it. */
    CommandSource f_80164_ = new CommandSource() {
        // Prints and accepts messages; Minecraft's CommandSource.NULL drops every message and
        // accepts neither kind.
        @Override public void m_213846_(Component message) { System.out.println(message.getString()); }
        @Override public boolean m_6999_() { return true; }
        @Override public boolean m_7028_() { return true; }
        @Override public boolean m_6102_() { return false; }
    };

    void m_213846_(Component message);
    boolean m_6999_();
    boolean m_7028_();
    boolean m_6102_();
}
