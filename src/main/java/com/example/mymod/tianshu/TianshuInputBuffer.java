/*
 * Buffers at most one boolean choice tied to a weapon UUID, accepted from window ticks before
 * ready, and released only up to two ticks past ready.
 */
package com.example.mymod.tianshu;

import java.util.UUID;

public final class TianshuInputBuffer {
    private Boolean right;
    private UUID weapon;
    private long readyAt;

    public boolean offer(long now,long ready,long window,boolean nextRight,UUID held) {
        // The first offer wins; later offers return true without replacing it.
        if(now<ready-window) return false; if(right==null) { right=nextRight; weapon=held; readyAt=ready; } return true;
    }
    public Boolean take(long now,UUID held) {
        // Clears even when the choice expires or the weapon changed.
        if(right==null||now<readyAt) return null; Boolean result=now<=readyAt+2L&&weapon.equals(held)?right:null; clear(); return result;
    }
    public void clear() { right=null; weapon=null; }
}
