// Stand-in for Minecraft's DefaultAttributes: just what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeHooks;

public class DefaultAttributes {
    private static Map<EntityType<?>, AttributeSupplier> vanilla;

    /** The supplier for a type: Forge's map (EntityAttributeCreationEvent fills it) first, then the game's own. */
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier forge = ForgeHooks.getAttributesView().get(type);
        return forge != null ? forge : vanilla().get(type);
    }

    /**
     * Only the types listed here get a built-in supplier, so any other type gives null unless
     * Forge's map has it; the game's built-in map has an entry for each living entity type.
     */
    private static synchronized Map<EntityType<?>, AttributeSupplier> vanilla() {
        if (vanilla != null) return vanilla;
        Map<EntityType<?>, AttributeSupplier> m = new HashMap<>();
        m.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        for (EntityType<?> t : new EntityType<?>[] {EntityType.f_20501_, EntityType.f_20458_}) m.put(t, Zombie.m_34328_().m_22265_());
        for (EntityType<?> t : new EntityType<?>[] {EntityType.f_20524_, EntityType.f_20481_, EntityType.f_20497_}) {
            m.put(t, AbstractSkeleton.m_32166_().m_22265_());
        }
        m.put(EntityType.f_20496_, Monster.m_33035_().m_22268_(Attributes.f_22276_, 300.0D).m_22268_(Attributes.f_22279_, 0.6D)
                .m_22268_(Attributes.f_22277_, 40.0D).m_22268_(Attributes.f_22284_, 4.0D).m_22265_());
        m.put(EntityType.f_20565_, Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0D).m_22265_());
        m.put(EntityType.f_217015_, Monster.m_33035_().m_22268_(Attributes.f_22276_, 500.0D).m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22278_, 1.0D).m_22268_(Attributes.f_22281_, 30.0D).m_22265_());
        m.put(EntityType.f_20512_, Monster.m_33035_().m_22268_(Attributes.f_22276_, 50.0D).m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22281_, 7.0D).m_22265_());
        m.put(EntityType.f_20493_, Monster.m_33035_().m_22268_(Attributes.f_22276_, 24.0D).m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22281_, 5.0D).m_22265_());
        m.put(EntityType.f_20563_, Monster.m_33035_().m_22268_(Attributes.f_22276_, 80.0D).m_22268_(Attributes.f_22281_, 8.0D).m_22265_());
        m.put(EntityType.f_20457_, Mob.m_21552_().m_22268_(Attributes.f_22276_, 53.0D).m_22268_(Attributes.f_22279_, 0.225D).m_22265_());
        vanilla = m;
        return m;
    }
}
