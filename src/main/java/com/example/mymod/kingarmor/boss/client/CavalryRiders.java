/*
 * Poses humanoid models in third person for mounted riders and moon rite wielders, then draws
 * their main-hand weapon to match. pose chooses KingRide or MoonRitePoses, solves the arms through
 * KingChoreo, applies the solve to the model and stores it with a time stamp per entity. Layer
 * reads the stored solve at render time and places the item at the solved hand. The weak-keyed
 * maps drop entities and models once they are collected. POSED lets pose undo its changes on
 * shared models when posing stops, and Setup attaches Layer to player skins and several humanoid
 * renderers.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 骑乘与月之仪的第三人称姿态：HumanoidModel 的手臂由 KingChoreo 解算，
 * 解算结果按实体存进 WeakHashMap，再由渲染层把主手武器画到解算出的手上。
 */
public final class CavalryRiders
{
    private CavalryRiders() {}

    /**
     * Latest solve per entity; an entry exists only while pose keeps posing that entity.
     */
    private static final Map<LivingEntity, KingChoreo.Solve> SOLVES = new WeakHashMap<>();
    /** 按实体记住上一帧的骑乘姿态。 */
    private static final Map<LivingEntity, KingChoreo.Pose> LAST = new WeakHashMap<>();
    /** 解算写入时的游戏时间——判断解算是否新鲜。 */
    private static final Map<LivingEntity, Double> STAMPS = new WeakHashMap<>();
    /** 摆过姿态的模型——不再摆时把改过的部件归零（模型是共用的）。 */
    private static final Set<HumanoidModel<?>> POSED = Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean rides(LivingEntity entity)
    {
        // A new king boss never counts as a rider; otherwise the vehicle must be an AbstractHorse
        // that KingCavalryFx accepts.
        return !(entity instanceof NewKingBossEntity)
            && entity.m_20202_() instanceof AbstractHorse horse && KingCavalryFx.cavalryMount(horse);
    }

    /**
     * 摆出骑乘或月之仪姿态；两者都不在时清掉之前留在模型上的改动。
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks)
    {
        // 由 ageInTicks 推出帧内插值
        float t = Mth.m_14036_(ageInTicks - entity.f_19797_, 0, 1);
        // The partial tick is ageInTicks minus the tick count, clamped to 0..1, so 120.4 at tick
        // 120 gives 0.4. An ageInTicks of exactly 0 turns both poses off.
        boolean ride = ageInTicks != 0 && rides(entity);
        KingChoreo.Pose mpose = ageInTicks != 0 && !ride && !(entity instanceof NewKingBossEntity)
            ? MoonRitePoses.sample(entity, t) : null;
        if (!ride && mpose == null)
        {
            SOLVES.remove(entity);
            // The reset runs only for a model that was posed: it zeroes one field on two parts and
            // copies the second part's state onto the third.
            if (POSED.remove(model))
            {
                model.f_102810_.f_104202_ = 0;   // 模型状态会保留：归零
                model.f_102808_.f_104202_ = 0;
                model.f_102809_.m_104315_(model.f_102808_);
            }
            return;
        }
        POSED.add(model);
        // Null when the held stack is not a known weapon.
        KingChoreo.Weapon weapon = KingChoreo.Weapon.of(entity.m_21205_());
        KingChoreo.Solve solve;
        if (ride)
        {
            // 无可用武器或普通戟时按骑手戟解算
            KingChoreo.Pose pose = KingRide.sample(entity, t, LAST.get(entity));
            // KingRide.sample receives the previous frame's pose, and its result becomes the
            // previous pose for the next frame.
            LAST.put(entity, pose);
            solve = KingChoreo.solve(pose, weapon != null && weapon != KingChoreo.Weapon.HALBERD
                ? weapon : KingChoreo.Weapon.RIDER_HALBERD);
            KingChoreo.applyTo(model, solve, true, true);
        }
        else
        {
            // 月之仪按军刀解算
            solve = KingChoreo.solve(mpose, KingChoreo.Weapon.SABRE);
            KingChoreo.applyTo(model, solve, false, false);
        }
        SOLVES.put(entity, solve);
        // Stamped with world time plus t, so fresh can compare it against a time in the same
        // units.
        STAMPS.put(entity, (double) entity.m_9236_().m_46467_() + t);
    }

    /** 主手持物且已有解算姿态。 */
    public static boolean drawsWeapon(LivingEntity entity)
    {
        // True only while a solve is stored and the main hand is not empty.
        return !entity.m_21205_().m_41619_() && SOLVES.containsKey(entity);
    }

