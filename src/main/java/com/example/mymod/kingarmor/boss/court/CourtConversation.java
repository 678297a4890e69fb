/*
 * Runs one dialogue session on the server for one player. The static factories `talk`, `gift` and
 * `firstNight` build an instance, engage actors with the director and play a first scene.
 * `playThen` sends each scene to the client as a packet carrying a token, the lines, the numbered
 * options and whether an action is deferred. `reply` accepts only packets echoing the current
 * token and routes them to beat gestures, option handling, the deferred action or closing. The
 * fields `beats`, `pending`, `then` and `token` always describe the scene sent last.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One sitting at the court: gesture beats, speech, and reply options played out in order.
 */
public final class CourtConversation {
    /** Side effects the conversation reaches back into the court for. */
    public interface Host {
        CourtDirector director();
        /** A context for the player, speaker included if there is one. */
        CourtContext context(ServerPlayer player, @Nullable CourtActor speaker);
        /** Any other player verb, by id. */
        void act(ServerPlayer player, @Nullable CourtActor actor, String action);
    }

    /**
     * Caps on hub topics: with 6 unheard and 3 heard topics, the hub lists 4 unheard, then 2
     * heard, then every utility topic.
     */
    private static final int FRESH_SHOWN = 4;
    private static final int HEARD_SHOWN = 2;

    /**
     * Null only for the first-night scene; then every actor is engaged and `close` ends them all.
     */
    @Nullable private final CourtActor actor;
    /**
     * The beats of the scene sent last, indexed by BEAT replies.
     */
    private List<CourtScript.Beat> beats = List.of();
    /**
     * The options of the scene sent last, in the same order as the option indices sent to the
     * client.
     */
    private List<Pending> pending = List.of();
    /**
     * Action to run when the client reports DONE; null or "close" ends the conversation.
     */
    @Nullable private String then;
    /**
     * Incremented on every scene or close packet, so replies that echo an older value are dropped.
     */
    private int token;
    /**
     * Scene of the previous small talk, so the same small talk is never picked twice in a row.
     */
    @Nullable private String lastSmall;
    private boolean open = true;

    private CourtConversation(@Nullable CourtActor actor) {
        this.actor = actor;
    }

    @Nullable public CourtActor actor() { return actor; }
    public boolean isOpen() { return open; }

    // The first talk of a visit opens with a greeting; later talks in the same visit draw from the
    // actor's again-lines.
    public static CourtConversation talk(ServerPlayer player, Host host, CourtActor actor) {
        CourtConversation c = new CourtConversation(actor);
        // Engages the actor with the director; `close` later releases it with `endConversation`.
        host.director().beginConversation(player.m_284548_(), actor, player);
        CourtContext ctx = host.context(player, actor);
        CourtScript script = CourtScript.get();
        String opening;
        // `markTalked` also raises this actor's familiarity by one on the first talk of a visit.
        if (!ctx.memory.talkedThisVisit(actor)) {
            opening = c.greeting(player, ctx);
            ctx.memory.markTalked(actor);
        } else {
            List<String> again = script.again.getOrDefault(actor, List.of());
            // With no again-lines the opening stays null, and `play(null)` sends no lines and
            // falls through to the actor's hub.
            opening = again.isEmpty() ? null : again.get(player.m_217043_().m_188503_(again.size()));
        }
        c.play(player, host, opening == null ? null : script.scene(opening));
        return c;
    }

