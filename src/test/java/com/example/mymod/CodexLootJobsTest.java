package com.example.mymod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.LootToken.LootWarehouseData;
import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.doria.DoriaConsecrationMode;
import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.DoriaConsecrationSavedData;
import com.example.mymod.doria.DoriaContent;
import com.example.mymod.doria.DoriaSanctuaryIndex;
import com.example.mymod.doria.client.DoriaClientState;
import com.example.mymod.doria.client.DoriaRangeScreen;
import com.example.mymod.doria.client.DoriaRelicScreen;
import com.example.mymod.doria.client.DoriaSanctuaryRenderer;
import com.example.mymod.networking.DoriaStatePacket;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleActionPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.title.TitleScreenAction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Codex, titles, appearance, loot tokens, Doria's Consecration, their HUD and screens. */
class CodexLootJobsTest {
    private static final String VICTORY = "fantasyweapons:victory";
    private static final String PITY_KEY = "mymod:loot_token_pity_counter";
    private static final BlockPos FLOOR = new BlockPos(100, 64, 100);

    private CompoundTag savedData;
    private Vec3 savedPosition;

    private static ServerPlayer player() {
        return TestHost.player();
    }

    private static PlayerData data(ServerPlayer p) {
        return PlayerDataAccess.get(p).resolve().orElseThrow();
    }

    private static Minecraft client() {
        return Minecraft.getInstance();
    }

    /** Right-click with the main hand, as the use packet makes the server do. */
    private static void use(ServerPlayer p) {
        p.f_8941_.m_6261_(p, p.m_284548_(), p.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        TestHost.tick(1);
    }

    /** A left click at a GUI position (press and release). */
    private static void click(double x, double y) {
        client().mouseStandIn(0, 1, x, y);
        client().mouseStandIn(0, 0, x, y);
        TestHost.tick(1);
    }

    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        return p.m_150109_().m_18947_(item);
    }

    @BeforeEach
    void snapshot() {
        savedData = data(player()).serializeNBT();
        savedPosition = player().m_20182_();
    }

    @AfterEach
    void cleanUp() {
        ServerPlayer p = player();
        p.m_6915_();
        client().m_91152_(null);
        p.m_150109_().m_6211_();
        p.m_150109_().f_35977_ = 0;
        p.m_21219_();
        p.getPersistentData().m_128473_(PITY_KEY);
        DoriaConsecrationSavedData records = DoriaConsecrationSavedData.get(TestHost.server());
        records.findByOwner(p.m_20148_()).ifPresent(r -> records.remove(r.recordId()));
        ServerLevel level = p.m_284548_();
        for (BlockPos pos : BlockPos.m_121940_(FLOOR.m_7918_(-1, 0, -1), FLOOR.m_7918_(1, 1, 3))) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        PlayerDataAccess.update(p, d -> d.deserializeNBT(savedData), true);
        p.m_7678_(savedPosition.f_82479_, savedPosition.f_82480_, savedPosition.f_82481_, 0.0F, 0.0F);
        p.f_20885_ = p.f_20886_ = 0.0F;
        p.f_19789_ = 0.0F;
        TestHost.tick(1);
    }

