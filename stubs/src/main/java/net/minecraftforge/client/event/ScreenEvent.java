// Stand-in for Forge's ScreenEvent: just what this mod calls.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        /**
         * listenerList and remove go unused; Forge's Init also offers getListenersList and
         * removeListener.
         */
        protected Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add,
                       Consumer<GuiEventListener> remove) {
            super(screen);
            this.add = add;
            this.remove = remove;
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add,
                        Consumer<GuiEventListener> remove) {
                super(screen, list, add, remove);
            }
        }
    }

    /** Posted by Minecraft.setScreen before the new screen opens; cancelling keeps the current one. */
    @Cancelable
    public static class Opening extends ScreenEvent {
        private Screen newScreen;

        /**
         * currentScreen is dropped, with no getCurrentScreen or setNewScreen as Forge's event has.
         */
        public Opening(Screen currentScreen, Screen screen) {
            super(screen);
            this.newScreen = screen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }
    }
}
