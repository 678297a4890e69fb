// Stand-in for Minecraft's TooltipFlag: just what this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false);
    Default ADVANCED = new Default(true);

    boolean m_7050_();

    record Default(boolean advanced) implements TooltipFlag {
        @Override
        public boolean m_7050_() { return advanced; }
    }
}
