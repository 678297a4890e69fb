package com.example.mymod;

import com.example.mymod.LootToken.LootTokenMenu;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.doria.menu.DoriaRelicMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's menu types. Each is a Forge menu type, so the client builds its menu from the extra
 * data the server wrote when it opened the screen (the Doria menus read theirs; the loot token
 * sends none).
 */
public final class MenuTypeInit {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MyMod.MODID);

    /**
     * The extra data buffer is ignored, so this menu is built from the container id and inventory
     * alone.
     */
    public static final RegistryObject<MenuType<LootTokenMenu>> LOOT_TOKEN_MENU = MENUS.register(
            "loot_token_menu",
            () -> IForgeMenuType.create((containerId, inventory, data) -> new LootTokenMenu(containerId, inventory)));
    /**
     * These constructors read the buffer, so whatever the server writes when opening the screen
     * must match what they read, in the same order.
     */
    public static final RegistryObject<MenuType<DoriaRangeMenu>> DORIA_RANGE_MENU = MENUS.register(
            "doria_range_menu",
            () -> IForgeMenuType.create(DoriaRangeMenu::new));
    public static final RegistryObject<MenuType<DoriaRelicMenu>> DORIA_RELIC_MENU = MENUS.register(
            "doria_relic_menu",
            () -> IForgeMenuType.create(DoriaRelicMenu::new));

    private MenuTypeInit() {
    }

    /**
     * Must be given the mod event bus, not the Forge bus, or none of the menu types get
     * registered.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
