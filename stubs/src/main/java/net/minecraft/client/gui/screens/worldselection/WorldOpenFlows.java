// Stand-in for Minecraft's WorldOpenFlows: just what this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Creating a world from the client: here the stand-in's one world is already running, so no other is created. */
public class WorldOpenFlows {
    public WorldOpenFlows(Minecraft minecraft) {
    }

    public void m_233157_(String levelName, LevelSettings settings, WorldOptions options,
                          Function<RegistryAccess, WorldDimensions> dimensions) {
        throw new UnsupportedOperationException("The stand-in runs one world; " + levelName + " is not created");
    }
}
