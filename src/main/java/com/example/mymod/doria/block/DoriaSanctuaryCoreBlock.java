package com.example.mymod.doria.block;

import com.example.mymod.doria.DoriaSanctuaryService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The sanctuary's core. Only a deployment places it and only a collapse removes it, so it cannot be
 * mined and drops nothing; using it opens the sanctuary menu.
 */
public final class DoriaSanctuaryCoreBlock extends Block implements EntityBlock {
    public DoriaSanctuaryCoreBlock() {
        // A destroy time of -1 keeps survival players from mining it, and 3600000 resistance,
        // bedrock's value, leaves it standing through explosions.
        super(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_222994_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DoriaSanctuaryCoreBlockEntity(pos, state);
    }

    /**
     * The client only reports success; the server decides, and removes a core without a record.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the server-side player reaches the service. The client returns SUCCESS without
        // deciding anything.
        if (player instanceof ServerPlayer serverPlayer) {
            // The service's result is returned as is, including for a position it has no record
            // of.
            return DoriaSanctuaryService.openRecall(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
