// Stand-in for Brigadier's Message: just what this mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
