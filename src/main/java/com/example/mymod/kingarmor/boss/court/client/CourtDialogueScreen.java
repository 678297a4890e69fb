package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.court.CourtActor;
import com.example.mymod.kingarmor.boss.court.CourtReplyPacket;
import com.example.mymod.kingarmor.boss.court.CourtScenePacket;
import com.example.mymod.kingarmor.boss.court.CourtSounds;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side dialogue panel for a court scene: typed lines, the speaker's portrait and the answer options.
 */
public final class CourtDialogueScreen extends Screen {
    private record Shown(String who, String subject, Component text, int token, int beat) {}

    private static final int PANEL_W = 420;
    private static final int PANEL_H = 84;
    private static final int PORTRAIT = 76;

    private static final int TEXT = 0xEFE8DC;
    private static final int ACT = 0xA59DAA;
    private static final int YOU = 0xE9D9A8;
    private static final int FAINT = 0x8C8391;

    private final List<Shown> lines = new ArrayList<>();
    private final Map<String, Integer> figures = new HashMap<>();
    private List<CourtScenePacket.Option> options = List.of();
    private String actor = "";
    private int token;
    private boolean then;
    private boolean waiting;
    private boolean closedByServer;

    private int index = -1;
    /** How many visible characters of the current line have been set down. Fractional, so pace is a rate. */
    private float typed;
    /** Ticks left holding on a piece of punctuation that was just passed. */
    private int hold;
    /** Ticks spent on the current line. */
    private int lineAge;
    private int age;
    private int hovered = -1;
    /**
     * Starts well below zero so the first voiced character can always blip, since age - lastBlipAt
     * is at least 2.
     */
    private int lastBlipAt = -10;
    private List<String> wrapped = List.of();
    private int wrappedFor = -1;
    private boolean hidGui;

    private CourtDialogueScreen() {
        super(Component.m_237115_("gui.fantasyweapons.ember_epilogue.dialogue"));
    }

    /**
     * Take one scene packet: it either opens the dialogue, continues the open one, or closes it.
     */
    public static void receive(CourtScenePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (packet.closes()) {
            if (mc.f_91080_ instanceof CourtDialogueScreen open) {
                // Marked before the screen is removed so the close hook does not send the player's
                // own leave reply.
                open.closedByServer = true;
                mc.m_91152_(null);
            }
            return;
        }

        // An open dialogue is reused so its lines and reading position carry on; a new screen is
        // only set when it is not already the current one.
        CourtDialogueScreen screen = mc.f_91080_ instanceof CourtDialogueScreen open ? open : new CourtDialogueScreen();
        screen.accept(packet);
        if (mc.f_91080_ != screen) {
            mc.m_91152_(screen);
        }
    }

    private void accept(CourtScenePacket packet) {
        token = packet.token();
        actor = packet.actor();
        // Figures are replaced on each packet, while lines are only appended, so older lines stay
        // readable and keep their own token.
        figures.clear();
        for (CourtScenePacket.Figure f : packet.figures()) {
            figures.put(f.actor(), f.entityId());
        }
        for (int i = 0; i < packet.lines().size(); i++) {
            CourtScenePacket.Line line = packet.lines().get(i);
            // Each line keeps the token and its place in its own packet, so the shown-line reply
            // names the packet it came from even after later ones arrive.
            lines.add(new Shown(line.who(), line.subject(), line.text(), packet.token(), i));
        }
        options = packet.options();
        then = packet.then();
        waiting = false;
        hovered = -1;
        // Start the first line, or move on to the new lines if the last one was already read; the player's
        // own echo line moves on by itself in tick.
        if (index < 0 || atEnd() && complete() && !"you".equals(current().who)) {
            next();
        }
    }

    @Override
    protected void m_7856_() {
        // Hide the HUD while the dialogue is open, remembering whether this screen did it.
        Minecraft mc = Minecraft.m_91087_();
        // The HUD is only hidden if it was visible, and hidGui records that so closing does not
        // show a HUD the player had hidden.
        if (!hidGui && !mc.f_91066_.f_92062_) {
            mc.f_91066_.f_92062_ = true;
            hidGui = true;
        }
    }

    @Override
    public void m_7861_() {
        if (hidGui) {
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
        }
        hidGui = false;
        if (!closedByServer) {
            // The player left the scene on their own.
            ModMessages.sendToServer(new CourtReplyPacket(token, CourtReplyPacket.CLOSE, 0));
        }
    }

