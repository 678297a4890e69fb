// Stand-in for Minecraft's Monster: just what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob implements Enemy {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    public static AttributeSupplier.Builder m_33035_() { return m_21552_().m_22266_(Attributes.f_22281_); }

    /** The melee hunter's goals that vanilla zombies and their kin register. */
    protected void standInHuntPlayers() {
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override public SoundSource m_5720_() { return SoundSource.HOSTILE; }
    /**
     * Always empty here; Minecraft gives a bow-carrying monster an arrow or its held projectile.
     */
    @Override public ItemStack m_6298_(ItemStack weapon) { return ItemStack.f_41583_; }
    @Override protected boolean m_8028_() { return true; }
    @Override public boolean m_6149_() { return true; }
    @Override protected boolean m_6125_() { return true; }
}
