/*
 * Registers the meteor_combustion shader when shaders load and exposes FIRE, a quad render type
 * that reaches the shader through a supplier. FIRE can therefore be built when the class loads,
 * before any shader exists. prepare should be called before drawing with FIRE to set the FireTime
 * uniform, and it reports false until registration has supplied the shader.
 */
package com.example.mymod.kingarmor.relic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Render type drawn with the mod's meteor_combustion shader, whose FireTime uniform is driven
 * from a tick count so the flame animates at game-tick pace rather than render framerate.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class MeteorFireMaterial extends RenderType {
    /**
     * Never called here; extending RenderType lets FIRE's builder use the protected state shards.
     */
    private MeteorFireMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                               boolean affectsCrumbling, boolean sortTriangles, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, affectsCrumbling, sortTriangles, setup, clear);
    }

    /**
     * Null until the registration callback assigns it; it is reassigned whenever shaders are
     * registered again.
     */
    private static ShaderInstance shader;

    public static final RenderType FIRE = RenderType.m_173215_(
            "meteor_combustion", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("fantasyweapons", "meteor_combustion"),
                        DefaultVertexFormat.f_85818_),
                instance -> shader = instance);
    }

    /** Sets the shader's FireTime uniform from a tick count; false = shader not loaded. */
    static boolean prepare(double serverTicks) {
        if (shader == null) return false;
        // Ticks become seconds wrapped at 4096: 100 ticks give 5.0, and 81940 ticks give 1.0. The
        // wrap keeps the float small enough to hold its precision.
        shader.m_173356_("FireTime").m_5985_((float) ((serverTicks / 20.0D) % 4096.0D));
        return true;
    }
}
