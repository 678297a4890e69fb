// Stand-in for Forge's FMLEnvironment: the physical side the stand-in runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by ModLoader.loadMods; a stand-in that loads no client (game tests) is a dedicated server. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
