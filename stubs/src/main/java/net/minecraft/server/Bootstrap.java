// Stand-in for Minecraft's Bootstrap: loads the vanilla content classes so their entries are in the registries before anything looks them up.
package net.minecraft.server;

public class Bootstrap {
    private static volatile boolean isBootstrapped;

    public static void m_135870_() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        for (String name : new String[] {
                "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items",
                "net.minecraft.world.item.enchantment.Enchantments",
                "net.minecraft.world.level.block.entity.BlockEntityType",
                "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.entity.ai.attributes.Attributes"}) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing vanilla content class " + name, e);
            }
        }
    }
}
