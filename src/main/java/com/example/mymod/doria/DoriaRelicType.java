package com.example.mymod.doria;

/** Relic categories used by authoritative server-side validation. */
public enum DoriaRelicType {
    WEAPON,
    ARMOR,
    TOOL,
    INELIGIBLE,
    DENIED;

    /**
     * DENIED and INELIGIBLE both fail eligibility, but consecrate gives each its own message.
     */
    public boolean eligible() {
        return this == WEAPON || this == ARMOR || this == TOOL;
    }
}
