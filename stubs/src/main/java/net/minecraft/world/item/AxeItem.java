// Stand-in for Minecraft's AxeItem: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(attackDamageModifier, attackSpeedModifier, tier, null, properties);
    }

    /**
     * Always passes; the game strips logs, scrapes copper.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
}
