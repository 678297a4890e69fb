/*
 * Holds the fixed list of boss legends that the codex book shows, and draws the small skill glyphs
 * used on its pages. Each Legend bundles colours, sizes, a puppet factory that builds a living
 * entity for a Level, the arms it wields and its skills. Every label is a lang key built from the
 * legend id by key(), so the translation file must follow the
 * "codex.fantasyweapons.legend.<id>.<part>" pattern for each arm and skill key listed here. ALL
 * fixes the order of the book, and get() finds a legend by id. glyph() only draws: it scales every
 * shape from a centre and a radius, and RIDE and DUEL call it again to reuse HORSESHOE and ROSE.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Codex data for the legends: each boss's puppet, arms, skills and page style, plus the
 * drawings of the skill glyphs.
 */
final class Legends {

    /** Skills shown on one spread. */
    static final int SKILLS_PER_SPREAD = 4;

    /**
     * A skill: its glyph, whether it is an ultimate, and an optional translation key of a
     * line the hero speaks.
     */
    record Skill(String key, Glyph glyph, boolean ultimate, @Nullable String quote) {

        /**
         * Shorthand for a skill with no spoken line, so quote is null and readers of quote() must
         * handle that case.
         */
        Skill(final String key, final Glyph glyph, final boolean ultimate) {
            this(key, glyph, ultimate, null);
        }
    }

    /**
     * Something a legend wields: an item, a part of the puppet's model (given as a path of
     * model parts), or a mount shown as its own model.
     */
    record Arm(String key, ArmKind kind, @Nullable Supplier<Item> item, @Nullable Glyph glyph,
               @Nullable Function<Level, LivingEntity> model, float modelHeight,
               @Nullable List<String> part) {

        /**
         * Builds a carried item arm: only the item supplier is set, and glyph, model and part are
         * null with modelHeight 0. The lambdas passed in defer each registry .get() until stack()
         * or armName() runs, rather than calling it when the legend constants are built.
         */
        static Arm item(final String key, final Supplier<Item> item) {
            return new Arm(key, ArmKind.WEAPON, item, null, null, 0.0F, null);
        }

        /**
         * Builds a weapon arm drawn as a glyph and named by a path of model parts, root first.
         * GENTLEMAN's lance is written with the full constructor but holds the same fields this
         * would produce.
         */
        static Arm part(final String key, final Glyph glyph, final List<String> path) {
            return new Arm(key, ArmKind.WEAPON, null, glyph, null, 0.0F, path);
        }

        /**
         * Builds a mount arm that brings its own entity factory and height, for example 3.1F for
         * the steed; item, glyph and part stay null.
         */
        static Arm mount(final String key, final Function<Level, LivingEntity> model, final float modelHeight) {
            return new Arm(key, ArmKind.MOUNT, null, null, model, modelHeight, null);
        }

        /**
         * Makes a fresh stack on every call. Part and mount arms have no item supplier, so they
         * get ItemStack.f_41583_ instead.
         */
        ItemStack stack() {
            return this.item == null ? ItemStack.f_41583_ : new ItemStack(this.item.get());
        }
    }

    /** Whether an arm is carried or ridden. */
    enum ArmKind {WEAPON, MOUNT}

    /** The page stock a legend is printed on. */
    enum Paper {PLAIN, ASHES, ROSE}

