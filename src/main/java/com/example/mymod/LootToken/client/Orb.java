package com.example.mymod.LootToken.client;

/** Index, position, depth and size of one orb drawn by the warp UI. */
record Orb(int index, float x, float y, float depth, float size) {}
