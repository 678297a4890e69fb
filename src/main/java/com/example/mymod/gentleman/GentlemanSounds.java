/*
 * Registers nine sound events under the "fantasyweapons" namespace through one deferred register.
 * Each constant is a handle created when the class loads by calling sound(), which only queues an
 * entry. The entries are added to the game registry only after register(bus) has attached
 * SOUND_EVENTS to an event bus.
 */
package com.example.mymod.gentleman;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sound events for the Gentleman encounter. */
public final class GentlemanSounds {

    /**
     * This namespace must stay equal to the one sound() puts in each ResourceLocation, or entries
     * and their ids would disagree.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fantasyweapons");

    public static final RegistryObject<SoundEvent> MUSIC_PRAYER =
        sound("gentleman.music.prayer");
    public static final RegistryObject<SoundEvent> MUSIC_PRAYER_NIGHT =
        sound("gentleman.music.prayer_night");
    public static final RegistryObject<SoundEvent> MUSIC_ANSWER =
        sound("gentleman.music.answer");
    public static final RegistryObject<SoundEvent> MUSIC_DUEL =
        sound("gentleman.music.duel");
    public static final RegistryObject<SoundEvent> COURT_WINDUP =
        sound("gentleman.court_windup");
    public static final RegistryObject<SoundEvent> COURT_SWING =
        sound("gentleman.court_swing");
    public static final RegistryObject<SoundEvent> BLESS =
        sound("gentleman.bless");
    public static final RegistryObject<SoundEvent> PRAYER_BELL =
        sound("gentleman.prayer_bell");
    public static final RegistryObject<SoundEvent> HEARTBEAT =
        sound("gentleman.heartbeat");

    private GentlemanSounds() {
    }

    /**
     * Call this once, with the mod event bus, during setup; until then none of the handles above
     * can be resolved.
     */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

    /**
     * The registry name and the location path are the same string, so "gentleman.bless" gets the
     * id fantasyweapons:gentleman.bless; the supplier runs only when the registry fires.
     */
    private static RegistryObject<SoundEvent> sound(String path) {
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(
            new ResourceLocation("fantasyweapons", path)));
    }
}
