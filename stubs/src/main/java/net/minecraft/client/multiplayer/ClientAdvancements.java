// Stand-in for Minecraft's ClientAdvancements: just what this mod calls.
package net.minecraft.client.multiplayer;

import com.example.mymod.baoshi.mixin.CodexClientAdvancementsAccessor;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The advancements the server sends the client: in single-player the same files the server loads, read once. */
public class ClientAdvancements implements CodexClientAdvancementsAccessor {
    private AdvancementList advancements;

    public ClientAdvancements(Minecraft minecraft) {
    }

    public AdvancementList m_104396_() {
        if (advancements == null) {
            advancements = AdvancementList.loadStandIn();
        }
        return advancements;
    }

    /**
     * What the mod's accessor mixin adds to this class in the real host (nothing applies mixins here, so the stand-in
     * carries it): the progress the server has sent, in one process the local player's own on the server.
     */
    @Override
    public Map<Advancement, AdvancementProgress> fantasyweapons$progress() {
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayer player = minecraft.f_91074_ == null || ServerLifecycleHooks.getCurrentServer() == null ? null
                : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
        return player == null ? Map.of() : player.m_8960_().progressStandIn();
    }
}