    // A gift is only accepted when the actor has a scene for it; otherwise nothing is consumed and
    // null is returned.
    @Nullable
    public static CourtConversation gift(ServerPlayer player, Host host, CourtActor actor, ItemStack stack) {
        CourtContext ctx = host.context(player, actor);
        String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        List<CourtScript.Gift> gifts = CourtScript.get().gifts.getOrDefault(actor, List.of());
        // An exact item id wins; edible items without one fall back to the "*" entry.
        CourtScript.Gift match = gifts.stream().filter(g -> g.items().contains(id)).findFirst()
                .orElse(stack.m_41614_()
                        ? gifts.stream().filter(g -> g.items().contains("*")).findFirst().orElse(null)
                        : null);
        // No matching entry: the stack is untouched and no conversation starts.
        if (match == null) return null;
        String scene = match.scene();
        // Only the first gift of a visit takes the item; later ones play the "*again" scene instead.
        if (ctx.memory.giftedThisVisit(actor)) {
            scene = CourtScript.get().gifts.getOrDefault(actor, List.of()).stream()
                    .filter(g -> g.items().contains("*again"))
                    .map(CourtScript.Gift::scene).findFirst().orElse(null);
            // A repeat gift with no "*again" entry also returns null, and the item is not taken.
            if (scene == null) return null;
        } else {
            // Takes one item unless the player's abilities flag is set; `markGifted` then adds one
            // familiarity.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            ctx.memory.markGifted(actor);
        }
        // A gift counts as the visit's talk, so a later talk this visit draws again-lines; a first
        // gift before any talk gives two familiarity in total.
        ctx.memory.markTalked(actor);
        CourtConversation c = new CourtConversation(actor);
        host.director().beginConversation(player.m_284548_(), actor, player);
        c.play(player, host, CourtScript.get().scene(scene));
        return c;
    }

    // The first-night scene, with every actor drawn into the conversation.
    public static CourtConversation firstNight(ServerPlayer player, Host host) {
        CourtConversation c = new CourtConversation(null);
        // All actors are engaged because this conversation has no single actor; `close` ends each
        // of them.
        for (CourtActor a : CourtActor.values()) {
            host.director().beginConversation(player.m_284548_(), a, player);
        }
        c.play(player, host, CourtScript.get().scene(CourtScript.get().first));
        return c;
    }

    // Picks among the highest-priority greetings; with no priority set, repeatable greetings are
    // preferred. Once-greetings are remembered so they do not repeat.
    @Nullable
    private String greeting(ServerPlayer player, CourtContext ctx) {
        List<CourtScript.Entry> options = new ArrayList<>();
        for (CourtScript.Entry e : CourtScript.get().greetings.getOrDefault(actor, List.of())) {
            // Once-greetings are skipped after they have been seen, and so are entries whose
            // condition fails.
            if (e.once() && ctx.memory.seen("greet:" + e.scene())) continue;
            if (!ctx.test(e.when())) continue;
            options.add(e);
        }
        if (options.isEmpty()) return null;
        // Priorities [0, 2, 2] leave the two priority-2 entries; if every priority is 0, only
        // repeatable entries remain.
        int top = options.stream().mapToInt(CourtScript.Entry::prio).max().orElse(0);
        List<CourtScript.Entry> pool = top > 0
                ? options.stream().filter(o -> o.prio() == top).toList()
                : options.stream().filter(o -> !o.once()).toList();
        // Happens when every candidate is a once-greeting at priority 0, so the choice falls back
        // to all candidates.
        if (pool.isEmpty()) pool = options;
        CourtScript.Entry pick = pool.get(player.m_217043_().m_188503_(pool.size()));
        if (pick.once()) ctx.memory.markSeen("greet:" + pick.scene());
        return pick.scene();
    }

    public void reply(ServerPlayer player, Host host, CourtReplyPacket packet) {
        // Ignores replies after closing and replies to a scene that has already been replaced, for
        // example one echoing token 5 after token 6 was sent.
        if (!open || packet.token() != token) return;
        switch (packet.kind()) {
            case CourtReplyPacket.BEAT -> beat(player, host, packet.value());
            case CourtReplyPacket.CHOICE -> choose(player, host, packet.value());
            case CourtReplyPacket.DONE -> done(player, host);
            case CourtReplyPacket.CLOSE -> close(player, host, true);
            default -> {}
        }
    }

    // Plays the gesture of the beat the client has reached.
    private void beat(ServerPlayer player, Host host, int index) {
        // Indexes outside the beats of the current scene are ignored.
        if (index < 0 || index >= beats.size()) return;
        CourtScript.Beat beat = beats.get(index);
        CourtActor who = beat.actor();
        if (who == null) return;
        CourtGesture g = beat.gesture();
        // A speech beat with no gesture shows TALK, while an act beat with NONE shows nothing.
        if (g == CourtGesture.NONE && !beat.isAct()) g = CourtGesture.TALK;
        host.director().gesture(player.m_284548_(), who, g);
        // When someone other than the conversation's actor speaks, that speaker glances at the
        // player, with 80 passed as the glance argument.
        if (who != actor && actor != null) host.director().glance(who, player, 80);
    }

