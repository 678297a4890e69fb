// Stand-in for Minecraft's Skeleton: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Never freezes into a stray here, unlike Minecraft's skeleton in powder snow.
 */
public class Skeleton extends AbstractSkeleton {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    @Override
    protected AbstractArrow m_7932_(ItemStack arrow, float power) { return super.m_7932_(arrow, power); }
}
