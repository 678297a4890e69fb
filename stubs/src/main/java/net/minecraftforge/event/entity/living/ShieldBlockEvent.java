// Stand-in for Forge's ShieldBlockEvent: just what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private float dmgBlocked;
    /**
     * Always true here; Forge lets handlers clear it with setShieldTakesDamage.
     */
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.dmgBlocked = blocked;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public float getBlockedDamage() {
        return dmgBlocked;
    }

    public boolean shieldTakesDamage() {
        return shieldTakesDamage;
    }
}
