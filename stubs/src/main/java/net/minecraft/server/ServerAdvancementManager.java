// Stand-in for Minecraft's ServerAdvancementManager: just what this mod calls.
package net.minecraft.server;

import java.util.Collection;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    /**
     * Filled once when built, not by data pack reloads.
     */
    private final AdvancementList advancements = AdvancementList.loadStandIn();

    @Nullable
    public Advancement m_136041_(ResourceLocation id) { return advancements.m_139337_(id); }

    public Collection<Advancement> m_136028_() { return advancements.m_139344_(); }
}
