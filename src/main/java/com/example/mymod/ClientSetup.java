/*
 * Registers client-only item model properties and menu screens once during client setup. Every
 * group of calls is passed to enqueueWork, which runs it on the main thread after the parallel
 * setup phase instead of on the event's thread. Bow-like items get pull and pulling predicates
 * from a shared helper. Other items get single predicates that read the holder's state, a stack
 * tag or a value from an appearance resolver, and the class keeps no fields of its own.
 */
package com.example.mymod;

import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceResolver;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.doria.client.DoriaRangeScreen;
import com.example.mymod.doria.client.DoriaRelicScreen;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Subscribes on the mod bus for the client dist only, so no subscription is made on a dedicated
 * server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // 注册弓弦拉动进度谓词
            registerBowPredicates(MyMod.SUPER_LIGHT.get());
            registerBowPredicates(MyMod.CELESTIAL_DOWNFALL.get());
            // 20 / 1.3 is about 15.38, so this bow's pull value reaches 1.0 after about 15.4 ticks
            // of use rather than 20.
            registerBowPredicates(MyMod.SPIRIT_FOX.get(), 20.0F / 1.3F);
        });

        // 注册 MenuType 对应的屏幕
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(MenuTypeInit.LOOT_TOKEN_MENU.get(), LootTokenScreen::new);
            MenuScreens.m_96206_(MenuTypeInit.DORIA_RANGE_MENU.get(), DoriaRangeScreen::new);
            MenuScreens.m_96206_(MenuTypeInit.DORIA_RELIC_MENU.get(), DoriaRelicScreen::new);
        });

        event.enqueueWork(() -> {
            // 沉默的静语格挡状态谓词
            ItemProperties.register(
                    MyMod.THE_SILENCE.get(),
                    new ResourceLocation("blocking"),
                    (stack, level, entity, seed) -> {
                        if (entity == null) return 0.0F;
                        // The == test needs the exact stack instance the entity reports, not an
                        // equal copy, and both conditions must hold for the result to be 1.0.
                        return entity.m_6117_() && entity.m_21211_() == stack ? 1.0F : 0.0F;
                    }
            );

            ItemProperties.register(
                    MyMod.VICTORY.get(),
                    new ResourceLocation("fantasyweapons", "triumphant"),
                    (stack, level, entity, seed) -> com.example.mymod.victory.VictoryResourceHelper.isFull(stack) ? 1.0F : 0.0F
            );

            // The first call on the stack guards the tag read, so the boolean key is only looked
            // up when that check passes; otherwise the value is 0.
            ItemProperties.register(
                    MyMod.GUANLAN.get(),
                    new ResourceLocation("fantasyweapons", "full_tide"),
                    (stack, level, entity, seed) -> stack.m_41782_() && stack.m_41783_().m_128471_("guanlan_full") ? 1.0F : 0.0F
            );

            // A second property on VICTORY; the resolver receives the same isFull result that
            // drives triumphant.
            ItemProperties.register(
                    MyMod.VICTORY.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> VictoryAppearanceResolver.appearanceVariant(stack, com.example.mymod.victory.VictoryResourceHelper.isFull(stack))
            );

            ItemProperties.register(
                    MyMod.Ochokochi.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> OchokochiAppearanceResolver.appearanceVariant(stack)
            );

            ItemProperties.register(
                    MyMod.CUSTOM_SWORD.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> CelestialRiftAppearanceResolver.appearanceVariant(stack)
            );

            ItemProperties.register(
                    MyMod.YING_JIE.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> YingJieAppearanceResolver.appearanceVariant(stack)
            );

            ItemProperties.register(
                    MyMod.GUARDIAN_CHARM.get(),
                    new ResourceLocation("fantasyweapons", "dormant"),
                    (stack, level, entity, seed) -> {
                        long cooldownUntil = com.example.mymod.charm.GuardianCharmIdentity.getCooldownUntil(stack);
                        // Zero or below counts as no recorded cooldown and returns 0 before any
                        // time lookup.
                        if (cooldownUntil <= 0L) {
                            return 0.0F;
                        }
                        // Time comes from the level, else from the entity's level. With neither,
                        // Long.MIN_VALUE makes any positive cooldownUntil compare as later, so the
                        // charm reads as dormant. Example: cooldownUntil 1200 at now 1000 gives
                        // 1.0, and at now 1200 gives 0.0 because the test is strict.
                        long now = level != null ? level.m_46467_() : (entity != null ? entity.m_9236_().m_46467_() : Long.MIN_VALUE);
                        return cooldownUntil > now ? 1.0F : 0.0F;
                    }
            );
        });
    }

    private static void registerBowPredicates(net.minecraft.world.item.Item bow) {
        registerBowPredicates(bow, 20.0F);
    }

    /**
     * Adds pull and pulling under the default minecraft namespace. pull is (m_41779_() -
     * m_21212_()) / fullDrawTicks and is not clamped: with 20, a difference of 10 gives 0.5 and a
     * difference of 26 gives 1.3.
     */
    private static void registerBowPredicates(net.minecraft.world.item.Item bow, float fullDrawTicks) {
        ItemProperties.register(
                bow,
                new ResourceLocation("pull"),
                (stack, level, entity, seed) -> {
                    if (entity == null) return 0.0F;
                    if (entity.m_21211_() != stack) return 0.0F;
                    return (stack.m_41779_() - entity.m_21212_()) / fullDrawTicks;
                }
        );

        ItemProperties.register(
                bow,
                new ResourceLocation("pulling"),
                (stack, level, entity, seed) -> entity != null && entity.m_6117_() && entity.m_21211_() == stack ? 1.0F : 0.0F
        );
    }
}
