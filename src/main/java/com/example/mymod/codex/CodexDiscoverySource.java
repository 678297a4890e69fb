package com.example.mymod.codex;

/**
 * How an entry came to be recorded. The lowercased name forms the lang key
 * codex.fantasyweapons.source.&lt;name&gt;.
 */
public enum CodexDiscoverySource {
    /**
     * Also the fallback for a null or unknown saved source, so this constant must stay.
     */
    LOOT_TOKEN
}
