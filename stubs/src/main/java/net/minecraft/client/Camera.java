// Stand-in for Minecraft's Camera: just what this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A first-person camera at the camera entity's eyes, turned by its yaw and pitch. */
public class Camera {
    /**
     * Always a first-person view: this setup has no third-person offset or mirroring, unlike the
     * game's.
     */
    private Entity entity;
    private float xRot;
    private float yRot;
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Places the camera at the entity's eye position, interpolated by the partial tick. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        if (entity == null) {
            return;
        }
        double x = entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTick;
        double y = entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTick + entity.m_20192_();
        double z = entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTick;
        this.position = new Vec3(x, y, z);
        this.yRot = entity.m_5675_(partialTick);
        this.xRot = entity.m_5686_(partialTick);
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180.0F), xRot * ((float) Math.PI / 180.0F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public Entity m_90592_() {
        return entity;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }

    /**
     * Always NONE here, while the game reports the fluid or powder snow the camera is in.
     */
    public FogType m_167685_() {
        return FogType.NONE;
    }
}
