// Stand-in for Minecraft's CrossbowItem: just what this mod calls.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Starts drawing a crossbow when ammo is found; unlike Minecraft, it never fires a loaded charge,
 * and Quick Charge never shortens the draw.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.m_21120_(hand);
        if (player.m_6298_(crossbow).m_41619_() && !player.m_150110_().f_35937_) {
            return InteractionResultHolder.m_19100_(crossbow);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(crossbow);
    }

    @Override
    public int m_8105_(ItemStack stack) { return 25 + 3; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }

    @Override
    public Predicate<ItemStack> m_6437_() { return f_43005_; }

    @Override
    public int m_6615_() { return 8; }
}
