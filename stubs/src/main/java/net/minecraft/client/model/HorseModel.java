// Stand-in for Minecraft's HorseModel: just what this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** The horse's body, head parts and legs; legs swing with the limb swing. */
public class HorseModel<T extends AbstractHorse> extends EntityModel<T> {
    protected final ModelPart f_102751_;
    protected final ModelPart f_102752_;
    private final ModelPart[] legs;

    public HorseModel(ModelPart root) {
        this.f_102751_ = root.m_171324_("body");
        this.f_102752_ = root.m_171324_("head_parts");
        this.legs = new ModelPart[] {root.m_171324_("right_hind_leg"), root.m_171324_("left_hind_leg"),
                root.m_171324_("right_front_leg"), root.m_171324_("left_front_leg")};
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the legs are posed in this stub; Minecraft's horse also turns its head parts with
        // look and grazing and moves its tail.
        for (int i = 0; i < legs.length; i++) {
            legs[i].f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (i % 2 == (i / 2) % 2 ? Math.PI : 0.0)) * 1.4F * limbSwingAmount;
        }
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green,
                        float blue, float alpha) {
        f_102751_.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        f_102752_.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        for (ModelPart leg : legs) {
            leg.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
