/*
 * Tracks a passive bao counter for server players wearing a BaoshiChestplate while BaoshiRuntime
 * is not active for them. It caches a per-UUID Runtime backed by the player's persistent data
 * under DATA. Each end-of-tick adds one bao up to PASSIVE_CAP, saves if dirty, and sends the HUD
 * value only when it changes. Qualifying combat marks a pending interaction, which the next tick
 * turns into a cultivate step or, at the cap, an attempt to enter the form. Login, logout,
 * dimension change, cloning and server stop flush or drop cached entries.
 */
package com.example.mymod.baoshi;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid="fantasyweapons")
public final class BaoshiProgressHandler {
  /**
   * NOTICE is set when stored data fails to load, and it blocks further load attempts until the
   * next login clears it.
   */
  public static final String DATA="fantasyweapons_baoshi_body"; private static final String NOTICE="fantasyweapons_baoshi_data_notice";
  /**
   * LAST_SENT_BAO holds the last HUD value sent to each player, so unchanged values are not
   * resent.
   */
  private static final Map<UUID,Runtime> STATES=new HashMap<>(); private static final Map<UUID,Integer> LAST_SENT_BAO=new HashMap<>();
  /**
   * Long.MIN_VALUE marks no interaction yet. dirty means the state is unsaved, and
   * pendingInteraction holds one credit for the next tick.
   */
  private static final class Runtime{ final BaoshiBodyState state; long lastInteraction=Long.MIN_VALUE; boolean dirty,pendingInteraction; Runtime(BaoshiBodyState s){state=s;}}
  private BaoshiProgressHandler(){}
  private static void syncHud(ServerPlayer player,int bao){
    // Returns early while f_8906_ is null, leaving LAST_SENT_BAO untouched.
    if(player.f_8906_==null)return;
    // Out-of-range values become -1, the hidden value. For example, an old entry of 5 and a new 5
    // sends nothing, while the first value after login is always sent.
    int value=bao>=0&&bao<=BaoshiBodyState.PASSIVE_CAP?bao:-1; Integer old=LAST_SENT_BAO.put(player.m_20148_(),value);
    if(old==null||old!=value)ModMessages.sendToPlayer(new BaoshiProgressPacket(value),player);
  }
  private static boolean equipped(ServerPlayer player){return player.m_6084_()&&!player.m_5833_()&&player.m_6844_(EquipmentSlot.CHEST).m_41720_()instanceof BaoshiChestplate;}
  /**
   * A cached runtime is returned as is. Once NOTICE is set, this returns null without reading the
   * data again.
   */
  private static Runtime runtime(ServerPlayer player){Runtime old=STATES.get(player.m_20148_());if(old!=null)return old;CompoundTag root=player.getPersistentData();if(root.m_128471_(NOTICE))return null;
    // A DATA entry that exists but is not a compound is treated like undecodable data.
    try{if(root.m_128441_(DATA)&&!root.m_128425_(DATA,Tag.TAG_COMPOUND))throw new IllegalArgumentException("Invalid body root");
    // Missing data starts a fresh state. A stored state in any phase but ORIGINAL is refused.
    BaoshiBodyState state=root.m_128441_(DATA)?BaoshiBodyCodec.decode(root.m_128469_(DATA)):new BaoshiBodyState(); if(state.phase()!=BaoshiBodyState.Phase.ORIGINAL)throw new IllegalArgumentException("Active form requires the full lifecycle adapter");
    // last_interaction is read only if stored as a long, so the 20-tick spacing survives reloads.
    Runtime created=new Runtime(state);if(root.m_128469_(DATA).m_128425_("last_interaction",Tag.TAG_LONG))created.lastInteraction=root.m_128469_(DATA).m_128454_("last_interaction");STATES.put(player.m_20148_(),created);return created;
  }catch(IllegalArgumentException ex){root.m_128379_(NOTICE,true);LoggerFactory.getLogger(BaoshiProgressHandler.class).error("Preserving invalid/unsupported Baoshi data for {}",player.m_20148_(),ex);player.m_213846_(Component.m_237115_("message.fantasyweapons.baoshi.invalid_data"));return null;}}
  /**
   * Only dirty runtimes are written. The encoded state gets last_interaction added and replaces
   * DATA.
   */
  private static void save(ServerPlayer player,Runtime runtime){if(runtime==null||!runtime.dirty)return;CompoundTag tag=BaoshiBodyCodec.encode(runtime.state);tag.m_128356_("last_interaction",runtime.lastInteraction);player.getPersistentData().m_128365_(DATA,tag);runtime.dirty=false;}
  /**
   * Runs at END phase for server players only. When BaoshiRuntime is active the cache is dropped
   * without saving, while removing the chestplate saves and then drops it. In both cases, and on
   * load failure, the HUD is hidden.
   */
  @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event){if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer player))return;if(BaoshiRuntime.active(player)){STATES.remove(player.m_20148_());syncHud(player,-1);return;}if(!equipped(player)){save(player,STATES.remove(player.m_20148_()));syncHud(player,-1);return;}Runtime r=runtime(player);if(r==null){syncHud(player,-1);return;}
    // A pending interaction captures current health, maximum and food. At exactly PASSIVE_CAP, a
    // successful BaoshiRuntime.enter hands the player over and ends the tick; otherwise the
    // capture feeds cultivate. A null capture drops the interaction.
    if(r.pendingInteraction){r.pendingInteraction=false;FoodData food=player.m_36324_();BaoshiBodyState.OriginalBody original=BaoshiBodyState.OriginalBody.capture(player.m_21223_(),player.m_21233_(),food.m_38702_(),food.m_38722_(),food.m_150380_());if(original!=null){if(r.state.bao()==BaoshiBodyState.PASSIVE_CAP&&BaoshiRuntime.enter(player,r.state,original)){STATES.remove(player.m_20148_());syncHud(player,-1);return;}r.state.cultivate(original);r.dirty=true;}}
    // For example, at PASSIVE_CAP-1 one tick reaches the cap, and later ticks only save and sync.
    if(r.state.bao()<BaoshiBodyState.PASSIVE_CAP){r.state.accumulatePassive(1);r.dirty=true;}save(player,r);syncHud(player,r.state.bao());
  }
  /**
   * Only finite, positive damage from a living attacker counts. Training dummies, self-hits and
   * damage where target.m_6673_(source) is true earn nothing.
   */
  public static void finalDamage(LivingEntity target,DamageSource source,float amount){if(!Float.isFinite(amount)||amount<=0.0F||!(source.m_7639_()instanceof LivingEntity attacker)||target instanceof TrainingDummyEntity||attacker instanceof TrainingDummyEntity||attacker==target||target.m_6673_(source))return;
    // The attacker is credited if it may harm the target. The target player is credited only when
    // amount is below p.m_21223_(): 5 damage at 6 credits, but 5 at 5 does not.
    if(attacker instanceof ServerPlayer p&&CombatTargetingService.canHarm(p,target))credit(p);if(target instanceof ServerPlayer p&&amount<p.m_21223_()&&CombatTargetingService.canHarm(p,attacker))credit(p);}
  /**
   * A credit is ignored while one is pending or when m_46467_ has advanced less than 20 since the
   * last one. For example, last 100 and now 115 is skipped, while now 120 is accepted. Accepted
   * credits are saved at once.
   */
  private static void credit(ServerPlayer player){if(!equipped(player)||BaoshiRuntime.active(player))return;Runtime r=runtime(player);if(r==null||r.pendingInteraction)return;long now=player.f_8924_.m_129783_().m_46467_();if(r.lastInteraction!=Long.MIN_VALUE&&now-r.lastInteraction<20L)return;r.pendingInteraction=true;r.lastInteraction=now;r.dirty=true;save(player,r);}
  /**
   * Clearing NOTICE lets a new login retry loading. The runtime loads immediately when the player
   * is equipped and not in the form.
   */
  @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(!(event.getEntity()instanceof ServerPlayer player))return;STATES.remove(player.m_20148_());LAST_SENT_BAO.remove(player.m_20148_());player.getPersistentData().m_128473_(NOTICE);if(equipped(player)&&!BaoshiRuntime.active(player))runtime(player);}
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity()instanceof ServerPlayer player){save(player,STATES.remove(player.m_20148_()));LAST_SENT_BAO.remove(player.m_20148_());}}
  /**
   * Saves and drops the cache so the next tick reloads from persistent data.
   */
  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity()instanceof ServerPlayer player)save(player,STATES.remove(player.m_20148_()));}
  /**
   * The old player's cached runtime is flushed to the old player's data first. Then DATA, via
   * m_6426_, is put on the new player; NOTICE is not carried over.
   */
  @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event){if(!(event.getEntity()instanceof ServerPlayer player))return;Runtime old=STATES.remove(player.m_20148_());if(event.getOriginal()instanceof ServerPlayer oldPlayer)save(oldPlayer,old);CompoundTag root=event.getOriginal().getPersistentData();if(root.m_128441_(DATA))player.getPersistentData().m_128365_(DATA,root.m_128423_(DATA).m_6426_());}
  /**
   * Only clears memory; nothing is saved here.
   */
  @SubscribeEvent public static void stopped(ServerStoppedEvent event){STATES.clear();LAST_SENT_BAO.clear();}
}
