// Stand-in for Forge's LivingSwapItemsEvent: just what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

public class LivingSwapItemsEvent extends LivingEvent {
    public LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    @Cancelable
    public static class Hands extends LivingSwapItemsEvent {
        /**
         * These are read-only here; Forge lets listeners replace both.
         */
        private ItemStack toMainHand;
        private ItemStack toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            this.toMainHand = entity.m_21206_();
            this.toOffHand = entity.m_21205_();
        }

        public ItemStack getItemSwappedToMainHand() {
            return toMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return toOffHand;
        }
    }
}
