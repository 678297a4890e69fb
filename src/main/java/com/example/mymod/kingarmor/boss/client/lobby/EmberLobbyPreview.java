/*
 * Drives an unattended screenshot run of the Ember lobby UI. The run starts when the first title
 * screen opens and the environment variable names an output directory. A PreviewScreen walks a
 * fixed list of shots in order. For each shot it resizes the window, builds an EmberLobbyUi from a
 * made-up lobby snapshot, or draws a nameplate gallery, and waits a set number of ticks. It then
 * saves the frame as a PNG and moves on, until the last shot triggers the final client call. The
 * same screen acts as the EmberLobbyHost, reporting a fixed viewer and dropping every action.
 */
package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Render helper for the Ember lobby UI.  Normal sessions are untouched; set
 * `FW_EMBER_LOBBY_PREVIEW=<directory>` to capture 1600x900, 1280x720 and 1024x768 screenshots
 * from the title screen, then quit.  The stubbed host sends nothing.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberLobbyPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_EMBER_LOBBY_PREVIEW";
    /**
     * Set on the first qualifying title screen so that later title screens in the same session
     * never start a second run.
     */
    private static boolean started;

    private EmberLobbyPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only a TitleScreen can start the run, and only while no run has started yet.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        // An unset or blank variable leaves the session untouched, so normal play never gets this
        // far.
        if (dir == null || dir.isBlank()) return;
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // The switch is passed as a task to m_6937_ rather than made directly inside the
        // screen-init handler.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(dir))));
    }

    /**
     * ticks is how long to wait before capturing. mouseX and mouseY are in canvas units, and a
     * negative value means no hover. A null snapshot marks a gallery shot instead of a lobby UI.
     */
    private record Shot(String name, int width, int height, int ticks, float mouseX, float mouseY,
                        Supplier<EmberThroneLobbySnapshotPacket> snapshot) {}

    /**
     * Fixed id for seat 0, the viewer, so viewerId and every member or owner built from index 0
     * agree.
     */
    private static final UUID SELF = UUID.fromString("5c1e2a90-7b3d-4f6e-9a11-24c8d0e5f731");
    private static final String[] NAMES = {"Dev", "Ashen_Vow", "LunaRite", "FoxCrown", "Kestrel_77",
            "Mori", "Tsubaki", "Beacon_Keeper", "Hollow", "Vermillion"};
    /**
     * Indexed by the same seat number as NAMES, so entry i is seat i's nameplate. Entries 6 and 8
     * show both branches of plate: no ornament and zero clears gives NONE, while one clear without
     * ornament still builds a plate.
     */
    private static final PartyPlate[] PLATES = {
            plate(true, 24, 3, true), plate(true, 15, 2, false), plate(true, 8, 1, false),
            plate(true, 4, 0, false), plate(true, 2, 0, false), plate(false, 4, 1, false),
            plate(false, 0, 0, false), plate(true, 22, 3, false), plate(false, 1, 0, false),
            plate(true, 13, 1, true)
    };

    private static PartyPlate plate(boolean ornament, int clears, int malice, boolean solo) {
        // A plate is dropped only when there is neither ornament nor a clear. Otherwise a single
        // ember_throne insignia gets its rank from the tier that ornament and clears select.
        if (!ornament && clears <= 0) return PartyPlate.NONE;
        return new PartyPlate(List.of(new PartyInsignia("ember_throne",
                EmberNameplateTier.of(ornament, clears).rank(), clears, malice, solo)));
    }

    private static UUID id(int i) {
        // Seats other than 0 get a deterministic id from their index. For example, i = 3 gives
        // high bits 0x4E4B0003 and low bits 0x10 * 3 + 7 = 55.
        return i == 0 ? SELF : new UUID(0x4E4B0000L + i, 0x10L * i + 7);
    }

    /** An empty component means the member shows no custom title. */
    private static net.minecraft.network.chat.Component title(int i) {
        // Only seats 0, 1 and 3 carry a coloured custom title, so previews show titled and
        // untitled members side by side.
        return switch (i) {
            case 0 -> net.minecraft.network.chat.Component.m_237113_("【王座之上的王座】")
                    .m_130940_(net.minecraft.ChatFormatting.RED);
            case 1 -> net.minecraft.network.chat.Component.m_237113_("【弑王者】")
                    .m_130940_(net.minecraft.ChatFormatting.DARK_RED);
            case 3 -> net.minecraft.network.chat.Component.m_237113_("【烬火君主】")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD);
            default -> net.minecraft.network.chat.Component.m_237119_();
        };
    }

    /**
     * Board view with no own room. withRooms adds six rooms that mix preparing, in-progress,
     * invite-only, blank-banner, joinable, royal and invited cases. viewer sets the nameplate of
     * the person looking.
     */
    private static EmberThroneLobbySnapshotPacket lobby(boolean withRooms, PartyPlate viewer) {
        List<EmberThroneLobbySnapshotPacket.RoomView> rooms = new ArrayList<>();
        if (withRooms) {
            rooms.add(room(7, 3, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "jinjun", true, false, true));
            rooms.add(room(1, 5, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "huguan", true, true, false));
            rooms.add(room(2, 2, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.INVITE_ONLY, "yueshen", false, false, false));
            rooms.add(room(5, 6, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "", false, false, false));
            rooms.add(room(3, 4, EmberThroneRoomState.IN_PROGRESS, EmberThroneRoomAccess.PUBLIC, "jinjun", false, false, false));
            rooms.add(room(8, 1, EmberThroneRoomState.PREPARING, EmberThroneRoomAccess.PUBLIC, "", true, false, false));
        }
        return new EmberThroneLobbySnapshotPacket(false, true, true, false, 24000L, rooms, null, List.of(), viewer);
    }

    private static EmberThroneLobbySnapshotPacket.RoomView room(int owner, int members,
                                                                 EmberThroneRoomState state, EmberThroneRoomAccess access,
                                                                 String banner, boolean joinable, boolean royal, boolean invited) {
        // The room id comes from the owner index, and the owner's name and plate come from the
        // seat tables. The time field is 24000 minus 1900 per owner index, so owner 7 gives 10700.
        // Capacity is fixed at 6.
        return new EmberThroneLobbySnapshotPacket.RoomView(new UUID(0x7700L + owner, owner), id(owner), NAMES[owner],
                members, 6, state, access, 24000L - owner * 1900L, joinable, false, banner,
                PLATES[owner], royal, invited);
    }

    private static EmberThroneLobbySnapshotPacket party(int ownerIndex, int count,
                                                         EmberThroneRoomState state, boolean allReady,
                                                         boolean royal) {
        List<Integer> seats = new ArrayList<>();
        seats.add(ownerIndex);
        // Fills seats from indices 1 to 6, skipping the owner. When the owner is not seat 0, one
        // slot is kept back for the viewer, who is appended afterwards. party(1, 3, ...) gives [1,
        // 2, 0], and party(3, 5, ...) gives [3, 1, 2, 4, 0].
        for (int i = 1; i <= 6 && seats.size() < count - (ownerIndex == 0 ? 0 : 1); i++) {
            if (i != ownerIndex) seats.add(i);
        }
        if (ownerIndex != 0) seats.add(0);
        List<EmberThroneLobbySnapshotPacket.MemberView> members = new ArrayList<>();
        for (int i : seats) {
            // Seat 5 is always offline, so it is never ready and its plate is hidden. Any party
            // that includes seat 5 therefore reports every as false.
            boolean online = i != 5;
            // Without allReady, only odd seats and the owner are ready. In party(0, 4, ...) with
            // allReady, seats 0 to 3 are all ready, so every becomes true.
            boolean ready = online && (allReady || (i % 2 == 1) || i == ownerIndex);
            members.add(new EmberThroneLobbySnapshotPacket.MemberView(id(i), NAMES[i], title(i), ready,
                    online, i == ownerIndex, online ? PLATES[i] : PartyPlate.NONE));
        }
        boolean every = members.stream().allMatch(m -> m.ready() && m.online());
        EmberThroneLobbySnapshotPacket.OwnRoomView own = new EmberThroneLobbySnapshotPacket.OwnRoomView(
                new UUID(9, 9), id(ownerIndex), state, EmberThroneRoomAccess.PUBLIC, members, every,
                1F + 0.4F * (members.size() - 1), false, false,
                "huguan", PLATES[ownerIndex].displayed() != null && PLATES[ownerIndex].displayed().rank() > 0,
                royal, 6);
        // Candidate list covering seats 7 to 9 plus extra names. Quiet_Oak and Wren have no plate,
        // and Sable's plate(true, 0, 0, false) keeps ornament but has no clears.
        List<EmberThroneLobbySnapshotPacket.PlayerView> candidates = List.of(
                new EmberThroneLobbySnapshotPacket.PlayerView(id(7), NAMES[7], PLATES[7], true),
                new EmberThroneLobbySnapshotPacket.PlayerView(id(8), NAMES[8], PLATES[8], false),
                new EmberThroneLobbySnapshotPacket.PlayerView(id(9), NAMES[9], PLATES[9], false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(3, 3), "Quiet_Oak", PartyPlate.NONE, false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(4, 4), "Ignis",
                        plate(true, 7, 2, false), false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(5, 5), "Sable", plate(true, 0, 0, false), false),
                new EmberThroneLobbySnapshotPacket.PlayerView(new UUID(6, 6), "Wren", PartyPlate.NONE, false));
        return new EmberThroneLobbySnapshotPacket(false, true, false, false,
                24000L, List.of(), own, candidates, PLATES[0]);
    }

    private static final class PreviewScreen extends Screen implements EmberLobbyHost {
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * When set and not blank, only shots whose name contains this text are queued, for example
         * "party" keeps shots 04 to 07 and 09.
         */
        private final String only = System.getenv(ENV + "_ONLY");
        private final WarpCanvas galleryCanvas = new WarpCanvas();
        private EmberLobbyUi ui;
        private boolean gallery;
        /**
         * -1 means the run has not begun. next raises it before each shot, and a value at or past
         * the list size means the run is over.
         */
        private int index = -1;
        private int waited;
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Ember lobby preview"));
            this.out = out;
            int w = 1600, h = 900;
            add("01_board_empty", w, h, 20, -1F, -1F, () -> lobby(false, PartyPlate.NONE));
            add("02_board_rooms", w, h, 30, -1F, -1F, () -> lobby(true, PLATES[1]));
            add("03_board_hover", w, h, 30, 200F, 136F, () -> lobby(true, PLATES[3]));
            add("04_party_owner", w, h, 30, -1F, -1F, () -> party(0, 6, EmberThroneRoomState.PREPARING, false, true));
            add("05_party_owner_ready", w, h, 30, 560F, 338F, () -> party(0, 4, EmberThroneRoomState.PREPARING, true, false));
            add("06_party_member", w, h, 30, -1F, -1F, () -> party(1, 3, EmberThroneRoomState.PREPARING, false, false));
            add("07_party_battle", w, h, 30, -1F, -1F, () -> party(3, 5, EmberThroneRoomState.IN_PROGRESS, true, false));
            add("08_board_720p", 1280, 720, 30, -1F, -1F, () -> lobby(true, PLATES[0]));
            add("09_party_4x3", 1024, 768, 30, -1F, -1F, () -> party(0, 6, EmberThroneRoomState.PREPARING, false, false));
            add("10_plate_gallery", w, h, 20, -1F, -1F, null);
            add("11_plate_gallery_b", w, h, 47, -1F, -1F, null);
        }

        private void add(String name, int width, int height, int ticks, float mouseX, float mouseY,
                         Supplier<EmberThroneLobbySnapshotPacket> snapshot) {
            if (only == null || only.isBlank() || name.contains(only)) {
                shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, snapshot));
            }
        }

        @Override
        protected void m_7856_() {
            // Only the first call starts the run. Later calls leave the current shot and tick
            // count alone.
            if (index >= 0) return;
            try {
                Files.createDirectories(out);
            } catch (IOException exception) {
                // A failure is only logged. The run continues, and each save then reports its own
                // error.
                LOGGER.error("Ember lobby preview cannot create {}", out, exception);
            }
            next();
        }

        @Override
        public void m_86600_() {
            if (index < 0 || index >= shots.size()) return;
            // Ticks are counted only while m_91265_ returns null, so time spent in that state does
            // not eat into a shot's wait.
            if (f_96541_.m_91265_() != null) return;
            waited++;
            // capture is set here but consumed in the render method, so the screenshot is taken
            // after that frame has drawn the shot.
            if (waited >= shots.get(index).ticks()) capture = true;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= shots.size()) return;
            Shot shot = shots.get(index);
            if (gallery) {
                renderGallery(graphics);
            } else if (ui != null) {
                WarpCanvas probe = new WarpCanvas();
                probe.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
                // The shot's canvas position is mapped to screen pixels with a fresh layout at the
                // current size. Negative values map to -1000 so no element sits under the pointer.
                int x = shot.mouseX() < 0F ? -1000 : Math.round(probe.originX + shot.mouseX() * probe.scale);
                int y = shot.mouseY() < 0F ? -1000 : Math.round(probe.originY + shot.mouseY() * probe.scale);
                ui.render(graphics, x, y);
            }
            if (!capture) return;
            // Cleared first so a single frame is saved per shot, even if saving fails.
            capture = false;
            graphics.m_280262_();
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Ember lobby preview saved {}", shot.name());
            } catch (IOException exception) {
                LOGGER.error("Ember lobby preview failed to save {}", shot.name(), exception);
            }
            // Advancing resets waited and may resize the window, so the next shot waits its full
            // count at its own size.
            next();
        }

        private void renderGallery(GuiGraphics graphics) {
            galleryCanvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
            galleryCanvas.push(graphics);
            HudPainter p = WarpDraw.paint(graphics, galleryCanvas, false);
            // Opaque backdrop across the whole canvas so the gallery does not draw over whatever
            // was on screen before.
            p.rect(galleryCanvas.screenLeft, galleryCanvas.screenTop, galleryCanvas.screenRight,
                    galleryCanvas.screenBottom, 0x120D0E, 1F);
            WarpDraw.end(p);
            EmberNameplateTier[] tiers = EmberNameplateTier.values();
            // One entry per tier row, read by tier index, so this table must be at least as long
            // as the tier list.
            int[] clears = {9, 1, 4, 8, 15, 24};
            for (int i = 0; i < tiers.length; i++) {
                // Row 0 has no ornament but nine clears, so it still gets a plate. Malice rises
                // every two rows up to 3, so row 5 gets 2, and only row 5 is solo.
                PartyPlate plate = plate(i > 0, clears[i], Math.min(3, i / 2), i == 5);
                // Rows are 56 units apart with 50-unit-tall plates, leaving a 6-unit gap. Row 2
                // starts at 14 + 112 = 126.
                float y = 14F + i * 56F;
                PartyNameplate.Spec spec = new PartyNameplate.Spec(id(i), NAMES[i], title(i), plate, true);
                // The same spec is drawn at three widths (202, 180 and 130 units) and shorter
                // heights, so one capture shows how a plate scales. The tier's translated name
                // follows at x 590.
                PartyNameplate.draw(graphics, f_96547_, galleryCanvas, spec, 20F, y, 222F, y + 50F, 0F);
                PartyNameplate.draw(graphics, f_96547_, galleryCanvas, spec, 250F, y + 10F, 430F, y + 40F, 0F);
                PartyNameplate.draw(graphics, f_96547_, galleryCanvas, spec, 450F, y + 14F, 580F, y + 36F, 0F);
                WarpDraw.text(graphics, f_96547_, Component.m_237115_(tiers[i].translationKey()), 590F, y + 20F,
                        1F, 0xFFE8D8BC, false, 0F);
            }
            galleryCanvas.pop(graphics);
        }

        private void next() {
            index++;
            waited = 0;
            if (index >= shots.size()) {
                LOGGER.info("Ember lobby preview finished: {}", out);
                // Past the last shot the run ends with a log line and m_91395_, and no UI is
                // built.
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // The window is resized only when the size differs, so consecutive 1600x900 shots keep
            // the same window.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            gallery = shot.snapshot() == null;
            // A new UI is built from a fresh snapshot for each shot, so no hover or scroll state
            // carries over from the previous one.
            ui = gallery ? null : new EmberLobbyUi(f_96541_, this, shot.snapshot().get());
        }

        @Override
        public void send(EmberThroneRoomAction action, @Nullable UUID subject) {
            // The preview sends nothing.
        }

        @Override
        public UUID viewerId() {
            return SELF;
        }

        @Override
        public String viewerName() {
            return NAMES[0];
        }

        @Override
        public boolean muted() {
            // Always returns true for the preview host.
            return true;
        }
    }
}
