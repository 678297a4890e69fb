// Stand-in for Forge's IForgeMenuType: just what this mod calls.
package net.minecraftforge.common.extensions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** Menu types whose client menus are built with the server's extra data (NetworkHooks.openScreen). */
public interface IForgeMenuType<T> {
    Map<MenuType<?>, IContainerFactory<?>> FACTORIES = new WeakHashMap<>();

    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        MenuType<T> type = new MenuType<>(factory);
        FACTORIES.put(type, factory);
        return type;
    }

    /** The client menu for a type: from its factory with the extra data, else as the type makes it. */
    @SuppressWarnings("unchecked")
    static <T extends AbstractContainerMenu> T createMenu(MenuType<T> type, int windowId, Inventory inv,
                                                          FriendlyByteBuf extraData) {
        IContainerFactory<T> factory = (IContainerFactory<T>) FACTORIES.get(type);
        return factory != null ? factory.create(windowId, inv, extraData) : type.m_39985_(windowId, inv);
    }
}
