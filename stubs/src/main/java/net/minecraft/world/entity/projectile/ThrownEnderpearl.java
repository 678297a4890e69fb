// Stand-in for Minecraft's ThrownEnderpearl: just what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item m_7881_() { return Items.f_42584_; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_().m_5776_() || m_213877_()) return;
        // Any living owner is teleported and hurt 5; the game's class hurts only player owners.
        if (m_19749_() instanceof net.minecraft.world.entity.LivingEntity owner && owner.m_9236_() == m_9236_()) {
            if (owner.m_20159_()) owner.m_8127_();
            owner.m_6021_(m_20185_(), m_20186_(), m_20189_());
            owner.f_19789_ = 0.0F;
            owner.m_6469_(m_269291_().m_268989_(), 5.0F);
        }
        m_146870_();
    }
}
