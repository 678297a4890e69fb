package com.example.mymod.codex.client.tome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * One frame's hit regions of the tome. Regions are collected while painting and frozen at
 * the end of the frame; clicks and hovers resolve against the last frozen set, tested in
 * reverse order because the newest region paints on top.
 */
final class TomeHits {

    /**
     * The bounds are half-open: x0 and y0 lie inside the region, x1 and y1 do not, so regions that
     * share an edge never both claim a point.
     */
    record Region(String id, float x0, float y0, float x1, float y1, Runnable action,
                  List<Component> tooltip, ItemStack stack) {
        boolean contains(float x, float y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private final Map<String, Float> hover = new HashMap<>();
    private List<Region> building = new ArrayList<>();
    private List<Region> last = List.of();
    private String hotId;
    /**
     * The starting position lies far off-screen, so nothing counts as hovered until begin supplies
     * a real position.
     */
    private float mouseX = -10000;
    private float mouseY = -10000;
    private long lastMillis = Util.m_137550_();
    private float frameSeconds;

    /** When false, no regions are recorded and clicks and hovers resolve to nothing. */
    boolean enabled = true;

    void begin(float mouseX, float mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        long now = Util.m_137550_();
        // The frame time is clamped to 0..0.1 s so a long pause cannot jump hover easing straight
        // to its end, and a clock that runs backwards cannot reverse it.
        frameSeconds = Mth.m_14036_((now - lastMillis) / 1000.0f, 0, 0.1f);
        lastMillis = now;
        hotId = null;
        if (enabled) {
            // The hot id is taken from the previous frame's frozen regions, since this frame's
            // regions have not been added yet.
            for (int i = last.size() - 1; i >= 0; i--) {
                if (last.get(i).contains(mouseX, mouseY)) {
                    hotId = last.get(i).id();
                    break;
                }
            }
        }
        building = new ArrayList<>();
    }

    /** Freezes this frame's map as the one clicks are resolved against. */
    void end() {
        // While disabled, an empty list is frozen, so stale regions cannot be clicked once the map
        // is enabled again.
        last = enabled ? building : List.of();
    }

    /** Drops all regions and hover state. */
    void reset() {
        last = List.of();
        building = new ArrayList<>();
        hover.clear();
        hotId = null;
    }

    void add(String id, float x0, float y0, float x1, float y1, Runnable action) {
        add(id, x0, y0, x1, y1, action, List.of(), ItemStack.f_41583_);
    }

    void add(String id, float x0, float y0, float x1, float y1, Runnable action, List<Component> tooltip) {
        add(id, x0, y0, x1, y1, action, tooltip, ItemStack.f_41583_);
    }

    void add(String id, float x0, float y0, float x1, float y1, Runnable action,
             List<Component> tooltip, ItemStack stack) {
        if (!enabled) {
            return;
        }
        building.add(new Region(id, x0, y0, x1, y1, action, tooltip, stack));
    }

    /** A region that swallows clicks without doing anything. */
    void block(String id, float x0, float y0, float x1, float y1) {
        add(id, x0, y0, x1, y1, () -> {});
    }

    boolean hot(String id) {
        return id.equals(hotId);
    }

    /** A 0..1 intensity for {@code id}, eased over about an eighth of a second per state change. */
    float hover(String id) {
        float target = hot(id) ? 1 : 0;
        float current = hover.getOrDefault(id, 0f);
        // At 8 units a second, a full 0 to 1 change takes 0.125 s; at 60 fps each step is about
        // 0.13.
        float step = frameSeconds * 8;
        current = current < target ? Math.min(target, current + step) : Math.max(target, current - step);
        // Ids that stop being queried keep their last value until reset.
        hover.put(id, current);
        return current;
    }

    boolean click(float x, float y) {
        if (!enabled) {
            return false;
        }
        // Only the topmost matching region runs, so a block region added later swallows clicks
        // meant for regions beneath it.
        for (int i = last.size() - 1; i >= 0; i--) {
            Region region = last.get(i);
            if (region.contains(x, y)) {
                region.action().run();
                return true;
            }
        }
        return false;
    }

    /** The topmost region at the cursor's last reported position, or null. */
    Region hovered() {
        if (!enabled) {
            return null;
        }
        for (int i = last.size() - 1; i >= 0; i--) {
            if (last.get(i).contains(mouseX, mouseY)) {
                return last.get(i);
            }
        }
        return null;
    }

    float mouseX() {
        return mouseX;
    }

    float mouseY() {
        return mouseY;
    }

    boolean inside(float x0, float y0, float x1, float y1) {
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }
}
