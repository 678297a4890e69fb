/*
 * Runs the lobby screen through a fixed list of fake lobby states and saves one PNG per state,
 * with no server involved. When the title screen first initialises and the environment variable is
 * set, the client switches to PreviewScreen. Its constructor queues the Shots, and init starts the
 * first one. Tick counts down each shot's wait, and render draws the ui and saves the frame once
 * that wait is done. next() then resizes the window and builds a fresh ui from the next shot's
 * snapshot, and after the last shot it stops the client.
 */
package com.example.mymod.gentleman.client.lobby;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Offline screenshots of the gentleman lobby.
 *
 *   FW_GENTLEMAN_LOBBY_PREVIEW=/abs/out
 *
 * Cycles the real GentlemanLobbyUi through a set of fixed states and writes
 * each state to <out>/<name>.png via Screenshot, then stops the client.
 * FW_GENTLEMAN_LOBBY_PREVIEW_ONLY limits the run to shots whose name contains it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GentlemanLobbyPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_GENTLEMAN_LOBBY_PREVIEW";

    /**
     * Set once a run has begun, so later title screen inits, for example after returning to the
     * title, do not start a second run.
     */
    private static boolean started;

    private GentlemanLobbyPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;

        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(dir))));
    }

    /**
     * One capture. width and height are the window size; ticks is how many unpaused ticks to wait
     * before saving. mouseX and mouseY are in the ui's canvas units, with a negative value meaning
     * no hover. drawer opens the invite drawer, and snapshot builds the packet fresh for each
     * shot.
     */
    private record Shot(String name, int width, int height, int ticks, float mouseX, float mouseY, boolean drawer,
            Supplier<GentlemanLobbyPacket> snapshot) {
    }

    // ── deterministic fixtures ──────────────────────────────────────────

    private static final UUID SELF = UUID.fromString("5c1e2a90-7b3d-4f6e-9a11-24c8d0e5f731");
    private static final String[] NAMES = {
            "Dev", "Ashen_Vow", "LunaRite", "FoxCrown", "Kestrel_77", "Mori",
            "Tsubaki", "Beacon_Keeper", "Hollow", "Vermillion"
    };

    /**
     * Builds a fake nameplate from a fixed clear count per index. Index 5 has 0 clears and no
     * ornament, so it gets NONE. Index 8 has no ornament but 1 clear, so it still gets one
     * insignia, ranked with ornament false.
     */
    private static PartyPlate plate(int i) {
        int[] clears = {24, 15, 8, 4, 2, 0, 0, 22, 1, 13};
        // Indices 5, 6 and 8 carry no ornament.
        boolean ornament = i != 5 && i != 6 && i != 8;
        if (!ornament && clears[i] <= 0) {
            return PartyPlate.NONE;
        }
        return new PartyPlate(List.of(new PartyInsignia(
                "ember_throne", EmberNameplateTier.of(ornament, clears[i]).rank(), clears[i], i % 4, i == 0)));
    }

    /**
     * Index 0 is always the viewer. Other indices get stable made-up ids, for example i = 3 gives
     * new UUID(0x4E4B0003, 55).
     */
    private static UUID id(int i) {
        return i == 0 ? SELF : new UUID(0x4E4B0000L + i, 16L * i + 7L);
    }

    private static Component title(int i) {
        return switch (i) {
            case 0 -> Component.m_237113_("【紳士】").m_130940_(ChatFormatting.GOLD);
            case 1 -> Component.m_237113_("【淑女】").m_130940_(ChatFormatting.LIGHT_PURPLE);
            case 3 -> Component.m_237113_("【烽火君主】").m_130940_(ChatFormatting.GOLD);
            default -> Component.m_237119_();
        };
    }

    /**
     * Offline members get no plate, whatever plate(i) would return.
     */
    private static GentlemanLobbyPacket.Member member(int i, boolean ready, boolean online) {
        return new GentlemanLobbyPacket.Member(id(i), NAMES[i], title(i), online ? plate(i) : PartyPlate.NONE, online, ready);
    }

    /**
     * Fills a room with the owner, who is always ready, and then the lowest indices that are
     * neither 0 nor the owner, until count is reached or NAMES runs out. Ready means an even
     * index. For example, room(7, 3, ...) gives members 7, 1 (not ready) and 2 (ready). The
     * capacity passed is 4 when locked and 6 otherwise.
     */
    private static GentlemanLobbyPacket.Room room(int owner, int count, boolean inviteOnly, boolean joinable, boolean locked, String phase) {
        List<GentlemanLobbyPacket.Member> members = new ArrayList<>();
        members.add(member(owner, true, true));
        for (int i = 1; members.size() < count && i < NAMES.length; i++) {
            if (i == owner || i == 0) {
                continue;
            }
            members.add(member(i, i % 2 == 0, true));
        }
        return new GentlemanLobbyPacket.Room(new UUID(0x7700L + owner, owner), id(owner),
                inviteOnly, joinable, locked, phase, locked ? 4 : 6, members);
    }

    /**
     * The viewer (index 0) is in no room here, which is why the packet passes null as the viewer's
     * room id. The six rooms cover open, invite-only, full and locked cases.
     */
    private static GentlemanLobbyPacket salon(boolean withRooms, boolean canCreate) {
        List<GentlemanLobbyPacket.Room> rooms = new ArrayList<>();
        if (withRooms) {
            rooms.add(room(7, 3, false, true, false, "lobby"));
            rooms.add(room(1, 5, false, true, false, "lobby"));
            rooms.add(room(2, 2, true, false, false, "lobby"));
            rooms.add(room(3, 6, false, false, false, "lobby"));
            rooms.add(room(4, 4, false, false, true, "duel"));
            rooms.add(room(9, 1, false, true, false, "lobby"));
        }
        return new GentlemanLobbyPacket(false, canCreate, null,
                rooms, List.of(), member(0, false, true));
    }

    /**
     * Builds the viewer's own table. The owner comes first, then the viewer if not the owner, then
     * filler indices from 1 upward. For example, party(0, 4, false, ...) gives 0, then 1 (ready,
     * odd), 2 (not ready) and 3 (ready). Index 5 is always offline and never ready, even when
     * allReady is set.
     */
    private static GentlemanLobbyPacket party(int ownerIndex, int count, boolean allReady, boolean locked, String phase) {
        List<GentlemanLobbyPacket.Member> members = new ArrayList<>();
        members.add(member(ownerIndex, true, true));
        if (ownerIndex != 0) {
            members.add(member(0, allReady, true));
        }
        for (int i = 1; members.size() < count; i++) {
            if (i == ownerIndex) {
                continue;
            }
            boolean online = i != 5;
            members.add(member(i, online && (allReady || i % 2 == 1), online));
        }
        GentlemanLobbyPacket.Room own = new GentlemanLobbyPacket.Room(new UUID(9L, 9L), id(ownerIndex),
                false, false, locked, phase, locked ? 2 : 6, members);
        List<GentlemanLobbyPacket.Member> candidates = List.of(
                member(7, false, true), member(8, false, true), member(9, false, true),
                new GentlemanLobbyPacket.Member(new UUID(3L, 3L), "Quiet_Oak", Component.m_237119_(), PartyPlate.NONE, true, false),
                new GentlemanLobbyPacket.Member(new UUID(4L, 4L), "Ignis", Component.m_237119_(), plate(3), true, false));
        // Invite candidates are sent only when the viewer owns an unlocked table, so the drawer
        // shot 07 uses party(0, ...).
        return new GentlemanLobbyPacket(false, false, own.id(),
                List.of(own), ownerIndex == 0 && !locked ? candidates : List.of(), member(0, false, true));
    }

    // ── capture screen ──────────────────────────────────────────────────

    private static final class PreviewScreen extends Screen implements GentlemanLobbyHost {
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * Filter on shot names. For example, "table" keeps shots 04 to 08 and 10.
         */
        private final String only = System.getenv(ENV + "_ONLY");
        private GentlemanLobbyUi ui;
        /**
         * -1 means the run has not started; shots.size() or more means it has finished.
         */
        private int index = -1;
        /**
         * Ticks counted for the current shot, reset in next().
         */
        private int waited;
        /**
         * Set by tick and cleared by the next render that saves the frame, so each shot is saved
         * exactly once.
         */
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Gentleman lobby preview"));
            this.out = out;
            int w = 1600;
            int h = 900;
            add("01_salon_empty", w, h, 20, -1, -1, false, () -> salon(false, true));
            add("02_salon_rooms", w, h, 30, -1, -1, false, () -> salon(true, true));
            // Place the mouse over a salon row.
            add("03_salon_hover", w, h, 30, 400, 106, false, () -> salon(true, false));
            add("04_table_owner", w, h, 30, -1, -1, false, () -> party(0, 4, false, false, "lobby"));
            add("05_table_all_ready", w, h, 30, 560, 332, false, () -> party(0, 6, true, false, "lobby"));
            add("06_table_member", w, h, 30, -1, -1, false, () -> party(1, 3, false, false, "lobby"));
            add("07_table_invite", w, h, 30, -1, -1, true, () -> party(0, 3, false, false, "lobby"));
            add("08_table_failed", w, h, 30, -1, -1, false, () -> party(0, 5, true, true, "failed"));
            add("09_salon_720p", 1280, 720, 30, -1, -1, false, () -> salon(true, true));
            add("10_table_4x3", 1024, 768, 30, -1, -1, false, () -> party(0, 6, false, false, "lobby"));
        }

        private void add(String name, int width, int height, int ticks, float mouseX, float mouseY, boolean drawer,
                Supplier<GentlemanLobbyPacket> snapshot) {
            // A blank or missing filter keeps every shot.
            if (only == null || only.isBlank() || name.contains(only)) {
                shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, drawer, snapshot));
            }
        }

        @Override
        protected void m_7856_() {
            // Init can run again, for example after next() resizes the window. This guard keeps a
            // re-init from restarting the sequence or skipping a shot.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException e) {
                    // Failure is only logged, and the run goes on, so each later save fails and is
                    // logged in the same way.
                    LOGGER.error("Gentleman lobby preview cannot create {}", out, e);
                }
                next();
            }
        }

        @Override
        public void m_86600_() {
            // Does nothing before the first shot and after the last.
            if (index < 0 || index >= shots.size()) {
                return;
            }
            // Do not count ticks while an overlay is showing.
            if (f_96541_.m_91265_() != null) {
                return;
            }
            waited++;
            if (waited >= shots.get(index).ticks()) {
                capture = true;
            }
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            if (index < 0 || index >= shots.size() || ui == null) {
                return;
            }
            Shot shot = shots.get(index);
            WarpCanvas probe = new WarpCanvas();
            probe.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
            // Maps canvas coordinates to screen pixels with the same layout the ui uses, so hover
            // lands on the intended row. With scale 2 and origin (0, 0), shot 03's (400, 106)
            // becomes (800, 212). -1000 puts the pointer far off-screen, so nothing is hovered.
            int x = shot.mouseX() < 0 ? -1000 : Math.round(probe.originX + shot.mouseX() * probe.scale);
            int y = shot.mouseY() < 0 ? -1000 : Math.round(probe.originY + shot.mouseY() * probe.scale);
            // Draws every frame even while waiting, so the ui's animations advance before capture.
            ui.render(g, x, y);
            if (!capture) {
                return;
            }
            capture = false;
            g.m_280262_(); // flush the batch before the framebuffer read
            // The read happens after this frame's ui was drawn and flushed, so the image shows the
            // state being waited on.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Gentleman lobby preview saved {}", shot.name());
            } catch (IOException e) {
                LOGGER.error("Gentleman lobby preview failed to save {}", shot.name(), e);
            }
            // Moves on even if writing the file failed.
            next();
        }

        /**
         * Advances to the next shot. Past the end it logs and stops the client, leaving ui on the
         * last shot.
         */
        private void next() {
            index++;
            waited = 0;
            if (index >= shots.size()) {
                LOGGER.info("Gentleman lobby preview finished: {}", out);
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // Resizes only when the size differs, since most consecutive shots share 1600x900.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            // A new ui per shot, so no hover, drawer or animation state carries over from the
            // previous shot.
            ui = new GentlemanLobbyUi(f_96541_, this, shot.snapshot().get());
            if (shot.drawer()) {
                ui.openInvites();
            }
        }

        /**
         * Actions from the ui are dropped, because there is no server to receive them.
         */
        @Override
        public void send(GentlemanActionPacket.Action action, @Nullable UUID argument) {
        }

        @Override
        public UUID viewerId() {
            return SELF;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean muted() {
            // Keeps the ui's click sounds silent during captures.
            return true;
        }
    }
}
