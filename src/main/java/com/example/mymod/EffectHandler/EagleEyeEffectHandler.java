/*
 * Counts, per player UUID, how long a bow has been held in use while the stack read as the helmet
 * by m_36052_(3) is MyMod.EAGLE_EYE_HELMET. When that count reaches 40 ticks, it arms a one-shot
 * precision flag. The tick handler fills bowDrawTicks and sets precisionShotReady, and
 * consumePrecisionShot reads and removes the flag. The flag therefore outlives letting go of the
 * bow and lasts until it is consumed, the helmet changes, or the logout, clone, dimension or
 * server-stop handlers wipe the entries.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 鹰眼致命打击的处理(头盔）
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeEffectHandler {
    // 保存玩家拉弓时间
    private static final Map<UUID, Integer> bowDrawTicks = new HashMap<>();
    // 是否满2s
    public static final Map<UUID, Boolean> precisionShotReady = new HashMap<>();
    // 需要蓄力2s
    private static final int REQUIRED_DRAW_TICKS = 40;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the START phase is handled, so the counter advances once per tick. Worlds whose
        // f_46443_ flag is set are skipped, so both maps are written on one side only.
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().f_46443_) return;

        Player player = event.player;
        // 检查头盔
        ItemStack helmet = player.m_150109_().m_36052_(3);
        // An empty stack and any other item both count as no helmet. Both entries are dropped so
        // that neither a partial draw nor an armed shot carries over to a later equip.
        if (helmet.m_41619_() || helmet.m_41720_() != MyMod.EAGLE_EYE_HELMET.get()) {
            // 头盔被摘下时立即清除所有相关状态
            bowDrawTicks.remove(player.m_20148_());
            precisionShotReady.remove(player.m_20148_());
            return;
        }

        // 检测拉弓状态
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof BowItem) {
            // Counts consecutive drawing ticks: the first tick stores 1, so the 40th tick in a row
            // arms the shot. The count keeps rising past 40, and only the threshold test reads it.
            int ticks = bowDrawTicks.getOrDefault(player.m_20148_(), 0) + 1;
            bowDrawTicks.put(player.m_20148_(), ticks);

            // 满足蓄力时间时激活
            if (ticks >= REQUIRED_DRAW_TICKS) {
                // The else branch below never clears this flag, so an armed shot stays armed after
                // the bow is released.
                precisionShotReady.put(player.m_20148_(), true);
            }
        } else {
            // 非拉弓状态立即重置
            bowDrawTicks.remove(player.m_20148_());
        }
    }

    /**
     * On the f_46443_ side, this recomputes from the player: with the helmet, m_6117_ and a bow in
     * use it returns m_21252_(), otherwise 0. Elsewhere it returns the stored counter, or 0 when
     * none exists.
     */
    public static int getBowDrawTicks(Player player) {
        // 客户端实时读取玩家当前拉弓时间
        if (player.m_9236_().f_46443_) {
            if (player.m_150109_().m_36052_(3).m_41720_() == MyMod.EAGLE_EYE_HELMET.get() &&
                    player.m_6117_() &&
                    player.m_21211_().m_41720_() instanceof BowItem) {
                return player.m_21252_(); // 返回瞬时值
            }
            return 0;
        }
        return bowDrawTicks.getOrDefault(player.m_20148_(), 0);
    }

    // 触发致命打击时调用的方法
    public static boolean consumePrecisionShot(Player player) {
        // It never consumes on the f_46443_ side, where the tick handler never sets the flag.
        if (player.m_9236_().f_46443_) return false;
        if (player.m_150109_().m_36052_(3).m_41720_() == MyMod.EAGLE_EYE_HELMET.get()) {
            boolean ready = precisionShotReady.getOrDefault(player.m_20148_(), false);
            // It returns true at most once per armed shot, because the entry is removed on success
            // and a second call before another full draw gets false.
            if (ready) {
                // 清除激活状态
                precisionShotReady.remove(player.m_20148_());
                return true;
            }
        }
        return false;
    }

    // 玩家登出、重生或切换维度时清除状态
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    private static void clear(Player player) {
        // These maps are only filled on the side without f_46443_, so there is nothing to clear on
        // the other side.
        if (player.m_9236_().f_46443_) return;
        UUID playerId = player.m_20148_();
        bowDrawTicks.remove(playerId);
        precisionShotReady.remove(playerId);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties both static maps so that no UUID entries outlive a server stop.
        bowDrawTicks.clear();
        precisionShotReady.clear();
    }
}
