/*
 * Runs the time shield's rewind from Forge event hooks. A hit on a player holding the shield can
 * start a rewind. The rewind lives in memory in STATES and is copied into the player's persistent
 * tag, so restore can rebuild it when STATES lacks it. While it is active, each player tick repays
 * queued debts and heals every 5 ticks. Healed health becomes damage against nearby foes, and the
 * rewind ends at full health. Before each repayment hit, repay pushes a RepaymentProbe onto
 * PROBES, so the LOWEST-priority damage and death listeners can report the final damage and the
 * kill. Blocking with the shield rewinds cooldowns and can bank a spare reduction.
 */
package com.example.mymod.shield;

import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.UnifiedDamageService;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class TimeShieldHandler {
    public static final String ENTRY_ID = "fantasyweapons:time_shield";
    /**
     * Key inside the DATA compound for the game time before which no new rewind may begin.
     */
    static final String COOLDOWN = "causality_until";
    private static final String DATA = "fantasyweapons:kersain";
    /**
     * Per-player in-memory state, removed on death, logout, clone, server stop, or once inactive
     * with no recent attackers.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Stack of in-flight repayment hits; listeners compare only against the top entry, so nested
     * repay calls stay matched to their own hit.
     */
    private static final Deque<RepaymentProbe> PROBES = new ArrayDeque<>();

    private TimeShieldHandler() {
    }

    /**
     * Every timestamp stored in DATA is compared against this value, so reads and writes of those
     * keys should all go through it.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static CompoundTag persistent(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // DATA is created lazily on the first access for each player.
        if (!root.m_128441_(DATA)) {
            CompoundTag data = new CompoundTag();
            // An older "guardian_lightCooldown" timestamp becomes COOLDOWN: remaining = stamp +
            // 1200 − level time, clamped at 0. For example, stamp 1000 at time 1500 leaves 700
            // ticks.
            if (root.m_128441_("guardian_lightCooldown")) {
                long remaining = Math.max(0L, root.m_128454_("guardian_lightCooldown") + 1_200L - player.m_9236_().m_46467_());
                data.m_128356_(COOLDOWN, now(player) + remaining);
            }
            root.m_128365_(DATA, data);
        }
        // Returns the nested compound held by the root tag, so callers write into it directly.
        return root.m_128469_(DATA);
    }

    static boolean attuned(ServerPlayer player, int level) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, level);
    }

    /**
     * Either hand counts here, whereas onBlock requires the shield to be the item in use.
     */
    private static boolean held(ServerPlayer player) {
        return player.m_21205_().m_41720_() instanceof TimeShieldItem
                || player.m_21206_().m_41720_() instanceof TimeShieldItem;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlock(ShieldBlockEvent event) {
        // Ignores non-server players, blocks that stop no damage, and blocks made with any other
        // shield.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getBlockedDamage() <= 0f || !(player.m_21211_().m_41720_() instanceof TimeShieldItem)) {
            return;
        }
        CompoundTag data = persistent(player);
        long now = now(player);
        if (now < data.m_128454_("rewind_until")) {
            return;
        }
        // A 20-tick lockout, so several blocks within one second rewind cooldowns only once.
        data.m_128356_("rewind_until", now + 20L);
        // Cooldowns rewind by 12.5% at attunement 3, otherwise by 10%. If nothing was reduced,
        // attunement 1 banks a spare that tick later spends.
        boolean reduced = KersainCooldowns.rewind(player, attuned(player, 3) ? 0.125 : 0.10);
        if (!reduced && attuned(player, 1)) {
            data.m_128379_("spare", true);
        }
        if (attuned(player, 3)) {
            repairWeakestArmor(player);
        }
        KersainPresentation.cue(player, KersainPresentationRules.Cue.REWIND);
    }

    /**
     * LOW priority runs before recordDamage at LOWEST, so rewind reductions happen before the
     * final amount is recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6084_()
                || event.getAmount() <= 0f || !Float.isFinite(event.getAmount())) {
            return;
        }
        // Restores first, so a rewind saved in the tag but absent from STATES is honoured before
        // the checks below.
        restore(player, persistent(player), now(player));
        State state = STATES.get(player.m_20148_());
        boolean form = BaoshiLifeBridge.active(player);
        // In Baoshi form the shield acts only at attunement 2, and never on a hit that would meet
        // or exceed current health.
        if (form && (!attuned(player, 2) || event.getAmount() >= player.m_21223_())) {
            return;
        }
        if (ExecutionDamageTraits.bypassesPersistentImmortality(event)) {
            return;
        }
        // During an active rewind no new one starts. Only the attunement-4 lethal save can fire,
        // once per rewind. It queues a debt of double the damage, capped first at 8.5070587E37 so
        // the doubled value stays finite.
        if (state != null && state.active) {
            if (!form && !state.fourthUsed && attuned(player, 4) && event.getAmount() >= player.m_21223_()) {
                state.fourthUsed = true;
                persistent(player).m_128379_("fourth_used", true);
                state.debts.add(new Debt(Math.min(8.5070587E37F, event.getAmount()) * 2f,
                        aggressor(event)));
                if (aggressor(event) != null) state.recent.put(aggressor(event), now(player));
                event.setAmount(KersainRules.sparedDamage(player.m_21223_(), event.getAmount()));
                KersainPresentation.cue(player, KersainPresentationRules.Cue.FOURTH_BREAK);
            }
            return;
        }
        // The remaining cooldown passed to shouldBegin is negative once COOLDOWN has expired.
        if (!held(player) || !KersainRules.shouldBegin(player.m_21223_(), player.m_21233_(),
                event.getAmount(), false, false,
                persistent(player).m_128454_(COOLDOWN) - now(player))) {
            return;
        }
        // Lethality is measured before sparedDamage lowers the amount.
        boolean lethal = event.getAmount() >= player.m_21223_();
        state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        state.active = true;
        state.fourthUsed = false;
        // These flags mirror the in-memory state so restore can rebuild it after STATES loses the
        // entry.
        persistent(player).m_128379_("active", true);
        persistent(player).m_128379_("fourth_used", false);
        state.aggressor = aggressor(event);
        if (state.aggressor != null) state.recent.put(state.aggressor, now(player));
        state.nextPulse = now(player) + 5L;
        // Cooldown length depends on attunement 5; the same length is also stored as
        // cooldown_duration.
        persistent(player).m_128356_(COOLDOWN, now(player) + KersainRules.cooldown(attuned(player, 5)));
        persistent(player).m_128405_("cooldown_duration", KersainRules.cooldown(attuned(player, 5)));
        // In Baoshi form the damage is left unchanged.
        if (!form) event.setAmount(KersainRules.sparedDamage(player.m_21223_(), event.getAmount()));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 3, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 1, false, false, true));
        KersainPresentation.cue(player, KersainPresentationRules.Cue.BEGIN);
        // A rewind started by a lethal hit awards every criterion of the legendary/time_shield
        // advancement, if the server knows it.
        if (lethal) {
            Advancement advancement = player.f_8924_.m_129889_()
                    .m_136041_(new ResourceLocation("fantasyweapons", "legendary/time_shield"));
            if (advancement != null) {
                for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
                    player.m_8960_().m_135988_(advancement, criterion);
                }
            }
        }
    }

    /**
     * Ends the rewind and drops unpaid debts, but keeps recent attackers and the State entry for
     * tick to prune.
     */
    public static void endBodyRewind(ServerPlayer player) {
        persistent(player).m_128379_("active", false);
        State state = STATES.get(player.m_20148_());
        if (state != null) {
            state.active = false;
            state.debts.clear();
        }
    }

    /**
     * Null when the source has no living entity behind it.
     */
    private static UUID aggressor(LivingDamageEvent event) {
        return event.getSource().m_7639_() instanceof LivingEntity living ? living.m_20148_() : null;
    }

    /**
     * LOWEST priority, so the amount read is the one left after earlier listeners. It also records
     * attackers of any server player, creating State even without a rewind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recordDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0f) {
            return;
        }
        if (!PROBES.isEmpty()) {
            RepaymentProbe probe = PROBES.peek();
            // Matches by object identity; repay builds a fresh DamageSource per hit, so only that
            // hit matches.
            if (event.getEntity() == probe.target && event.getSource() == probe.source) {
                probe.finalDamage = event.getAmount();
            }
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || aggressor(event) == null) {
            return;
        }
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        state.recent.put(aggressor(event), now(player));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) {
            return;
        }
        long now = now(player);
        CompoundTag data = persistent(player);
        restore(player, data, now);
        // The banked spare is spent on the first collected cooldown (20% off). It stays banked
        // while the list is empty.
        if (data.m_128471_("spare") && attuned(player, 1)) {
            List<KersainCooldowns.Entry> cooldowns = KersainCooldowns.collect(player);
            if (!cooldowns.isEmpty()) {
                cooldowns.get(0).reduce(0.20);
                data.m_128379_("spare", false);
                KersainPresentation.cue(player, KersainPresentationRules.Cue.SPARE_USED);
            }
        }
        State state = STATES.get(player.m_20148_());
        if (state == null) return;
        // Attackers are forgotten 600 ticks after their last recorded hit.
        state.recent.values().removeIf(time -> now - time > 600L);
        if (!state.active) {
            if (state.recent.isEmpty()) STATES.remove(player.m_20148_());
            return;
        }
        // The count is taken first, so debts added while repaying wait for the next tick.
        int count = state.debts.size();
        for (int i = 0; i < count && player.m_6084_(); i++) {
            Debt debt = state.debts.removeFirst();
            repay(player, state, debt.amount(), debt.aggressor());
        }
        // Healing pulses fire every 5 ticks.
        if (!player.m_6084_() || now < state.nextPulse) return;
        state.nextPulse = now + 5L;
        float before = player.m_21223_();
        float pulse = KersainRules.healingPulse(player.m_21233_());
        // Baoshi form heals through BaoshiRuntime; attunement 2 sets health directly, capped at
        // max; otherwise the normal heal path runs.
        if (attuned(player, 2) && BaoshiLifeBridge.active(player)) {
            BaoshiRuntime.rewind(player, pulse);
        } else if (attuned(player, 2)) {
            player.m_21153_(Math.min(player.m_21233_(), before + pulse));
        } else {
            player.m_5634_(pulse);
        }
        // Only the recovered amount (per actualHealing) is repaid, at double. A pulse that
        // restores 3 repays 6, aimed first at the original aggressor.
        float recovered = KersainRules.actualHealing(before, player.m_21223_());
        if (recovered > 0f) {
            KersainPresentation.cue(player, KersainPresentationRules.Cue.PULSE);
            repay(player, state, recovered * 2f, state.aggressor);
        }
        // The rewind completes once health reaches max.
        if (player.m_6084_() && player.m_21223_() >= player.m_21233_()) {
            state.active = false;
            data.m_128379_("active", false);
            state.debts.clear();
            KersainPresentation.cue(player, KersainPresentationRules.Cue.COMPLETE);
        }
    }

    /**
     * Targets lie within a 32-block box and a squared distance of 1024, so 32 blocks. Other
     * players qualify only if they hit this player recently.
     */
    private static void repay(ServerPlayer player, State state, float budget, UUID priority) {
        List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(32.0),
                candidate -> player.m_20280_(candidate) <= 1024.0
                        && CombatTargetingService.canHarm(player, candidate)
                        && (!(candidate instanceof Player) || state.recent.containsKey(candidate.m_20148_())));
        // The priority UUID sorts first, then recent attackers, then others. Ties go to the
        // nearest, then to the lower UUID, for a stable order.
        targets.sort(Comparator.comparingInt((LivingEntity entity) -> entity.m_20148_().equals(priority) ? 0
                        : state.recent.containsKey(entity.m_20148_()) ? 1 : 2)
                .thenComparingDouble(player::m_20280_).thenComparing(LivingEntity::m_20148_));
        for (LivingEntity target : targets) {
            if (budget <= 0f || !player.m_6084_()) break;
            float health = target.m_21223_();
            float absorption = target.m_6103_();
            // A new source per target, so probe identity picks out this exact hit.
            DamageSource source = player.m_269291_().m_269104_(player, player);
            RepaymentProbe probe = new RepaymentProbe(target, source);
            PROBES.push(probe);
            boolean hit;
            // finally pops even if deal throws, keeping PROBES balanced.
            try {
                hit = UnifiedDamageService.deal(player, target, source, budget,
                        "skill.kersain.causality", true);
            } finally {
                PROBES.pop();
            }
            if (!hit) continue;
            KersainPresentation.cue(player, KersainPresentationRules.Cue.REPAY,
                    target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
            // The budget carries to the next target only when this one died and the death listener
            // confirmed it via the probe.
            if (target.m_6084_()) break;
            if (!probe.killed) break;
            // Attunement 6 clears the cooldown on a repayment kill, cueing RESET only if it was
            // still running.
            if (attuned(player, 6)) {
                if (persistent(player).m_128454_(COOLDOWN) > now(player)) {
                    KersainPresentation.cue(player, KersainPresentationRules.Cue.RESET);
                }
                persistent(player).m_128356_(COOLDOWN, now(player));
            }
            // overflow takes the final damage, the absorption used and the starting health to work
            // out what budget remains.
            float absorbed = Math.max(0f, absorption - target.m_6103_());
            budget = KersainRules.overflow(budget, probe.finalDamage, absorbed, health);
        }
    }

    /**
     * Among armor that passes both stack checks, picks the piece with the lowest remaining
     * durability fraction. It restores 1% of max durability, at least 1: max 363 restores 3, max
     * 55 restores 1.
     */
    private static void repairWeakestArmor(ServerPlayer player) {
        ItemStack weakest = ItemStack.f_41583_;
        double lowest = Double.POSITIVE_INFINITY;
        for (ItemStack stack : player.m_6168_()) {
            if (!stack.m_41768_() || !stack.m_41763_()) continue;
            double fraction = 1.0 - (double) stack.m_41773_() / stack.m_41776_();
            if (fraction < lowest) {
                lowest = fraction;
                weakest = stack;
            }
        }
        if (!weakest.m_41619_()) {
            weakest.m_41721_(Math.max(0, weakest.m_41773_() - Math.max(1, weakest.m_41776_() / 100)));
        }
    }

    /**
     * The kill flag is set here, before repay checks it; a player's own death also ends the
     * rewind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!PROBES.isEmpty()) {
            RepaymentProbe probe = PROBES.peek();
            if (event.getEntity() == probe.target && event.getSource() == probe.source) {
                probe.killed = true;
            }
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            persistent(player).m_128379_("active", false);
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128441_(DATA)) {
            event.getEntity().getPersistentData().m_128365_(DATA, old.m_128469_(DATA).m_6426_());
        }
        if (event.isWasDeath()) {
            event.getEntity().getPersistentData().m_128469_(DATA).m_128379_("active", false);
        }
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        State state = STATES.get(event.getEntity().m_20148_());
        if (state != null) {
            state.recent.clear();
            state.debts.clear();
            state.aggressor = null;
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        STATES.clear();
        PROBES.clear();
    }

    /**
     * Rebuilds only when the tag says active and memory does not. Aggressor and debts are not
     * restored, and the first pulse comes 5 ticks later.
     */
    private static void restore(ServerPlayer player, CompoundTag data, long now) {
        if (!data.m_128471_("active")) return;
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        if (state.active) {
            return;
        }
        state.active = true;
        state.fourthUsed = data.m_128471_("fourth_used");
        state.nextPulse = now + 5L;
    }

    private static final class State {
        boolean active;
        boolean fourthUsed;
        long nextPulse;
        UUID aggressor;
        /**
         * Attacker UUID to the game time of their last recorded hit.
         */
        final Map<UUID, Long> recent = new HashMap<>();
        /**
         * Debts are repaid oldest first.
         */
        final Deque<Debt> debts = new ArrayDeque<>();
    }

    private record Debt(float amount, UUID aggressor) {
    }

    private static final class RepaymentProbe {
        final LivingEntity target;
        final DamageSource source;
        /**
         * finalDamage and killed are filled in by the listeners while deal runs.
         */
        float finalDamage;
        boolean killed;

        RepaymentProbe(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }
}
