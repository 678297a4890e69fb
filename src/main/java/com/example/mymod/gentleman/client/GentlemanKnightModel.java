package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Gentleman Knight's model, built from a loaded rig together with its named keyframe
 * animations and its per-look bones.
 */
public final class GentlemanKnightModel extends HierarchicalModel<GentlemanKnightEntity> {

    private final ModelPart root;
    private final ModelPart head;
    private final Map<String, AnimationDefinition> animations;

    private final List<LookPart> lookParts = new ArrayList<>();

    private record LookPart(ModelPart part, GentlemanKnightEntity.Look look) {}

    public GentlemanKnightModel(RigLoader.Rig rig) {
        super(RenderType::m_110452_);
        this.root = rig.layer().m_171564_();
        this.animations = rig.animations();
        this.head = child("head").orElseThrow();
        // An unknown look name throws at construction; a missing bone is skipped quietly.
        rig.looks().forEach((bone, look) -> child(bone).ifPresent(part ->
                lookParts.add(new LookPart(part, GentlemanKnightEntity.Look.valueOf(look.toUpperCase(Locale.ROOT))))));
    }

    private Optional<ModelPart> child(String name) {
        return root.m_171331_().filter(p -> p.m_233562_(name)).findFirst().map(p -> p.m_171324_(name));
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(GentlemanKnightEntity knight, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Resets every bone first, because the animations below add onto the current pose.
        root.m_171331_().forEach(ModelPart::m_233569_);

        GentlemanKnightEntity.Look look = knight.look();
        for (LookPart lookPart : lookParts) {
            // Only the bones tagged with the current look stay visible.
            lookPart.part().f_104207_ = lookPart.look() == look;
        }

        GentlemanKnightEntity.Stance stance = knight.stance();
        // The fraction of a tick since the last tick, used to interpolate the move and stance
        // clocks.
        float partial = ageInTicks - knight.f_19797_;

        // A running court sequence overrides any move while standing.
        if (knight.courtRunning() && stance == GentlemanKnightEntity.Stance.STAND) {
            court(knight, partial);
            return;
        }

        KnightMove move = knight.move();
        AnimationDefinition strike = stance == GentlemanKnightEntity.Stance.STAND && move != KnightMove.NONE
                ? animations.get(move.animation) : null;

        if (strike != null) {
            // A move is timed from its own start.
            KeyframeAnimations.m_232319_(this, strike,
                    (long) (knight.moveSeconds(partial) * 1000.0F), 1.0F, ANIMATION_VECTOR_CACHE);
            return;
        }

        // While riding, the "ride" clip plays on the entity's age instead of the stance clock.
        AnimationDefinition flying = animations.get(
                knight.m_20159_() ? "ride" : stance.animation);
        // With no ride clip, riding falls through to the stance clip below.
        if (knight.m_20159_() && flying != null) {
            KeyframeAnimations.m_232319_(this, flying,
                    (long) (ageInTicks * 50.0F), 1.0F, ANIMATION_VECTOR_CACHE);
            return;
        }

        if (flying != null) {
            long elapsed = (long) (knight.stanceSeconds(partial) * 1000.0F);
            KeyframeAnimations.m_232319_(this, flying, elapsed, 1.0F, ANIMATION_VECTOR_CACHE);
        }

        // Walking and head look are layered on top of the standing pose.
        if (stance == GentlemanKnightEntity.Stance.STAND) {
            AnimationDefinition walk = animations.get("walk");
            if (walk != null) {
                m_267799_(walk, limbSwing, limbSwingAmount, 2.0F, 2.2F);
            }
            // Clamped to ±40° of yaw and ±25° of pitch, then turned from degrees into radians.
            head.f_104204_ += Mth.m_14036_(netHeadYaw, -40.0F, 40.0F) * 0.017453292F;
            head.f_104203_ += Mth.m_14036_(headPitch, -25.0F, 25.0F) * 0.017453292F;
        }
    }

    /**
     * Picks the clip for the current tick of the court sequence: the opening leap, a coil and a
     * swing for each sweep, a stand once the sweeps end, then the leap out.
     */
    private void court(GentlemanKnightEntity knight, float partial) {
        float t = knight.courtTicks(partial);
        int arc = knight.courtCount();

        String clip;
        float seconds;

        // Before tick 24 the opening leap always plays, whatever the sweep count.
        if (t < CourtSweep.LEAP_TICKS) {
            clip = "court_leap";
            seconds = t / 20.0F;
        } else if (CourtSweep.windupAt(t, arc) >= 0) {
            int index = CourtSweep.windupAt(t, arc);
            clip = "court_coil";
            // The coil starts 16 ticks before its sweep.
            seconds = (t - (CourtSweep.sweepStart(index) - CourtSweep.TELEGRAPH)) / 20.0F;
        } else if (CourtSweep.sweepAt(t, arc) >= 0) {
            int index = CourtSweep.sweepAt(t, arc);
            clip = "court_swing";
            seconds = (t - CourtSweep.sweepStart(index)) / 20.0F;
        } else if (arc > 0 && t >= CourtSweep.sweepsEnd(arc) + CourtSweep.RECOVER) {
            // Leaving the court: the leap again, played faster.
            clip = "court_leap";
            seconds = (t - CourtSweep.sweepsEnd(arc) - CourtSweep.RECOVER) / 20.0F * 1.2F;
        } else if (arc > 0 && t >= CourtSweep.sweepsEnd(arc)) {
            clip = "stand";
            seconds = (t - CourtSweep.sweepsEnd(arc)) / 20.0F;
        } else {
            clip = "court_twirl";
            seconds = t / 20.0F;
        }

        AnimationDefinition animation = animations.get(clip);
        if (animation != null) {
            KeyframeAnimations.m_232319_(this, animation, (long) (seconds * 1000.0F),
                    1.0F, ANIMATION_VECTOR_CACHE);
        }
    }

    // =====================================================================
    // Attachment to the rig.
    // =====================================================================

    /**
     * Moves the pose stack through the root, waist, torso, right arm and lance bones, then along
     * the lance to its tip.
     */
    public void lanceTip(PoseStack poseStack) {
        root.m_104299_(poseStack);
        ModelPart part = root;
        for (String name : new String[] {"waist", "torso", "right_arm", "lance"}) {
            part = part.m_171324_(name);
            part.m_104299_(poseStack);
        }
        // Moves from the lance bone to its tip, in model units.
        poseStack.m_252880_(0.0f, -2.40625F, 0.0f);
    }

    /**
     * Copies this model's current pose onto the matching bones of another model.
     */
    public void copyPoseTo(HierarchicalModel<?> target) {
        copy(root, target.m_142109_());
    }

    private static void copy(ModelPart from, ModelPart to) {
        to.m_104315_(from);
        for (String name : childNames(to)) {
            // Only bones present on both models are copied; the rest of the target keeps its pose.
            if (from.m_233562_(name)) {
                copy(from.m_171324_(name), to.m_171324_(name));
            }
        }
    }

    /** The known bone names present on the part, since {@code ModelPart} offers no child enumeration. */
    private static List<String> childNames(ModelPart part) {
        List<String> names = new ArrayList<>();
        // Only names in BONES are followed, so any other nested bone is never copied.
        for (String candidate : BONES) {
            if (part.m_233562_(candidate)) {
                names.add(candidate);
            }
        }
        return names;
    }

    private static final String[] BONES = {
            "waist", "torso", "right_arm", "left_arm",
            "right_thigh", "right_shin", "left_thigh", "left_shin"};

    /**
     * Shared scratch vector; it is only safe on the single render thread.
     */
    private static final Vector3f ANIMATION_VECTOR_CACHE = new Vector3f();
}
