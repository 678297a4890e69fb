// Stand-in for Minecraft's ClientAdvancements: just what this mod calls.
package net.minecraft.client.multiplayer;

import com.example.mymod.baoshi.mixin.CodexClientAdvancementsAccessor;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * The advancements the server sends the client: in single-player the same files the server loads, read once into the
 * client's own objects, and the progress the server has sent, keyed by them.
 */
public class ClientAdvancements implements CodexClientAdvancementsAccessor {
    private AdvancementList advancements;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public ClientAdvancements(Minecraft minecraft) {
    }

    public AdvancementList m_104396_() {
        // Read lazily from files here; the game's list is filled from the server's packets.
        if (advancements == null) {
            advancements = AdvancementList.loadStandIn();
        }
        return advancements;
    }

    /** The server's update of one advancement (its id and the criteria done), kept against the client's own. */
    public void updateStandIn(ResourceLocation id, AdvancementProgress sent) {
        Advancement advancement = m_104396_().m_139337_(id);
        if (advancement != null) {
            AdvancementProgress kept = new AdvancementProgress();
            kept.m_8198_(advancement.m_138325_(), advancement.m_138329_());
            advancement.m_138325_().keySet().stream().filter(sent::m_8197_).forEach(kept::m_8196_);
            progress.put(advancement, kept);
        }
    }

    /**
     * What the mod's accessor mixin adds to this class in the real host (nothing applies mixins here, so the stand-in
     * carries it): the progress the server has sent.
     */
    @Override
    public Map<Advancement, AdvancementProgress> fantasyweapons$progress() {
        return progress;
    }
}
