// Stand-in for Minecraft's Items: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/**
 * Registers a subset of Minecraft's items under the minecraft namespace when the class loads,
 * going through register or food, with the stack limits, durability and rarity the game gives
 * them.
 */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    /**
     * A plain item that is not fire resistant, whereas in Minecraft ancient debris is a
     * fire-resistant block item.
     */
    public static final Item f_42792_ = register("ancient_debris", new Item(new Item.Properties()));
    /**
     * The egg, splash potion, ender pearl, fire charge and experience bottle are plain items here,
     * so using them launches nothing, unlike Minecraft's own item classes for them.
     */
    public static final Item f_42521_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42127_ = register("barrier", new Item(new Item.Properties()));
    public static final Item f_42728_ = register("black_banner", new BannerItem(BannerBlock.m_49014_(DyeColor.BLACK), WallBannerBlock.byColor(DyeColor.BLACK), new Item.Properties().m_41487_(16)));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    /**
     * The chest, ender chest, barrier and dragon egg are plain items here rather than block items,
     * so they place no block.
     */
    public static final Item f_42009_ = register("chest", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("cobblestone", new BlockItem(Blocks.f_50652_, new Item.Properties()));
    public static final Item f_42580_ = food("cooked_beef", new Item(new Item.Properties()));
    public static final Item f_42582_ = food("cooked_chicken", new Item(new Item.Properties()));
    public static final Item f_42530_ = food("cooked_cod", new Item(new Item.Properties()));
    public static final Item f_42659_ = food("cooked_mutton", new Item(new Item.Properties()));
    public static final Item f_42486_ = food("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item f_42698_ = food("cooked_rabbit", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42475_ = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42474_ = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42104_ = register("dragon_egg", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42437_ = food("enchanted_golden_apple", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final Item f_42108_ = register("ender_chest", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42729_ = register("end_crystal", new Item(new Item.Properties()));
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42484_ = register("flint", new Item(new Item.Properties()));
    public static final Item f_42436_ = food("golden_apple", new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final Item f_42677_ = food("golden_carrot", new Item(new Item.Properties()));
    public static final Item f_42652_ = register("golden_horse_armor", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /**
     * Spawn eggs are plain items here and spawn nothing, unlike Minecraft's spawn egg items.
     */
    public static final Item f_254737_ = register("iron_golem_spawn_egg", new Item(new Item.Properties()));
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    /**
     * Music discs are plain items here, so a jukebox cannot play them as it plays Minecraft's
     * record items.
     */
    public static final Item f_42710_ = register("music_disc_11", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42752_ = register("music_disc_13", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_220217_ = register("music_disc_5", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42702_ = register("music_disc_blocks", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42701_ = register("music_disc_cat", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42703_ = register("music_disc_chirp", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42704_ = register("music_disc_far", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42705_ = register("music_disc_mall", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42706_ = register("music_disc_mellohi", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_186363_ = register("music_disc_otherside", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42712_ = register("music_disc_pigstep", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_283830_ = register("music_disc_relic", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42707_ = register("music_disc_stal", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42708_ = register("music_disc_strad", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42711_ = register("music_disc_wait", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42709_ = register("music_disc_ward", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final Item f_42483_ = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties().m_41486_()));
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41486_()));
    public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41486_()));
    public static final Item f_265918_ = register("netherite_upgrade_smithing_template", new Item(new Item.Properties()));
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_41999_ = register("obsidian", new BlockItem(Blocks.f_50080_, new Item.Properties()));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42727_ = register("red_banner", new BannerItem(BannerBlock.m_49014_(DyeColor.RED), WallBannerBlock.byColor(DyeColor.RED), new Item.Properties().m_41487_(16)));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    public static final Item f_42779_ = register("soul_lantern", new BlockItem(Blocks.f_50682_, new Item.Properties()));
    public static final Item f_42737_ = register("spectral_arrow", new SpectralArrowItem(new Item.Properties()));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42679_ = register("wither_skeleton_skull", new Item(new Item.Properties()));
    public static final Item f_42606_ = register("wolf_spawn_egg", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));

    static {
        // Every colour's banner, as the game has them; the named ones above are among them.
        for (DyeColor color : DyeColor.values()) {
            if (!(Item.m_41439_(BannerBlock.m_49014_(color)) instanceof BannerItem)) {
                register(color.m_41065_() + "_banner", new BannerItem(BannerBlock.m_49014_(color), WallBannerBlock.byColor(color), new Item.Properties().m_41487_(16)));
            }
        }
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.registry(Registries.f_256913_).register(ResourceKey.m_135785_(Registries.f_256913_, new ResourceLocation("minecraft", name)), item);
        return item;
    }

    /**
     * Only marks the item edible; unlike Minecraft, no nutrition, saturation or eating effects are
     * attached, so golden apples grant no effects.
     */
    private static Item food(String name, Item item) {
        item.edible = true;
        return register(name, item);
    }
}
