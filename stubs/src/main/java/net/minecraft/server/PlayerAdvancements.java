// Stand-in for Minecraft's PlayerAdvancements: just what this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.m_8198_(a.m_138325_(), a.m_138329_());
            return p;
        });
    }

    /** Grants a criterion; a grant is sent to the player's client, as the game's advancements update is. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        // No rewards or completion announcement happen here, unlike the game's award.
        boolean granted = m_135996_(advancement).m_8196_(criterion);
        ClientPacketListener client = granted ? player.f_8906_.clientStandIn() : null;
        if (client != null) {
            client.m_105145_().updateStandIn(advancement.m_138327_(), m_135996_(advancement));
        }
        return granted;
    }

    /** The progress of this player on the server (its client keeps what is sent of it). */
    public Map<Advancement, AdvancementProgress> progressStandIn() {
        return progress;
    }
}
