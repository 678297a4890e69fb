/*
 * Carries one bao value from server to client and stores it in a static volatile field that the
 * HUD reads through clientBao(). A value of -1 means hidden.
 */
package com.example.mymod.baoshi;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Bao progress value for the client HUD; -1 hides it. */
public record BaoshiProgressPacket(int bao){
  public BaoshiProgressPacket(FriendlyByteBuf buffer){this(buffer.m_130242_());}
  public void encode(FriendlyByteBuf buffer){buffer.m_130130_(bao);}
  /**
   * The store is queued through enqueueWork. For example, 50 is kept, while 108 or -2 becomes -1.
   */
  public void handle(Supplier<NetworkEvent.Context> context){context.get().enqueueWork(()->clientBao=bao>=-1&&bao<=107?bao:-1);context.get().setPacketHandled(true);}
  private static volatile int clientBao=-1;
  public static int clientBao(){return clientBao;}
  public static void clearClient(){clientBao=-1;}
}
