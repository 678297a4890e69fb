// Stand-in for Forge's EventBus: the stand-in host's own event bus behind IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Listeners in priority order (registration order within one priority); a post runs each listener whose type matches. */
public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> call, boolean typeUnknown, Set<Class<?>> mismatched) {
    }

    private volatile List<Listener> listeners = List.of();

    private synchronized void add(Listener l) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(l);
        next.sort(Comparator.comparing(Listener::priority)); // stable: keeps registration order per priority
        listeners = List.copyOf(next);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) {
                    continue;
                }
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
                }
                m.setAccessible(true);
                Type generic = null;
                if (m.getGenericParameterTypes()[0] instanceof ParameterizedType pt
                        && GenericEvent.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    Type arg = pt.getActualTypeArguments()[0];
                    generic = arg instanceof ParameterizedType p ? p.getRawType() : arg instanceof Class<?> ? arg : null;
                }
                Object receiver = statics ? null : target;
                add(new Listener(target, m.getParameterTypes()[0], generic, sub.priority(), sub.receiveCanceled(),
                        e -> invoke(m, receiver, e), false, null));
            }
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            // Forge passes a failing handler to its bus's exception handler and then rethrows.
            // Here nothing is reported: the handler's own RuntimeException or Error is unwrapped
            // and rethrown, and a checked exception is wrapped in a RuntimeException.
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    /**
     * The event type of a lambda or method reference is erased: the listener is offered every event and an event
     * its cast refuses (a ClassCastException raised by the lambda's own cast, not by the handler's body) is
     * remembered as not its type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        add(new Listener(consumer, Event.class, null, priority, false, e -> ((Consumer<Event>) consumer).accept(e), true,
                ConcurrentHashMap.newKeySet()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        add(new Listener(consumer, eventType, null, priority, receiveCancelled,
                e -> ((Consumer<Event>) consumer).accept(e), false, null));
    }

    @Override
    public synchronized void unregister(Object target) {
        List<Listener> next = new ArrayList<>(listeners);
        next.removeIf(l -> l.owner() == target);
        listeners = List.copyOf(next);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event) || (event.isCanceled() && !l.receiveCanceled())) {
                continue;
            }
            if (l.generic() != null && event instanceof GenericEvent<?> g && !l.generic().equals(g.getGenericType())) {
                continue;
            }
            if (!l.typeUnknown()) {
                l.call().accept(event);
                continue;
            }
            if (l.mismatched().contains(event.getClass())) {
                continue;
            }
            // Forge resolves a lambda's event type when the lambda is added. Here the type is
            // learned by trying: a ClassCastException whose top stack frame is in EventBus counts
            // as the cast refusing this event class, which is skipped from then on. Any other
            // ClassCastException is rethrown.
            try {
                l.call().accept(event);
            } catch (ClassCastException ex) {
                StackTraceElement[] st = ex.getStackTrace();
                if (st.length > 0 && !st[0].getClassName().startsWith(EventBus.class.getName())) {
                    throw ex;
                }
                l.mismatched().add(event.getClass());
            }
        }
        return event.isCanceled();
    }
}
