// Stand-in for Minecraft's IronGolem: just what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /**
     * Never set here, so both anger getters stay fixed; a real golem's anger changes.
     */
    private int angerTime;
    @Nullable private UUID angerTarget;

    @Override public int m_6784_() { return angerTime; }
    @Override @Nullable public UUID m_6120_() { return angerTarget; }
    private boolean playerCreated;

    public boolean m_28876_() { return playerCreated; }
    public void m_28887_(boolean created) { this.playerCreated = created; }
}
