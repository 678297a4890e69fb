/*
 * Tells the two record shapes that DoriaConsecrationRecord validates and saves apart.
 */
package com.example.mymod.doria;

public enum DoriaConsecrationMode {
    SANCTUARY,
    RELIC
}
