// Stand-in for Minecraft's EnderDragon: just what this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import javax.annotation.Nullable;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart f_31080_;
    private final EnderDragonPart[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.f_31080_ = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        // Just two parts with fixed offsets, set each tick in m_8119_; Minecraft's dragon has
        // eight that follow its body and wings.
        this.subEntities = new EnderDragonPart[] {f_31080_, new EnderDragonPart(this, "body", 5.0F, 3.0F)};
        m_21153_(m_21233_());
    }

    public static AttributeSupplier.Builder m_31167_() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0D); }

    public EnderDragonPart[] m_31156_() { return subEntities; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_31080_.m_6034_(m_20185_(), m_20186_() + 1.5D, m_20189_() + 6.0D);
        subEntities[1].m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    @Override public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) { return false; }
    @Override public boolean m_6779_(LivingEntity target) { return target.m_6084_(); }
    @Override public double m_6048_() { return f_31080_.m_20191_().f_82292_ - m_20186_(); }
    @Override public SoundSource m_5720_() { return SoundSource.HOSTILE; }
    @Override protected boolean m_21515_() { return false; }
}