    // The codex opens with the player's discoveries; a first read reveals the entry; a concept fuses.
    @Test
    void codexOpensRevealsAndFusesConcept() throws ReflectiveOperationException {
        ServerPlayer p = player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
        assertTrue(CodexDiscoveryService.discover(p, new ItemStack(MyMod.VICTORY.get()), CodexDiscoverySource.LOOT_TOKEN));
        use(p);
        CodexScreen screen = assertInstanceOf(CodexScreen.class, client().f_91080_);
        assertFalse(revealed(p));
        screen.revealEntry(VICTORY);
        TestHost.tick(1);
        assertTrue(revealed(p));

        // Fusing takes one tagged item and raises the level; without one the server says so and keeps the level.
        p.m_150109_().m_36054_(new ItemStack(MyMod.VICTORY.get()));
        screen.conceptAction(VICTORY, ConceptDeconstructionService.Action.FUSE, 0);
        TestHost.tick(2);
        assertEquals(1, ConceptDeconstructionService.level(p, VICTORY));
        assertEquals(0, ConceptDeconstructionService.ingredientCount(p, ConceptDeconstructionRegistry.get(VICTORY).orElseThrow()));
        screen.conceptAction(VICTORY, ConceptDeconstructionService.Action.FUSE, 0);
        TestHost.tick(2);
        assertEquals(1, ConceptDeconstructionService.level(p, VICTORY));
        assertEquals("message.fantasyweapons.concept.missing_ingredient",
                p.standInMessages.get(p.standInMessages.size() - 1).getString());
        // TOGGLE flips an unlocked attunement only.
        screen.conceptAction(VICTORY, ConceptDeconstructionService.Action.TOGGLE, 1);
        screen.conceptAction(VICTORY, ConceptDeconstructionService.Action.TOGGLE, 2);
        TestHost.tick(2);
        assertFalse(ConceptDeconstructionService.enabled(p, VICTORY, 1));
        assertEquals(1, ConceptDeconstructionService.level(p, VICTORY));

        // A legend is met once the server grants its advancement: its card on the legends tab opens its dossier,
        // whose portrait turns under a drag.
        String clear = "fantasyweapons:boss_battles/gentleman_first_clear";
        com.example.mymod.YingJie.AdvancementHelper.awardAdvancementPath(p, "boss_battles/gentleman_first_clear");
        assertTrue(screen.legendMet(clear));
        java.lang.reflect.Field tome = CodexScreen.class.getDeclaredField("tome");
        tome.setAccessible(true);
        var book = (com.example.mymod.codex.client.tome.Tome) tome.get(screen);
        client().renderStandIn(0, 0, 0.0F);
        TestHost.tick(12); // the cover has opened
        tomeClick(book, 616.0F, 174.0F); // the legends tab
        TestHost.tick(10);
        tomeClick(book, 458.0F, 249.0F); // the second card, the gentleman's
        TestHost.tick(10);
        double x = book.guiX(180.0F);
        double y = book.guiY(150.0F);
        client().renderStandIn((int) x, (int) y, 0.0F);
        assertTrue(screen.m_7979_(x, y, 0, 8.0D, 0.0D), "the dossier's portrait turns");

        // Closed and reopened, the tome is on the page it was left at.
        client().m_91152_(null);
        use(p);
        java.lang.reflect.Method route = book.getClass().getDeclaredMethod("route");
        route.setAccessible(true);
        String place = route.invoke(tome.get(assertInstanceOf(CodexScreen.class, client().f_91080_))).toString();
        assertTrue(place.contains("kind=LEGEND"), place);
        p.m_8960_().progressStandIn().keySet().removeIf(a -> a.m_138327_().toString().equals(clear));
        ((com.example.mymod.baoshi.mixin.CodexClientAdvancementsAccessor) client().m_91403_().m_105145_())
                .fantasyweapons$progress().keySet().removeIf(a -> a.m_138327_().toString().equals(clear));
    }

    /** A click at a point of the codex's canvas, on the frame drawn there. */
    private static void tomeClick(com.example.mymod.codex.client.tome.Tome book, float x, float y) {
        client().renderStandIn((int) book.guiX(x), (int) book.guiY(y), 0.0F);
        click(book.guiX(x), book.guiY(y));
    }

    private static boolean revealed(ServerPlayer p) {
        return data(p).getCodexDiscoveries().stream().anyMatch(d -> d.itemId().equals(VICTORY) && d.revealed());
    }

