// Stand-in for Minecraft's Minecraft: just what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.ClientModLoader;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;

/**
 * The client of the single-player game: one local player in a client level beside the server's, its options, window,
 * font, GUI and sound manager, and the open screen. It is driven by {@link #tickStandIn()} and {@link #renderStandIn}.
 */
public class Minecraft extends BlockableEventLoop<Runnable> {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_;
    public final Gui f_91065_;
    public final Options f_91066_ = new Options();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public HitResult f_91077_;
    public Screen f_91080_;

    private final Window window = new Window(854, 480);
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockColors blockColors = ClientModLoader.BLOCK_COLORS;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ClientPacketListener connection;
    private final ResourceManager resourceManager = ResourceManager.classpath("assets");
    private final LevelStorageSource levelSource = new LevelStorageSource(java.nio.file.Path.of("saves"));
    private final Thread thread = Thread.currentThread();
    private final Set<Integer> heldKeys = new HashSet<>();
    private final Set<Integer> heldButtons = new HashSet<>();
    private Entity cameraEntity;
    private float partialTick;
    private boolean running = true;

    private Minecraft(ServerPlayer serverPlayer) {
        super("Client");
        instance = this;
        this.user = new User(serverPlayer.m_36316_().getName(), serverPlayer.m_20148_().toString());
        this.f_91063_ = new GameRenderer(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, entityModels, itemRenderer, blockRenderer, f_91062_);
        this.f_91065_ = new ForgeGui(this);
        this.connection = new ClientPacketListener(this);
        this.f_91073_ = new ClientLevel(serverPlayer.m_284548_());
        this.f_91074_ = new LocalPlayer(this, f_91073_, serverPlayer);
        this.f_91073_.addPlayerStandIn(f_91074_);
        this.cameraEntity = f_91074_;
        window.setResizeListenerStandIn(() -> {
            if (f_91080_ != null) {
                f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
            }
        });
    }

    /** Builds the client for the given server player and logs it in. */
    public static void startStandIn(ServerPlayer player) {
        Minecraft minecraft = new Minecraft(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(null, minecraft.f_91074_, null));
    }

    /**
     * One client tick: the queued tasks, ClientTickEvent START, the open screen's tick, the level change (when the
     * server player changed dimension), the client level, what the player looks at, the key bindings (no screen open),
     * the local player, the HUD and the sounds, then ClientTickEvent END.
     */
    public void tickStandIn() {
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        ServerPlayer server = serverPlayer();
        if (server != null && f_91073_ != null && server.m_284548_().m_46472_() != f_91073_.m_46472_()) {
            changeLevel(server);
        }
        if (f_91074_ != null && f_91073_ != null) {
            f_91073_.tickStandIn();
            pick();
            if (f_91080_ == null) {
                handleKeybinds();
            }
            f_91074_.tickStandIn();
        }
        f_91065_.tick();
        soundManager.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** A key pressed (action 1), repeated (2) or released (0): the open screen takes presses, else the key bindings do; then InputEvent.Key. */
    public void keyStandIn(int key, int action, int modifiers) {
        if (action == 0) {
            heldKeys.remove(key);
        } else {
            heldKeys.add(key);
        }
        if (f_91080_ != null) {
            if (action != 0) {
                f_91080_.m_7933_(key, 0, modifiers);
            }
        } else {
            for (KeyMapping mapping : f_91066_.keyMappingsStandIn()) {
                if (mapping.m_90832_(key, 0)) {
                    mapping.m_7249_(action != 0);
                    if (action == 1) {
                        mapping.click();
                    }
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, action, modifiers));
    }

    /** A typed character, for the open screen's focused widget. */
    public void charStandIn(char codePoint, int modifiers) {
        if (f_91080_ != null) {
            f_91080_.m_5534_(codePoint, modifiers);
        }
    }

    /** A mouse button pressed (1) or released (0) at a GUI position: InputEvent.MouseButton.Pre, the screen or the key bindings, then Post. */
    public void mouseStandIn(int button, int action, double mouseX, double mouseY) {
        if (action == 0) {
            heldButtons.remove(button);
        } else {
            heldButtons.add(button);
        }
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, 0))) {
            return;
        }
        if (f_91080_ != null) {
            if (action == 1) {
                f_91080_.m_6375_(mouseX, mouseY, button);
            } else {
                f_91080_.m_6348_(mouseX, mouseY, button);
            }
        } else {
            for (KeyMapping mapping : f_91066_.keyMappingsStandIn()) {
                if (mapping.m_90830_(button)) {
                    mapping.m_7249_(action == 1);
                    if (action == 1) {
                        mapping.click();
                    }
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, 0));
    }

