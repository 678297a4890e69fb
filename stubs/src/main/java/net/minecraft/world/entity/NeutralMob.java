// Stand-in for Minecraft's NeutralMob: just what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface NeutralMob {
    int m_6784_();
    @Nullable UUID m_6120_();
    @Nullable LivingEntity m_21188_();
    @Nullable LivingEntity m_5448_();
}
