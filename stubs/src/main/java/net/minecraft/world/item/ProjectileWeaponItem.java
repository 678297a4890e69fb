// Stand-in for Minecraft's ProjectileWeaponItem: just what this mod calls.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Tests for ArrowItem; Minecraft tests the arrows item tag.
     */
    public static final Predicate<ItemStack> f_43005_ = stack -> stack.m_41720_() instanceof ArrowItem;

    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> m_6442_() { return m_6437_(); }

    public abstract Predicate<ItemStack> m_6437_();

    public abstract int m_6615_();
}