    /** The mouse wheel over the open screen (or, with none, as InputEvent.MouseScrollingEvent). */
    public void scrollStandIn(double delta, double mouseX, double mouseY) {
        if (f_91080_ != null) {
            f_91080_.m_6050_(mouseX, mouseY, delta);
        } else {
            // The hotbar never moves here; the game, when this event is not cancelled, scrolls the
            // selected slot.
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, heldButtons.contains(GLFW.GLFW_MOUSE_BUTTON_LEFT),
                    heldButtons.contains(GLFW.GLFW_MOUSE_BUTTON_MIDDLE), heldButtons.contains(GLFW.GLFW_MOUSE_BUTTON_RIGHT), mouseX, mouseY));
        }
    }

    public boolean isKeyDownStandIn(int key) {
        return heldKeys.contains(key);
    }

    /** What the camera looks at within reach: the nearest entity before the first block, else the block (or a miss). */
    private void pick() {
        Entity camera = cameraEntity;
        if (camera == null || f_91073_ == null || f_91074_ == null) {
            f_91077_ = null;
            return;
        }
        double reach = f_91074_.m_7500_() ? 5.0D : 4.5D;
        Vec3 eye = camera.m_20299_(1.0F);
        Vec3 reachVector = camera.m_20252_(1.0F).m_82490_(reach);
        Vec3 end = eye.m_82549_(reachVector);
        HitResult block = f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        double blockDistance = block.m_6662_() == HitResult.Type.MISS ? reach * reach : block.m_82450_().m_82557_(eye);
        EntityHitResult entity = ProjectileUtil.m_37304_(f_91073_, camera, eye, end,
                camera.m_20191_().m_82369_(reachVector).m_82400_(1.0D), target -> !target.m_5833_() && target.m_6087_());
        f_91077_ = entity != null && entity.m_82450_().m_82557_(eye) < blockDistance ? entity : block;
    }

    /** The server player went to another dimension: the client now shows that level, with the local player in it. */
    private void changeLevel(ServerPlayer server) {
        ClientLevel next = new ClientLevel(server.m_284548_());
        f_91073_.m_7462_();
        next.addPlayerStandIn(f_91074_);
        f_91074_.changeLevelStandIn(next);
        f_91073_ = next;
    }

    private ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || f_91074_ == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
    }

    /**
     * The attack and use clicks taken this tick, each posted as InputEvent.InteractionKeyMappingTriggered. An attack
     * not cancelled hits the entity looked at (the server player attacks it, as the attack packet makes it), or starts
     * on the block looked at (Forge's LeftClickBlock on the client, then, not cancelled, on the server); a use not
     * cancelled interacts with the entity looked at, or uses the held item on the block looked at, then in the air, on
     * the server. Letting go of the use key
     * releases an item in use: the item's releaseUsing runs on the local player in the client level, then on the server.
     */
    private void handleKeybinds() {
        ServerPlayer server = serverPlayer();
        // Attacks only start on a block here; the game keeps mining the block looked at while the
        // attack key is held.
        while (f_91066_.f_92096_.m_90859_()) {
            InputEvent.InteractionKeyMappingTriggered event =
                    new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) {
                    f_91074_.m_6674_(InteractionHand.MAIN_HAND);
                }
                continue;
            }
            if (server != null && f_91077_ instanceof EntityHitResult hit) {
                server.m_5706_(hit.m_82443_());
            } else if (server != null && f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                    && !ForgeHooks.onLeftClickBlock(f_91074_, hit.m_82425_(), hit.m_82434_(), PlayerInteractEvent.LeftClickBlock.Action.START).isCanceled()) {
                ForgeHooks.onLeftClickBlock(server, hit.m_82425_(), hit.m_82434_(), PlayerInteractEvent.LeftClickBlock.Action.START);
            }
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        // Only counted clicks use items here; the game also repeats use every 4 ticks while the
        // use key stays held.
        while (f_91066_.f_92095_.m_90859_()) {
            for (InteractionHand hand : InteractionHand.values()) {
                InputEvent.InteractionKeyMappingTriggered event =
                        new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
                if (MinecraftForge.EVENT_BUS.post(event)) {
                    if (event.shouldSwingHand()) {
                        f_91074_.m_6674_(hand);
                    }
                    break;
                }
                if (server == null) {
                    break;
                }
                if (f_91077_ instanceof EntityHitResult hit && useOnEntity(server, hit, hand)) {
                    f_91074_.m_6674_(hand);
                    break;
                }
                if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
                    InteractionResult result = server.f_8941_.m_7179_(server, server.m_284548_(), server.m_21120_(hand), hand, hit);
                    if (result.m_19077_()) {
                        f_91074_.m_6674_(hand);
                        break;
                    }
                }
                if (server.f_8941_.m_6261_(server, server.m_284548_(), server.m_21120_(hand), hand).m_19077_()) {
                    break;
                }
            }
        }
        if (f_91074_.m_6117_() && !f_91066_.f_92095_.m_90857_()) {
            f_91074_.m_21253_();
            if (server != null && server.m_6117_()) {
                server.m_21253_();
            }
        }
    }

    /**
     * A use click on the entity looked at, as the game's interactAt then interact: each posts Forge's event for the
     * local player and is sent to the server, which posts it again and has the server player interact. True when
     * either side consumed the click.
     */
    private boolean useOnEntity(ServerPlayer server, EntityHitResult hit, InteractionHand hand) {
        Entity target = hit.m_82443_();
        Vec3 at = hit.m_82450_().m_82546_(target.m_20182_());
        InteractionResult client = ForgeHooks.onInteractEntityAt(f_91074_, target, at, hand);
        InteractionResult served = ForgeHooks.onInteractEntityAt(server, target, at, hand);
        if (client != null && client.m_19077_() || served != null && served.m_19077_()) {
            return true;
        }
        client = ForgeHooks.onInteractEntity(f_91074_, target, hand);
        served = server.m_36157_(target, hand);
        return client != null && client.m_19077_() || served.m_19077_();
    }

    /** Renders one frame (the level, the HUD overlays, then the open screen) at the given GUI mouse position; nothing is drawn. */
    public void renderStandIn(int mouseX, int mouseY, float partialTick) {
        this.partialTick = partialTick;
        f_91063_.m_109153_().setup(cameraEntity, partialTick);
        pick();
        f_91063_.renderLevelStandIn(partialTick);
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.m_110104_());
        if (f_91073_ != null && !f_91066_.f_92062_) {
            f_91065_.m_280421_(graphics, partialTick);
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        graphics.m_280262_();
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Opens a screen (the title screen when null and no level is loaded): the old one is removed, the new one initialised. */
    public void m_91152_(Screen screen) {
        // Null with a dead player still clears the screen here; the game opens the death screen or
        // respawns the player instead.
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        Screen old = this.f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) {
                return;
            }
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) {
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** Leaves the level: the player logs out and the client is left without level or player. */
    public void m_91320_(Screen screen) {
        if (f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(null, f_91074_, null));
        }
        this.f_91073_ = null;
        this.f_91074_ = null;
        this.cameraEntity = null;
        m_91152_(screen);
    }

    public void m_91395_() {
        running = false;
    }

    public boolean isRunningStandIn() {
        return running;
    }

    @Override
    protected Thread m_6304_() {
        return thread;
    }

    public Window m_91268_() {
        return window;
    }

    /** The frame buffer, the window's size. */
    public RenderTarget m_91385_() {
        // A new target on every call here; the game hands back the same main target each time.
        return new RenderTarget(window.m_85441_(), window.m_85442_());
    }

    public float m_91296_() {
        return partialTick;
    }

    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public User m_91094_() {
        return user;
    }

    public Overlay m_91265_() {
        // Always null here; the game returns its loading overlay while one is shown.
        return null;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : connection;
    }

    /** The running server when it is the integrated one of this client. */
    public IntegratedServer m_91092_() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server instanceof IntegratedServer integrated ? integrated : null;
    }

    /** The client's resources: every namespace under assets/ on the classpath. */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** The world folders, under saves/ of the working directory as the game keeps them. */
    public LevelStorageSource m_91392_() {
        return levelSource;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }
}
