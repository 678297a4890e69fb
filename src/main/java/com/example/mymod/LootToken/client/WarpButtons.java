package com.example.mymod.LootToken.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The warp GUI's hit regions plus the hover amounts derived from them.
 *
 *  <p>Each frame the widgets rebuild their regions with {@link #begin} ... {@link #add} ... {@link #end},
 *  and {@link #end} promotes them to the set that hovering and clicks are resolved against.
 *
 *  <p>Regions added later are treated as covering the earlier ones ({@link #click} resolves topmost
 *  first). */
public final class WarpButtons {
    /** A clickable area in GUI coordinates. Its runnable fires on click. */
    public record Region(String id, float x0, float y0, float x1, float y1, Runnable action,
            List<Component> tooltip) {
        boolean contains(float mx, float my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }

    /**
     * Regions hits and hover are resolved against; replaced wholesale by end(), so a frame that
     * never calls end() keeps the previous frame's regions live.
     */
    private List<Region> last = List.of();
    private List<Region> building = new ArrayList<>();
    private final Map<String, Float> hover = new HashMap<>();

    private String hotId;
    /**
     * Starts far off-canvas so nothing counts as hovered before the first begin().
     */
    private float mouseX = -10000, mouseY = -10000;
    private long lastMillis = Util.m_137550_();
    private float frameSeconds;

    /** Start collecting this frame's regions and pick the topmost region of the previous frame under the
     *  cursor as the hot region. */
    public void begin(float mx, float my) {
        mouseX = mx;
        mouseY = my;
        long now = Util.m_137550_();
        // Frame time capped at 0.1 s, so after a stall hover animations advance at most one step
        // of 0.9 instead of jumping.
        frameSeconds = Mth.m_14036_((now - lastMillis) / 1000f, 0f, 0.1f);
        lastMillis = now;
        hotId = null;
        // Walks backwards because later regions cover earlier ones; the hot region comes from last
        // frame's list, one frame behind the drawing.
        for (int i = last.size() - 1; i >= 0; i--) {
            if (last.get(i).contains(mx, my)) {
                hotId = last.get(i).id();
                break;
            }
        }
        // A fresh list rather than clear(), since end() hands this same list over to last.
        building = new ArrayList<>();
    }

    public void end() {
        // Promotes this frame's regions; until this runs, clicks and hover still see the previous
        // frame.
        last = building;
    }

    public void reset() {
        last = List.of();
        building = new ArrayList<>();
        // Dropping hover amounts makes every region start again from 0 on the next open.
        hover.clear();
        hotId = null;
    }

    public Region add(String id, float x0, float y0, float x1, float y1, Runnable action) {
        return add(id, x0, y0, x1, y1, action, List.of());
    }

    public Region add(String id, float x0, float y0, float x1, float y1, Runnable action, List<Component> tooltip) {
        Region r = new Region(id, x0, y0, x1, y1, action, tooltip);
        building.add(r);
        return r;
    }

    /** A region with no action still needs registering, so the topmost-first hit test stops at it. */
    public void block(String id, float x0, float y0, float x1, float y1) {
        // The empty action still makes click() return true, so a blocked area swallows clicks
        // aimed at regions beneath it.
        add(id, x0, y0, x1, y1, () -> { });
    }

    public boolean hot(String id) {
        return id.equals(hotId);
    }

    /** Hover amount 0..1 for {@code id}, moving linearly toward 1 while it is hot and toward 0 otherwise. */
    public float hover(String id) {
        float target = hot(id) ? 1f : 0f;
        float v = hover.getOrDefault(id, 0f);
        // At 9 per second a full 0 to 1 fade takes about 0.11 s; at a capped 0.1 s frame the step
        // is 0.9.
        float step = frameSeconds * 9f;
        v = v < target ? Math.min(target, v + step) : Math.max(target, v - step);
        // Entries are kept per id and never pruned except by reset().
        hover.put(id, v);
        return v;
    }

    /** Fire the topmost region at a converted cursor coordinate. Returns whether anything was hit. */
    public boolean click(float gx, float gy) {
        // Only the topmost containing region fires; at most one action runs per click.
        for (int i = last.size() - 1; i >= 0; i--) {
            Region r = last.get(i);
            if (r.contains(gx, gy)) {
                r.action().run();
                return true;
            }
        }
        return false;
    }

    public Region hovered() {
        for (int i = last.size() - 1; i >= 0; i--) {
            if (last.get(i).contains(mouseX, mouseY)) return last.get(i);
        }
        return null;
    }
}
