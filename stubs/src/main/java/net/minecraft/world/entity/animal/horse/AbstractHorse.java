// Stand-in for Minecraft's AbstractHorse: just what this mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    private boolean standing;
    @Nullable private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean m_30614_() { return tamed; }
    public void m_30651_(boolean tamed) { this.tamed = tamed; }
    @Override @Nullable public UUID m_21805_() { return owner; }
    public void m_30586_(@Nullable UUID owner) { this.owner = owner; }
    public boolean m_30622_() { return standing; }
    public void m_30665_(boolean standing) { this.standing = standing; }
    public void m_247525_() { m_30665_(true); }

    @Override
    @Nullable
    public LivingEntity m_6688_() { return m_146895_() instanceof Player player ? player : null; }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Every unridden adult is mounted here; Minecraft's horse first handles held items and its
        // inventory screen.
        if (!m_20160_() && !m_6162_()) {
            if (!m_9236_().m_5776_()) player.m_7998_(this, false);
            return InteractionResult.m_19078_(m_9236_().m_5776_());
        }
        return InteractionResult.PASS;
    }

    /**
     * Only Tame and Owner are saved here; Minecraft's horse also saves more, such as temper and
     * saddle.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", tamed);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.tamed = tag.m_128471_("Tame");
        if (tag.m_128403_("Owner")) this.owner = tag.m_128342_("Owner");
    }
}
