/*
 * The three roles a node can play in a causal chain.
 */
package com.example.mymod.doria;

public enum DoriaCausalRole {
    RESPONSIBLE_OWNER,
    EXECUTOR,
    TARGET
}
