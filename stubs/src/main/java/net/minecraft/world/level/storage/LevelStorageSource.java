// Stand-in for Minecraft's LevelStorageSource: just what this mod calls (world folders under a saves directory).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public boolean m_78255_(String levelId) { return Files.isDirectory(baseDir.resolve(levelId)); }

    public LevelStorageAccess m_78260_(String levelId) throws IOException {
        // No session lock is taken here; vanilla locks the world folder and fails if it is already
        // in use.
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public void m_78311_() throws IOException {
            if (!Files.exists(levelDirectory)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(levelDirectory)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }

        @Override
        public void close() throws IOException {
        }
    }
}
