// Stand-in for Minecraft's ResourceManager: just what this mod calls (files under assets/ or data/ on the classpath).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Serves resources from classpath folders and jars under one root folder, with no packs, reloading
 * or pack priority. When several classpath entries hold the same file, both a single lookup and a
 * listing keep the first one found.
 */
public interface ResourceManager extends ResourceProvider {
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);

    /** The files of every namespace under root/<ns>/<directory>/ on the classpath ("assets" for the client, "data" for the server). */
    static ResourceManager classpath(String root) {
        return new ResourceManager() {
            @Override
            public Optional<Resource> m_213713_(ResourceLocation id) {
                URL url = ResourceManager.class.getClassLoader().getResource(root + "/" + id.m_135827_() + "/" + id.m_135815_());
                return Optional.ofNullable(url).map(Resource::new);
            }

            @Override
            public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
                return list(root, directory, filter);
            }
        };
    }

    private static Map<ResourceLocation, Resource> list(String root, String directory, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
            try {
                Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources(root);
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        Path base = Paths.get(url.toURI());
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                add(found, filter, directory, base.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                            }
                        }
                    } else if (url.openConnection() instanceof JarURLConnection jar) {
                        try (JarFile file = jar.getJarFile()) {
                            for (JarEntry entry : java.util.Collections.list(file.entries())) {
                                if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                                    add(found, filter, directory, entry.getName().substring(root.length() + 1),
                                            new URL("jar:" + jar.getJarFileURL() + "!/" + entry.getName()));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Couldn't list " + root + "/*/" + directory, e);
            }
            return found;
    }

    private static void add(Map<ResourceLocation, Resource> found, Predicate<ResourceLocation> filter, String directory, String relative, URL url) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(directory + "/", slash + 1)) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        if (id != null && filter.test(id)) {
            found.putIfAbsent(id, new Resource(url));
        }
    }
}