    static Map<LivingEntity, KingChoreo.Solve> solves() { return SOLVES; }

    static boolean fresh(LivingEntity entity, double now)
    {
        Double at = STAMPS.get(entity);
        // Fresh within 0.75 ticks on either side: stamped at 100.2, a now of 100.9 is fresh and
        // 101.0 is not.
        return at != null && Math.abs(now - at) < 0.75;
    }

    /** 骑手身材缩放。 */
    static float scale(LivingEntity entity)
    {
        if (entity instanceof Player) return 0.9375f;
        if (entity instanceof OldKingdomLegionEntity legion && legion.isChampion()) return 1.1f;
        return 1f;
    }

    /** 按解算结果把主手武器画到手上的渲染层。 */
    static final class Layer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M>
    {
        Layer(RenderLayerParent<T, M> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float f, float g, float partial, float age, float yaw, float pitch)
        {
            // Draws nothing without a solve, with an empty main hand, or when m_20145_() is true.
            KingChoreo.Solve s = SOLVES.get(entity);
            if (s == null || entity.m_21205_().m_41619_() || entity.m_20145_()) return;
            KingChoreo.Weapon w = s.weapon();
            pose.m_85836_();
            // Moves to the solved hand, converting model pixels to blocks by dividing by 16.
            pose.m_252880_(-s.hand().x / 16, -s.hand().y / 16, -s.hand().z / 16);
            // The rotation goes into both matrices, then the weapon scale is applied. The item
            // point at s.slide() is then shifted to the origin, so the grip sits on the hand.
            Matrix3f r = KingChoreo.weaponBasis(s);
            pose.m_85850_().m_252922_().mul(new Matrix4f(r));
            pose.m_85850_().m_252943_().mul(r);
            pose.m_85841_(w.scale, w.scale, w.scale);
            // 握柄落手
            Vector3f grip = w.itemPoint(s.slide());
            pose.m_252880_(-grip.x, -grip.y, -grip.z);
            Minecraft.m_91087_().m_91291_().m_269491_(entity, entity.m_21205_(),
                ItemDisplayContext.NONE, false, pose, buffers, entity.m_9236_(), light,
                OverlayTexture.f_118083_, entity.m_19879_());
            pose.m_85849_();
        }
    }

    /**
     * Handles the mod-bus renderer event that adds layers.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup
    {
        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event)
        {
            KingBardingLayer.addTo(event);
            // 玩家皮肤
            for (String skin : event.getSkins())
            {
                LivingEntityRenderer renderer = event.getSkin(skin);
                // Each player skin renderer gets its own Layer instance.
                if (renderer != null) renderer.m_115326_(new Layer<>(renderer));
            }
            // 其他人形骑手
            EntityType<?>[] riders = {
                EntityType.f_20524_, EntityType.f_20497_, EntityType.f_20481_,
                ModEntityTypes.OLD_KINGDOM_LEGION.get() };
            for (EntityType<?> type : riders)
            {
                LivingEntityRenderer renderer = event.getRenderer(type);
                // Renderers whose model is not a HumanoidModel get no layer.
                if (renderer != null && renderer.m_7200_() instanceof HumanoidModel)
                    renderer.m_115326_(new Layer<>(renderer));
            }
        }
    }
}