    // The title catalogue opens the codex; equip, auto and hide decide the worn title.
    @Test
    void titlesEquipAutoHide() {
        ServerPlayer p = player();
        PlayerDataAccess.update(p, PlayerData::unlockKingSlayerTitle, false);
        for (ItemStack piece : new ItemStack[] {new ItemStack(MyMod.KINGS_CROWN.get()),
                new ItemStack(MyMod.KINGS_CHESTPLATE.get()), new ItemStack(MyMod.KINGS_LEGGINGS.get()),
                new ItemStack(MyMod.KINGS_BOOTS.get())}) {
            p.m_21008_(InteractionHand.MAIN_HAND, piece);
            use(p); // a right-click puts it on
        }
        // The catalogue asked for with no codex on screen reopens the codex.
        ModMessages.sendToServer(new TitleActionPacket(TitleScreenAction.OPEN, ""));
        TestHost.tick(1);
        CodexScreen screen = assertInstanceOf(CodexScreen.class, client().f_91080_);
        assertEquals("title.fantasyweapons.king_slayer.name", title(p));

        screen.titleAction(TitleScreenAction.EQUIP, "ember_monarch");
        TestHost.tick(1);
        assertEquals("title.fantasyweapons.ember_monarch.name", title(p));
        assertFalse(data(p).isTitleAutoMode());
        // A title whose condition does not hold is refused.
        screen.titleAction(TitleScreenAction.EQUIP, "galaxy_shepherd");
        TestHost.tick(1);
        assertEquals("ember_monarch", data(p).getSelectedTitle());

        screen.titleAction(TitleScreenAction.ENABLE_AUTO, "");
        TestHost.tick(1);
        assertEquals("title.fantasyweapons.king_slayer.name", title(p));
        screen.titleAction(TitleScreenAction.HIDE, "");
        TestHost.tick(1);
        assertTrue(PlayerTitleService.decoratedTitle(p).isEmpty());
    }

    /** The worn title's name key, without the decoration around it. */
    private static String title(ServerPlayer p) {
        return PlayerTitleService.decoratedTitle(p).orElseThrow().getString().replaceAll("[^a-z_.]", "");
    }

    // Reforging a weapon's appearance costs Myriad Stones; a loot token tops them up.
    @Test
    void appearanceReforgeWithMyriadStones() {
        ServerPlayer p = player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
        CodexDiscoveryService.discover(p, new ItemStack(MyMod.VICTORY.get()), CodexDiscoverySource.LOOT_TOKEN);
        p.m_150109_().m_36054_(new ItemStack(MyMod.VICTORY.get()));
        p.m_150109_().m_36054_(new ItemStack(MyMod.LOOT_TOKEN.get()));
        use(p);
        CodexScreen screen = assertInstanceOf(CodexScreen.class, client().f_91080_);
        screen.appearanceAction(VICTORY, WeaponAppearanceService.Action.OPEN, null, 0);
        TestHost.tick(1);
        ItemStack weapon = p.m_150109_().m_8020_(1);
        WeaponAppearanceData before = WeaponAppearanceData.read(weapon,
                WeaponAppearanceRegistry.get(VICTORY).orElseThrow()).orElseThrow();
        UUID id = before.instanceId();

        // No stones: nothing changes.
        screen.appearanceAction(VICTORY, WeaponAppearanceService.Action.REFORGE_CONFIRMED, id, 0);
        TestHost.tick(1);
        assertEquals(before.progress(), read(weapon).progress());

        screen.appearanceAction(VICTORY, WeaponAppearanceService.Action.TOP_UP, id, 0);
        TestHost.tick(1);
        assertEquals(0, count(p, MyMod.LOOT_TOKEN.get()));
        assertEquals(2, count(p, MyMod.MYRIAD_STONE.get()));

        screen.appearanceAction(VICTORY, WeaponAppearanceService.Action.REFORGE_CONFIRMED, id, 0);
        TestHost.tick(1);
        assertEquals(1, count(p, MyMod.MYRIAD_STONE.get()));
        WeaponAppearanceData after = read(weapon);
        // +4 progress, or a critical roll that unlocked the next slot at once.
        assertTrue(after.progress() == before.progress() + 4 || after.unlockedCount() > before.unlockedCount());
    }

    private static WeaponAppearanceData read(ItemStack weapon) {
        return WeaponAppearanceData.read(weapon, WeaponAppearanceRegistry.get(VICTORY).orElseThrow()).orElseThrow();
    }

