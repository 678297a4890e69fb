// Stand-in for Minecraft's Horse: just what this mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    /**
     * Starts WHITE and is never saved here; Minecraft randomizes and saves it.
     */
    private Variant variant = Variant.WHITE;

    public ItemStack m_30722_() { return m_6844_(EquipmentSlot.CHEST); }

    public Variant m_28554_() { return variant; }
    public void m_28464_(Variant variant) { this.variant = variant; }
}
