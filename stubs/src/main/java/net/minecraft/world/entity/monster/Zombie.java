// Stand-in for Minecraft's Zombie: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.ZombieEvent;
import net.minecraftforge.eventbus.api.Event;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0D).m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22281_, 3.0D).m_22268_(Attributes.f_22284_, 2.0D).m_22266_(Attributes.f_22287_);
    }

    @Override
    protected void m_8099_() { standInHuntPlayers(); }

    @Override
    public MobType m_6336_() { return MobType.f_21641_; }

    /** After a hit, Forge's SummonAidEvent; on hard difficulty (or when allowed) a reinforcement may join the fight. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!super.m_6469_(source, amount)) return false;
        if (!(m_9236_() instanceof ServerLevel level)) return false;
        LivingEntity attacker = m_5448_();
        if (attacker == null && source.m_7639_() instanceof LivingEntity living) attacker = living;
        AttributeInstance chanceAttr = m_21051_(Attributes.f_22287_);
        double chance = chanceAttr == null ? 0.0D : chanceAttr.m_22135_();
        ZombieEvent.SummonAidEvent event = new ZombieEvent.SummonAidEvent(this, level, m_146903_(), m_146904_(), m_146907_(), attacker, chance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) return true;
        // Unlike the game, a custom aid set on the event is ignored, the new zombie goes to one
        // random point with no check for ground or room and no spawn setup, and neither zombie's
        // chance is lowered afterwards.
        if (event.getResult() == Event.Result.ALLOW || attacker != null && level.m_46791_() == Difficulty.HARD
                && m_217043_().m_188501_() < chance && level.m_46469_().m_46207_(GameRules.f_46134_)) {
            Zombie aid = new Zombie(EntityType.f_20501_, level);
            double angle = m_217043_().m_188500_() * Math.PI * 2;
            double dist = 7 + m_217043_().m_188503_(33);
            aid.m_6034_(m_20185_() + Math.cos(angle) * dist, m_20186_(), m_20189_() + Math.sin(angle) * dist);
            if (attacker != null) aid.m_6710_(attacker);
            level.m_7967_(aid);
        }
        return true;
    }
}
