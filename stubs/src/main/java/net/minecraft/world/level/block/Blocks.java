// Stand-in for Minecraft's Blocks: just what this mod calls.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    static {
        // Banners are built here before air, so their states enter Block's id list ahead of air's;
        // Minecraft gives the air state id 0.
        for (DyeColor color : DyeColor.values()) {
            register(color.m_41065_() + "_banner", new BannerBlock(color, Properties.m_284310_().m_284180_(MapColor.WOOD).m_60910_()));
            register(color.m_41065_() + "_wall_banner", new WallBannerBlock(color, Properties.m_284310_().m_284180_(MapColor.WOOD).m_60910_()));
        }
    }

    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_60996_().m_60910_().m_280170_()));
    public static final Block f_50114_ = register("allium", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_152490_ = register("amethyst_block", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50115_ = register("azure_bluet", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50137_ = register("basalt", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50429_ = BannerBlock.m_49014_(DyeColor.BLACK);
    public static final Block f_50426_ = BannerBlock.m_49014_(DyeColor.BROWN);
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_284180_(MapColor.GRASS).m_60955_()));
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(Properties.m_284310_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0).m_284180_(MapColor.STONE).m_60955_()));
    /**
     * Candle light here is 3 whenever lit, while Minecraft gives 3 per candle; this stub has no
     * candle count.
     */
    public static final Block f_152482_ = register("candle", new CandleBlock(Properties.m_284310_().m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 : 0).m_284180_(MapColor.STONE).m_60955_()));
    /**
     * Chain is a plain block here, without the axis property Minecraft's chain has.
     */
    public static final Block f_50184_ = register("chain", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_152593_ = register("chiseled_deepslate", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT)));
    public static final Block f_50353_ = register("coal_block", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    /**
     * Slabs, walls and fences here are plain blocks, without the type, connection or waterlogged
     * properties Minecraft gives them.
     */
    public static final Block f_152553_ = register("cobbled_deepslate_slab", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_152554_ = register("cobbled_deepslate_wall", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50121_ = register("cornflower", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_152595_ = register("cracked_deepslate_tiles", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60953_(s -> 10)));
    public static final Block f_50296_ = register("cyan_terracotta", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50111_ = register("dandelion", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50483_ = register("dark_oak_fence", new Block(Properties.m_284310_().m_284180_(MapColor.WOOD).m_60955_()));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.WOOD)));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(Properties.m_284310_().m_284180_(MapColor.WOOD)));
    public static final Block f_50403_ = register("dark_oak_slab", new Block(Properties.m_284310_().m_284180_(MapColor.WOOD).m_60955_()));
    public static final Block f_50036_ = register("dead_bush", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_().m_280170_()));
    public static final Block f_152550_ = register("deepslate", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50228_ = register("diorite", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT)));
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT).m_60955_()));
    public static final Block f_50259_ = register("end_stone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50035_ = register("fern", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_().m_280170_()));
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().m_284180_(MapColor.FIRE).m_60910_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_50706_ = register("gilded_blackstone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    /**
     * Map colours are coarse here: gold block and red wool, for example, get STONE where Minecraft
     * gives each its own colour.
     */
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50122_ = register("granite", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50034_ = register("grass", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_().m_280170_()));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_284180_(MapColor.GRASS)));
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50421_ = BannerBlock.m_49014_(DyeColor.GRAY);
    public static final Block f_50183_ = register("iron_bars", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50681_ = register("lantern", new LanternBlock(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_().m_60953_(s -> 15)));
    public static final Block f_49991_ = register("lava", new Block(Properties.m_284310_().m_284180_(MapColor.FIRE).liquid(Fluid.LAVA).m_60953_(s -> 15)));
    public static final Block f_50624_ = register("lectern", new Block(Properties.m_284310_().m_284180_(MapColor.WOOD).m_60955_()));
    public static final Block f_152480_ = register("light", new LightBlock(Properties.m_284310_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_)).m_60910_().m_280170_()));
    public static final Block f_152587_ = register("lightning_rod", new LightningRodBlock(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50071_ = register("lily_of_the_valley", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60953_(s -> 3)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_().m_284180_(MapColor.GRASS)));
    public static final Block f_220864_ = register("mud", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT)));
    public static final Block f_220834_ = register("muddy_mangrove_roots", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.DIRT).m_60955_()));
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_284180_(MapColor.WOOD)));
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_220859_ = register("ochre_froglight", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.STONE).m_60953_(s -> 15)));
    public static final Block f_50148_ = register("orange_stained_glass", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50120_ = register("oxeye_daisy", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50119_ = register("pink_tulip", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50599_ = register("podzol", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT)));
    public static final Block f_152588_ = register("pointed_dripstone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50387_ = register("polished_andesite", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50138_ = register("polished_basalt", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50740_ = register("polished_blackstone_brick_wall", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50711_ = register("polished_blackstone_wall", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50281_ = register("polished_diorite", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50112_ = register("poppy", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50492_ = register("purpur_block", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50714_ = register("quartz_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_284180_(MapColor.SAND)));
    public static final Block f_50394_ = register("red_sandstone", new Block(Properties.m_284310_().m_284180_(MapColor.SAND)));
    public static final Block f_50116_ = register("red_tulip", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50392_ = WallBannerBlock.byColor(DyeColor.RED);
    public static final Block f_50108_ = register("red_wool", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_152549_ = register("rooted_dirt", new Block(Properties.m_284310_().m_284180_(MapColor.DIRT)));
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_284180_(MapColor.SAND)));
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_284180_(MapColor.SAND)));
    public static final Block f_220855_ = register("sculk", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_220857_ = register("sculk_catalyst", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60953_(s -> 6)));
    public static final Block f_50310_ = register("skeleton_skull", new SkullBlock(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50472_ = register("smooth_quartz", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50650_ = register("smooth_quartz_slab", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50470_ = register("smooth_stone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(Properties.m_284310_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 10 : 0).m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().m_284180_(MapColor.FIRE).m_60910_().m_280170_().m_60953_(s -> 10)));
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_().m_60953_(s -> 10)));
    public static final Block f_50136_ = register("soul_soil", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(Properties.m_284310_().m_284180_(MapColor.STONE).m_60955_()));
    public static final Block f_50009_ = register("stripped_dark_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.WOOD)));
    public static final Block f_50044_ = register("stripped_oak_wood", new RotatedPillarBlock(Properties.m_284310_().m_284180_(MapColor.WOOD)));
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50359_ = register("tall_grass", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_().m_280170_()));
    public static final Block f_50716_ = register("target", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_284180_(MapColor.STONE)));
    public static final Block f_50118_ = register("white_tulip", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));
    public static final Block f_50070_ = register("wither_rose", new Block(Properties.m_284310_().m_284180_(MapColor.PLANT).m_60910_()));

    static {
        tag(f_50493_, "minecraft:dirt");
        tag(f_50440_, "minecraft:dirt");
        tag(f_50599_, "minecraft:dirt");
        tag(f_50546_, "minecraft:dirt");
        tag(f_152549_, "minecraft:dirt");
        tag(f_152544_, "minecraft:dirt");
        tag(f_220864_, "minecraft:dirt");
        tag(f_220834_, "minecraft:dirt");
        tag(f_50083_, "minecraft:fire");
        tag(f_50084_, "minecraft:fire");
        tag(f_50111_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50112_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50114_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50115_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50116_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50118_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50119_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50120_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50121_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50071_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50070_, "minecraft:flowers", "minecraft:small_flowers");
        tag(f_50069_, "minecraft:base_stone_overworld");
        tag(f_50122_, "minecraft:base_stone_overworld");
        tag(f_50228_, "minecraft:base_stone_overworld");
        tag(f_50334_, "minecraft:base_stone_overworld");
        tag(f_152496_, "minecraft:base_stone_overworld");
        tag(f_152550_, "minecraft:base_stone_overworld");
        // Tags here hold only blocks this stub defines; Minecraft's base_stone_nether also holds
        // netherrack, for example.
        tag(f_50137_, "minecraft:base_stone_nether");
        tag(f_50730_, "minecraft:base_stone_nether");
    }

    /**
     * Minecraft's Blocks has no such method; calling this empty one only makes the JVM run the
     * static initialisers above.
     */
    static void bootstrap() {
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.registry(Block.REGISTRY).register(ResourceKey.m_135785_(Block.REGISTRY, new ResourceLocation("minecraft", name)), block);
        return block;
    }

    private static void tag(Block block, String... tags) {
        block.vanillaTags = Set.of(tags);
    }
}
