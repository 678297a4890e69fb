/*
 * Carries one menu action from client to server: the action kind, an integer value, the container
 * id and state id, a menu session UUID and optional text. The compact constructor rejects a null
 * action or session id and turns null text into an empty string. The handler then queues
 * DoriaRitualManager.handleMenuAction on the main thread with the sending player, and ignores
 * packets that have no sender.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaRitualManager;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DoriaMenuActionPacket(DoriaMenuActionPacket.Action action, int value, int containerId,
    int containerStateId, UUID menuSessionId, String text) {
  public DoriaMenuActionPacket {
    Objects.requireNonNull(action, "action");
    Objects.requireNonNull(menuSessionId, "menuSessionId");
    text = text == null ? "" : text;
  }

  public DoriaMenuActionPacket(Action action, int value, int containerId,
      int containerStateId, UUID menuSessionId) {
    this(action, value, containerId, containerStateId, menuSessionId, "");
  }

  /**
   * Fields are read in toBytes order, and the same 96 bound is passed for the text on both read
   * and write.
   */
  public DoriaMenuActionPacket(FriendlyByteBuf buffer) {
    this(buffer.m_130066_(Action.class), buffer.m_130242_(),
        buffer.m_130242_(), buffer.m_130242_(),
        buffer.m_130259_(), buffer.m_130136_(96));
  }

  public void toBytes(FriendlyByteBuf buffer) {
    buffer.m_130068_(action); buffer.m_130130_(value);
    buffer.m_130130_(containerId);
    buffer.m_130130_(containerStateId);
    buffer.m_130077_(menuSessionId);
    buffer.m_130072_(text == null ? "" : text, 96);
  }

  public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    context.enqueueWork(() -> {
      ServerPlayer player = context.getSender();
      if (player != null) DoriaRitualManager.handleMenuAction(player, this);
    });
    context.setPacketHandled(true);
  }

  /**
   * The same enum class is used to write and read the action, so client and server must share an
   * identical constant list.
   */
  public enum Action {
    SELECT_SMALL, SELECT_MEDIUM, SELECT_LARGE, CONFIRM_RANGE,
    CANCEL_RANGE, RECALL_CORE, CONSECRATE_SLOT, CLEAR_RELIC,
    SAVE_SANCTUARY_PROFILE, RESIZE_SANCTUARY, TOGGLE_BOUNDARY,
    TOGGLE_SANCTUARY_TRACKING, START_REMOTE_RECALL
  }
}