    /**
     * ink, ember and hand hold three-byte colour values, grouped by underscores as in 0xF0_A4_57.
     * puppet may return null (see knight and steed). Every text accessor below derives its key
     * from id through key().
     */
    record Legend(String id, String advancement, int ink, int ember, float height, float head,
                  String quote, Function<Level, LivingEntity> puppet, List<Arm> arms,
                  List<Skill> skills, int chapters, Paper paper, int hand) {

        Component name() {
            // Resolves "<prefix>.<id>.name" through key() and wraps it with m_237115_.
            return Component.m_237115_(this.key("name"));
        }

        Component epithet() {
            // Same pattern as name(), with the part "epithet".
            return Component.m_237115_(this.key("epithet"));
        }

        String key(final String part) {
            // For example, id "gentleman" and part "skill.ride.tag" give
            // "codex.fantasyweapons.legend.gentleman.skill.ride.tag".
            return "codex.fantasyweapons.legend." + this.id + "." + part;
        }

        /** The item's own name where there is one, otherwise the legend's lang key. */
        Component armName(final Arm arm) {
            // An item arm is named by the item's own m_5524_ key, calling the supplier each time.
            // Other arms use the legend key, for example
            // "codex.fantasyweapons.legend.gentleman.arm.lance.name".
            return arm.item == null ? Component.m_237115_(this.key("arm." + arm.key + ".name"))
                    : Component.m_237115_(arm.item.get().m_5524_());
        }

        /**
         * Unlike armName, the role always comes from the legend's keys, even for item arms, so
         * each of NEW_KING's five items also needs an "arm.<key>.role" entry.
         */
        Component armRole(final Arm arm) {
            return Component.m_237115_(this.key("arm." + arm.key + ".role"));
        }

        /**
         * Name, tag and description keys share the prefix "skill.<key>." and differ only in their
         * last part.
         */
        Component skillName(final Skill skill) {
            return Component.m_237115_(this.key("skill." + skill.key + ".name"));
        }

        Component skillTag(final Skill skill) {
            return Component.m_237115_(this.key("skill." + skill.key + ".tag"));
        }

        Component skillText(final Skill skill) {
            return Component.m_237115_(this.key("skill." + skill.key + ".desc"));
        }

        /** Number of spreads needed to show every skill. */
        int skillSpreads() {
            // Ceiling division by SKILLS_PER_SPREAD: NEW_KING's 12 skills give (12+3)/4 = 3
            // spreads, and GENTLEMAN's 11 give 14/4 = 3, with the last spread holding three
            // skills. An empty skill list gives 0.
            return (this.skills.size() + SKILLS_PER_SPREAD - 1) / SKILLS_PER_SPREAD;
        }
    }

    /** The New King boss. */
    static final Legend NEW_KING = new Legend(
            "new_king",
            "fantasyweapons:boss_battles/ember_throne_first_clear",
            0xF0_A4_57, 0xE0_64_3C, 2.35F, 1.95F,
            "message.fantasyweapons.new_king.champion_second.second",
            Legends::newKing,
            List.of(
                    Arm.item("victory", () -> MyMod.VICTORY.get()),
                    Arm.item("ochokochi", () -> MyMod.Ochokochi.get()),
                    Arm.item("blazing_sun", () -> MyMod.BLAZING_SUN.get()),
                    Arm.item("spirit_fox", () -> MyMod.SPIRIT_FOX.get()),
                    Arm.item("moon_rite", () -> MyMod.MOON_RITE.get())
            ),
            List.of(
                    new Skill("crown", Glyph.CROWN, false, "message.fantasyweapons.new_king.address.king"),
                    new Skill("chest", Glyph.CUIRASS, false),
                    new Skill("legs", Glyph.CONQUEST, false),
                    new Skill("boots", Glyph.BASTION, false),
                    new Skill("armies", Glyph.ARMIES, false, "message.fantasyweapons.new_king.lone_king.absorbed"),
                    new Skill("meteor", Glyph.METEOR, true, "message.fantasyweapons.new_king.lone_king.challenge"),
                    new Skill("victory", Glyph.GREATSWORD, true),
                    new Skill("cavalry", Glyph.HORSESHOE, true),
                    new Skill("stomp", Glyph.STOMP, true),
                    new Skill("leap", Glyph.SUN, false),
                    new Skill("moon_rite", Glyph.MOON, false, "message.fantasyweapons.new_king.champion_first.yueshen"),
                    new Skill("spirit_fox", Glyph.FOX, false, "message.fantasyweapons.new_king.champion_first.huguan")
            ),
            8,
            Paper.ASHES,
            0xD6_E6_FF);

