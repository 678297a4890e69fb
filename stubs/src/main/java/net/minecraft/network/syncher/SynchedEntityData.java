// Stand-in for Minecraft's SynchedEntityData: just what this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** Ids follow on from the nearest superclass that defined any, as in the game. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(type)) {
            id = ID_POOL.get(type) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) {
                    parent = ID_POOL.get(c) + 1;
                    break;
                }
            }
            id = parent;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_POOL.put(type, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
        items.put(key.id(), new DataItem<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null) throw new NullPointerException("Unknown data item id " + key.id() + " for " + entity.getClass().getName());
        return item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        DataItem<T> item = item(key);
        // Unlike the game, a change is not marked dirty, so nothing is queued to be sent to
        // clients; only the entity's hook runs.
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            entity.m_7350_(key);
        }
    }

    private static final class DataItem<T> {
        T value;

        /**
         * The accessor is ignored here; the game's item keeps it.
         */
        DataItem(EntityDataAccessor<T> accessor, T value) { this.value = value; }
    }
}
