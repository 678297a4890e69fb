// Stand-in for Minecraft's EntityModelSet: just what this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The layer definitions by location: the mod's (registered through Forge's layer-definition event) and the vanilla
 * ones the mod bakes, built with the vanilla part names and pivots.
 */
public class EntityModelSet {
    /**
     * This map is static and shared by every instance, and registerStandIn can replace a vanilla
     * entry in it. Minecraft's set belongs to each instance, is refilled from the built-in layer
     * roots on each resource reload, and covers every vanilla layer, not just these eight.
     */
    private static final Map<ModelLayerLocation, LayerDefinition> LAYERS = new HashMap<>();

    static {
        LAYERS.put(ModelLayers.f_171162_, humanoid(0.0F, true));
        LAYERS.put(ModelLayers.f_171164_, humanoid(0.5F, false));
        LAYERS.put(ModelLayers.f_171165_, humanoid(1.0F, false));
        // The skeleton layers reuse the full humanoid mesh, so their arms and legs are 4 pixels
        // thick, while Minecraft's skeleton has 2-pixel limbs.
        LAYERS.put(ModelLayers.f_171236_, humanoid(0.0F, false));
        LAYERS.put(ModelLayers.f_171238_, humanoid(0.5F, false));
        LAYERS.put(ModelLayers.f_171239_, humanoid(1.0F, false));
        LAYERS.put(ModelLayers.f_171182_, quadruped(true));
        LAYERS.put(ModelLayers.f_171187_, quadruped(false));
    }

    /** Registers (or replaces) a layer definition. */
    public static void registerStandIn(ModelLayerLocation location, LayerDefinition definition) {
        LAYERS.put(location, definition);
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = LAYERS.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }

    private static LayerDefinition humanoid(float grow, boolean player) {
        CubeDeformation g = new CubeDeformation(grow);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171488_(-4, -8, -4, 8, 8, 8, g), PartPose.ZERO);
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171488_(-4, -8, -4, 8, 8, 8, new CubeDeformation(grow + 0.5F)), PartPose.ZERO);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171488_(-4, 0, -2, 8, 12, 4, g), PartPose.ZERO);
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171488_(-3, -2, -2, 4, 12, 4, g), PartPose.offset(-5, 2, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171488_(-1, -2, -2, 4, 12, 4, g), PartPose.offset(5, 2, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171488_(-2, 0, -2, 4, 12, 4, g), PartPose.offset(-1.9F, 12, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171488_(-2, 0, -2, 4, 12, 4, g), PartPose.offset(1.9F, 12, 0));
        if (player) {
            CubeDeformation outer = new CubeDeformation(grow + 0.25F);
            // No texture offsets are set in this mesh. Ear and cloak also get no cube, unlike
            // Minecraft's player mesh, so rendering skips them.
            root.m_171599_("ear", CubeListBuilder.m_171558_(), PartPose.ZERO);
            root.m_171599_("cloak", CubeListBuilder.m_171558_(), PartPose.offset(0, 0, 0));
            root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171488_(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
            root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171488_(-3, -2, -2, 4, 12, 4, outer), PartPose.offset(-5, 2, 0));
            root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171488_(-1, -2, -2, 4, 12, 4, outer), PartPose.offset(5, 2, 0));
            root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171488_(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(-1.9F, 12, 0));
            root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171488_(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(1.9F, 12, 0));
        }
        return LayerDefinition.m_171565_(mesh, 64, player ? 64 : 32);
    }

    /** The goat (with horns) or horse (with its head parts) part tree. */
    private static LayerDefinition quadruped(boolean goat) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171488_(-2, 0, -2, 4, 10, 4, new CubeDeformation(0));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171488_(-5, -8, -17, 10, 10, 22, new CubeDeformation(0)), PartPose.offset(0, goat ? 24 : 11, goat ? 0 : 5));
        if (goat) {
            PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_().m_171488_(-2, -1, -10, 5, 7, 10, new CubeDeformation(0)), PartPose.offset(1, 14, 0));
            head.m_171599_("left_horn", CubeListBuilder.m_171558_(), PartPose.ZERO);
            head.m_171599_("right_horn", CubeListBuilder.m_171558_(), PartPose.ZERO);
            head.m_171599_("nose", CubeListBuilder.m_171558_(), PartPose.ZERO);
        } else {
            PartDefinition headParts = root.m_171599_("head_parts", CubeListBuilder.m_171558_(), PartPose.offset(0, 4, -12));
            headParts.m_171599_("head", CubeListBuilder.m_171558_().m_171488_(-3, -11, -2, 6, 5, 7, new CubeDeformation(0)), PartPose.ZERO);
            headParts.m_171599_("mane", CubeListBuilder.m_171558_(), PartPose.ZERO);
            headParts.m_171599_("upper_mouth", CubeListBuilder.m_171558_(), PartPose.ZERO);
            root.m_171599_("tail", CubeListBuilder.m_171558_(), PartPose.offset(0, 4, 11));
        }
        root.m_171599_("right_hind_leg", leg, PartPose.offset(-3, 14, 7));
        root.m_171599_("left_hind_leg", leg, PartPose.offset(3, 14, 7));
        root.m_171599_("right_front_leg", leg, PartPose.offset(-3, 14, -9));
        root.m_171599_("left_front_leg", leg, PartPose.offset(3, 14, -9));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
