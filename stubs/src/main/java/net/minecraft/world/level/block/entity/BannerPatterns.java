// Stand-in for Minecraft's BannerPatterns: just what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BannerPatterns {
    private static final ResourceKey<Registry<BannerPattern>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("banner_pattern"));
    private static final Map<ResourceKey<BannerPattern>, BannerPattern> BY_KEY = new HashMap<>();

    /**
     * Only three patterns exist here, kept in a local map; vanilla registers many more.
     */
    public static final ResourceKey<BannerPattern> f_222715_ = create("border", "bo");
    public static final ResourceKey<BannerPattern> f_222723_ = create("flower", "flo");
    public static final ResourceKey<BannerPattern> f_222744_ = create("triangles_bottom", "bts");

    private static ResourceKey<BannerPattern> create(String name, String hashname) {
        ResourceKey<BannerPattern> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        BY_KEY.put(key, new BannerPattern(hashname));
        return key;
    }

    static BannerPattern byKey(ResourceKey<BannerPattern> key) { return BY_KEY.get(key); }
}
