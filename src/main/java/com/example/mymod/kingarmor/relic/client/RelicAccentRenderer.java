/*
 * Draws short-lived accent effects for relic attacks as line quads after particles: either a
 * crescent with tier pips or a running three-tailed fox figure. add stamps each entry with game
 * time plus partial tick. tick drops fox entries after 7 ticks and others after 10. render turns
 * elapsed time into a 0..1 progress that drives each shape's easing. The static list and level are
 * shared by every handler and emptied on a level change or logout, so entries never outlive their
 * world.
 */
package com.example.mymod.kingarmor.relic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid="fantasyweapons", value=Dist.CLIENT)
public final class RelicAccentRenderer {
    /**
     * start is fractional game time; fox selects both the shape and a 7-tick lifetime instead of
     * 10.
     */
    private record Effect(Vec3 origin, Vec3 direction, int tier, boolean fox, double start) {}
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static ClientLevel level;
    private RelicAccentRenderer(){}
    /**
     * Ignored when no level is loaded; beyond 96 stored entries, the oldest is evicted first.
     */
    public static void add(Vec3 origin, Vec3 direction, int tier, boolean fox) {
        Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null) return;
        if(level!=mc.f_91073_){EFFECTS.clear(); level=mc.f_91073_;}
        if(EFFECTS.size()>=96) EFFECTS.remove(0); EFFECTS.add(new Effect(origin,direction,tier,fox,level.m_46467_()+mc.m_91296_()));
    }
    /**
     * Expiry matches the lifetimes used in render; e.g. a fox entry started at 50.3 is removed at
     * the first tick end where game time exceeds 57.3.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){if(e.phase!=TickEvent.Phase.END)return; ClientLevel l=Minecraft.m_91087_().f_91073_; if(l!=level){EFFECTS.clear(); level=l;} if(l!=null)EFFECTS.removeIf(f->l.m_46467_()-f.start>(f.fox?7:10));}
    /**
     * Clears on disconnect so no entry or level reference survives the session.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){EFFECTS.clear(); level=null;}
    @SubscribeEvent public static void render(RenderLevelStageEvent e){
        // A stale or missing level clears the list and skips the frame. Otherwise the pose is
        // pushed here, and the shift by minus the camera position lets effect points be given in
        // world coordinates.
        if(e.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||EFFECTS.isEmpty())return; Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_!=level||level==null){EFFECTS.clear();level=mc.f_91073_;return;} Vec3 cam=mc.f_91063_.m_109153_().m_90583_(); PoseStack pose=e.getPoseStack(); MultiBufferSource.BufferSource buf=mc.m_91269_().m_110104_(); VertexConsumer v=buf.m_6299_(RenderType.m_110502_()); pose.m_85836_();
        // The finally block pops the pose even if drawing throws, keeping the event's pose stack
        // balanced.
        try{ pose.m_85837_(-cam.f_82479_,-cam.f_82480_,-cam.f_82481_); Matrix4f m=pose.m_85850_().m_252922_();
        // p is elapsed time over lifetime; e.g. a moon entry 5 ticks old has p = 0.5. Entries at p
        // 0 or beyond 1 are skipped until the tick handler removes them.
        for(Effect f:EFFECTS){ if(f.origin.m_82557_(cam)>96*96) continue; double p=(level.m_46467_()+e.getPartialTick()-f.start)/(f.fox?7:10); if(p<=0||p>=1)continue; if(f.fox)fox(v,m,f,p); else moon(v,m,f,p);} } finally { pose.m_85849_(); } buf.m_109912_(RenderType.m_110502_());
    }
    /**
     * Clamps to 0..1, then applies smoothstep.
     */
    private static double smooth(double x){x=Math.max(0,Math.min(1,x));return x*x*(3-2*x);}
    /**
     * Centres the crescent 1.8 ahead of and 1.25 above origin, in the plane of the sideways vector
     * and world up. Alpha fades in until p 0.12 and out from p 0.5, and the arc is fully revealed
     * by p 0.28. Two rings of 48 segments span -2.15 to 2.15 radians, the inner one 0.09 smaller
     * and thinner. Radius is 0.48 + 0.10 per tier, e.g. 0.78 at tier 3. One short vertical tick
     * per tier sits below the arc, spaced 0.18 apart about the centre.
     */
    private static void moon(VertexConsumer v,Matrix4f m,Effect f,double p){Vec3 fw=f.direction.m_82541_(), r=new Vec3(-fw.f_82481_,0,fw.f_82479_), c=f.origin.m_82549_(fw.m_82490_(1.8)).m_82520_(0,1.25,0); double a=smooth(p/0.12)*(1-smooth((p-0.50)/0.50)); double rad=.48+f.tier*.10; double rev=smooth(p/.28);for(int ring=0;ring<2;ring++)for(int i=0;i<48;i++){double u=i/48.0,t=(i+1)/48.0; if(u>=rev)continue;t=Math.min(t,rev); double au=-2.15+u*4.3,at=-2.15+t*4.3,rr=rad-ring*.09; Vec3 x=c.m_82549_(r.m_82490_(Math.sin(au)*rr)).m_82520_(0,Math.cos(au)*rr,ring*.006),y=c.m_82549_(r.m_82490_(Math.sin(at)*rr)).m_82520_(0,Math.cos(at)*rr,ring*.006); line(v,m,x,y,(ring==0?.014:.006)*Math.pow(Math.sin(Math.PI*(u+t)*.5),.6),ring==0?0xbceaff:0xa194f0,a*(ring==0?.9:.5));} for(int i=0;i<f.tier;i++){Vec3 s=c.m_82549_(r.m_82490_((i-(f.tier-1)*.5)*.18)).m_82520_(0,-rad-.16,0); line(v,m,s.m_82520_(0,-.035,0),s.m_82520_(0,.035,0),.008,0xeafbff,a);} }
    /**
     * Builds a frame from the direction, falling back to the X axis when the direction is near
     * vertical. The head travels the full unnormalized direction vector by p 0.6, with alpha
     * fading in by p 0.08 and out from p 0.55. Each of the three tails is 24 tapering segments,
     * the middle one a lighter colour. Two lines from a point 0.2 ahead form the snout, and the
     * loop over -1 and 1 adds one ear per side.
     */
    private static void fox(VertexConsumer v,Matrix4f m,Effect f,double p){Vec3 fwd=f.direction.m_82541_(); Vec3 side=fwd.m_82537_(new Vec3(0,1,0)); if(side.m_82556_()<.01)side=new Vec3(1,0,0);else side=side.m_82541_(); Vec3 up=side.m_82537_(fwd).m_82541_(); double t=smooth(p/.60), a=smooth(p/.08)*(1-smooth((p-.55)/.45)); Vec3 head=f.origin.m_82549_(f.direction.m_82490_(t)); for(int tail=0;tail<3;tail++)for(int i=0;i<24;i++){double u=i/24.0,w=(i+1)/24.0; Vec3 x=foxTail(head,fwd,side,up,u,p,tail),y=foxTail(head,fwd,side,up,w,p,tail); line(v,m,x,y,(.024-tail*.004)*(1-u),tail==1?0xffd5b1:0xff655b,a*(1-u)*.75);} Vec3 n=head.m_82549_(fwd.m_82490_(.2));Vec3 l=head.m_82549_(side.m_82490_(.12)),ri=head.m_82546_(side.m_82490_(.12));line(v,m,n,l,.018,0xffe3c0,a);line(v,m,n,ri,.018,0xffe3c0,a); for(int z:new int[]{-1,1}){Vec3 root=head.m_82549_(side.m_82490_(z*.10)),ear=root.m_82549_(up.m_82490_(.19)).m_82546_(fwd.m_82490_(.10));line(v,m,root,ear,.012,0xffc6ab,a);line(v,m,ear,head.m_82546_(fwd.m_82490_(.18)),.009,0xff8b77,a*.75);} }
    /**
     * x runs from 0 at the head to 1 at the tip, and the point trails x*1.6 behind the head. Tails
     * 0 and 2 fan out to 0.18 on either side at the tip while tail 1 stays centred. The sine sway
     * terms scale with x and shift with p, so the tips wave over time.
     */
    private static Vec3 foxTail(Vec3 h,Vec3 f,Vec3 s,Vec3 u,double x,double p,int i){return h.m_82546_(f.m_82490_(x*1.6)).m_82549_(s.m_82490_((i-1)*.18*x+.10*Math.sin(x*5-p*5)*x)).m_82549_(u.m_82490_(.10*Math.sin(x*4+i-p*4)*x));}
    // Draws a segment as two crossed quads so it stays visible from any angle
    private static void line(VertexConsumer v,Matrix4f m,Vec3 a,Vec3 b,double w,int rgb,double a2){if(w<=0||a2<.002)return; Vec3 d=b.m_82546_(a),side=d.m_82537_(new Vec3(0,1,0));side=side.m_82556_()<1e-8?new Vec3(1,0,0):side.m_82541_(); Vec3 up=d.m_82541_().m_82537_(side).m_82541_(); for(Vec3 axis:new Vec3[]{side,up}){Vec3 s=axis.m_82490_(w);vertex(v,m,a.m_82549_(s),rgb,a2);vertex(v,m,b.m_82549_(s),rgb,a2);vertex(v,m,b.m_82546_(s),rgb,a2);vertex(v,m,a.m_82546_(s),rgb,a2);} }
    /**
     * Unpacks a 0xRRGGBB int into 0..255 channels and scales alpha from 0..1 to 0..255.
     */
    private static void vertex(VertexConsumer v,Matrix4f m,Vec3 p,int rgb,double a){v.m_252986_(m,(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_6122_((rgb>>16)&255,(rgb>>8)&255,rgb&255,(int)(255*a)).m_5752_();}
}