    private void choose(ServerPlayer player, Host host, int index) {
        // The index refers to `pending` exactly as it was sent in the last scene's options.
        if (index < 0 || index >= pending.size()) return;
        Pending p = pending.get(index);
        CourtContext ctx = host.context(player, actor);
        CourtScript script = CourtScript.get();
        switch (p.kind) {
            case CHOICE -> {
                CourtScript.Choice choice = p.choice;
                // A known action plays its own follow-up scene; false means the conversation
                // closed, so nothing more is sent.
                if (choice.action() != null && !doAction(player, host, choice.action(), choice.to())) {
                    return;
                }
                // With no action the choice leads to its `to` scene, or, if that is null, back to
                // the hub.
                if (choice.action() == null) {
                    play(player, host, choice.to() == null ? null : script.scene(choice.to()));
                }
            }
            case TOPIC -> {
                CourtScript.Topic topic = p.topic;
                // `actor` is non-null here, because topics are only offered by `hub`, which runs
                // only when there is an actor.
                String seenKey = "topic:" + actor.id + "." + topic.id();
                // A once-topic heard before plays its again-scene, if it has one.
                boolean repeat = topic.once() && ctx.memory.seen(seenKey);
                // Marking a topic seen moves it from the fresh list to the heard list the next
                // time the hub is built.
                ctx.memory.markSeen(seenKey);
                // Stamps recency; `hub` uses this to list the least recently heard topics first.
                ctx.memory.markHeard(actor.id + "." + topic.id());
                play(player, host, script.scene(repeat && topic.again() != null ? topic.again() : topic.scene()));
            }
            case SMALL -> {
                List<CourtScript.Entry> smalls = script.small.getOrDefault(actor, List.of()).stream()
                        .filter(e -> ctx.test(e.when()))
                        .filter(e -> !e.scene().equals(lastSmall))
                        .toList();
                if (smalls.isEmpty()) {
                    play(player, host, null);
                    return;
                }
                CourtScript.Entry pick = smalls.get(player.m_217043_().m_188503_(smalls.size()));
                lastSmall = pick.scene();
                play(player, host, script.scene(pick.scene()));
            }
            case BYE -> {
                List<CourtScript.Entry> byes = script.farewells.getOrDefault(actor, List.of()).stream()
                        .filter(e -> ctx.test(e.when())).toList();
                CourtScript.Scene scene = byes.isEmpty() ? null
                        : script.scene(byes.get(player.m_217043_().m_188503_(byes.size())).scene());
                // Forces the deferred action to "close", so the conversation ends once the client
                // finishes the farewell, even when no farewell scene applies.
                playThen(player, host, scene, "close");
            }
        }
    }

    // Returns false when the action closed the conversation.
    private boolean doAction(ServerPlayer player, Host host, String action, @Nullable String next) {
        CourtContext ctx = host.context(player, actor);
        switch (action) {
            case "candle" -> {
                // The flag is stored in the player's memory before the director lights the candle
                // and the next scene plays.
                ctx.memory.setFlag("candle");
                host.director().setCandle(player.m_284548_(), true);
                play(player, host, CourtScript.get().scene(next));
                return true;
            }
            case "pebble" -> {
                // A random coin flip; the result is recorded as a win or a loss before the
                // matching scene plays.
                boolean won = player.m_217043_().m_188499_();
                ctx.memory.recordPebble(won);
                host.director().gesture(player.m_284548_(), CourtActor.HUGUAN,
                        won ? CourtGesture.SHRUG : CourtGesture.LAUGH);
                play(player, host, CourtScript.get().scene(won ? "huguan.pebble.win" : "huguan.pebble.lose"));
                return true;
            }
            default -> {
                // Any other action is handled by the host after the conversation closes.
                close(player, host, false);
                host.act(player, actor, action);
                return false;
            }
        }
    }

