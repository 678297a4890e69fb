// Stand-in for Minecraft's Enchantment: just what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

public class Enchantment {
    private final int maxLevel;
    private final boolean curse;
    private final boolean discoverable;

    Enchantment(int maxLevel, boolean curse, boolean discoverable) {
        this.maxLevel = maxLevel;
        this.curse = curse;
        this.discoverable = discoverable;
    }

    public int m_6586_() { return maxLevel; }
    public boolean m_6589_() { return curse; }
    public boolean m_6592_() { return discoverable; }

    public String m_44704_() {
        ResourceLocation key = BuiltInRegistries.registry(Registries.f_256762_).m_7981_(this);
        return "enchantment." + (key == null ? "unregistered" : key.m_135827_() + "." + key.m_135815_());
    }

    /**
     * Always adds the level, uncoloured; Minecraft omits it when level and maximum are 1, and
     * reddens curses.
     */
    public Component m_44700_(int level) {
        return Component.m_237115_(m_44704_()).m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
    }
}
