// Stand-in for Minecraft's PotionUtils: just what this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class PotionUtils {
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> effects = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return effects;
        }
        // Reads only these entries by forge:id; Minecraft also adds the effects of the stack's
        // Potion entry.
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("forge:id"));
            MobEffect effect = id == null ? null : BuiltInRegistries.registry(ResourceKey.<MobEffect>m_135788_(new ResourceLocation("mob_effect"))).m_7745_(id);
            if (effect != null) {
                effects.add(new MobEffectInstance(effect, Math.max(1, entry.m_128451_("Duration")), entry.m_128451_("Amplifier")));
            }
        }
        return effects;
    }
}
