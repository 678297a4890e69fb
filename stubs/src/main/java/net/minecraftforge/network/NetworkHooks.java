// Stand-in for Forge's NetworkHooks: just what this mod calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class NetworkHooks {
    private static final Map<ServerPlayer, Integer> CONTAINER_COUNTERS = new WeakHashMap<>();

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // Gives the vanilla add-entity packet, unlike Forge, whose spawn packet also carries the
        // entity's IEntityAdditionalSpawnData.
        return new ClientboundAddEntityPacket(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    /**
     * Opens the provider's menu for the player on the server (it becomes the player's containerMenu,
     * PlayerContainerEvent.Open is posted), then on the client, if this is the client's player: the menu type's
     * factory builds the client menu from the extra data and MenuScreens opens its screen.
     */
    @SuppressWarnings("unchecked")
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier,
                                  Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().m_5776_()) {
            return;
        }
        // The id comes from a per-player counter kept here, not from the player's own counter that
        // Forge advances; both run 1 to 100, then wrap back to 1.
        int windowId = CONTAINER_COUNTERS.merge(player, 1, (a, b) -> a % 100 + 1);
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        // Unlike Forge, the player's previous menu is not closed first, and initMenu is not called
        // on the new one.
        player.f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        if (FMLEnvironment.dist == Dist.CLIENT) {
            openOnClient(player.m_20148_(), (MenuType<AbstractContainerMenu>) menu.m_6772_(), windowId, extraData, containerSupplier);
        }
    }

    private static <T extends AbstractContainerMenu> void openOnClient(UUID playerId, MenuType<T> type, int windowId,
                                                                       FriendlyByteBuf extraData, MenuProvider provider) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(playerId)) {
            return;
        }
        T clientMenu = IForgeMenuType.createMenu(type, windowId, mc.f_91074_.m_150109_(), extraData);
        MenuScreens.openStandIn(type, clientMenu, provider.m_5446_());
    }
}