    // The client finished a scene; run its pending action, if any.
    private void done(ServerPlayer player, Host host) {
        String action = then;
        // Cleared before use so the action runs only once; a second DONE on the same token finds
        // null and closes.
        then = null;
        if (action == null || "close".equals(action)) {
            close(player, host, false);
            return;
        }
        switch (action) {
            case "heal" -> {
                // Heals to maximum health and adds an effect for 100 ticks at amplifier 1.
                player.m_5634_(player.m_21233_());
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1, false, true));
                host.director().gesture(player.m_284548_(), CourtActor.YUESHEN, CourtGesture.NOD);
                // An empty scene with no deferred action returns to the hub, or for an actorless
                // conversation sets "close".
                play(player, host, null);
            }
            case "sit" -> {
                // Closes before seating the player on the side the director gives as the king's
                // side.
                close(player, host, false);
                host.director().sit(player.m_284548_(), player, host.director().kingSide());
            }
            default -> {
                // Anything else is handed to the host once the conversation is closed.
                close(player, host, false);
                host.act(player, actor, action);
            }
        }
    }

    // Ends the conversation and sends an empty scene so the client closes its screen.
    public void close(ServerPlayer player, Host host, boolean walkedAway) {
        // Safe to call twice: the second call returns early, sends nothing and does not change the
        // token.
        if (!open) return;
        open = false;
        if (actor != null) {
            host.director().endConversation(actor);
            // Only a close the player asked for, the CLOSE packet, triggers the actor's farewell
            // reaction.
            if (walkedAway) host.director().react(player.m_284548_(), "farewell", actor, host.context(player, actor));
        } else {
            for (CourtActor a : CourtActor.values()) host.director().endConversation(a);
        }
        // Bumping the token makes any reply still in flight stale.
        token++;
        ModMessages.sendToPlayer(new CourtScenePacket(token, "", List.of(), List.of(), false, List.of()), player);
    }

    // ── Play ───────────────────────────────────────────────────────────────

    private void play(ServerPlayer player, Host host, @Nullable CourtScript.Scene scene) {
        // The scene's own `then` becomes the deferred action, so a scene with `then` shows no
        // options.
        playThen(player, host, scene, scene == null ? null : scene.then());
    }

    private void playThen(ServerPlayer player, Host host, @Nullable CourtScript.Scene scene, @Nullable String after) {
        CourtContext ctx = host.context(player, actor);
        List<CourtScenePacket.Line> lines = new ArrayList<>();
        // Replaced before anything else so that BEAT replies index the scene now being sent.
        beats = scene == null ? List.of() : scene.beats();
        if (scene != null) {
            // Effects apply when the scene is sent, not when the client reaches a beat.
            effects(scene.effects(), ctx);
            for (CourtScript.Beat b : scene.beats()) {
                CourtActor who = b.actor();
                // Each line is resolved in a context for its own speaker.
                Component text = ctx.as(who).line(b.key(), b.args());
                lines.add(b.isAct()
                        ? new CourtScenePacket.Line("", who == null ? "" : who.id, text)
                        : new CourtScenePacket.Line(b.who(), b.who(), text));
            }
        }
        List<Pending> next = new ArrayList<>();
        then = after;
        // Choices and the hub are offered only when no action is deferred.
        if (after == null) {
            if (scene != null) {
                for (CourtScript.Choice c : scene.choices()) {
                    if (ctx.test(c.when())) next.add(new Pending(Kind.CHOICE, Component.m_237115_(c.key()), c, null));
                }
            }
            // No choice passed its condition, or there was no scene.
            if (next.isEmpty()) {
                if (actor != null) next.addAll(hub(ctx));
                // A choice-less scene with no hub is an ending.
                else then = "close";
            }
        }
        // Option `i` sent to the client maps to `pending.get(i)`.
        pending = List.copyOf(next);
        token++;
        List<CourtScenePacket.Option> options = new ArrayList<>();
        for (int i = 0; i < pending.size(); i++) options.add(new CourtScenePacket.Option(i, pending.get(i).label));
        // Entity ids of every actor present, for the client.
        List<CourtScenePacket.Figure> figures = new ArrayList<>();
        ServerLevel level = player.m_284548_();
        // Actors for which the director returns no entity are left out of the figures.
        for (CourtActor a : CourtActor.values()) {
            LivingEntity entity = host.director().entity(level, a);
            if (entity != null) figures.add(new CourtScenePacket.Figure(a.id, entity.m_19879_()));
        }
        ModMessages.sendToPlayer(new CourtScenePacket(token, actor == null ? "" : actor.id, lines, options,
                then != null, figures), player);
    }

    // The topic menu: a few unheard topics, the least recently heard ones, the utility topics, then
    // small talk (if any applies) and goodbye.
    private List<Pending> hub(CourtContext ctx) {
        List<Pending> fresh = new ArrayList<>();
        List<Pending> everyday = new ArrayList<>();
        List<Pending> heard = new ArrayList<>();
        for (CourtScript.Topic t : CourtScript.get().topics.getOrDefault(actor, List.of())) {
            boolean seen = ctx.memory.seen("topic:" + actor.id + "." + t.id());
            // A once-topic without an again-scene disappears after it has been heard.
            if (t.once() && t.again() == null && seen) continue;
            if (!ctx.test(t.when())) continue;
            Pending p = new Pending(Kind.TOPIC, Component.m_237115_(t.key()), null, t);
            (t.util() ? everyday : (seen ? heard : fresh)).add(p);
        }
        // Ascending stamps put the least recently heard first: stamps a=7, b=3, c=5 give b, c, a,
        // and the hub keeps b and c.
        heard.sort(Comparator.comparingLong(p -> ctx.memory.heardAt(actor.id + "." + p.topic.id())));
        List<Pending> out = new ArrayList<>(fresh.subList(0, Math.min(FRESH_SHOWN, fresh.size())));
        out.addAll(heard.subList(0, Math.min(HEARD_SHOWN, heard.size())));
        out.addAll(everyday);
        boolean anySmall = CourtScript.get().small.getOrDefault(actor, List.of()).stream()
                .anyMatch(e -> ctx.test(e.when()));
        // Small talk is offered if any entry applies, although `choose` may still find none once
        // the previous pick is excluded.
        if (anySmall) out.add(new Pending(Kind.SMALL, Component.m_237115_("court.fantasyweapons.choice.smalltalk"), null, null));
        out.add(new Pending(Kind.BYE, Component.m_237115_("court.fantasyweapons.choice.bye"), null, null));
        return out;
    }

    /**
     * "flag:x" sets a memory flag. "fam:+2" adds 2 to the speaker's familiarity, and "fam:<id>:-1"
     * applies to the actor with that id; memory clamps the result to 0..12.
     */
    private static void effects(List<String> effects, CourtContext ctx) {
        for (String e : effects) {
            if (e.startsWith("flag:")) {
                ctx.memory.setFlag(e.substring(5));
            } else if (e.startsWith("fam:")) {
                String rest = e.substring(4);
                CourtActor who = ctx.speaker;
                int colon = rest.indexOf(':');
                // A leading colon, as in ":3", keeps the speaker, and the parse of "3"… fails on
                // the remaining text because the colon stays in `rest`, so the effect is ignored.
                if (colon > 0) {
                    who = CourtActor.byId(rest.substring(0, colon)).orElse(null);
                    rest = rest.substring(colon + 1);
                }
                // An unknown actor id, or no speaker, leaves familiarity unchanged; a malformed
                // number is ignored.
                if (who != null) {
                    try { ctx.memory.addFamiliarity(who, Integer.parseInt(rest.replace("+", ""))); }
                    catch (NumberFormatException ignored) {}
                }
            }
        }
    }

    private enum Kind { CHOICE, TOPIC, SMALL, BYE }

    /**
     * `choice` is set only for CHOICE entries and `topic` only for TOPIC entries; SMALL and BYE
     * carry neither.
     */
    private record Pending(Kind kind, Component label, @Nullable CourtScript.Choice choice, @Nullable CourtScript.Topic topic) {}
}
