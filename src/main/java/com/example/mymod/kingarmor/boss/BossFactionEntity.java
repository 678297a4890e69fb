package com.example.mymod.kingarmor.boss;

import java.util.UUID;

/** An entity fighting on the New King's side; it belongs to one encounter. */
public interface BossFactionEntity {
    /**
     * The encounter this entity fights for, compared against encounter ids.
     */
    UUID getEncounterId();

    void setEncounterId(UUID encounterId);
}
