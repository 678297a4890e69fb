// Stand-in for Forge's WandererTradesEvent: just what this mod calls.
package net.minecraftforge.event.village;

import java.util.List;

import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraftforge.eventbus.api.Event;

public class WandererTradesEvent extends Event {
    protected List<VillagerTrades.ItemListing> rare;

    /**
     * Unlike Forge, this stub drops generic.
     */
    public WandererTradesEvent(List<VillagerTrades.ItemListing> generic, List<VillagerTrades.ItemListing> rare) {
        this.rare = rare;
    }

    public List<VillagerTrades.ItemListing> getRareTrades() {
        return rare;
    }
}
