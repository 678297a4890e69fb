// Stand-in for Minecraft's ContextAwarePredicate: just what this mod calls (the stand-in reads no player predicates).
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
    public static final ContextAwarePredicate f_285567_ = new ContextAwarePredicate();
}
