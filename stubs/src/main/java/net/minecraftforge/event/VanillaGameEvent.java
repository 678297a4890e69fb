// Stand-in for Forge's VanillaGameEvent: just what this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A vanilla game event (vibration) at a position; the stand-in names the game event by its id path. */
@Cancelable
public class VanillaGameEvent extends Event {
    private final Level level;
    private final Entity cause;

    /**
     * The event and position are dropped; Forge keeps both.
     */
    public VanillaGameEvent(Level level, String vanillaEvent, Vec3 position, Entity cause) {
        this.level = level;
        this.cause = cause;
    }

    public Level getLevel() {
        return level;
    }

    public Entity getCause() {
        return cause;
    }
}
