/*
 * Registers an attribute set for each gentleman entity type when Forge posts its attribute
 * creation event on the mod bus. Each set is built from a static factory on the entity's own
 * class, so changing a type's stats means changing that factory, not this method.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The modid string has to match the mod's id for Forge to attach this subscriber, and the MOD bus
 * is where attribute creation is posted.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GentlemanModEvents {
    private GentlemanModEvents() {}

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.GENTLEMAN_KNIGHT.get(),
                GentlemanKnightEntity.createAttributes().m_22265_());
        // Both steed types share the same attributes.
        event.put(ModEntityTypes.GENTLEMAN_STEED.get(),
                GentlemanSteedEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.CHOSEN_STEED.get(),
                GentlemanSteedEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_STATUE.get(),
                GentlemanStatueEntity.createAttributes().m_22265_());
        // The elite alone takes its builder from a differently named static factory rather than
        // createAttributes, so elite stat changes belong there.
        event.put(ModEntityTypes.GENTLEMAN_ELITE.get(), GentlemanEliteEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_PILGRIM.get(),
                GentlemanPilgrimEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(),
                GentlemanBellPriestEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_WINDMILL.get(),
                GentlemanWindmillEntity.createAttributes().m_22265_());
    }
}
