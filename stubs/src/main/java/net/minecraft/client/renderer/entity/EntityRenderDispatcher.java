// Stand-in for Minecraft's EntityRenderDispatcher: just what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.joml.Quaternionf;

/** Holds a renderer for each entity type (built from the registered providers) and the player renderer. */
public class EntityRenderDispatcher {
    /**
     * The renderers are built once, in the constructor, unlike Minecraft, which rebuilds them on
     * each resource reload. Rendering here only translates and delegates, with no shadow, fire or
     * hitbox drawing.
     */
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers;
    private final PlayerRenderer playerRenderer;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean renderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft, EntityModelSet models, ItemRenderer itemRenderer,
                                  BlockRenderDispatcher blockRenderer, Font font) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer, blockRenderer,
                itemInHandRenderer, models, font);
        this.renderers = EntityRenderers.m_174049_(context);
        this.playerRenderer = new PlayerRenderer(context, false);
        Map<String, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put("default", playerRenderer);
        skins.put("slim", new PlayerRenderer(context, true));
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(renderers, skins, context));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Every client player gets the default-skin renderer here, where Minecraft picks the
        // default or slim one from the player's model name.
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** Renders the entity at the given offset from the camera, as its renderer does. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    /**
     * Shadows are never drawn in this stub, so this flag changes nothing.
     */
    public void m_114468_(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }
}
