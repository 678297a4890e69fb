/*
 * Tags damage with a source id in one of two ways: per thread, through a stack of open scopes, or
 * per entity, through a string in its persistent data. push() adds a player/source pair and
 * returns a Scope whose close() pops the top entry, so the scope belongs in try-with-resources
 * around the code that deals damage.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class TrainingDamageContext {
       private static final String ENTITY_SOURCE_KEY = "fantasyweapons:training_damage_source";
       /**
        * push adds at the head, so iteration in current() starts with the newest scope.
        */
       private static final ThreadLocal<Deque<Source>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

       private TrainingDamageContext() {
       }

       public static Scope push(ServerPlayer player, String sourceId) {
              ACTIVE.get().push(new Source(player.m_20148_(), sourceId));
              return new Scope();
       }

       /**
        * Returns the innermost open source for this player, or an empty string when none matches;
        * nested scopes for the same player shadow outer ones.
        */
       public static String current(UUID playerId) {
              for (Source source : ACTIVE.get()) {
                     if (source.playerId.equals(playerId)) {
                            return source.sourceId;
                     }
              }
              return "";
       }

       public static void markEntity(Entity entity, String sourceId) {
              // A null entity or blank id returns early, so an existing mark is never overwritten
              // with nothing.
              if (entity == null || sourceId == null || sourceId.isBlank()) {
                     return;
              }
              entity.getPersistentData().m_128359_(ENTITY_SOURCE_KEY, sourceId);
       }

       public static String markedEntitySource(Entity entity) {
              if (entity == null) {
                     return "";
              }
              return entity.getPersistentData().m_128461_(ENTITY_SOURCE_KEY);
       }

       public static final class Scope implements AutoCloseable {
              private boolean closed;

              @Override
              public void close() {
                     // A second close() does nothing, so one scope can never pop two entries.
                     if (closed) {
                            return;
                     }
                     closed = true;
                     Deque<Source> sources = ACTIVE.get();
                     if (!sources.isEmpty()) {
                            sources.pop();
                     }
                     // Drop the thread-local once no scope is open any more
                     if (sources.isEmpty()) {
                            ACTIVE.remove();
                     }
              }
       }

       private record Source(UUID playerId, String sourceId) {
       }
}
