/*
 * Decides which Doria relic type an item stack is. Only single-item stacks qualify. The denied,
 * weapon, armor and tool item tags are checked first, in that order, so tagged items override the
 * class checks. Otherwise the item's class and its dig actions decide. It also builds translation
 * keys and looks up registry names.
 */
package com.example.mymod.doria;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.registries.ForgeRegistries;

public final class DoriaRelicClassifier {
    public static final TagKey<Item> DENIED = tag("doria_consecration_denied");
    public static final TagKey<Item> WEAPON = tag("doria_consecration_weapon");
    public static final TagKey<Item> ARMOR = tag("doria_consecration_armor");
    public static final TagKey<Item> TOOL = tag("doria_consecration_tool");
    /**
     * Checked through canPerformAction, so tools that do not extend DiggerItem but report a dig
     * action still count as tools.
     */
    private static final Set<ToolAction> DIG_ACTIONS = Set.of(
            ToolActions.AXE_DIG,
            ToolActions.HOE_DIG,
            ToolActions.PICKAXE_DIG,
            ToolActions.SHOVEL_DIG,
            ToolActions.SHEARS_DIG);

    private DoriaRelicClassifier() {
    }

    public static DoriaRelicType classify(ItemStack stack) {
        // Counts other than 1 are ineligible; a stack of two shields does not qualify.
        if (stack == null || stack.isEmpty() || stack.getCount() != 1) {
            return DoriaRelicType.INELIGIBLE;
        }
        // DENIED wins over the other tags: an item in both the denied and weapon tags is DENIED.
        if (stack.is(DENIED)) {
            return DoriaRelicType.DENIED;
        }
        if (stack.is(WEAPON)) {
            return DoriaRelicType.WEAPON;
        }
        if (stack.is(ARMOR)) {
            return DoriaRelicType.ARMOR;
        }
        if (stack.is(TOOL)) {
            return DoriaRelicType.TOOL;
        }
        return classifyStructure(stack);
    }

    /**
     * Ignores tags. Armor is tested first. AxeItem is a DiggerItem, but it is caught by the weapon
     * test before the tool test, so axes become WEAPON.
     */
    static DoriaRelicType classifyStructure(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof DoriaConsecrationItem) {
            // The consecration item itself never counts as a relic.
            return DoriaRelicType.INELIGIBLE;
        }
        if (item instanceof ArmorItem) {
            return DoriaRelicType.ARMOR;
        }
        if (item instanceof SwordItem
                || item instanceof TridentItem
                || item instanceof BowItem
                || item instanceof CrossbowItem
                || item instanceof AxeItem) {
            return DoriaRelicType.WEAPON;
        }
        if (item instanceof ShieldItem
                || item instanceof SpyglassItem
                || item instanceof DiggerItem
                || DIG_ACTIONS.stream().anyMatch(stack::canPerformAction)) {
            return DoriaRelicType.TOOL;
        }
        return DoriaRelicType.INELIGIBLE;
    }

    /**
     * Example: WEAPON gives "gui.fantasyweapons.doria.relic.type.weapon".
     */
    public static String translationKey(DoriaRelicType type) {
        return "gui.fantasyweapons.doria.relic.type." + type.name().toLowerCase();
    }

    public static ResourceLocation registryName(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.getItem());
    }

    /**
     * All four tags live under the fantasyweapons namespace.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.create(ForgeRegistries.Keys.ITEMS, new ResourceLocation("fantasyweapons", path));
    }
}
