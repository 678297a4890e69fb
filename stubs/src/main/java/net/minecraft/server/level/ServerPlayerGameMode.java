// Stand-in for Minecraft's ServerPlayerGameMode: just what this mod calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public boolean m_143473_(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        gameType.m_46398_(f_9245_.m_150110_());
        f_9245_.m_6885_();
        return true;
    }

    public GameType m_9290_() { return gameModeForPlayer; }

    /** A player breaking a block: Forge's BreakEvent, then the block goes. */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) {
            return false;
        }
        // The block is just removed, unlike the game: no tool, game-mode or adventure checks, and
        // no drops, experience or tool wear.
        return level.m_7471_(pos, false);
    }

    /** A right click with an item in the air: Forge's RightClickItem, then the item's use. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        InteractionResult cancelled = ForgeHooks.onItemRightClick(player, hand);
        if (cancelled != null) {
            return cancelled;
        }
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        ItemStack after = result.m_19095_();
        // The game also counts a changed damage value as a change and, in creative, restores count
        // and damage; neither happens here.
        if (after == stack && after.m_41613_() == count && after.m_41779_() <= 0) {
            return result.m_19089_();
        }
        if (result.m_19089_() == InteractionResult.FAIL && after.m_41779_() > 0 && !player.m_6117_()) {
            return result.m_19089_();
        }
        if (stack != after) {
            player.m_21008_(hand, after);
        }
        if (after.m_41619_()) {
            player.m_21008_(hand, ItemStack.f_41583_);
        }
        return result.m_19089_();
    }

    /** A right click on a block: Forge's RightClickBlock, then the block's use, then the item's useOn. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = ForgeHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        boolean bypass = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !(player.m_6144_() && bypass)) {
            InteractionResult used = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (used.m_19077_()) {
                return used;
            }
        }
        // Unlike the game, an ALLOW for item use doesn't skip the empty-stack and cooldown checks,
        // and creative stacks aren't restored afterwards.
        if (event.getUseItem() == Event.Result.DENY || stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        return stack.m_41661_(new UseOnContext(player, hand, hit));
    }
}
