// Stand-in for Minecraft's AbstractSkeleton: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_32166_() { return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25D); }

    /**
     * Melee goals chasing players only; Minecraft's skeleton uses a bow goal and more.
     */
    @Override
    protected void m_8099_() { standInHuntPlayers(); }

    @Override public MobType m_6336_() { return MobType.f_21641_; }

    /** Looses an arrow at the target, aimed a little above it as the game does. */
    public void m_6504_(LivingEntity target, float power) {
        AbstractArrow arrow = m_7932_(new ItemStack(Items.f_42412_), power);
        double dx = target.m_20185_() - m_20185_();
        double dy = target.m_20227_(0.3333333333333333D) - arrow.m_20186_();
        double dz = target.m_20189_() - m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Spread is fixed at 6 here; Minecraft scales it by difficulty.
        arrow.m_6686_(dx, dy + horizontal * 0.2D, dz, 1.6F, 6.0F);
        m_9236_().m_7967_(arrow);
    }

    protected AbstractArrow m_7932_(ItemStack arrow, float power) {
        Arrow shot = new Arrow(m_9236_(), this);
        shot.m_36781_(power * 2.0F + m_217043_().m_188583_() * 0.25D + 2.0D);
        return shot;
    }
}
