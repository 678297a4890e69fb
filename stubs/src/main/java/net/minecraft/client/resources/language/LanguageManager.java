// Stand-in for Minecraft's LanguageManager: just what this mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String m_264236_() {
        // Always "en_us" in this stub; Minecraft returns the code of the selected language.
        return "en_us";
    }
}
