// Stand-in for Minecraft's ProcessorHandle: just what this mod calls.
package net.minecraft.util.thread;

public interface ProcessorHandle<Msg> {
    void m_6937_(Msg message);
}
