/*
 * Registers the court's sound events in a deferred register under the "fantasyweapons" namespace.
 * Each field comes from sound(), which only queues a supplier, so the objects resolve only after
 * register(bus) has attached the register to the mod event bus and registration has run. voice()
 * then maps each of the four CourtActor values to its own voice event.
 */
package com.example.mymod.kingarmor.boss.court;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 金骸宫廷 · 自有音频。
 */
public final class CourtSounds {

    /**
     * Static fields initialise in source order, so this register must come before any field that
     * calls sound(); otherwise sound() would see null.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    /** 宫廷夜曲。 */
    public static final RegistryObject<SoundEvent> NIGHT =
            sound("ember_court.night");

    /** 对白声音：四位角色各一。 */
    public static final RegistryObject<SoundEvent> VOICE_KING =
            sound("ember_court.voice.king");
    public static final RegistryObject<SoundEvent> VOICE_JINJUN =
            sound("ember_court.voice.jinjun");
    public static final RegistryObject<SoundEvent> VOICE_YUESHEN =
            sound("ember_court.voice.yueshen");
    public static final RegistryObject<SoundEvent> VOICE_HUGUAN =
            sound("ember_court.voice.huguan");

    /** 翻页声。 */
    public static final RegistryObject<SoundEvent> PAGE =
            sound("ember_court.page");

    private CourtSounds() {
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /** 对应角色的声音。 */
    public static SoundEvent voice(CourtActor actor) {
        // Each branch calls get(), so this only works once registration has completed.
        return switch (actor) {
            case KING -> VOICE_KING.get();
            case JINJUN -> VOICE_JINJUN.get();
            case YUESHEN -> VOICE_YUESHEN.get();
            case HUGUAN -> VOICE_HUGUAN.get();
        };
    }

    /**
     * The same path is both the registry name and the event's location, e.g. "ember_court.page"
     * becomes fantasyweapons:ember_court.page.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUND_EVENTS.register(path,
                () -> SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", path)));
    }
}