    @Override
    public boolean m_7043_() {
        return false; // the world keeps running behind the dialogue
    }

    private Shown current() {
        // Clamped at both ends so it is safe before the first line, with index at -1, and never
        // reads past the last line; it still fails on an empty list.
        return lines.get(Math.max(0, Math.min(index, lines.size() - 1)));
    }

    private boolean atEnd() {
        return index >= lines.size() - 1;
    }

    private boolean complete() {
        // Before any line is shown this counts as complete, so drawing and input do not wait on
        // typing.
        return index < 0 || typed >= current().text.getString().length();
    }

    private void next() {
        // Does nothing at the last line; new lines from a later packet are what let it move on.
        if (index + 1 >= lines.size()) {
            return;
        }
        index++;
        typed = 0;
        hold = 0;
        lineAge = 0;
        Shown s = current();
        if ("you".equals(s.who)) {
            // The player's own answer shows in full at once.
            typed = s.text.getString().length();
        } else {
            // Tell the server which line is now shown.
            ModMessages.sendToServer(new CourtReplyPacket(s.token, CourtReplyPacket.BEAT, s.beat));
            if (!s.who.isEmpty()) {
                playPage(0.7F);
            }
        }
    }

    private void advance() {
        if (index < 0) {
            return;
        }
        if (!complete()) {
            typed = current().text.getString().length();
            return;
        }
        if (!atEnd()) {
            next();
            return;
        }
        // With no options left but more to come, one code 2 request is sent and waiting blocks a
        // second until the next packet clears it.
        if (then && !waiting && options.isEmpty()) {
            waiting = true;
            ModMessages.sendToServer(new CourtReplyPacket(token, CourtReplyPacket.DONE, 0));
        }
    }

    private void choose(int option) {
        // Answers only count once the last line is fully typed and no earlier answer is pending.
        if (waiting || option < 0 || option >= options.size() || !atEnd() || !complete()) {
            return;
        }
        CourtScenePacket.Option chosen = options.get(option);
        // The chosen answer is echoed as a line right away; the server decides what follows.
        lines.add(new Shown("you", "", chosen.label(), token, -1));
        options = List.of();
        waiting = true;
        next();
        // Code 1 sends the option's own index, not its place in the list shown.
        ModMessages.sendToServer(new CourtReplyPacket(token, CourtReplyPacket.CHOICE, chosen.index()));
    }

    @Override
    public void m_86600_() {
        age++;
        if (index < 0 || lines.isEmpty()) {
            return;
        }
        lineAge++;
        Shown s = current();
        // The 16-tick wait only applies while later lines exist; an echo at the end stays until
        // new lines come.
        if ("you".equals(s.who) && !atEnd() && lineAge > 16) {
            // The player's echo moves on by itself after a short moment.
            next();
            return;
        }
        String text = s.text.getString();
        if (typed >= text.length()) {
            return;
        }
        if (hold > 0) {
            hold--;
            return;
        }
        // Characters are typed against a per-tick budget, weighted by character; narration types faster.
        boolean act = s.who.isEmpty();
        float budget = act ? 1.9F : 1.15F;
        while (budget > 0 && typed < text.length()) {
            // typed only grows by whole steps here, so the cast picks the next untyped character;
            // the budget can go below zero on the last character, which makes a tick type at most
            // one character past it.
            char c = text.charAt((int) typed);
            typed++;
            budget -= weight(c);
            // The pause looks at the character just typed and the one after it, so a full stop
            // before a space holds longer than one inside a word or number.
            int pause = pause(text, (int) typed - 1);
            // Voice blip on letters and digits, at most once every two ticks.
            if (!act && isVoiced(c) && age - lastBlipAt >= 2) {
                lastBlipAt = age;
                blip(s.who);
            }
            if (pause > 0) {
                hold = pause;
                return;
            }
        }
    }

    /** Characters below the CJK range cost less of the typing budget than CJK ones. */
    private static float weight(char c) {
        // With the 1.15 budget of a speaker, three characters below the range fit in a tick (3 ×
        // 0.45 = 1.35, starting with budget left) and only two CJK ones do; narration at 1.9 gets
        // five and two.
        return c < 0x2E80 ? 0.45F : 1F;
    }

    /** Only letters and digits sound a voice blip. */
    private static boolean isVoiced(char c) {
        return Character.isLetterOrDigit(c);
    }

