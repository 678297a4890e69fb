package com.example.mymod.kingarmor.boss;

/**
 * Runs the combat phases: the abilities of the King and his champions first, then the plain
 * fighting of everyone not busy with one. Each ability checks its own phase.
 */
final class NewKingBattleDirector {
    private NewKingBattleDirector() {}

    /**
     * Order matters: the abilities run before NewKingArmyTactics, so a unit that started an
     * ability this tick is already busy when plain fighting is handed out.
     */
    static void tick(NewKingEncounter encounter) {
        DungeonMeteorFallAbility.tickEncounter(encounter);
        NewKingChampionAbilityRuntime.tickEncounter(encounter);
        IronCavalryHandler.tickEncounter(encounter);
        NewKingWarStompAbility.tickEncounter(encounter);
        LoneKingAbilityDirector.tick(encounter);
        NewKingArmyTactics.tick(encounter);
    }
}
