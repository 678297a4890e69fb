/*
 * Answers player health questions from one of two sources. When the entity's level sets f_46443_,
 * it reads per-UUID state from BaoshiSyncPacket; otherwise it asks the installed adapter.
 * Non-player entities are never active, never have writes rejected, and always get the requested
 * damage back unchanged.
 */
package com.example.mymod.baoshi;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Shared health boundary: the installed adapter on the server, synced state on the client. */
public final class BaoshiLifeBridge { private BaoshiLifeBridge(){}
  public interface Adapter { boolean active(Player player); boolean rejectHealthWrite(Player player,float requested); float finalDamage(Player player, DamageSource source,float amount); float maximum(Player player); }
  private static Adapter adapter;
  /**
   * Package-private. A later call replaces the earlier adapter, and until one is installed,
   * active, rejectHealthWrite and finalDamage treat every player as inactive.
   */
  static void install(Adapter value){adapter=value;}
  public static boolean active(LivingEntity entity){
    if(entity instanceof Player player&&player.m_9236_().f_46443_)return BaoshiSyncPacket.clientActive(player.m_20148_());
    return entity instanceof Player player&&adapter!=null&&adapter.active(player);
  }
  public static float maximum(LivingEntity entity){
    if(entity.m_9236_().f_46443_)return BaoshiSyncPacket.clientMaximum(entity.m_20148_());
    return adapter.maximum((Player)entity);
  }
  public static boolean rejectHealthWrite(LivingEntity entity,float requested){
    // Writes are never rejected on the f_46443_ branch. Elsewhere only the adapter decides, and
    // only for a player it reports active.
    if(entity.m_9236_().f_46443_)return false;
    return entity instanceof Player player&&adapter!=null&&adapter.active(player)&&adapter.rejectHealthWrite(player,requested);
  }
  public static float finalDamage(LivingEntity entity,DamageSource source,float requested){
    // There is no f_46443_ check here, so the amount passes through unchanged unless an adapter is
    // installed and reports the player active.
    return entity instanceof Player player&&adapter!=null&&adapter.active(player)?adapter.finalDamage(player,source,requested):requested;
  }
}
