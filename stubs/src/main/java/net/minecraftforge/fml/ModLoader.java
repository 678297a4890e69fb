// Stand-in for Forge's ModLoader: the stand-in host's loader (scan, construct, subscribe, register, set up).
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.Bootstrap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ClientModLoader;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Finds the @Mod class and the @Mod.EventBusSubscriber classes in the directories and jars of java.class.path,
 * constructs the mod with the mod bus ready, registers the subscribers on the bus their annotation names (only those
 * for this dist), then fires registration, capabilities, attributes, common setup and, for a client, client setup
 * and the client registration events. The mod may be absent: then only the subscribers found are loaded.
 */
public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final List<String> HOST = List.of("net/minecraft/", "net/minecraftforge/", "com/mojang/",
            "org/spongepowered/", "standin/");
    private static boolean loaded;

    private ModLoader() {
    }

    public static synchronized void loadMods(Dist dist) {
        if (loaded) {
            return;
        }
        loaded = true;
        FMLEnvironment.dist = dist;
        Bootstrap.m_135870_();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        scanClassPath(mods, subscribers);
        // Mods and subscribers run in class-name order here, not in the dependency order Forge
        // sorts mods by.
        mods.sort(null);
        subscribers.sort(null);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (String name : mods) {
            Class<?> cls = load(name);
            if (cls == null || !cls.isAnnotationPresent(Mod.class)) {
                continue;
            }
            ModLoadingContext.get().activeModId = cls.getAnnotation(Mod.class).value();
            try {
                Constructor<?> ctor = cls.getDeclaredConstructor();
                ctor.setAccessible(true);
                ctor.newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + name + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + name + " can't be constructed", e);
            }
        }
        for (String name : subscribers) {
            Class<?> cls = load(name);
            Mod.EventBusSubscriber sub = cls == null ? null : cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(dist)) {
                try {
                    sub.bus().bus().register(cls);
                } catch (LinkageError e) {
                    System.err.println("[ModLoader] skipped " + name + ": " + e);
                }
            }
        }
        RegisterEvent.fireAll(modBus);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeCreationEvent(ForgeHooks.modifiableAttributes()));
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            ClientModLoader.postRegistrationEvents(modBus);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            System.err.println("[ModLoader] skipped " + name + ": " + e);
            return null;
        }
    }

    private static void scanClassPath(List<String> mods, List<String> subscribers) {
        List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        // A launcher that loads the game in a class loader of its own (as Maven's exec:java does) lists it there.
        if (ModLoader.class.getClassLoader() instanceof java.net.URLClassLoader loader) {
            for (java.net.URL url : loader.getURLs()) {
                entries.add(url.getPath());
            }
        }
        for (String entry : entries) {
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            String rel = path.relativize(f).toString().replace(File.separatorChar, '/');
                            if (rel.endsWith(".class") && !isHost(rel)) {
                                check(rel, Files.readAllBytes(f), mods, subscribers);
                            }
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (ZipFile zip = new ZipFile(path.toFile())) {
                        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                            ZipEntry ze = en.nextElement();
                            if (ze.getName().endsWith(".class") && !isHost(ze.getName())) {
                                try (InputStream in = zip.getInputStream(ze)) {
                                    check(ze.getName(), in.readAllBytes(), mods, subscribers);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("[ModLoader] can't scan " + entry + ": " + e);
            }
        }
    }

    private static boolean isHost(String rel) {
        return HOST.stream().anyMatch(rel::startsWith) || rel.endsWith("module-info.class");
    }

    private static void check(String rel, byte[] bytes, List<String> mods, List<String> subscribers) {
        String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Forge finds @Mod classes from the scan data of the mod files it discovers. Here any
        // class file on the class path whose bytes contain the descriptor text is a candidate, so
        // loadMods keeps only those classes where the annotation is really present.
        if (text.contains(MOD)) {
            mods.add(name);
        }
        if (text.contains(SUBSCRIBER)) {
            subscribers.add(name);
        }
    }
}
