package com.example.mymod.YingJie;

/**
 * The local player's Ying Jie flags as the server last sent them (SyncAscendedStatePacket,
 * SyncMengZhaoStatePacket). Client only.
 */
public final class ClientSideYingJieData {
    /**
     * Both read false until the server's first sync packet sets them.
     */
    private static boolean ascended;
    private static boolean mengZhao;

    private ClientSideYingJieData() {
    }

    public static boolean isAscended() {
        return ascended;
    }

    public static void setAscended(boolean value) {
        ascended = value;
    }

    public static boolean hasMengZhao() {
        return mengZhao;
    }

    public static void setMengZhao(boolean value) {
        mengZhao = value;
    }
}
