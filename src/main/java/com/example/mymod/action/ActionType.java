/*
 * Kinds of player action that a lock source may allow or deny.
 */
package com.example.mymod.action;

public enum ActionType {
    ATTACK,
    BREAK_BLOCK,
    USE_ITEM,
    INTERACT_BLOCK,
    INTERACT_ENTITY,
    DROP_ITEM,
    SWAP_HAND,
    OPEN_CONTAINER,
    START_EXCLUSIVE_SKILL
}
