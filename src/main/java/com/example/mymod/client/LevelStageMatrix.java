package com.example.mymod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/** Translation between the level-stage pose and the current model-view matrix. */
public final class LevelStageMatrix {

    private LevelStageMatrix() {
    }

    /** Rebases the level pose onto the current model-view matrix. */
    public static Matrix4f forStage(PoseStack levelPose) {
        // Reads the global model-view matrix, so the result depends on the render state at the
        // time of the call.
        return cameraRelative(RenderSystem.getModelViewMatrix(), levelPose.m_85850_().m_252922_());
    }

    /** Returns the inverse of the model-view matrix multiplied by the level pose. */
    public static Matrix4f cameraRelative(Matrix4f modelViewAtStage, Matrix4f levelPose) {
        // The model-view matrix is copied before it is inverted, so neither input is modified. The
        // result maps level-pose space into camera space without the stage's model-view applied
        // twice.
        return new Matrix4f(modelViewAtStage).invert().mul(levelPose);
    }
}
