// Stand-in for Mojang's VertexSorting: just what this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = new VertexSorting() {
    };
}
