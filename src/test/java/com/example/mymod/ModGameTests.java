package com.example.mymod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.example.mymod.baoshi.BaoshiGameTests;
import com.example.mymod.combat.EngineeringGameTests;
import com.example.mymod.gentleman.GentlemanGameTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * The mod's own @GameTest methods, run on the stand-in host as its game-test server runs them. BaoshiGameTests'
 * vanillaHooks checks what the Baoshi @Inject mixins do to the game's own methods; nothing applies mixins on the
 * stand-in, so it is left out.
 */
class ModGameTests {
    @TestFactory
    Stream<DynamicTest> gameTests() {
        MinecraftServer server = TestHost.server();
        return Stream.of(EngineeringGameTests.class, BaoshiGameTests.class, GentlemanGameTests.class)
                .flatMap(holder -> Arrays.stream(holder.getDeclaredMethods()))
                .filter(method -> method.isAnnotationPresent(GameTest.class))
                .filter(method -> !name(method).equals("BaoshiGameTests.vanillaHooks"))
                .map(method -> DynamicTest.dynamicTest(name(method), () -> {
                    // The failure is returned, not thrown, so the clean-up below still runs for a
                    // failing test and the next test starts without its entities.
                    Throwable failure = GameTestInfo.runStandIn(method, server);
                    // As the game-test server clears a test's area afterwards, nothing a test spawned stays.
                    for (ServerLevel level : server.m_129785_()) {
                        // The entities are copied into a list first, so the level's own collection
                        // is not walked while entities leave it.
                        List<Entity> spawned = new ArrayList<>();
                        level.m_8583_().forEach(spawned::add);
                        // Players are kept because the host's player is shared by every test.
                        spawned.stream().filter(entity -> !(entity instanceof Player)).forEach(Entity::m_146870_);
                    }
                    if (failure != null) {
                        throw failure;
                    }
                }));
    }

    /**
     * Renaming a holder class or vanillaHooks changes this name and lets the excluded test back
     * in.
     */
    private static String name(Method method) {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }
}
