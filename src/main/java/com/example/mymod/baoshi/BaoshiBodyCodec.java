/*
 * Converts a body state to and from a compound tag. Encoding writes each field of one snapshot
 * under a fixed key, and nests the original body only when one is held. Decoding checks every
 * key's tag type first, then hands the rebuilt snapshot to BaoshiBodyState.restore, which enforces
 * the rules between fields. A missing or wrongly typed field, an unknown phase name or an
 * inconsistent combination fails with IllegalArgumentException, never with a partial state.
 */
package com.example.mymod.baoshi;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class BaoshiBodyCodec {
    private BaoshiBodyCodec() {}

    public static CompoundTag encode(BaoshiBodyState state) {
        CompoundTag tag = new CompoundTag();
        write(state, tag);
        return tag;
    }

    /**
     * Fills a tag the caller supplies rather than a new one. Every value comes from a single
     * snapshot, so the written fields always describe the same moment.
     */
    static void write(BaoshiBodyState state, CompoundTag tag) {
        BaoshiBodyState.Snapshot snapshot = state.snapshot();
        tag.m_128405_("version", snapshot.version());
        // The phase is stored by its enum constant name, so renaming a Phase constant makes older
        // saves fail in valueOf during decode.
        tag.m_128359_("phase", snapshot.phase().name());
        tag.m_128405_("bao", snapshot.bao());
        tag.m_128405_("passive_remainder", snapshot.passiveRemainder());
        tag.m_128350_("form_health", snapshot.formHealth());
        tag.m_128350_("lethal_damage", snapshot.lethalDamage());
        tag.m_128379_("retaliation_claimed", snapshot.retaliationClaimed());
        if (snapshot.original() != null) {
            var original = snapshot.original();
            CompoundTag child = tag.m_128469_("original");
            child.m_128350_("health", original.health());
            child.m_128350_("maximum", original.maxHealth());
            child.m_128405_("food", original.food());
            child.m_128350_("saturation", original.saturation());
            child.m_128350_("exhaustion", original.exhaustion());
            tag.m_128365_("original", child);
        } else {
            tag.m_128473_("original");
        }
    }

    public static BaoshiBodyState decode(CompoundTag tag) {
        require(tag, "version", Tag.TAG_INT);
        require(tag, "phase", Tag.TAG_STRING);
        require(tag, "bao", Tag.TAG_INT);
        require(tag, "passive_remainder", Tag.TAG_INT);
        require(tag, "form_health", Tag.TAG_FLOAT);
        require(tag, "lethal_damage", Tag.TAG_FLOAT);
        require(tag, "retaliation_claimed", Tag.TAG_BYTE);
        BaoshiBodyState.OriginalBody original = null;
        // The nested body is optional. Its absence decodes to null, which restore accepts only for
        // the ORIGINAL phase; any present child must carry all five typed fields.
        if (tag.m_128441_("original")) {
            require(tag, "original", Tag.TAG_COMPOUND);
            CompoundTag child = tag.m_128469_("original");
            require(child, "health", Tag.TAG_FLOAT);
            require(child, "maximum", Tag.TAG_FLOAT);
            require(child, "food", Tag.TAG_INT);
            require(child, "saturation", Tag.TAG_FLOAT);
            require(child, "exhaustion", Tag.TAG_FLOAT);
            original = new BaoshiBodyState.OriginalBody(
                    child.m_128457_("health"), child.m_128457_("maximum"),
                    child.m_128451_("food"), child.m_128457_("saturation"),
                    child.m_128457_("exhaustion"));
        }
        // Argument order follows the Snapshot record, where original sits between formHealth and
        // lethalDamage, not the order used in write.
        return BaoshiBodyState.restore(new BaoshiBodyState.Snapshot(
                tag.m_128451_("version"),
                BaoshiBodyState.Phase.valueOf(tag.m_128461_("phase")),
                tag.m_128451_("bao"), tag.m_128451_("passive_remainder"),
                tag.m_128457_("form_health"), original,
                tag.m_128457_("lethal_damage"), tag.m_128471_("retaliation_claimed")));
    }

    /**
     * The exception names the offending key, so a bad save reports which field failed the expected
     * tag type.
     */
    private static void require(CompoundTag tag, String key, int type) {
        if (!tag.m_128425_(key, type)) throw new IllegalArgumentException("Invalid body field: " + key);
    }
}
