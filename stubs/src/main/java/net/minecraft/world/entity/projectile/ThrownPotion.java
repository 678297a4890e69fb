// Stand-in for Minecraft's ThrownPotion: just what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item m_7881_() { return Items.f_42736_; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Breaks without any potion effect, cloud or water splash.
        if (!m_9236_().m_5776_()) m_146870_();
    }
}
