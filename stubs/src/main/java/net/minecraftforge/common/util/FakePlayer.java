// Stand-in for Forge's FakePlayer: just what this mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** A server player with no client: takes no damage and does not tick by itself. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public void m_8119_() {
    }
}
