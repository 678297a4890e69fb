package com.example.mymod.YingJie;

import com.example.mymod.GoldenRush.client.GoldenSpearRenderer;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.Superlight.client.LightArrowRenderer;
import com.example.mymod.YingJie.ascension.client.XuanDuSpearRenderer;
import com.example.mymod.celestial.client.CelestialArrowRenderer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Invisible entity renderer for the Ying Jie projectile.
 */
public final class YingJieProjectileRenderer extends EntityRenderer<YingJieProjectile> {

    /**
     * @param context renderer construction context
     */
    public YingJieProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, since the entity draws nothing.
        this.f_114477_ = 0.0f;
    }

    /**
     * @return false: the projectile entity itself is never rendered
     */
    @Override
    public boolean m_5523_(YingJieProjectile projectile, Frustum frustum,
                           double x, double y, double z) {
        // Always culled, so nothing draws the entity itself; visuals come from the impact packet
        // and other effects.
        return false;
    }

    /**
     * @return the block atlas (unused; {@link #m_5523_} short-circuits)
     */
    @Override
    public ResourceLocation m_5478_(YingJieProjectile entity) {
        return InventoryMenu.f_39692_;
    }

    /** Client setup bridge */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModClientSetup {
        /** Prevents instantiation of this static event-registration holder. */
        private ModClientSetup() {
        }

        /**
         * Registers Ying Jie projectile renderers.
         *
         * @param event client setup completion event
         */
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Renderer registration is deferred to the main thread through enqueueWork.
            event.enqueueWork(() -> {
                // Each line binds one entity type to its renderer.
                EntityRenderers.m_174036_(ModEntityTypes.YING_JIE_PROJECTILE.get(),
                        YingJieProjectileRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.LIGHT_ARROW.get(),
                        LightArrowRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.CELESTIAL_ARROW.get(),
                        CelestialArrowRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.XUAN_DU_SPEAR.get(),
                        XuanDuSpearRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.GOLDEN_SPEAR.get(),
                        GoldenSpearRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(),
                        ThrownTridentRenderer::new);
            });
        }
    }
}
