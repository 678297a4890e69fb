// Stand-in for Minecraft's Ravager: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;

public class Ravager extends Monster {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }

    /**
     * Hunts only players here; Minecraft's ravager also targets villagers and iron golems.
     */
    @Override
    protected void m_8099_() { standInHuntPlayers(); }

    @Override
    public boolean m_142582_(Entity other) { return super.m_142582_(other); }
}
