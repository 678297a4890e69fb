package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * The members of the court who can speak: the king and the three legion leaders.
 */
public enum CourtActor {
    KING("king", null, 0xE3B45A, 0.78f),
    JINJUN("jinjun", OldKingdomLegionKind.JINJUN, 0xD9674A, 0.90f),
    YUESHEN("yueshen", OldKingdomLegionKind.YUESHEN, 0xA9C3E6, 1.12f),
    HUGUAN("huguan", OldKingdomLegionKind.HUGUAN, 0xC39AE8, 1.20f);

    /** Stable id, used in translation keys and conditions. */
    public final String id;
    /** Null for the king, who answers to no legion. */
    @Nullable public final OldKingdomLegionKind kind;
    /** Colour associated with this actor. */
    public final int color;
    /** Voice pitch of this actor. */
    public final float voice;

    CourtActor(String id, @Nullable OldKingdomLegionKind kind, int color, float voice) {
        this.id = id;
        this.kind = kind;
        this.color = color;
        this.voice = voice;
    }

    /** Full translated name. */
    public Component displayName() {
        // The king's name key uses "new_king" rather than his id, so the king has no short-name
        // key and reuses the full name.
        return Component.m_237115_("dialogue.fantasyweapons." + (this == KING ? "new_king" : id) + ".name");
    }

    /** Short name, used when listing the legions in order. */
    public Component shortName() {
        return this == KING ? displayName() : Component.m_237115_("court.fantasyweapons.short." + id);
    }

    /**
     * Linear scan over the four actors; an unknown or differently cased id gives an empty result.
     */
    public static Optional<CourtActor> byId(String id) {
        for (CourtActor actor : values()) if (actor.id.equals(id)) return Optional.of(actor);
        return Optional.empty();
    }

    /**
     * The switch must cover every legion kind; adding a kind without a matching actor stops this
     * from compiling.
     */
    public static CourtActor of(OldKingdomLegionKind kind) {
        return switch (kind) {
            case JINJUN -> JINJUN;
            case YUESHEN -> YUESHEN;
            case HUGUAN -> HUGUAN;
        };
    }
}
