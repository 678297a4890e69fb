// Stand-in for Minecraft's ClientAdvancements: just what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementList;
import net.minecraft.client.Minecraft;

/** The advancements the server sends the client: in single-player the same files the server loads, read once. */
public class ClientAdvancements {
    private AdvancementList advancements;

    public ClientAdvancements(Minecraft minecraft) {
    }

    public AdvancementList m_104396_() {
        if (advancements == null) {
            advancements = AdvancementList.loadStandIn();
        }
        return advancements;
    }
}