    /** The Gentleman boss: a knight with his lance and his steed. */
    static final Legend GENTLEMAN = new Legend(
            "gentleman",
            "fantasyweapons:boss_battles/gentleman_first_clear",
            0xF0_8A_9C, 0xE8_C6_6A, 3.2F, 2.2F,
            "gentleman.line.salute",
            Legends::knight,
            List.of(
                    new Arm("lance", ArmKind.WEAPON, null, Glyph.LANCE,
                            null, 0.0F, List.of("waist", "torso", "right_arm", "lance")),
                    Arm.mount("steed", Legends::steed, 3.1F)
            ),
            List.of(
                    new Skill("prayer", Glyph.CANDLE, false, "gentleman.line.prayer_begin"),
                    new Skill("old_horse", Glyph.HORSESHOE, false, "gentleman.line.steed_first"),
                    new Skill("bless", Glyph.BLESS, false, "gentleman.line.bless"),
                    new Skill("court", Glyph.COURT, true, "gentleman.line.court"),
                    new Skill("ride", Glyph.RIDE, true, "gentleman.line.ride"),
                    new Skill("windmill", Glyph.WINDMILL, false, "gentleman.line.charge"),
                    new Skill("lady", Glyph.DUEL, false, "gentleman.line.challenge"),
                    new Skill("helm", Glyph.HELM, false, "gentleman.line.helm"),
                    new Skill("trial", Glyph.TRIAL, false, "gentleman.line.trial"),
                    new Skill("vow", Glyph.ROSE, true, "gentleman.line.vow"),
                    new Skill("chosen", Glyph.LANCE, false, "gentleman.line.chosen_parry")
            ),
            6,
            Paper.ROSE,
            0xF7_B9_C8);

    /** Every legend the book shows, in order. */
    static final List<Legend> ALL = List.of(NEW_KING, GENTLEMAN);

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private Legends() {}

    /**
     * Linear scan of ALL that returns the first legend whose id matches, or null when none does.
     */
    @Nullable
    static Legend get(final String id) {
        for (final Legend legend : ALL) {
            // The comparison is made on the legend's non-null id, so a null argument simply fails
            // to match and ends in the null return.
            if (legend.id().equals(id)) {
                return legend;
            }
        }
        return null;
    }

