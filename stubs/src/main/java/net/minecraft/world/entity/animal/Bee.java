// Stand-in for Minecraft's Bee: just what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements NeutralMob {
    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    /**
     * Never set here, so neither anger getter changes, unlike a real bee.
     */
    private int angerTime;
    @Nullable private UUID angerTarget;

    @Override public int m_6784_() { return angerTime; }
    @Override @Nullable public UUID m_6120_() { return angerTarget; }
}