    // The token opens the warp screen; a ten-pull at pity 179 gives a legendary; store and claim.
    @Test
    void lootTokenDrawPityAndWarehouse() {
        ServerPlayer p = player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.LOOT_TOKEN.get(), 11));
        p.getPersistentData().m_128405_(PITY_KEY, 179);
        use(p);
        LootTokenScreen screen = assertInstanceOf(LootTokenScreen.class, client().f_91080_);
        screen.requestLoot(10, LootTokenPools.NORMAL_POOL_ID);
        TestHost.tick(1);
        LootWarehouseData warehouse = data(p).getLootWarehouse();
        assertEquals(1, count(p, MyMod.LOOT_TOKEN.get()));
        assertTrue(p.getPersistentData().m_128451_(PITY_KEY) <= 9);
        assertTrue(warehouse.activeEntries().stream().anyMatch(e -> LootTokenPools.isLegendary(e.template())));
        assertFalse(data(p).getCodexDiscoveries().isEmpty());

        // Pending results refuse a new draw; too few tokens are refused too.
        screen.requestLoot(1, LootTokenPools.NORMAL_POOL_ID);
        TestHost.tick(1);
        assertEquals(1, count(p, MyMod.LOOT_TOKEN.get()));

        screen.warehouseAction(LootWarehouseActionPacket.Action.STORE_CURRENT, 0L);
        TestHost.tick(1);
        assertFalse(warehouse.hasActiveBatch());
        assertFalse(warehouse.archivedEntries().isEmpty());
        screen.requestLoot(10, LootTokenPools.NORMAL_POOL_ID);
        TestHost.tick(1);
        assertFalse(warehouse.hasActiveBatch());

        ItemStack legendary = warehouse.archivedEntries().stream().map(LootWarehouseData.EntryView::template)
                .filter(LootTokenPools::isLegendary).findFirst().orElseThrow();
        screen.warehouseAction(LootWarehouseActionPacket.Action.CLAIM_WAREHOUSE, 0L);
        TestHost.tick(1);
        assertTrue(warehouse.archivedEntries().isEmpty());
        assertTrue(count(p, legendary.m_41720_()) >= 1);
    }

    // The relic menu, clicked through its screen, blesses a sword that then adds attack damage in hand.
    @Test
    void doriaRelicMenuConsecratesWeapon() {
        ServerPlayer p = player();
        p.m_150109_().m_6836_(0, new ItemStack(MyMod.DORIAS_CONSECRATION.get()));
        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42383_));
        p.m_150109_().f_35977_ = 1;
        TestHost.tick(1);
        double base = p.m_21051_(Attributes.f_22281_).m_22135_();
        p.m_150109_().f_35977_ = 0;
        use(p);
        DoriaRelicScreen screen = assertInstanceOf(DoriaRelicScreen.class, client().f_91080_);
        int left = (screen.f_96543_ - 238) / 2;
        int top = (screen.f_96544_ - 184) / 2;
        // The sword's hotbar slot, then the consecrate button.
        int slotX = left + 17 + 18 + 8;
        int slotY = top + 126 + 8;
        client().renderStandIn(slotX, slotY, 0.0F);
        click(slotX, slotY);
        client().renderStandIn(left + 17 + 49, top + 154 + 10, 0.0F);
        click(left + 17 + 49, top + 154 + 10);
        TestHost.tick(2);

        ItemStack sword = p.m_150109_().m_8020_(1);
        assertTrue(sword.m_41783_() != null && sword.m_41783_().m_128471_("Unbreakable"));
        assertEquals(DoriaConsecrationMode.RELIC,
                DoriaConsecrationSavedData.get(TestHost.server()).findByOwner(p.m_20148_()).orElseThrow().mode());
        p.m_150109_().f_35977_ = 1;
        TestHost.tick(2);
        assertEquals(base + 2.0D, p.m_21051_(Attributes.f_22281_).m_22135_(), 1.0E-6);
    }

    /** A floor, the player on it looking at the top of the block two ahead, holding the Consecration. */
    private static BlockPos standBeforeTarget(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        for (BlockPos pos : BlockPos.m_121940_(FLOOR.m_7918_(-1, 0, -1), FLOOR.m_7918_(1, 0, 3))) {
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        }
        p.m_7678_(100.5D, 65.0D, 100.5D, 0.0F, 39.0F);
        // The world is air: whatever fall the player was in ends here, not in a deadly landing.
        p.f_19789_ = 0.0F;
        p.m_20256_(Vec3.f_82478_);
        p.f_20885_ = p.f_20886_ = 0.0F;
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DORIAS_CONSECRATION.get()));
        TestHost.tick(2);
        return FLOOR.m_7918_(0, 0, 2);
    }

    // A held attack channels the ritual; placement deploys the core; it weakens hostiles, takes hits,
    // and its menu recalls it.
    @Test
    void doriaSanctuaryRitualPlacementProtectionCoreAndRecall() {
        ServerPlayer p = player();
        BlockPos core = standBeforeTarget(p).m_7494_();
        client().mouseStandIn(0, 1, 0, 0);
        TestHost.tick(205);
        DoriaRangeScreen placement = assertInstanceOf(DoriaRangeScreen.class, client().f_91080_);
        click(placement.f_96543_ / 2 - 111 + 52, (placement.f_96544_ - 158) / 2 + 122 + 10);
        client().mouseStandIn(0, 0, 0, 0);
        TestHost.tick(1);
        ServerLevel level = p.m_284548_();
        assertTrue(level.m_8055_(core).m_60713_(DoriaContent.SANCTUARY_CORE.get()));
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(TestHost.server()).findByOwner(p.m_20148_()).orElseThrow();
        assertTrue(p.m_21205_().m_41619_());
        assertEquals(DoriaStatePacket.Mode.SANCTUARY, DoriaClientState.mode());
        assertEquals(record.recordId(), DoriaSanctuaryRenderer.presenceAt(100.5D, 100.5D).recordId());
        client().renderStandIn(0, 0, 0.0F); // the dome and the presence banner drawn from that state

        // A hostile inside is weakened.
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_7678_(99.5D, 65.0D, 99.5D, 0.0F, 0.0F);
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        TestHost.tick(21);
        assertTrue(zombie.m_21023_(MobEffects.f_19613_));
        zombie.m_146870_();

        // The owner's hit takes one integrity and no red name; a second hit at once is ignored.
        ForgeHooks.onLeftClickBlock(p, core, Direction.NORTH, PlayerInteractEvent.LeftClickBlock.Action.START);
        ForgeHooks.onLeftClickBlock(p, core, Direction.NORTH, PlayerInteractEvent.LeftClickBlock.Action.START);
        assertEquals(19, record.integrity());
        assertEquals(0L, data(p).getDoriaRedNameUntil());
        // Another player's hit costs one more and red-names the raider for 1200 ticks.
        ServerPlayer raider = TestHost.server().m_6846_().joinStandInPlayer("Raider");
        raider.m_7678_(101.5D, 65.0D, 100.5D, 26.57F, 26.6F);
        raider.f_20885_ = raider.f_20886_ = 26.57F;
        ForgeHooks.onLeftClickBlock(raider, core, Direction.NORTH, PlayerInteractEvent.LeftClickBlock.Action.START);
        long redNameUntil = data(raider).getDoriaRedNameUntil();
        TestHost.server().m_6846_().m_11286_(raider);
        assertEquals(18, record.integrity());
        assertEquals(level.m_46467_() + 1200L, redNameUntil);

        // The record's id added again as a relic leaves no sanctuary in the index.
        DoriaSanctuaryIndex index = DoriaSanctuaryIndex.get(TestHost.server());
        index.add(DoriaConsecrationRecord.relic(record.recordId(), p.m_20148_(), "Player",
                record.sourceRelicId(), 1L, 0L, UUID.randomUUID()));
        assertTrue(index.findAt(record.dimension(), core.m_123341_(), core.m_123343_()).isEmpty());
        index.add(record);

        // Using the core opens its menu; recall returns the Consecration and removes the core.
        client().mouseStandIn(1, 1, 0, 0);
        client().mouseStandIn(1, 0, 0, 0);
        TestHost.tick(2);
        DoriaRangeScreen sanctuary = assertInstanceOf(DoriaRangeScreen.class, client().f_91080_);
        click(sanctuary.f_96543_ / 2 + 2 + 51, (sanctuary.f_96544_ - 246) / 2 + 196 + 10);
        TestHost.tick(1);
        assertTrue(DoriaConsecrationSavedData.get(TestHost.server()).findByOwner(p.m_20148_()).isEmpty());
        assertFalse(level.m_8055_(core).m_60713_(DoriaContent.SANCTUARY_CORE.get()));
        assertEquals(1, count(p, MyMod.DORIAS_CONSECRATION.get()));
        assertNull(DoriaSanctuaryRenderer.presenceAt(100.5D, 100.5D));
    }

    // The ritual's packets drive the HUD bar a frame draws; letting go ends it.
    @Test
    void doriaHudFollowsRitualPackets() {
        ServerPlayer p = player();
        standBeforeTarget(p);
        client().mouseStandIn(0, 1, 0, 0);
        TestHost.tick(101);
        assertTrue(DoriaClientState.ritualActive());
        client().renderStandIn(0, 0, 0.0F);
        assertEquals(0.5F, DoriaClientState.ritualProgress(0.0F), 0.03F);
        client().mouseStandIn(0, 0, 0, 0);
        TestHost.tick(2);
        assertFalse(DoriaClientState.ritualActive());
        assertTrue(DoriaConsecrationSavedData.get(TestHost.server()).findByOwner(p.m_20148_()).isEmpty());
    }

    // A respawned player keeps the pity count, clamped to 180.
    @Test
    void lootPityCarriesOverRespawnClamped() {
        ServerPlayer fresh = TestHost.server().m_6846_().joinStandInPlayer("Pity");
        fresh.getPersistentData().m_128405_(PITY_KEY, 250);
        ServerPlayer respawned = TestHost.server().m_6846_().m_11236_(fresh, false);
        TestHost.server().m_6846_().m_11286_(respawned);
        assertEquals(180, respawned.getPersistentData().m_128451_(PITY_KEY));
    }

    // A held codex shows the share of entries discovered on its cover every 40 ticks.
    @Test
    void codexCoverFollowsDiscoveries() {
        ServerPlayer p = player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
        for (String id : CodexEntries.expectedEntryIds()) {
            PlayerDataAccess.update(p, d -> d.addCodexDiscovery(
                    new CodexDiscovery(id, 1L, "minecraft:overworld", "", CodexDiscoverySource.LOOT_TOKEN, false)), false);
        }
        TestHost.tick(40);
        ItemStack codex = p.m_21205_();
        assertEquals(4, codex.m_41783_().m_128451_("CustomModelData"));
        assertTrue(((CodexItem) codex.m_41720_()).m_5812_(codex));
        PlayerDataAccess.update(p, d -> CodexEntries.expectedEntryIds().stream().skip(1).forEach(d::removeCodexDiscovery), false);
        TestHost.tick(40);
        assertEquals(0, codex.m_41783_().m_128451_("CustomModelData"));
    }

    // The warp screen opens from the token; a click on its single-pull button spends a token.
    @Test
    void warpScreenPullButtonClick() {
        ServerPlayer p = player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.LOOT_TOKEN.get(), 2));
        use(p);
        TestHost.tick(1);
        assertInstanceOf(LootTokenScreen.class, client().f_91080_);
        int guiWidth = client().m_91268_().m_85445_();
        int guiHeight = client().m_91268_().m_85446_();
        WarpCanvas canvas = new WarpCanvas();
        canvas.layout(client().m_91268_(), guiWidth, guiHeight);
        double x = canvas.originX + (canvas.width - 214.0F) * canvas.scale;
        double y = canvas.originY + (canvas.height - 30.0F) * canvas.scale;
        client().renderStandIn((int) x, (int) y, 0.0F);
        click(x, y);
        TestHost.tick(1);
        assertEquals(1, count(p, MyMod.LOOT_TOKEN.get()));
        assertTrue(data(p).getLootWarehouse().hasActiveBatch());
    }
}
