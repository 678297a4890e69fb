// Stand-in for Minecraft's I18n: just what this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** No language file is loaded: a key translates to itself (with its arguments, as Component renders it) and none exists. */
public class I18n {
    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    public static boolean m_118936_(String key) {
        return false;
    }
}