    private static int pause(String text, int at) {
        char c = text.charAt(at);
        boolean last = at == text.length() - 1;
        // A mark at the very end of a line never holds, since nothing follows it and the continue
        // marker shows instead.
        if (last) {
            return 0;
        }
        return switch (c) {
            case '.' -> text.charAt(at + 1) == ' ' ? 8 : 2; // a full stop not followed by a space only pauses briefly
            case '!', '?', '。', '！', '？' -> 9;
            case ',', ';', ':', '，', '；', '：', '、' -> 4;
            case '—' -> 3;
            case '…' -> 5;
            default -> 0;
        };
    }

    private void blip(String who) {
        CourtActor speaker = CourtActor.byId(who).orElse(null);
        if (speaker != null && f_96541_ != null) {
            // Small random pitch spread so repeated blips don't sound identical.
            float pitch = 0.94F + f_96541_.f_91073_.f_46441_.m_188501_() * 0.12F;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(CourtSounds.voice(speaker), pitch, 0.32F));
        }
    }

    private void playPage(float volume) {
        if (f_96541_ != null) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(CourtSounds.PAGE.get(), 1.0F, 0.25F * volume));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hovered >= 0) {
            choose(hovered);
            return true;
        }
        if (button == 0) {
            advance();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_E) {
            // E always reads on, even with an answer highlighted; Space and Enter pick the
            // highlighted answer.
            if (options.isEmpty() || hovered < 0 || key == GLFW.GLFW_KEY_E) {
                advance();
            } else {
                choose(hovered);
            }
            return true;
        }
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            // Keys 1 to 9 map to options 0 to 8; choose ignores a number past the last option.
            choose(key - GLFW.GLFW_KEY_1);
            return true;
        }
        if ((key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S) && !options.isEmpty()) {
            hovered = (hovered + 1) % options.size();
            return true;
        }
        if ((key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W) && !options.isEmpty()) {
            // Adding size before the remainder keeps the index from going negative, so moving up
            // from nothing or from the first answer wraps to the last.
            hovered = (hovered - 1 + options.size()) % options.size();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int w = Math.min(f_96543_ - 24, PANEL_W);
        int x0 = (f_96543_ - w) / 2;
        int y0 = f_96544_ - PANEL_H - 14;
        int x1 = x0 + w;
        int y1 = y0 + PANEL_H;

        // Dark fade over the lower part of the screen behind the panel.
        g.m_280024_(0, f_96544_ * 55 / 100, f_96543_, f_96544_, 0x00000000, 0x9A07050A);
        if (index < 0 || lines.isEmpty()) {
            return;
        }

        Shown s = current();
        CourtActor speaker = CourtActor.byId(s.who).orElse(null);
        // Without a speaker, the portrait shows the line's subject, else the scene's own actor.
        CourtActor shown = speaker != null ? speaker : CourtActor.byId(s.subject).orElse(CourtActor.byId(actor).orElse(null));
        int accent = speaker != null ? speaker.color : ("you".equals(s.who) ? YOU : 0x8D8494);

        HudPainter p = HudPainter.begin(g, false);
        rounded(p, x0, y0, x1, y1, 5, 0x100D13, 0.92F);
        rounded(p, x0 + 1, y0 + 1, x1 - 1, y0 + 20, 4, accent, 0.07F);
        // Thin accent rule along the top edge, fading out towards both ends.
        p.line(x0 + 8, y0 + 0.5F, x1 - 8, y0 + 0.5F, 0.8F, accent, 0F, accent, 0F);
        p.line(x0 + 10, y0 + 0.5F, (x0 + x1) * 0.5F, y0 + 0.5F, 0.8F, accent, 0F, accent, 0.75F);
        p.line((x0 + x1) * 0.5F, y0 + 0.5F, x1 - 10, y0 + 0.5F, 0.8F, accent, 0.75F, accent, 0F);

        // The portrait box stands above the panel; a hearth fills it when there is no figure to draw.
        int px0 = x0 + 8;
        int py0 = y0 - 22;
        int px1 = px0 + PORTRAIT - 12;
        int py1 = y1 - 8;
        rounded(p, px0, py0, px1, py1, 4, 0x07060A, 0.9F);
        p.glow((px0 + px1) * 0.5F, py1 - 16, 38, 26, accent, 0.18F, 0F);
        p.end();

        if (shown != null) {
            portrait(g, shown, px0, py0, px1, py1, partial);
        } else {
            hearth(g, px0, py0, px1, py1, partial);
        }
        HudPainter frame = HudPainter.begin(g, false);
        outline(frame, px0, py0, px1, py1, 0.8F, accent, 0.55F);
        frame.end();

        int tx = px1 + 12;
        int ty = y0 + 8;
        int tw = x1 - tx - 12;

        if (!s.who.isEmpty()) {
            Component name = speaker != null ? speaker.displayName() : Component.m_237115_("court.fantasyweapons.you");
            g.m_280614_(f_96547_, name.m_6881_().m_130938_(style -> style.m_131136_(true)), tx, ty, 0xFF000000 | accent, false);
            // Mark a speaker who is not the scene's own actor.
            if (speaker != null && !actor.isEmpty() && !actor.equals(speaker.id)) {
                g.m_280614_(f_96547_, Component.m_237115_("court.fantasyweapons.afar"), tx + f_96547_.m_92852_(name) + 8, ty, 0xFF000000 | FAINT, false);
            }
            ty += 14;
        } else {
            ty += 4;
        }

        String text = s.text.getString();
        // Wrapping is cached by line index, so width changes only rewrap when the line changes.
        if (wrappedFor != index) {
            wrapped = wrap(text, tw);
            wrappedFor = index;
        }
        // typed is fractional and can pass the text length after a full line, so it is capped
        // before rows are counted out; only whole characters are drawn.
        int remaining = (int) Math.min(typed, text.length());
        int color = s.who.isEmpty() ? ACT : ("you".equals(s.who) ? YOU : TEXT);
        for (String row : wrapped) {
            if (remaining <= 0) {
                break;
            }
            String part = row.substring(0, Math.min(row.length(), remaining));
            // Rows from wrap() keep their trailing spaces, so full row lengths stay in step with typed.
            remaining -= row.length();
            g.m_280056_(f_96547_, part, tx, ty, 0xFF000000 | color, false);
            ty += 11;
        }

        if (complete() && (!atEnd() || then && options.isEmpty())) {
            // Bobbing marker: there is more to read.
            float bob = Mth.m_14031_((age + partial) * 0.2F) * 1.2F;
            HudPainter mark = HudPainter.begin(g, false);
            mark.diamond(x1 - 12, y1 - 10 + bob, 2.6F, accent, 0.85F);
            mark.end();
        }

        if (atEnd() && complete() && !options.isEmpty() && !waiting) {
            drawOptions(g, x0, x1, y0, mouseX, mouseY, accent);
        } else {
            // The highlight is cleared whenever the answers are hidden, so a stale row can't be
            // picked by click or key.
            hovered = -1;
        }
    }

    private void hearth(GuiGraphics g, int x0, int y0, int x1, int y1, float partial) {
        float t = age + partial;
        float cx = (x0 + x1) * 0.5F;
        float base = y1 - 14;
        float flicker = 0.85F + 0.1F * Mth.m_14031_(t * 0.37F) + 0.05F * Mth.m_14031_(t * 1.13F);
        HudPainter p = HudPainter.begin(g, true);
        p.glow(cx, base - 6, 30, 22, 0xFF7A2E, 0.22F * flicker, 0F);
        for (int i = 0; i < 3; i++) {
            float side = (i - 1) * 6F;
            float h = (i == 1 ? 25 : 15) * (0.9F + 0.12F * Mth.m_14031_(t * (0.29F + 0.07F * i) + i * 2.1F));
            double lean = 0.08 * Mth.m_14031_(t * 0.11F + i);
            p.glow(cx + side, base - h * 0.3F, 6.5F, h * 0.45F, 0xFF6A26, 0.28F * flicker, 0F);
            p.diamond(cx + side, base - h * 0.5F, 4.6F - Math.abs(i - 1) * 1.1F, h * 0.5F, lean, 0xFF8A3A, 0.5F * flicker);
            p.diamond(cx + side * 0.8F, base - h * 0.36F, 2.2F, h * 0.32F, lean, 0xFFD27A, 0.5F * flicker);
        }
        // Sparks rise over the height of the box and fade as they go.
        for (int i = 0; i < 4; i++) {
            // Each spark's life runs from 0 to 1 and wraps; the offsets space the four sparks
            // about 0.29 apart in their cycle.
            float life = (t * 0.012F + i * 0.29F) % 1F;
            float sx = cx + Mth.m_14031_(i * 1.7F + life * 5F) * (3F + life * 7F);
            float sy = base - 14F - life * (y1 - y0 - 30);
            p.disc(sx, sy, 0.7F, 0xFFB060, 0.8F * (1F - life));
        }
        p.end();
        // Two crossed logs under the flames.
        HudPainter logs = HudPainter.begin(g, false);
        logs.line(cx - 11, base + 2, cx + 9, base - 1, 2.2F, 0x2A1A12, 0.95F);
        logs.line(cx - 9, base - 1, cx + 11, base + 2, 2.2F, 0x33211A, 0.95F);
        logs.end();
    }

    private void drawOptions(GuiGraphics g, int x0, int x1, int y0, int mouseX, int mouseY, int accent) {
        int rowH = 17;
        // More than six answers are laid out in two columns.
        int columns = options.size() > 6 ? 2 : 1;
        int rows = (options.size() + columns - 1) / columns;
        int widest = 0;
        for (CourtScenePacket.Option o : options) {
            widest = Math.max(widest, f_96547_.m_92852_(o.label()));
        }
        int numW = f_96547_.m_92895_(String.valueOf(options.size()));
        // Column width is at least 140 but never wider than the panel allows for each column.
        int colW = Math.min((x1 - x0 - 40) / columns, Math.max(140, widest + 24 + numW));
        int bw = colW * columns + 6;
        int bx1 = x1 - 6;
        int bx0 = bx1 - bw;
        int by1 = y0 - 6;
        int by0 = by1 - rowH * rows - 6;

        // The answer box sits above the panel, so the dialogue stays readable.
        HudPainter p = HudPainter.begin(g, false);
        rounded(p, bx0, by0, bx1, by1, 4, 0x0E0B11, 0.93F);
        outline(p, bx0, by0, bx1, by1, 0.7F, accent, 0.35F);
        if (columns == 2) {
            p.line(bx0 + 3 + colW, by0 + 6, bx0 + 3 + colW, by1 - 6, 0.6F, accent, 0.18F);
        }
        if (mouseX >= bx0 + 3 && mouseX < bx1 - 3 && mouseY >= by0 + 3 && mouseY < by1 - 3) {
            int row = (mouseY - by0 - 3) / rowH;
            // Clamped so the small gap at the right edge still counts as the last column.
            int column = Math.min(columns - 1, (mouseX - bx0 - 3) / colW);
            int i = column * rows + row;
            if (row < rows && i < options.size()) {
                hovered = i; // empty cells at the end of the last column select nothing
            }
        }
        for (int i = 0; i < options.size(); i++) {
            if (i == hovered) {
                int cx = bx0 + 3 + (i / rows) * colW;
                int ry = by0 + 3 + (i % rows) * rowH;
                rounded(p, cx, ry, cx + colW, ry + rowH - 1, 3, accent, 0.18F);
                p.line(cx + 2, ry + 3, cx + 2, ry + rowH - 4, 1F, accent, 0.9F);
            }
        }
        p.end();

        for (int i = 0; i < options.size(); i++) {
            int cx = bx0 + 3 + (i / rows) * colW;
            int ry = by0 + 3 + (i % rows) * rowH;
            String number = String.valueOf(i + 1);
            // Numbers are right-aligned.
            g.m_280056_(f_96547_, number, cx + 7 + numW - f_96547_.m_92895_(number), ry + 5, 0xFF000000 | FAINT, false);
            g.m_280614_(f_96547_, options.get(i).label(), cx + 13 + numW, ry + 5, i == hovered ? 0xFFFFFFFF : 0xFFEFE8DC, false);
        }
    }

    private void portrait(GuiGraphics g, CourtActor who, int x0, int y0, int x1, int y1, float partial) {
        Integer id = figures.get(who.id);
        Minecraft mc = Minecraft.m_91087_();
        Entity raw = id != null && mc.f_91073_ != null ? mc.f_91073_.m_6815_(id) : null;
        if (!(raw instanceof LivingEntity living)) {
            return;
        }
        // The figure is a live entity in the world: pose it for the portrait and restore its rotations
        // afterwards, in a finally so a failed draw can't leave it posed.
        float body = living.f_20883_, bodyO = living.f_20884_;
        float head = living.f_20885_, headO = living.f_20886_;
        float yRot = living.m_146908_(), xRot = living.m_146909_(), xRotO = living.f_19860_;
        // The pose turns the figure to a fixed three-quarter view whatever way it faces in the
        // world; the old and previous-tick values are both set so the draw does not blend from the
        // live rotation.
        living.f_20883_ = 198F;
        living.f_20884_ = 198F;
        living.m_146922_(206F);
        living.f_20886_ = 206F;
        living.f_20885_ = 206F;
        living.m_146926_(-4F);
        living.f_19860_ = -4F;
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(-0.06981317F);
        pose.mul(camera);

        g.m_280588_(x0 + 1, y0 + 1, x1 - 1, y1 - 1);
        // The flag is cleared in the finally along with the scissor, so a failed draw can't leave
        // it set.
        CourtPoses.portrait = true;
        try {
            // Very short entities fall back to a height of 2 so the scale does not blow up.
            float height = living.m_20206_() > 0.5F ? living.m_20206_() : 2F;
            // The scale leaves the figure taller than the box, so the scissor crops it to the
            // upper body; the feet are put below the bottom edge.
            int scale = (int) (((y1 - y0) * 0.95F / height) * 1.25F);
            InventoryScreen.m_280432_(g, (x0 + x1) / 2, y1 + (int) (scale * height * 0.44F), scale, pose, camera, living);
        } finally {
            CourtPoses.portrait = false;
            g.m_280618_();
            living.f_20883_ = body;
            living.f_20884_ = bodyO;
            living.f_20885_ = head;
            living.f_20886_ = headO;
            living.m_146922_(yRot);
            living.m_146926_(xRot);
            living.f_19860_ = xRotO;
        }
    }

    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        // The font's splitter drops the whitespace it breaks at; the rows are re-cut against the source
        // text so together they cover it exactly.
        for (FormattedText part : f_96547_.m_92865_().m_92432_(text, width, Style.f_131099_)) {
            out.add(part.getString());
        }
        List<String> aligned = new ArrayList<>();
        int at = 0;
        for (String row : out) {
            // Each row is searched from the end of the last one, so a repeated phrase earlier in
            // the text can't match; a row that isn't found is kept as it is and at does not move.
            int found = text.indexOf(row, at);
            if (found < 0) {
                aligned.add(row);
                continue;
            }
            int end = found + row.length();
            // Spaces the splitter dropped at a break are folded into the row before them, so the
            // rows join back into the source text and the typing count lines up with them.
            while (end < text.length() && text.charAt(end) == ' ') {
                end++;
            }
            aligned.add(text.substring(at, end));
            at = end;
        }
        // Any tail the rows did not reach, such as trailing spaces, is added to the last row so
        // the full text length is still covered.
        if (at < text.length() && !aligned.isEmpty()) {
            aligned.set(aligned.size() - 1, aligned.get(aligned.size() - 1) + text.substring(at));
        }
        return aligned;
    }

    private static void rounded(HudPainter p, float x0, float y0, float x1, float y1, float r, int rgb, float alpha) {
        int seg = 5;
        float[] xs = new float[seg * 4 + 4];
        float[] ys = new float[seg * 4 + 4];
        int n = 0;
        // Each corner adds six points across a quarter turn, starting top right and going
        // clockwise, filling the 24 slots of the arrays.
        float[][] corners = {{x1 - r, y0 + r, -90}, {x1 - r, y1 - r, 0}, {x0 + r, y1 - r, 90}, {x0 + r, y0 + r, 180}};
        for (float[] c : corners) {
            for (int i = 0; i <= seg; i++) {
                double angle = Math.toRadians(c[2] + 90.0 * i / seg);
                xs[n] = c[0] + (float) Math.cos(angle) * r;
                ys[n] = c[1] + (float) Math.sin(angle) * r;
                n++;
            }
        }
        p.polygon(xs, ys, n, rgb, alpha);
    }

    private static void outline(HudPainter p, float x0, float y0, float x1, float y1, float width, int rgb, float alpha) {
        p.line(x0, y0, x1, y0, width, rgb, alpha);
        p.line(x1, y0, x1, y1, width, rgb, alpha);
        p.line(x1, y1, x0, y1, width, rgb, alpha);
        p.line(x0, y1, x0, y0, width, rgb, alpha);
    }

    /**
     * Preview helper: finish typing the current line, or step to the next one.
     */
    void previewSkip() {
        if (!complete()) {
            typed = current().text.getString().length();
        } else {
            next();
        }
    }

    void previewToEnd() {
        // Stepping through next() sends the shown-line reply for each line that gets skipped.
        while (index < lines.size() - 1) {
            next();
        }
        if (index >= 0) {
            typed = current().text.getString().length();
        }
    }

    void previewChoose(int option) {
        previewToEnd();
        hovered = option;
        choose(option);
    }

    int previewOptions() {
        return options.size();
    }

    @Nullable
    static CourtDialogueScreen open() {
        return Minecraft.m_91087_().f_91080_ instanceof CourtDialogueScreen s ? s : null;
    }
}
