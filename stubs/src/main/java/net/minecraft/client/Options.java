// Stand-in for Minecraft's Options: just what this mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** The client options at their defaults; the key bindings are the game's default keys. */
public class Options {
    public boolean f_92062_;
    public boolean f_92126_ = true;
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", false, GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShiftStandIn = new KeyMapping("key.sneak", false, GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", false, GLFW.GLFW_KEY_E);
    public final KeyMapping f_92095_ = new KeyMapping("key.use", true, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", true, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** The key bindings the input is matched against. */
    public java.util.List<KeyMapping> keyMappingsStandIn() {
        // Only these five bindings are listed, whereas the game's list holds every key binding.
        return java.util.List.of(f_92089_, keyShiftStandIn, f_92092_, f_92095_, f_92096_);
    }

    public OptionInstance<Double> m_231925_() {
        return fovEffectScale;
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
