// Stand-in for Minecraft's Vindicator: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public class Vindicator extends Monster {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() { standInHuntPlayers(); }

    @Override
    public void m_6593_(@Nullable Component name) { super.m_6593_(name); }
}
