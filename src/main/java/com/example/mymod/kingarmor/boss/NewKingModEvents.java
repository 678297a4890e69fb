/*
 * Registers the attribute sets of the encounter's four entity types (the King, the old-kingdom
 * legion, the expedition legion and the training dummy) when the mod bus fires attribute creation.
 * Each builder is built once here, and the game needs such an entry before any of these living
 * entity types can be created.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Attributes of the Ember Throne's entities; attribute creation fires on the mod bus. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NewKingModEvents {
    private NewKingModEvents() {}

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // The King's builder comes from his own class; createBoss later multiplies his base
        // maximum health by the encounter scale.
        event.put(ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.OLD_KINGDOM_LEGION.get(), OldKingdomLegionEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.EXPEDITION_LEGION.get(), ExpeditionLegionEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.TRAINING_DUMMY.get(), TrainingDummyEntity.createAttributes().m_22265_());
    }
}
