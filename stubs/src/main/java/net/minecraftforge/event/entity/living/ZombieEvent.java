// Stand-in for Forge's ZombieEvent: just what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.HasResult;

public class ZombieEvent extends EntityEvent {
    public ZombieEvent(Zombie zombie) {
        super(zombie);
    }

    /** Result DENY: no aid is summoned; ALLOW: aid always comes. */
    @HasResult
    public static class SummonAidEvent extends ZombieEvent {
        private final Level level;

        /**
         * Forge also keeps the position, attacker and chance.
         */
        public SummonAidEvent(Zombie zombie, Level level, int x, int y, int z, LivingEntity attacker, double summonChance) {
            super(zombie);
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }
    }
}
