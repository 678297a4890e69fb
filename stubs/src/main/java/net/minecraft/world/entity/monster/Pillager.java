// Stand-in for Minecraft's Pillager: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;

/**
 * Extends Monster directly and lacks a crossbow attack, unlike Minecraft's illager.
 */
public class Pillager extends Monster {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_7307_(Entity other) { return super.m_7307_(other) || other instanceof Vindicator || other instanceof Pillager; }
}
