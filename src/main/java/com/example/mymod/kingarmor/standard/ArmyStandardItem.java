/*
 * Serves the Army Standard. On use, the server sends the bearer a screen packet with whether a
 * legion is authorized, its id, his learned mode, a voice key and the remaining cooldown. summon
 * checks for a relic, the standard in hand and the cooldown, dismisses any earlier legion and asks
 * LegionSpawner for a new one; on success it records the legion and a new cooldown in the player
 * data and starts the item cooldown and a rally sound. dismiss discards the tracked guards whose
 * stored legion id matches and clears the record. The stored cooldown is a game-time stamp on the
 * overworld clock.
 */
package com.example.mymod.kingarmor.standard;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenArmyStandardScreenPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Army Standard. Using it opens the standard screen; from there the bearer raises the legion
 * of the relic weapon he carries (Blazing Sun: jinjun, Moon Rite: yueshen, Spirit Fox: huguan)
 * or dismisses the one he raised.
 */
public class ArmyStandardItem extends Item {
    /** 1200 ticks, one minute between two summons. */
    private static final long RECALL_COOLDOWN_TICKS = 1200L;

    public ArmyStandardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server side builds and sends the screen packet.
        if (player instanceof ServerPlayer serverPlayer) {
            LegionType type = authorizedType(serverPlayer);
            // Without a relic, the type and voice strings are sent empty and the authorized flag
            // is false.
            ModMessages.sendToPlayer(new OpenArmyStandardScreenPacket(
                    type != null,
                    type == null ? "" : type.id(),
                    learnedMode(serverPlayer),
                    type == null ? "" : "army_standard.voice." + type.id(),
                    (int) Math.max(0L, cooldownUntil(serverPlayer) - now(serverPlayer))), serverPlayer);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    /** The legion the bearer's relic weapon commands, or null without one. */
    public static LegionType authorizedType(ServerPlayer player) {
        // The inventory list is scanned before the offhand, checking Blazing Sun, Moon Rite, then
        // Spirit Fox per stack, so the first matching stack wins: a Moon Rite in an earlier slot
        // beats a Blazing Sun in a later one.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.BLAZING_SUN.get())) return LegionType.JINJUN;
            if (stack.m_150930_(MyMod.MOON_RITE.get())) return LegionType.YUESHEN;
            if (stack.m_150930_(MyMod.SPIRIT_FOX.get())) return LegionType.HUGUAN;
        }
        ItemStack offhand = player.m_21206_();
        if (offhand.m_150930_(MyMod.BLAZING_SUN.get())) return LegionType.JINJUN;
        if (offhand.m_150930_(MyMod.MOON_RITE.get())) return LegionType.YUESHEN;
        if (offhand.m_150930_(MyMod.SPIRIT_FOX.get())) return LegionType.HUGUAN;
        return null;
    }

    public static ArmyStandardSummonMode learnedMode(Player player) {
        // A full Kings set unlocks SQUAD; otherwise only COMMANDER.
        return KingsFullSetBonusHandler.isWearingFullKingsSet(player)
                ? ArmyStandardSummonMode.SQUAD : ArmyStandardSummonMode.COMMANDER;
    }

    /** Raises the bearer's legion in the chosen mode, replacing the one he raised before. */
    public static void summon(ServerPlayer player, ArmyStandardSummonMode mode) {
        LegionType type = authorizedType(player);
        // A mode beyond what the bearer has learned is lowered to the lone commander.
        ArmyStandardSummonMode allowed = mode == ArmyStandardSummonMode.SQUAD
                && learnedMode(player) == ArmyStandardSummonMode.SQUAD
                ? ArmyStandardSummonMode.SQUAD : ArmyStandardSummonMode.COMMANDER;
        // Any failed check returns quietly, with no message and no change.
        if (type == null || !isHoldingStandard(player) || now(player) < cooldownUntil(player)) {
            return;
        }
        // The old legion is removed before spawning, so a bearer has one standard legion at a
        // time; if the spawn then fails, the old one stays gone and no cooldown is set.
        dismiss(player);
        LegionSpawner.SpawnResult result = LegionSpawner.spawn(
                new LegionSpawnRequest(player, type, allowed.spawnMode(), false));
        if (!result.succeeded()) {
            return;
        }
        long until = now(player) + RECALL_COOLDOWN_TICKS;
        // Records the legion id, the type id, the dimension key as a string and the bearer's
        // packed block position, along with the new cooldown.
        PlayerDataAccess.update(player, data -> {
            data.activateArmyStandard(result.legionId(), type.id(),
                    player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_().m_121878_());
            data.setArmyStandardCooldownUntil(until);
        }, true);
        // The hotbar cooldown matches the 1200 ticks but runs on the player's own timer, while the
        // stored stamp follows the overworld clock.
        player.m_36335_().m_41524_(MyMod.ARMY_STANDARD.get(), (int) RECALL_COOLDOWN_TICKS);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                MyMod.GUARD_RALLY_CRY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Removes the legion the bearer raised with the standard, wherever its members are loaded. */
    public static void dismiss(ServerPlayer player) {
        // Missing player data or no recorded legion leaves nothing to dismiss.
        UUID legionId = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getArmyStandardLegionId).orElse(null);
        if (legionId == null) {
            return;
        }
        // Only guards the tracker lists right now are discarded; the record is cleared afterwards
        // either way.
        for (Skeleton guard : KingGuardTracker.ownedGuards(player.m_20148_())) {
            // The UUID presence test comes first, so guards without a legion id are left alone.
            if (guard.getPersistentData().m_128403_("fantasyweapons:legion_id")
                    && legionId.equals(guard.getPersistentData().m_128342_("fantasyweapons:legion_id"))) {
                guard.m_146870_();
            }
        }
        PlayerDataAccess.update(player, PlayerData::clearArmyStandardLegion, true);
    }

    private static boolean isHoldingStandard(ServerPlayer player) {
        // The standard counts in either hand.
        return player.m_21205_().m_150930_(MyMod.ARMY_STANDARD.get())
                || player.m_21206_().m_150930_(MyMod.ARMY_STANDARD.get());
    }

    private static long cooldownUntil(ServerPlayer player) {
        // Defaults to 0 when player data is missing, which leaves summoning unblocked.
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getArmyStandardCooldownUntil).orElse(0L);
    }

    /** The recall cooldown runs on the overworld clock, as the shield cooldown mirror reads it. */
    private static long now(ServerPlayer player) {
        // Example: a summon at overworld time 10000 allows the next one from 11200, whichever
        // dimension the bearer is in.
        return player.f_8924_.m_129783_().m_46467_();
    }
}