    /**
     * The king is built straight from its constructor, so unlike knight and steed this factory
     * never yields null. It is dressed on each call with new stacks of the crown, chestplate,
     * leggings, boots and the Victory sword, set through m_8061_.
     */
    private static LivingEntity newKing(final Level level) {
        final NewKingBossEntity king = new NewKingBossEntity(
                ModEntityTypes.NEW_KING_BOSS.get(), level);
        king.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        king.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        king.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        king.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        king.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.VICTORY.get()));
        return king;
    }

    private static LivingEntity knight(final Level level) {
        // The factory is m_20615_ on the registered type, which the null check below treats as
        // able to fail.
        final GentlemanKnightEntity knight =
                ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        // Returns null despite the non-null Function type of puppet, so any caller of puppet must
        // check the result.
        if (knight == null) {
            return null;
        }
        // Look and stance are set before the entity is handed back, so the codex shows the knight
        // blessed and standing.
        knight.setLook(GentlemanKnightEntity.Look.BLESSED);
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        return knight;
    }

    /**
     * Mirrors knight: m_20615_ may yield null, and that null is passed through; only the look is
     * set, to BLESSED.
     */
    private static LivingEntity steed(final Level level) {
        final GentlemanSteedEntity steed =
                ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        if (steed == null) {
            return null;
        }
        steed.setLook(GentlemanSteedEntity.Look.BLESSED);
        return steed;
    }

    /** The marks drawn by {@link #glyph}. */
    enum Glyph {
        /**
         * Each constant has its own case in glyph(). A constant added here without a case would
         * draw nothing, because the switch has no default.
         */
        HELM_TAB, ARMIES, CONQUEST, METEOR, GREATSWORD, HORSESHOE, STOMP, SUN, MOON, FOX,
        CROWN, CUIRASS, BASTION, CANDLE, BLESS, COURT, RIDE, WINDMILL, DUEL, HELM,
        TRIAL, ROSE, LANCE
    }

    /** Draws a glyph centred on (cx, cy) within radius r. */
    static void glyph(final HudPainter painter, final Glyph glyph, final float cx, final float cy,
                      final float r, final int rgb, final float alpha) {
        // Stroke width is 13% of the radius with a floor of 0.6: r = 10 gives 1.3, while r = 4
        // would give 0.52 and is raised to 0.6.
        final float w = Math.max(0.6F, r * 0.13F);
        // y grows downward here: shapes meant to sit higher use cy minus a fraction of r.
        switch (glyph) {
            case HELM_TAB -> {
                // A helm in profile: dome, visor line, and a plume sweeping off the top.
                final float[] hx = {cx - r * 0.62F, cx - r * 0.62F, cx - r * 0.35F,
                        cx + r * 0.35F, cx + r * 0.62F, cx + r * 0.62F};
                // hx and hy must stay the same length as the count passed to closedStroke, which
                // is six for this outline.
                final float[] hy = {cy + r * 0.80F, cy - r * 0.20F, cy - r * 0.62F,
                        cy - r * 0.62F, cy - r * 0.20F, cy + r * 0.80F};
                // closedStroke joins the last point back to the first, so the two bottom corners
                // at cy + 0.8r close the helm's base.
                TomeDraw.closedStroke(painter, hx, hy, 6, w * 1.3F, rgb, alpha);
                painter.line(cx - r * 0.45F, cy + r * 0.05F, cx + r * 0.45F, cy + r * 0.05F,
                        w * 1.2F, rgb, alpha);
                painter.line(cx, cy + r * 0.05F, cx, cy + r * 0.80F, w, rgb, alpha * 0.8F);
                // The plume starts on the dome's flat top at cy - 0.62r and rises up and to the
                // right in two strokes, the second one fainter.
                painter.line(cx, cy - r * 0.62F, cx + r * 0.25F, cy - r * 0.95F,
                        w * 1.4F, rgb, alpha);
                painter.line(cx + r * 0.25F, cy - r * 0.95F, cx + r * 0.70F, cy - r * 0.85F,
                        w * 1.1F, rgb, alpha * 0.8F);
            }
            case ARMIES -> {
                // Three banners, the middle one raised highest.
                for (int i = -1; i <= 1; i++) {
                    // i = -1, 0 and 1 put the poles at cx - 0.6r, cx and cx + 0.6r. Only the
                    // middle pole reaches 0.95r above the centre; the others stop at 0.7r.
                    final float x = cx + i * r * 0.6F;
                    final float top = cy - r * (i == 0 ? 0.95F : 0.7F);
                    painter.line(x, top, x, cy + r * 0.9F, w, rgb, alpha);
                    // Each flag is a triangle hanging right of its pole top, 0.42r wide and 0.38r
                    // tall.
                    painter.tri(x, top, rgb, alpha,
                            x + r * 0.42F, top + r * 0.18F, rgb, alpha,
                            x, top + r * 0.38F, rgb, alpha);
                }
            }
            case CROWN -> {
                // A crown seen head-on: three points above a band, a jewel on the tallest.
                final float[] kx = {cx - r * 0.80F, cx - r * 0.80F, cx - r * 0.40F,
                        cx, cx + r * 0.40F, cx + r * 0.80F, cx + r * 0.80F};
                final float[] ky = {cy + r * 0.55F, cy - r * 0.55F, cy - r * 0.05F,
                        cy - r * 0.80F, cy - r * 0.05F, cy - r * 0.55F, cy + r * 0.55F};
                // Seven points, from the left foot over the three peaks to the right foot; the
                // closing edge forms the crown's base.
                TomeDraw.closedStroke(painter, kx, ky, 7, w * 1.3F, rgb, alpha);
                painter.line(cx - r * 0.80F, cy + r * 0.30F, cx + r * 0.80F, cy + r * 0.30F,
                        w, rgb, alpha * 0.8F);
                // The round jewel sits exactly on the middle peak at cy - 0.8r, and the diamond
                // below sits near the centre of the band.
                painter.disc(cx, cy - r * 0.80F, r * 0.12F, rgb, alpha);
                painter.diamond(cx, cy + r * 0.05F, r * 0.16F, rgb, alpha);
            }
            case CUIRASS -> {
                // A cuirass from the front: collar, shoulders stepping down either side.
                final float[] ux = {cx - r * 0.75F, cx - r * 0.35F, cx, cx + r * 0.35F,
                        cx + r * 0.75F, cx + r * 0.60F, cx, cx - r * 0.60F};
                final float[] uy = {cy - r * 0.55F, cy - r * 0.80F, cy - r * 0.55F,
                        cy - r * 0.80F, cy - r * 0.55F, cy + r * 0.55F, cy + r * 0.85F,
                        cy + r * 0.55F};
                TomeDraw.closedStroke(painter, ux, uy, 8, w * 1.3F, rgb, alpha);
                painter.line(cx, cy - r * 0.50F, cx, cy + r * 0.70F, w, rgb, alpha * 0.7F);
                // The last two ring arguments are angles in radians; this arc spans 0.2 to π -
                // 0.2.
                painter.ring(cx, cy + r * 0.05F, r * 0.45F, w * 0.8F, 0.20, Math.PI - 0.2,
                        rgb, alpha * 0.6F);
            }
            case BASTION -> {
                // A tower: the keep, its footing wall and the battlement on top.
                painter.rect(cx - r * 0.28F, cy - r * 0.75F, cx + r * 0.28F, cy + r * 0.45F,
                        rgb, alpha * 0.85F);
                painter.rect(cx - r * 0.80F, cy + r * 0.50F, cx + r * 0.80F, cy + r * 0.72F,
                        rgb, alpha);
                painter.rect(cx - r * 0.45F, cy - r * 0.92F, cx + r * 0.45F, cy - r * 0.72F,
                        rgb, alpha);
            }
            case CONQUEST -> {
                // Three chevrons stacked upward, brighter toward the top.
                for (int i = 0; i < 3; i++) {
                    // The chevrons step up by 0.5r: i = 0, 1 and 2 put them at cy + 0.55r, cy +
                    // 0.05r and cy - 0.45r, with alpha rising as 0.55, 0.75 and 0.95.
                    final float y = cy + r * 0.55F - i * r * 0.50F;
                    painter.line(cx - r * 0.7F, y + r * 0.3F, cx, y - r * 0.2F,
                            w * 1.3F, rgb, alpha * (0.55F + 0.2F * i));
                    painter.line(cx, y - r * 0.2F, cx + r * 0.7F, y + r * 0.3F,
                            w * 1.3F, rgb, alpha * (0.55F + 0.2F * i));
                }
            }
            case METEOR -> {
                // The meteor's head is a disc at the lower right. Three trails run from it toward
                // the upper left, each offset by 0.18r across the path.
                painter.disc(cx + r * 0.35F, cy + r * 0.35F, r * 0.32F, rgb, alpha);
                for (int i = -1; i <= 1; i++) {
                    // i shifts both ends by (+0.18r, -0.18r) per step, which keeps the trails
                    // parallel. The middle trail is drawn at 0.9 alpha and the outer two at 0.5.
                    painter.line(cx + r * 0.2F + i * r * 0.18F, cy + r * 0.2F - i * r * 0.18F,
                            cx - r * 0.75F + i * r * 0.18F, cy - r * 0.75F - i * r * 0.18F,
                            w, rgb, alpha * (i == 0 ? 0.9F : 0.5F));
                }
            }
            case GREATSWORD -> {
                // The blade is the thickest stroke (2.2w) and runs down to the guard line at cy +
                // 0.45r. The grip continues below the guard to a pommel disc at cy + 0.95r.
                painter.line(cx, cy - r * 0.95F, cx, cy + r * 0.45F, w * 2.2F, rgb, alpha);
                painter.line(cx - r * 0.55F, cy + r * 0.45F, cx + r * 0.55F, cy + r * 0.45F,
                        w * 1.4F, rgb, alpha);
                painter.line(cx, cy + r * 0.45F, cx, cy + r * 0.90F, w * 1.3F, rgb, alpha);
                painter.disc(cx, cy + r * 0.95F, r * 0.12F, rgb, alpha);
            }
            case HORSESHOE -> {
                // An arch with two legs, three nail holes punched dark along the curve.
                painter.ring(cx, cy - r * 0.05F, r * 0.62F, w * 2.0F, Math.PI * 0.95, Math.PI * 2.05,
                        rgb, alpha);
                painter.line(cx - r * 0.62F, cy, cx - r * 0.50F, cy + r * 0.75F, w * 2.0F, rgb, alpha);
                painter.line(cx + r * 0.62F, cy, cx + r * 0.50F, cy + r * 0.75F, w * 2.0F, rgb, alpha);
                for (int i = 0; i < 3; i++) {
                    // The nail holes sit at 1.15π, 1.5π and 1.85π. The middle one has a sine of
                    // -1, which puts it at the top of the arch, 0.67r above cy.
                    final double a = Math.PI * (1.15 + 0.35 * i);
                    // The holes always use the fixed colour 0x10_10_14 rather than rgb, while
                    // sharing the caller's alpha.
                    painter.disc(cx + (float) Math.cos(a) * r * 0.62F,
                            cy - r * 0.05F + (float) Math.sin(a) * r * 0.62F,
                            w * 0.7F, 0x10_10_14, alpha);
                }
            }
            case STOMP -> {
                // A downward arrow striking the ground, with shock arcs spreading out.
                painter.line(cx, cy - r * 0.9F, cx, cy + r * 0.1F, w * 1.8F, rgb, alpha);
                // The arrowhead overlaps the shaft's end at cy + 0.1r, and its point reaches cy +
                // 0.35r.
                painter.tri(cx - r * 0.3F, cy - r * 0.05F, rgb, alpha,
                        cx + r * 0.3F, cy - r * 0.05F, rgb, alpha,
                        cx, cy + r * 0.35F, rgb, alpha);
                // Both arcs are centred below the arrow at cy + 0.6r. The inner one is a full half
                // turn; the outer one is wider, shorter, thinner and fainter.
                painter.ring(cx, cy + r * 0.6F, r * 0.55F, w, Math.PI, 2 * Math.PI,
                        rgb, alpha * 0.8F);
                painter.ring(cx, cy + r * 0.6F, r * 0.9F, w * 0.8F, Math.PI * 1.1, Math.PI * 1.9,
                        rgb, alpha * 0.5F);
            }
            case SUN -> {
                painter.disc(cx, cy, r * 0.36F, rgb, alpha);
                for (int i = 0; i < 8; i++) {
                    // Eight rays, π/4 apart, run from 0.55r to 0.92r, leaving a gap beyond the
                    // disc's 0.36r radius.
                    final double a = i * Math.PI / 4;
                    painter.line(cx + (float) Math.cos(a) * r * 0.55F,
                            cy + (float) Math.sin(a) * r * 0.55F,
                            cx + (float) Math.cos(a) * r * 0.92F,
                            cy + (float) Math.sin(a) * r * 0.92F,
                            w * 1.2F, rgb, alpha);
                }
            }
            case MOON -> {
                // A crescent crossed by a thin blade stroke.
                painter.ring(cx, cy, r * 0.72F, w * 2.6F, Math.PI * 0.55, Math.PI * 1.95, rgb, alpha);
                painter.line(cx + r * 0.2F, cy - r * 0.9F, cx - r * 0.6F, cy + r * 0.85F,
                        w * 0.8F, rgb, alpha * 0.6F);
            }
            case FOX -> {
                // A fox head-on: ears, muzzle and two eyes.
                final float[] fx = {cx - r * 0.85F, cx - r * 0.45F, cx, cx + r * 0.45F,
                        cx + r * 0.85F, cx};
                final float[] fy = {cy - r * 0.85F, cy - r * 0.30F, cy - r * 0.35F,
                        cy - r * 0.30F, cy - r * 0.85F, cy + r * 0.85F};
                // Six points: two ear tips, the dip between the ears at cy - 0.35r, and the muzzle
                // point at cy + 0.85r.
                TomeDraw.closedStroke(painter, fx, fy, 6, w * 1.3F, rgb, alpha);
                painter.disc(cx - r * 0.28F, cy - r * 0.05F, r * 0.10F, rgb, alpha);
                painter.disc(cx + r * 0.28F, cy - r * 0.05F, r * 0.10F, rgb, alpha);
            }
            case CANDLE -> {
                // A candle with its flame and a faint glow above.
                painter.rect(cx - r * 0.20F, cy - r * 0.05F, cx + r * 0.20F, cy + r * 0.85F,
                        rgb, alpha * 0.85F);
                painter.tri(cx - r * 0.24F, cy - r * 0.20F, rgb, alpha,
                        cx + r * 0.24F, cy - r * 0.20F, rgb, alpha,
                        cx, cy - r * 0.95F, rgb, alpha);
                painter.ring(cx, cy - r * 0.45F, r * 0.55F, w * 0.6F, Math.PI * 1.1, Math.PI * 1.9,
                        rgb, alpha * 0.4F);
            }
            case BLESS -> {
                // A pennant on its staff, with rays fanning out above.
                painter.line(cx - r * 0.3F, cy + r * 0.95F, cx - r * 0.3F, cy - r * 0.6F,
                        w * 1.2F, rgb, alpha);
                painter.tri(cx - r * 0.3F, cy - r * 0.45F, rgb, alpha,
                        cx + r * 0.5F, cy - r * 0.25F, rgb, alpha,
                        cx - r * 0.3F, cy + r * 0.05F, rgb, alpha);
                for (int i = 0; i < 5; i++) {
                    // The angles are -π/2 + (i - 2)·0.45, so the five rays fan 0.9 radians either
                    // side of straight up, centred on the staff top at (cx - 0.3r, cy - 0.62r).
                    final double a = -Math.PI / 2 + (i - 2) * 0.45;
                    painter.line(cx - r * 0.3F + (float) Math.cos(a) * r * 0.30F,
                            cy - r * 0.62F + (float) Math.sin(a) * r * 0.30F,
                            cx - r * 0.3F + (float) Math.cos(a) * r * 0.55F,
                            cy - r * 0.62F + (float) Math.sin(a) * r * 0.55F,
                            w * 0.8F, rgb, alpha * 0.8F);
                }
            }
            case COURT -> {
                // A circling arrow around a raised pennant.
                painter.ring(cx, cy, r * 0.85F, w, 0.3, Math.PI * 1.75, rgb, alpha * 0.8F);
                // The arrowhead is built around the arc's end at 1.75π, about (cx + 0.60r, cy -
                // 0.60r) since cos and sin there are ±0.707 and 0.85 × 0.707 ≈ 0.60.
                painter.tri(cx + r * 0.85F * (float) Math.cos(Math.PI * 1.75) + r * 0.25F,
                        cy + r * 0.85F * (float) Math.sin(Math.PI * 1.75), rgb, alpha,
                        cx + r * 0.85F * (float) Math.cos(Math.PI * 1.75) - r * 0.10F,
                        cy + r * 0.85F * (float) Math.sin(Math.PI * 1.75) - r * 0.30F, rgb, alpha,
                        cx + r * 0.85F * (float) Math.cos(Math.PI * 1.75) - r * 0.15F,
                        cy + r * 0.85F * (float) Math.sin(Math.PI * 1.75) + r * 0.20F, rgb, alpha);
                painter.line(cx - r * 0.15F, cy + r * 0.55F, cx - r * 0.15F, cy - r * 0.50F,
                        w * 1.2F, rgb, alpha);
                painter.tri(cx - r * 0.15F, cy - r * 0.50F, rgb, alpha,
                        cx + r * 0.42F, cy - r * 0.32F, rgb, alpha,
                        cx - r * 0.15F, cy - r * 0.08F, rgb, alpha);
            }
            case RIDE -> {
                // A smaller horseshoe beneath three rising chevrons.
                glyph(painter, Glyph.HORSESHOE, cx, cy + r * 0.2F, r * 0.7F, rgb, alpha);
                for (int i = 0; i < 3; i++) {
                    // The chevrons sit at cx - 0.45r, cx and cx + 0.45r, each peaking at cy -
                    // 0.85r.
                    final float x = cx - r * 0.45F + i * r * 0.45F;
                    painter.line(x - r * 0.15F, cy - r * 0.62F, x, cy - r * 0.85F,
                            w, rgb, alpha * 0.8F);
                    painter.line(x, cy - r * 0.85F, x + r * 0.15F, cy - r * 0.62F,
                            w, rgb, alpha * 0.8F);
                }
            }
            case WINDMILL -> {
                // Four sails turning about the hub.
                for (int i = 0; i < 4; i++) {
                    // Spokes run at π/4 + i·π/2, the four diagonals, out to 0.85r.
                    final double a = Math.PI / 4 + i * Math.PI / 2;
                    final float ex = cx + (float) Math.cos(a) * r * 0.85F;
                    final float ey = cy + (float) Math.sin(a) * r * 0.85F;
                    painter.line(cx, cy, ex, ey, w * 1.1F, rgb, alpha);
                    // b runs 0.5 radians ahead of the spoke, so each sail triangle fills the space
                    // from 0.3r up the spoke to its tip and over to a point 0.62r out at angle b.
                    final double b = a + 0.5;
                    painter.tri(cx + (float) Math.cos(a) * r * 0.30F,
                            cy + (float) Math.sin(a) * r * 0.30F, rgb, alpha * 0.6F,
                            ex, ey, rgb, alpha * 0.6F,
                            cx + (float) Math.cos(b) * r * 0.62F,
                            cy + (float) Math.sin(b) * r * 0.62F, rgb, alpha * 0.6F);
                }
                // The hub is drawn after the spokes and sails, so it covers the point where they
                // meet.
                painter.disc(cx, cy, r * 0.14F, rgb, alpha);
            }
            case DUEL -> {
                // The rose over the lance.
                painter.line(cx - r * 0.85F, cy + r * 0.85F, cx + r * 0.85F, cy - r * 0.85F,
                        w * 1.2F, rgb, alpha * 0.8F);
                // The lance line is drawn first so that the rose, at 0.62r, paints over its
                // middle. Swapping the order would put the shaft across the flower.
                glyph(painter, Glyph.ROSE, cx, cy, r * 0.62F, rgb, alpha);
            }
            case HELM -> {
                // A helm: dome, brim either side, a chin curve, and a crest arc above.
                painter.ring(cx, cy + r * 0.25F, r * 0.62F, w * 2.2F, Math.PI, 2 * Math.PI,
                        rgb, alpha);
                painter.line(cx - r * 0.95F, cy + r * 0.30F, cx - r * 0.25F, cy + r * 0.30F,
                        w * 1.4F, rgb, alpha);
                painter.line(cx + r * 0.25F, cy + r * 0.30F, cx + r * 0.95F, cy + r * 0.30F,
                        w * 1.4F, rgb, alpha);
                // The chin curve spans 0 to π, the opposite half from the dome, with a radius of
                // 0.25r.
                painter.ring(cx, cy + r * 0.30F, r * 0.25F, w, 0.0, Math.PI, rgb, alpha);
                painter.ring(cx, cy + r * 0.25F, r * 0.95F, w * 0.6F, Math.PI * 1.15, Math.PI * 1.85,
                        rgb, alpha * 0.5F);
            }
            case TRIAL -> {
                // Three diamonds set on a faint circle, an outlined diamond at the centre.
                painter.circle(cx, cy, r * 0.80F, w * 0.7F, rgb, alpha * 0.5F);
                for (int i = 0; i < 3; i++) {
                    // The angles -π/2, π/6 and 5π/6 put the three diamonds at the top, lower right
                    // and lower left of the 0.8r circle.
                    final double a = -Math.PI / 2 + i * Math.PI * 2 / 3;
                    painter.diamond(cx + (float) Math.cos(a) * r * 0.80F,
                            cy + (float) Math.sin(a) * r * 0.80F, r * 0.26F, rgb, alpha);
                }
                painter.diamondOutline(cx, cy, r * 0.25F, 0.0, w, rgb, alpha * 0.7F);
            }
            case ROSE -> {
                for (int i = 0; i < 5; i++) {
                    // Five petals are placed 2π/5 apart starting straight up. Each petal's radius
                    // equals its 0.36r offset, so every petal reaches the flower's centre, which
                    // is raised 0.1r to leave room for the stem.
                    final double a = i * Math.PI * 2 / 5 - Math.PI / 2;
                    painter.disc(cx + (float) Math.cos(a) * r * 0.36F,
                            cy - r * 0.10F + (float) Math.sin(a) * r * 0.36F, r * 0.36F,
                            rgb, alpha * 0.85F);
                }
                // A fixed-colour disc at half of alpha darkens the middle where the petals
                // overlap.
                painter.disc(cx, cy - r * 0.10F, r * 0.30F, 0x10_10_14, alpha * 0.5F);
                painter.line(cx, cy + r * 0.35F, cx, cy + r * 0.95F, w * 1.1F, rgb, alpha);
                // The leaf hangs right of the stem at cy + 0.62r.
                painter.tri(cx, cy + r * 0.62F, rgb, alpha,
                        cx + r * 0.40F, cy + r * 0.45F, rgb, alpha,
                        cx + r * 0.15F, cy + r * 0.78F, rgb, alpha);
            }
            case LANCE -> {
                // The shaft runs from the lower left to the upper right, where the first triangle
                // forms the point. The second triangle, at 0.85 alpha, crosses the shaft lower
                // down.
                painter.line(cx - r * 0.75F, cy + r * 0.90F, cx + r * 0.60F, cy - r * 0.75F,
                        w * 1.3F, rgb, alpha);
                painter.tri(cx + r * 0.60F, cy - r * 0.75F, rgb, alpha,
                        cx + r * 0.95F, cy - r * 0.98F, rgb, alpha,
                        cx + r * 0.75F, cy - r * 0.55F, rgb, alpha);
                painter.tri(cx + r * 0.25F, cy - r * 0.35F, rgb, alpha * 0.85F,
                        cx - r * 0.35F, cy - r * 0.55F, rgb, alpha * 0.85F,
                        cx - r * 0.05F, cy + r * 0.00F, rgb, alpha * 0.85F);
            }
        }
    }
}
