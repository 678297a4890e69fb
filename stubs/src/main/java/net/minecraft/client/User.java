// Stand-in for Minecraft's User: just what this mod calls.
package net.minecraft.client;

/** The signed-in user: the local player's name and UUID. */
public class User {
    private final String name;
    private final String uuid;

    public User(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String m_92546_() {
        return name;
    }
}
