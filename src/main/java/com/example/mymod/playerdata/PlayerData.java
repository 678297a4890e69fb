/*
 * Holds one player's state for many separate features in plain fields and collections, and turns
 * it into a CompoundTag and back. Setters and begin/activate/clear methods keep each value inside
 * its range, for example by clamping, dropping zero entries or resetting related fields together.
 * serializeSyncNBT and deserializeSyncNBT cover one subset of the fields. serializeNBT and
 * deserializeNBT first run that subset and then add the rest, so the full tag is a superset of the
 * subset tag. Loading clears every collection before filling it, so a load replaces the current
 * state rather than merging into it.
 */
package com.example.mymod.playerdata;

import com.example.mymod.LootToken.LootWarehouseData;
import com.example.mymod.codex.CodexDiscovery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class PlayerData {
    /**
     * Each key constant names one entry in the tag and is used for both writing and reading.
     * Renaming a string makes existing tags load that field as its default value.
     */
    private static final String PURIFICATION_LAYERS_KEY = "purification_layers";
    private static final String GODIFIED_KEY = "godified";
    private static final String APOTHEOSIS_PATH_KEY = "apotheosis_path";
    private static final String GODFORM_HEAL_TIMER_KEY = "godform_heal_timer";
    private static final String SKILL_TIMERS_KEY = "skill_timers";
    private static final String CODEX_DISCOVERIES_KEY = "codex_discoveries";
    private static final String CODEX_GRANTED_KEY = "codex_granted";
    private static final String CODEX_OBSERVED_ITEMS_KEY = "codex_observed_items";
    private static final String CODEX_SCHEMA_VERSION_KEY = "codex_schema_version";
    private static final String CONCEPT_ATTUNEMENTS_KEY = "concept_attunements";
    /**
     * These four sub-keys belong to each element of the concept attunement list.
     * CONCEPT_ENABLED_KEY is only ever read, never written; readConceptAttunements uses it when an
     * element has no disabled-levels array.
     */
    private static final String CONCEPT_ENTRY_KEY = "entry";
    private static final String CONCEPT_LEVEL_KEY = "level";
    private static final String CONCEPT_ENABLED_KEY = "enabled";
    private static final String CONCEPT_DISABLED_LEVELS_KEY = "disabled_levels";
    private static final String REBIRTH_PACTS_KEY = "rebirth_pacts";

    private static final String PALADIN_STAGE_KEY = "paladin_stage";
    private static final String PALADIN_SHIELD_LAYERS_KEY = "paladin_shield_layers";
    private static final String PALADIN_SHIELD_EXPIRES_KEY = "paladin_shield_expires";
    private static final String ARMY_STANDARD_LEGION_KEY = "army_standard_legion";
    private static final String ARMY_STANDARD_TYPE_KEY = "army_standard_type";
    private static final String ARMY_STANDARD_DIMENSION_KEY = "army_standard_dimension";
    private static final String ARMY_STANDARD_ANCHOR_KEY = "army_standard_anchor";
    private static final String ARMY_STANDARD_COOLDOWN_KEY = "army_standard_cooldown";

    private static final String VOID_WALKER_ACTIVE_KEY = "void_walker_active";
    private static final String VOID_WALKER_ORIGINAL_MODE_KEY = "void_walker_original_mode";
    private static final String VOID_WALKER_AUTOMATIC_KEY = "void_walker_automatic";
    private static final String VOID_WALKER_HAD_NIGHT_VISION_KEY = "void_walker_had_night_vision";
    private static final String VOID_WALKER_NIGHT_VISION_DURATION_KEY = "void_walker_night_vision_duration";
    private static final String VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY = "void_walker_night_vision_amplifier";
    private static final String VOID_WALKER_NIGHT_VISION_AMBIENT_KEY = "void_walker_night_vision_ambient";
    private static final String VOID_WALKER_NIGHT_VISION_VISIBLE_KEY = "void_walker_night_vision_visible";
    private static final String VOID_WALKER_NIGHT_VISION_ICON_KEY = "void_walker_night_vision_icon";
    private static final String VOID_WALKER_SAFE_DIMENSION_KEY = "void_walker_safe_dimension";
    private static final String VOID_WALKER_SAFE_X_KEY = "void_walker_safe_x";
    private static final String VOID_WALKER_SAFE_Y_KEY = "void_walker_safe_y";
    private static final String VOID_WALKER_SAFE_Z_KEY = "void_walker_safe_z";
    private static final String VOID_WALKER_SAFE_YAW_KEY = "void_walker_safe_yaw";
    private static final String VOID_WALKER_SAFE_PITCH_KEY = "void_walker_safe_pitch";

    private static final String YING_JIE_DALUO_RECOVERY_KEY = "ying_jie_daluo_recovery";
    private static final String YING_JIE_DALUO_DIMENSION_KEY = "ying_jie_daluo_dimension";
    private static final String YING_JIE_DALUO_SAFE_X_KEY = "ying_jie_daluo_safe_x";
    private static final String YING_JIE_DALUO_SAFE_Y_KEY = "ying_jie_daluo_safe_y";
    private static final String YING_JIE_DALUO_SAFE_Z_KEY = "ying_jie_daluo_safe_z";
    private static final String YING_JIE_DALUO_SAFE_YAW_KEY = "ying_jie_daluo_safe_yaw";
    private static final String YING_JIE_DALUO_SAFE_PITCH_KEY = "ying_jie_daluo_safe_pitch";
    private static final String YING_JIE_DALUO_FALLBACK_X_KEY = "ying_jie_daluo_fallback_x";
    private static final String YING_JIE_DALUO_FALLBACK_Y_KEY = "ying_jie_daluo_fallback_y";
    private static final String YING_JIE_DALUO_FALLBACK_Z_KEY = "ying_jie_daluo_fallback_z";
    private static final String YING_JIE_DALUO_HAD_MAYFLY_KEY = "ying_jie_daluo_had_mayfly";
    private static final String YING_JIE_DALUO_HAD_FLYING_KEY = "ying_jie_daluo_had_flying";
    private static final String LOOT_WAREHOUSE_KEY = "loot_warehouse";
    private static final String UNLOCKED_TITLES_KEY = "unlocked_titles";
    private static final String SELECTED_TITLE_KEY = "selected_title";
    private static final String TITLE_AUTO_MODE_KEY = "title_auto_mode";
    private static final String BASTION_BANNER_CLAIMED_KEY = "bastion_banner_claimed";

    private static final String LEGION_VICTORY_BANNERS_KEY = "legion_victory_banners";
    private static final String SELECTED_LEGION_BANNER_KEY = "selected_legion_banner";
    private static final String EMBER_BANNER_APPEARANCE_KEY = "ember_banner_appearance";
    private static final String EMBER_BANNER_APPEARANCE_CLAIMED_KEY = "ember_banner_appearance_claimed";
    private static final String LONE_KING_AURA_KEY = "lone_king_aura";
    private static final String LONE_KING_AURA_SHOWN_KEY = "lone_king_aura_shown";
    private static final String LONE_KING_PROOF_CLAIMED_KEY = "lone_king_proof_claimed";
    private static final String KING_SLAYER_TITLE_KEY = "king_slayer_title";
    private static final String DORIA_ACTIVE_RECORD_KEY = "doria_active_record";
    private static final String DORIA_TRACKED_RECORD_KEY = "doria_tracked_record";
    private static final String DORIA_RECALL_COOLDOWN_KEY = "doria_recall_cooldown";
    private static final String DORIA_COLLAPSE_COOLDOWN_KEY = "doria_collapse_cooldown";
    private static final String DORIA_RED_NAME_UNTIL_KEY = "doria_red_name_until";

    private static final String GUARDIAN_CHARM_ACTIVE_KEY = "guardian_charm_active";
    private static final String GUARDIAN_CHARM_BOUND_ITEM_KEY = "guardian_charm_bound_item";
    private static final String GUARDIAN_CHARM_SUPPRESSION_KEY = "guardian_charm_suppression";
    private static final String GUARDIAN_CHARM_SHIELD_KEY = "guardian_charm_shield";
    private static final String GUARDIAN_CHARM_STARVEIL_UNTIL_KEY = "guardian_charm_starveil_until";
    private static final String GUARDIAN_CHARM_SIXTH_UNTIL_KEY = "guardian_charm_sixth_until";
    private static final String GUARDIAN_CHARM_CORE_ENABLED_KEY = "guardian_charm_core_enabled";
    private static final String GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY = "guardian_charm_suppression_enabled";

    /**
     * Kept at zero or above by setPurificationLayers, and loading goes through that setter too.
     */
    private int purificationLayers;
    private boolean godified;
    /**
     * Kept in the range 0..4 by setApotheosisPath.
     */
    private int apotheosisPath;
    private int godformHealTimer;
    /**
     * Maps a skill key to a long value. setSkillTimer removes the key instead of storing zero or a
     * negative number, and getSkillTimer reports a missing key as 0.
     */
    private final Map<String, Long> skillTimers = new HashMap<>();
    /**
     * Keyed by each discovery's itemId. The LinkedHashMap keeps insertion order, which is the
     * order of getCodexDiscoveries and of the saved list.
     */
    private final Map<String, CodexDiscovery> codexDiscoveries = new LinkedHashMap<>();
    private final Set<String> codexObservedItems = new LinkedHashSet<>();
    private final Map<String, Integer> conceptAttunements = new LinkedHashMap<>();
    /**
     * For each attunement entry, the set of its levels that are switched off.
     * setConceptAttunementEnabled removes a set once it becomes empty, and setting the entry's
     * level to 0 drops the set as well.
     */
    private final Map<String, Set<Integer>> disabledConceptAttunements = new LinkedHashMap<>();
    /**
     * Kill counts per entity type id, clamped to 0..108. A count of 0 is removed rather than
     * stored, and 108 counts as a completed pact.
     */
    private final Map<String, Integer> rebirthPactKills = new LinkedHashMap<>();
    private final LootWarehouseData lootWarehouse = new LootWarehouseData();
    /**
     * 0 after clearPaladinCombatState, 1 after setPaladinWaiting, 2 after setPaladinShield. Shield
     * layers and expiry only carry meaning at stage 2, and loading zeroes them at any other stage.
     */
    private int paladinStage;
    private int paladinShieldLayers;
    private long paladinShieldExpiresAt;
    private boolean codexGranted;
    private int codexSchemaVersion;
    /**
     * Null while no standard is active. The tags only hold this entry when it is non-null.
     */
    private java.util.UUID armyStandardLegionId;
    private String armyStandardType = "";
    private String armyStandardDimension = "";
    private long armyStandardAnchor;
    private long armyStandardCooldownUntil;
    private boolean voidWalkerActive;
    /**
     * Never blank: beginVoidWalker and loading both fall back to "survival".
     */
    private String voidWalkerOriginalMode = "survival";
    private boolean voidWalkerAutomatic;
    private boolean voidWalkerHadNightVision;
    private int voidWalkerNightVisionDuration;
    private int voidWalkerNightVisionAmplifier;
    private boolean voidWalkerNightVisionAmbient;
    private boolean voidWalkerNightVisionVisible;
    private boolean voidWalkerNightVisionIcon;
    /**
     * Never blank: a blank dimension passed to updateVoidWalkerSafePosition is ignored, and
     * loading a blank value falls back to the overworld id.
     */
    private String voidWalkerSafeDimension = "minecraft:overworld";
    private double voidWalkerSafeX;
    private double voidWalkerSafeY;
    private double voidWalkerSafeZ;
    private float voidWalkerSafeYaw;
    private float voidWalkerSafePitch;
    /**
     * Set by beginYingJieDaluoRecovery and cleared by clearYingJieDaluoRecovery. The positions and
     * dimension beside it stay stored after a clear.
     */
    private boolean yingJieDaluoRecoveryPending;
    private String yingJieDaluoDimension = "minecraft:overworld";
    private double yingJieDaluoSafeX;
    private double yingJieDaluoSafeY;
    private double yingJieDaluoSafeZ;
    private float yingJieDaluoSafeYaw;
    private float yingJieDaluoSafePitch;
    private double yingJieDaluoFallbackX;
    private double yingJieDaluoFallbackY;
    private double yingJieDaluoFallbackZ;
    private boolean yingJieDaluoHadMayfly;
    private boolean yingJieDaluoHadFlying;
    private final Set<String> unlockedTitles = new LinkedHashSet<>();
    private String selectedTitle = "";
    /**
     * Defaults to true, and loading keeps it true when the tag has no byte under
     * TITLE_AUTO_MODE_KEY.
     */
    private boolean titleAutoMode = true;
    private boolean bastionBannerClaimed;
    private final Set<String> legionVictoryBanners = new LinkedHashSet<>();
    private String selectedLegionBanner = "";
    private boolean emberBannerAppearanceUnlocked;
    private boolean emberBannerAppearanceClaimed;
    private boolean loneKingAuraUnlocked;
    /**
     * Defaults to true, with the same missing-key fallback on load as titleAutoMode.
     */
    private boolean loneKingAuraShown = true;
    private boolean loneKingProofClaimed;
    private boolean kingSlayerTitleUnlocked;
    private UUID doriaActiveRecordId;
    private UUID doriaTrackedRecordId;
    private long doriaRecallCooldownUntil;
    private long doriaCollapseCooldownUntil;
    private long doriaRedNameUntil;
    /**
     * Only counts together with a bound item id. isGuardianCharmActive checks both, and the
     * guarded setters below check this flag alone.
     */
    private boolean guardianCharmActive;
    private UUID guardianCharmBoundItemId;
    private int guardianCharmSuppressionCount;
    private float guardianCharmShield;
    private long guardianCharmStarveilUntil;
    private long guardianCharmSixthUntil;
    /**
     * Both toggles default to true and are kept by activateGuardianCharm and clearGuardianCharm;
     * only their own setters and loading change them.
     */
    private boolean guardianCharmCoreEnabled = true;
    private boolean guardianCharmSuppressionEnabled = true;

    public int getPurificationLayers() {
        return purificationLayers;
    }

    public void setPurificationLayers(int purificationLayers) {
        this.purificationLayers = Math.max(0, purificationLayers);
    }

    public boolean isGodified() {
        return godified;
    }

    public void setGodified(boolean godified) {
        this.godified = godified;
    }

    public int getApotheosisPath() {
        return apotheosisPath;
    }

    public void setApotheosisPath(int apotheosisPath) {
        // Clamps into 0..4, so 7 is stored as 4 and -1 as 0.
        this.apotheosisPath = Math.max(0, Math.min(4, apotheosisPath));
    }

    public int getGodformHealTimer() {
        return godformHealTimer;
    }

    public void setGodformHealTimer(int godformHealTimer) {
        this.godformHealTimer = Math.max(0, godformHealTimer);
    }

    public long getSkillTimer(String key) {
        return skillTimers.getOrDefault(key, 0L);
    }

    /**
     * Zero or negative values remove the key, so later reads return 0 and serializeSyncNBT writes
     * no entry for it.
     */
    public void setSkillTimer(String key, long value) {
        if (value <= 0) {
            skillTimers.remove(key);
        } else {
            skillTimers.put(key, value);
        }
    }

    public void clearSkillTimer(String key) {
        skillTimers.remove(key);
    }

    /**
     * Returns an unmodifiable copy in insertion order, so the caller cannot change the stored map
     * through it.
     */
    public List<CodexDiscovery> getCodexDiscoveries() { return List.copyOf(codexDiscoveries.values()); }
    public boolean hasCodexDiscovery(String itemId) { return codexDiscoveries.containsKey(itemId); }
    /**
     * putIfAbsent returns null only when the itemId had no mapping, so true means the discovery
     * was newly stored. An existing discovery for the same itemId is left untouched.
     */
    public boolean addCodexDiscovery(CodexDiscovery discovery) { return codexDiscoveries.putIfAbsent(discovery.itemId(), discovery) == null; }
    /**
     * Updates only itemIds that are already present and returns false otherwise. Putting into an
     * existing LinkedHashMap key keeps the entry's original position in the order.
     */
    public boolean replaceCodexDiscovery(CodexDiscovery discovery) {
        if (!codexDiscoveries.containsKey(discovery.itemId())) {
            return false;
        }
        codexDiscoveries.put(discovery.itemId(), discovery);
        return true;
    }
    public void removeCodexDiscovery(String entryId) { codexDiscoveries.remove(entryId); }
    public boolean hasObservedCodexItem(String itemId) { return codexObservedItems.contains(itemId); }
    /**
     * Set.add returns true only the first time an itemId is observed. Repeats return false and
     * change nothing.
     */
    public boolean observeCodexItem(String itemId) { return codexObservedItems.add(itemId); }

    /**
     * Returns false when there is no discovery for the itemId or it is already revealed. Otherwise
     * it stores the value from reveal() under the same key and returns true.
     */
    public boolean revealCodexDiscovery(String itemId) {
        CodexDiscovery discovery = codexDiscoveries.get(itemId);
        if (discovery == null || discovery.revealed()) {
            return false;
        }
        codexDiscoveries.put(itemId, discovery.reveal());
        return true;
    }
    public boolean isCodexGranted() { return codexGranted; }
    public void setCodexGranted(boolean codexGranted) { this.codexGranted = codexGranted; }
    public int getCodexSchemaVersion() { return codexSchemaVersion; }
    public void setCodexSchemaVersion(int codexSchemaVersion) { this.codexSchemaVersion = Math.max(0, codexSchemaVersion); }
    public int getConceptAttunementLevel(String entryId) { return conceptAttunements.getOrDefault(entryId, 0); }
    /**
     * Null or blank ids are ignored, and the level is clamped to 0..64, so 70 becomes 64. A level
     * of 0 removes the entry and also its disabled-level set, so no disabled levels remain for an
     * entry with no level.
     */
    public void setConceptAttunementLevel(String entryId, int level) {
        if (entryId == null || entryId.isBlank()) {
            return;
        }
        int clamped = Math.max(0, Math.min(64, level));
        if (clamped == 0) {
            conceptAttunements.remove(entryId);
            disabledConceptAttunements.remove(entryId);
        } else {
            conceptAttunements.put(entryId, clamped);
        }
    }

    /**
     * A level counts as enabled only if it is between 1 and the entry's current level and is not
     * in the disabled set. With level 3 and disabled {2}, level 2 gives false, 3 gives true, and 4
     * and 0 give false.
     */
    public boolean isConceptAttunementEnabled(String entryId, int level) {
        return level > 0
                && level <= getConceptAttunementLevel(entryId)
                && !disabledConceptAttunements.getOrDefault(entryId, Set.of()).contains(level);
    }

    /**
     * Levels outside 1..current level are ignored. Enabling removes the level from the disabled
     * set and drops the set once it is empty. Disabling creates the set on demand.
     */
    public void setConceptAttunementEnabled(String entryId, int level, boolean enabled) {
        if (level <= 0 || level > getConceptAttunementLevel(entryId)) {
            return;
        }
        if (enabled) {
            Set<Integer> disabledLevels = disabledConceptAttunements.get(entryId);
            if (disabledLevels == null) {
                return;
            }
            disabledLevels.remove(level);
            if (disabledLevels.isEmpty()) {
                disabledConceptAttunements.remove(entryId);
            }
        } else {
            disabledConceptAttunements.computeIfAbsent(entryId, ignored -> new LinkedHashSet<>()).add(level);
        }
    }

    public int getRebirthPactKills(String entityTypeId) { return rebirthPactKills.getOrDefault(entityTypeId, 0); }
    /**
     * Null or blank ids are ignored. Kills are clamped to 0..108, so 150 is stored as 108 and
     * counts as a completed pact. 0 removes the entry.
     */
    public void setRebirthPactKills(String entityTypeId, int kills) {
        if (entityTypeId == null || entityTypeId.isBlank()) {
            return;
        }
        int clamped = Math.max(0, Math.min(108, kills));
        if (clamped == 0) {
            rebirthPactKills.remove(entityTypeId);
        } else {
            rebirthPactKills.put(entityTypeId, clamped);
        }
    }
    public boolean hasRebirthPact(String entityTypeId) { return getRebirthPactKills(entityTypeId) >= 108; }
    /**
     * Counts the entries that have reached 108. After clamping, that means the entries equal to
     * 108.
     */
    public int getCompletedRebirthPactCount() {
        return (int) rebirthPactKills.values().stream()
                .filter(kills -> kills >= 108)
                .count();
    }
    /**
     * Map.copyOf gives an unmodifiable snapshot whose iteration order is unspecified, unlike the
     * LinkedHashMap it copies.
     */
    public Map<String, Integer> getRebirthPactProgress() { return Map.copyOf(rebirthPactKills); }

    public int getPaladinStage() {
        return paladinStage;
    }

    public int getPaladinShieldLayers() {
        return paladinShieldLayers;
    }

    public long getPaladinShieldExpiresAt() {
        return paladinShieldExpiresAt;
    }

    /**
     * Moves to stage 1 and discards any shield, so a shield never carries over into the waiting
     * stage.
     */
    public void setPaladinWaiting() {
        paladinStage = 1;
        paladinShieldLayers = 0;
        paladinShieldExpiresAt = 0L;
    }

    /**
     * Moves to stage 2 and clamps the layers to 0..64 and the expiry to zero or above. A request
     * for 80 layers stores 64.
     */
    public void setPaladinShield(int layers, long expiresAt) {
        paladinStage = 2;
        paladinShieldLayers = Math.max(0, Math.min(64, layers));
        paladinShieldExpiresAt = Math.max(0L, expiresAt);
    }

    /**
     * Changes only the layer count with the same 0..64 clamp, leaving the stage and expiry as they
     * are.
     */
    public void setPaladinShieldLayers(int layers) {
        paladinShieldLayers = Math.max(0, Math.min(64, layers));
    }

    public void clearPaladinCombatState() {
        paladinStage = 0;
        paladinShieldLayers = 0;
        paladinShieldExpiresAt = 0L;
    }

    public java.util.UUID getArmyStandardLegionId() {
        return armyStandardLegionId;
    }

    public String getArmyStandardType() {
        return armyStandardType;
    }

    public String getArmyStandardDimension() {
        return armyStandardDimension;
    }

    public long getArmyStandardAnchor() {
        return armyStandardAnchor;
    }

    public long getArmyStandardCooldownUntil() {
        return armyStandardCooldownUntil;
    }

    /**
     * Overwrites the four standard fields as given. The cooldown is separate and is not touched
     * here.
     */
    public void activateArmyStandard(java.util.UUID legionId, String type, String dimension, long anchor) {
        armyStandardLegionId = legionId;
        armyStandardType = type;
        armyStandardDimension = dimension;
        armyStandardAnchor = anchor;
    }

    /**
     * Moves the anchor and dimension while keeping the legion id and type.
     */
    public void updateArmyStandardAnchor(String dimension, long anchor) {
        armyStandardDimension = dimension;
        armyStandardAnchor = anchor;
    }

    /**
     * Resets the standard to the empty state that deserializeNBT also produces from a tag with no
     * legion id. armyStandardCooldownUntil is deliberately left alone, so a cooldown outlives the
     * standard.
     */
    public void clearArmyStandardLegion() {
        armyStandardLegionId = null;
        armyStandardType = "";
        armyStandardDimension = "";
        armyStandardAnchor = 0L;
    }

    /**
     * Negative values become 0.
     */
    public void setArmyStandardCooldownUntil(long cooldownUntil) {
        armyStandardCooldownUntil = Math.max(0L, cooldownUntil);
    }

    public boolean isVoidWalkerActive() {
        return voidWalkerActive;
    }

    public String getVoidWalkerOriginalMode() {
        return voidWalkerOriginalMode;
    }

    public boolean isVoidWalkerAutomatic() {
        return voidWalkerAutomatic;
    }

    public boolean hadVoidWalkerNightVision() {
        return voidWalkerHadNightVision;
    }

    public int getVoidWalkerNightVisionDuration() {
        return voidWalkerNightVisionDuration;
    }

    public int getVoidWalkerNightVisionAmplifier() {
        return voidWalkerNightVisionAmplifier;
    }

    public boolean isVoidWalkerNightVisionAmbient() {
        return voidWalkerNightVisionAmbient;
    }

    public boolean isVoidWalkerNightVisionVisible() {
        return voidWalkerNightVisionVisible;
    }

    public boolean isVoidWalkerNightVisionIcon() {
        return voidWalkerNightVisionIcon;
    }

    public String getVoidWalkerSafeDimension() {
        return voidWalkerSafeDimension;
    }

    public double getVoidWalkerSafeX() {
        return voidWalkerSafeX;
    }

    public double getVoidWalkerSafeY() {
        return voidWalkerSafeY;
    }

    public double getVoidWalkerSafeZ() {
        return voidWalkerSafeZ;
    }

    public float getVoidWalkerSafeYaw() {
        return voidWalkerSafeYaw;
    }

    public float getVoidWalkerSafePitch() {
        return voidWalkerSafePitch;
    }

    /**
     * Marks void walking as active and records the game mode and night-vision details passed in. A
     * null or blank mode becomes "survival", and a negative duration or amplifier becomes 0. The
     * safe position is stored through updateVoidWalkerSafePosition, so the same blank-dimension
     * rule applies.
     */
    public void beginVoidWalker(String originalMode, boolean automatic,
                                boolean hadNightVision, int nightVisionDuration, int nightVisionAmplifier,
                                boolean nightVisionAmbient, boolean nightVisionVisible, boolean nightVisionIcon,
                                String dimension, double x, double y, double z, float yaw, float pitch) {
        voidWalkerActive = true;
        voidWalkerOriginalMode = originalMode == null || originalMode.isBlank() ? "survival" : originalMode;
        voidWalkerAutomatic = automatic;
        voidWalkerHadNightVision = hadNightVision;
        voidWalkerNightVisionDuration = Math.max(0, nightVisionDuration);
        voidWalkerNightVisionAmplifier = Math.max(0, nightVisionAmplifier);
        voidWalkerNightVisionAmbient = nightVisionAmbient;
        voidWalkerNightVisionVisible = nightVisionVisible;
        voidWalkerNightVisionIcon = nightVisionIcon;
        updateVoidWalkerSafePosition(dimension, x, y, z, yaw, pitch);
    }

    /**
     * A null or blank dimension keeps the previously stored dimension, but the coordinates and
     * rotation are always overwritten.
     */
    public void updateVoidWalkerSafePosition(String dimension, double x, double y, double z, float yaw, float pitch) {
        if (dimension != null && !dimension.isBlank()) {
            voidWalkerSafeDimension = dimension;
        }
        voidWalkerSafeX = x;
        voidWalkerSafeY = y;
        voidWalkerSafeZ = z;
        voidWalkerSafeYaw = yaw;
        voidWalkerSafePitch = pitch;
    }

    /**
     * Resets the active flag, the automatic flag and the night-vision fields.
     * voidWalkerOriginalMode and the safe position stay stored.
     */
    public void clearVoidWalkerState() {
        voidWalkerActive = false;
        voidWalkerAutomatic = false;
        voidWalkerHadNightVision = false;
        voidWalkerNightVisionDuration = 0;
        voidWalkerNightVisionAmplifier = 0;
        voidWalkerNightVisionAmbient = false;
        voidWalkerNightVisionVisible = false;
        voidWalkerNightVisionIcon = false;
    }

    public boolean isYingJieDaluoRecoveryPending() {
        return yingJieDaluoRecoveryPending;
    }

    public String getYingJieDaluoDimension() {
        return yingJieDaluoDimension;
    }

    public double getYingJieDaluoSafeX() {
        return yingJieDaluoSafeX;
    }

    public double getYingJieDaluoSafeY() {
        return yingJieDaluoSafeY;
    }

    public double getYingJieDaluoSafeZ() {
        return yingJieDaluoSafeZ;
    }

    public float getYingJieDaluoSafeYaw() {
        return yingJieDaluoSafeYaw;
    }

    public float getYingJieDaluoSafePitch() {
        return yingJieDaluoSafePitch;
    }

    public double getYingJieDaluoFallbackX() {
        return yingJieDaluoFallbackX;
    }

    public double getYingJieDaluoFallbackY() {
        return yingJieDaluoFallbackY;
    }

    public double getYingJieDaluoFallbackZ() {
        return yingJieDaluoFallbackZ;
    }

    public boolean hadYingJieDaluoMayfly() {
        return yingJieDaluoHadMayfly;
    }

    public boolean hadYingJieDaluoFlying() {
        return yingJieDaluoHadFlying;
    }

    /**
     * Sets the pending flag and falls back to the overworld id for a null or blank dimension. It
     * stores the safe position through updateYingJieDaluoSafePosition, then stores the fallback
     * coordinates and the two flight flags.
     */
    public void beginYingJieDaluoRecovery(String dimension, double safeX, double safeY, double safeZ,
                                          float safeYaw, float safePitch, double fallbackX, double fallbackY,
                                          double fallbackZ, boolean hadMayfly, boolean hadFlying) {
        yingJieDaluoRecoveryPending = true;
        yingJieDaluoDimension = dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
        updateYingJieDaluoSafePosition(safeX, safeY, safeZ, safeYaw, safePitch);
        yingJieDaluoFallbackX = fallbackX;
        yingJieDaluoFallbackY = fallbackY;
        yingJieDaluoFallbackZ = fallbackZ;
        yingJieDaluoHadMayfly = hadMayfly;
        yingJieDaluoHadFlying = hadFlying;
    }

    /**
     * Leaves yingJieDaluoDimension unchanged; only beginYingJieDaluoRecovery and loading set it.
     */
    public void updateYingJieDaluoSafePosition(double safeX, double safeY, double safeZ, float safeYaw, float safePitch) {
        yingJieDaluoSafeX = safeX;
        yingJieDaluoSafeY = safeY;
        yingJieDaluoSafeZ = safeZ;
        yingJieDaluoSafeYaw = safeYaw;
        yingJieDaluoSafePitch = safePitch;
    }

    /**
     * Clears the pending flag and the two flight flags. The dimension, safe position and fallback
     * coordinates remain.
     */
    public void clearYingJieDaluoRecovery() {
        yingJieDaluoRecoveryPending = false;
        yingJieDaluoHadMayfly = false;
        yingJieDaluoHadFlying = false;
    }

    /**
     * Returns the live instance rather than a copy, so changes made through it are what
     * serializeNBT writes and what deserializeNBT overwrites.
     */
    public LootWarehouseData getLootWarehouse() {
        return lootWarehouse;
    }

    public UUID getDoriaActiveRecordId() {
        return doriaActiveRecordId;
    }

    /**
     * The Doria record ids may be null; serializeSyncNBT writes each one only when it is set.
     */
    public void setDoriaActiveRecordId(UUID recordId) {
        doriaActiveRecordId = recordId;
    }

    public UUID getDoriaTrackedRecordId() {
        return doriaTrackedRecordId;
    }

    public void setDoriaTrackedRecordId(UUID recordId) {
        doriaTrackedRecordId = recordId;
    }

    public long getDoriaRecallCooldownUntil() {
        return doriaRecallCooldownUntil;
    }

    public void setDoriaRecallCooldownUntil(long value) {
        // The three Doria timestamps below are clamped to zero or above in their setters and again
        // when loaded.
        doriaRecallCooldownUntil = Math.max(0L, value);
    }

    public long getDoriaCollapseCooldownUntil() {
        return doriaCollapseCooldownUntil;
    }

    public void setDoriaCollapseCooldownUntil(long value) {
        doriaCollapseCooldownUntil = Math.max(0L, value);
    }

    public long getDoriaRedNameUntil() {
        return doriaRedNameUntil;
    }

    public void setDoriaRedNameUntil(long value) {
        doriaRedNameUntil = Math.max(0L, value);
    }

    /**
     * Requires the bound item id too, so a flag left true with a null id still reads as inactive.
     */
    public boolean isGuardianCharmActive() {
        return guardianCharmActive && guardianCharmBoundItemId != null;
    }

    public java.util.UUID getGuardianCharmBoundItemId() {
        return guardianCharmBoundItemId;
    }

    public int getGuardianCharmSuppressionCount() {
        return guardianCharmSuppressionCount;
    }

    public float getGuardianCharmShield() {
        return guardianCharmShield;
    }

    public long getGuardianCharmStarveilUntil() {
        return guardianCharmStarveilUntil;
    }

    public long getGuardianCharmSixthUntil() {
        return guardianCharmSixthUntil;
    }

    public boolean isGuardianCharmCoreEnabled() {
        return guardianCharmCoreEnabled;
    }

    public boolean isGuardianCharmSuppressionEnabled() {
        return guardianCharmSuppressionEnabled;
    }

    /**
     * Binding a null id leaves the charm inactive. Either way the suppression count, shield and
     * both timers go back to zero. The core and suppression toggles are kept.
     */
    public void activateGuardianCharm(java.util.UUID boundItemId) {
        guardianCharmBoundItemId = boundItemId;
        guardianCharmActive = boundItemId != null;
        guardianCharmSuppressionCount = 0;
        guardianCharmShield = 0.0F;
        guardianCharmStarveilUntil = 0L;
        guardianCharmSixthUntil = 0L;
    }

    public void setGuardianCharmSuppressionCount(int count) {
        // While the charm is inactive the count is forced to 0. Otherwise it is clamped to 0..4,
        // so 6 becomes 4.
        guardianCharmSuppressionCount = guardianCharmActive ? Math.max(0, Math.min(4, count)) : 0;
    }

    /**
     * NaN or infinite amounts, or an inactive charm, give 0. Otherwise the amount is clamped to
     * 0..20, so 25.5 becomes 20.
     */
    public void setGuardianCharmShield(float amount) {
        guardianCharmShield = guardianCharmActive && Float.isFinite(amount)
                ? Math.max(0.0F, Math.min(20.0F, amount))
                : 0.0F;
    }

    /**
     * Like the setter below, this stores 0 while the charm is inactive, otherwise the game time
     * clamped to zero or above. It reads the raw active flag, so deserializeSyncNBT must set that
     * flag before calling it.
     */
    public void setGuardianCharmStarveilUntil(long gameTime) {
        guardianCharmStarveilUntil = guardianCharmActive ? Math.max(0L, gameTime) : 0L;
    }

    public void setGuardianCharmSixthUntil(long gameTime) {
        guardianCharmSixthUntil = guardianCharmActive ? Math.max(0L, gameTime) : 0L;
    }

    public void setGuardianCharmCoreEnabled(boolean enabled) {
        guardianCharmCoreEnabled = enabled;
    }

    /**
     * Turning suppression off also zeroes the suppression count and the starveil time. Turning it
     * back on does not restore them.
     */
    public void setGuardianCharmSuppressionEnabled(boolean enabled) {
        guardianCharmSuppressionEnabled = enabled;
        if (!enabled) {
            guardianCharmSuppressionCount = 0;
            guardianCharmStarveilUntil = 0L;
        }
    }

    /**
     * Unbinds the item and zeroes every charm value, but leaves the two toggles as they are.
     */
    public void clearGuardianCharm() {
        guardianCharmActive = false;
        guardianCharmBoundItemId = null;
        guardianCharmSuppressionCount = 0;
        guardianCharmShield = 0.0F;
        guardianCharmStarveilUntil = 0L;
        guardianCharmSixthUntil = 0L;
    }

    /**
     * Returns an unmodifiable copy; callers add titles through unlockTitle.
     */
    public Set<String> getUnlockedTitles() {
        return Set.copyOf(unlockedTitles);
    }

    public boolean hasUnlockedTitle(String titleId) {
        return titleId != null && unlockedTitles.contains(titleId);
    }

    /**
     * Returns false for null, blank or already unlocked ids. Only a new id is added and returns
     * true.
     */
    public boolean unlockTitle(String titleId) {
        return titleId != null && !titleId.isBlank() && unlockedTitles.add(titleId);
    }

    public String getSelectedTitle() {
        return selectedTitle;
    }

    /**
     * Null becomes "". The id is not checked against unlockedTitles.
     */
    public void setSelectedTitle(String selectedTitle) {
        this.selectedTitle = selectedTitle == null ? "" : selectedTitle;
    }

    public boolean isTitleAutoMode() {
        return titleAutoMode;
    }

    public void setTitleAutoMode(boolean titleAutoMode) {
        this.titleAutoMode = titleAutoMode;
    }

    public boolean hasClaimedBastionBanner() {
        return bastionBannerClaimed;
    }

    public void setBastionBannerClaimed(boolean claimed) {
        this.bastionBannerClaimed = claimed;
    }

    public Set<String> getLegionVictoryBanners() {
        return Set.copyOf(legionVictoryBanners);
    }

    public boolean hasLegionVictoryBanner(String type) {
        return type != null && legionVictoryBanners.contains(type);
    }

    public boolean unlockLegionVictoryBanner(String type) {
        return type != null && !type.isBlank() && legionVictoryBanners.add(type);
    }

    public String getSelectedLegionBanner() {
        return selectedLegionBanner;
    }

    /**
     * Only an unlocked banner type can be selected. Any other value, including null, clears the
     * selection to "". For example, selecting a type before unlockLegionVictoryBanner has added it
     * leaves "".
     */
    public void setSelectedLegionBanner(String type) {
        this.selectedLegionBanner = hasLegionVictoryBanner(type) ? type : "";
    }

    public boolean isEmberBannerAppearanceUnlocked() {
        return emberBannerAppearanceUnlocked;
    }

    /**
     * Returns true only on the first unlock; later calls return false and change nothing. The lone
     * king aura and king slayer unlocks below follow the same pattern.
     */
    public boolean unlockEmberBannerAppearance() {
        if (emberBannerAppearanceUnlocked) {
            return false;
        }
        emberBannerAppearanceUnlocked = true;
        return true;
    }

    public boolean hasClaimedEmberBannerAppearance() {
        return emberBannerAppearanceClaimed;
    }

    public void setEmberBannerAppearanceClaimed(boolean claimed) {
        emberBannerAppearanceClaimed = claimed;
    }

    public boolean isLoneKingAuraUnlocked() {
        return loneKingAuraUnlocked;
    }

    public boolean isLoneKingAuraShown() {
        return loneKingAuraShown;
    }

    public void setLoneKingAuraShown(boolean shown) {
        loneKingAuraShown = shown;
    }

    public boolean unlockLoneKingAura() {
        if (loneKingAuraUnlocked) {
            return false;
        }
        loneKingAuraUnlocked = true;
        return true;
    }

    public boolean hasClaimedLoneKingProof() {
        return loneKingProofClaimed;
    }

    public void setLoneKingProofClaimed(boolean claimed) {
        loneKingProofClaimed = claimed;
    }

    public boolean isKingSlayerTitleUnlocked() {
        return kingSlayerTitleUnlocked;
    }

    public boolean unlockKingSlayerTitle() {
        if (kingSlayerTitleUnlocked) {
            return false;
        }
        kingSlayerTitleUnlocked = true;
        return true;
    }

    /**
     * Starts from serializeSyncNBT's tag and adds the remaining fields to it. A key used here must
     * therefore differ from every key written there, or one value would overwrite the other.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = serializeSyncNBT();
        tag.m_128379_(CODEX_GRANTED_KEY, codexGranted);
        tag.m_128405_(CODEX_SCHEMA_VERSION_KEY, codexSchemaVersion);
        ListTag discoveriesTag = new ListTag();
        // Each discovery is written as its own nested tag, in map order.
        codexDiscoveries.values().forEach(discovery -> discoveriesTag.add(discovery.serializeNBT()));
        tag.m_128365_(CODEX_DISCOVERIES_KEY, discoveriesTag);
        ListTag observedItemsTag = new ListTag();
        codexObservedItems.forEach(itemId -> observedItemsTag.add(net.minecraft.nbt.StringTag.m_129297_(itemId)));
        tag.m_128365_(CODEX_OBSERVED_ITEMS_KEY, observedItemsTag);
        // The legion id is written only when present; deserializeNBT checks for it and otherwise
        // reads null.
        if (armyStandardLegionId != null) {
            tag.m_128362_(ARMY_STANDARD_LEGION_KEY, armyStandardLegionId);
        }
        tag.m_128359_(ARMY_STANDARD_TYPE_KEY, armyStandardType);
        tag.m_128359_(ARMY_STANDARD_DIMENSION_KEY, armyStandardDimension);
        tag.m_128356_(ARMY_STANDARD_ANCHOR_KEY, armyStandardAnchor);
        tag.m_128356_(ARMY_STANDARD_COOLDOWN_KEY, armyStandardCooldownUntil);
        CompoundTag rebirthPactsTag = new CompoundTag();
        // Writes one int per entity type id, using the id as the key. Zero counts never reach this
        // tag because the setter removes them.
        rebirthPactKills.forEach(rebirthPactsTag::m_128405_);
        tag.m_128365_(REBIRTH_PACTS_KEY, rebirthPactsTag);
        tag.m_128379_(YING_JIE_DALUO_RECOVERY_KEY, yingJieDaluoRecoveryPending);
        tag.m_128359_(YING_JIE_DALUO_DIMENSION_KEY, yingJieDaluoDimension);
        tag.m_128347_(YING_JIE_DALUO_SAFE_X_KEY, yingJieDaluoSafeX);
        tag.m_128347_(YING_JIE_DALUO_SAFE_Y_KEY, yingJieDaluoSafeY);
        tag.m_128347_(YING_JIE_DALUO_SAFE_Z_KEY, yingJieDaluoSafeZ);
        tag.m_128350_(YING_JIE_DALUO_SAFE_YAW_KEY, yingJieDaluoSafeYaw);
        tag.m_128350_(YING_JIE_DALUO_SAFE_PITCH_KEY, yingJieDaluoSafePitch);
        tag.m_128347_(YING_JIE_DALUO_FALLBACK_X_KEY, yingJieDaluoFallbackX);
        tag.m_128347_(YING_JIE_DALUO_FALLBACK_Y_KEY, yingJieDaluoFallbackY);
        tag.m_128347_(YING_JIE_DALUO_FALLBACK_Z_KEY, yingJieDaluoFallbackZ);
        tag.m_128379_(YING_JIE_DALUO_HAD_MAYFLY_KEY, yingJieDaluoHadMayfly);
        tag.m_128379_(YING_JIE_DALUO_HAD_FLYING_KEY, yingJieDaluoHadFlying);
        // The warehouse writes its own nested tag, which deserializeNBT passes back to the same
        // object.
        tag.m_128365_(LOOT_WAREHOUSE_KEY, lootWarehouse.serializeNBT());
        ListTag titlesTag = new ListTag();
        unlockedTitles.forEach(titleId -> titlesTag.add(net.minecraft.nbt.StringTag.m_129297_(titleId)));
        tag.m_128365_(UNLOCKED_TITLES_KEY, titlesTag);
        tag.m_128359_(SELECTED_TITLE_KEY, selectedTitle);
        tag.m_128379_(TITLE_AUTO_MODE_KEY, titleAutoMode);
        tag.m_128379_(BASTION_BANNER_CLAIMED_KEY, bastionBannerClaimed);
        return tag;
    }

    /**
     * Writes the subset of fields that deserializeSyncNBT reads, and serializeNBT reuses this tag
     * as its base.
     */
    public CompoundTag serializeSyncNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(PURIFICATION_LAYERS_KEY, purificationLayers);
        tag.m_128379_(GODIFIED_KEY, godified);
        tag.m_128405_(APOTHEOSIS_PATH_KEY, apotheosisPath);
        tag.m_128405_(GODFORM_HEAL_TIMER_KEY, godformHealTimer);
        tag.m_128379_(VOID_WALKER_ACTIVE_KEY, voidWalkerActive);
        tag.m_128359_(VOID_WALKER_ORIGINAL_MODE_KEY, voidWalkerOriginalMode);
        tag.m_128379_(VOID_WALKER_AUTOMATIC_KEY, voidWalkerAutomatic);
        tag.m_128379_(VOID_WALKER_HAD_NIGHT_VISION_KEY, voidWalkerHadNightVision);
        tag.m_128405_(VOID_WALKER_NIGHT_VISION_DURATION_KEY, voidWalkerNightVisionDuration);
        tag.m_128405_(VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY, voidWalkerNightVisionAmplifier);
        tag.m_128379_(VOID_WALKER_NIGHT_VISION_AMBIENT_KEY, voidWalkerNightVisionAmbient);
        tag.m_128379_(VOID_WALKER_NIGHT_VISION_VISIBLE_KEY, voidWalkerNightVisionVisible);
        tag.m_128379_(VOID_WALKER_NIGHT_VISION_ICON_KEY, voidWalkerNightVisionIcon);
        tag.m_128359_(VOID_WALKER_SAFE_DIMENSION_KEY, voidWalkerSafeDimension);
        tag.m_128347_(VOID_WALKER_SAFE_X_KEY, voidWalkerSafeX);
        tag.m_128347_(VOID_WALKER_SAFE_Y_KEY, voidWalkerSafeY);
        tag.m_128347_(VOID_WALKER_SAFE_Z_KEY, voidWalkerSafeZ);
        tag.m_128350_(VOID_WALKER_SAFE_YAW_KEY, voidWalkerSafeYaw);
        tag.m_128350_(VOID_WALKER_SAFE_PITCH_KEY, voidWalkerSafePitch);
        tag.m_128405_(PALADIN_STAGE_KEY, paladinStage);
        tag.m_128405_(PALADIN_SHIELD_LAYERS_KEY, paladinShieldLayers);
        tag.m_128356_(PALADIN_SHIELD_EXPIRES_KEY, paladinShieldExpiresAt);
        ListTag legionBannersTag = new ListTag();
        legionVictoryBanners.forEach(type -> legionBannersTag.add(net.minecraft.nbt.StringTag.m_129297_(type)));
        tag.m_128365_(LEGION_VICTORY_BANNERS_KEY, legionBannersTag);
        tag.m_128359_(SELECTED_LEGION_BANNER_KEY, selectedLegionBanner);
        tag.m_128379_(EMBER_BANNER_APPEARANCE_KEY, emberBannerAppearanceUnlocked);
        tag.m_128379_(EMBER_BANNER_APPEARANCE_CLAIMED_KEY, emberBannerAppearanceClaimed);
        tag.m_128379_(LONE_KING_AURA_KEY, loneKingAuraUnlocked);
        tag.m_128379_(LONE_KING_AURA_SHOWN_KEY, loneKingAuraShown);
        tag.m_128379_(LONE_KING_PROOF_CLAIMED_KEY, loneKingProofClaimed);
        tag.m_128379_(KING_SLAYER_TITLE_KEY, kingSlayerTitleUnlocked);
        // The three UUID fields in this tag are optional entries. A missing entry loads back as
        // null.
        if (doriaActiveRecordId != null) {
            tag.m_128362_(DORIA_ACTIVE_RECORD_KEY, doriaActiveRecordId);
        }
        if (doriaTrackedRecordId != null) {
            tag.m_128362_(DORIA_TRACKED_RECORD_KEY, doriaTrackedRecordId);
        }
        tag.m_128356_(DORIA_RECALL_COOLDOWN_KEY, doriaRecallCooldownUntil);
        tag.m_128356_(DORIA_COLLAPSE_COOLDOWN_KEY, doriaCollapseCooldownUntil);
        tag.m_128356_(DORIA_RED_NAME_UNTIL_KEY, doriaRedNameUntil);
        tag.m_128379_(GUARDIAN_CHARM_ACTIVE_KEY, guardianCharmActive);
        if (guardianCharmBoundItemId != null) {
            tag.m_128362_(GUARDIAN_CHARM_BOUND_ITEM_KEY, guardianCharmBoundItemId);
        }
        tag.m_128405_(GUARDIAN_CHARM_SUPPRESSION_KEY, guardianCharmSuppressionCount);
        tag.m_128350_(GUARDIAN_CHARM_SHIELD_KEY, guardianCharmShield);
        tag.m_128356_(GUARDIAN_CHARM_STARVEIL_UNTIL_KEY, guardianCharmStarveilUntil);
        tag.m_128356_(GUARDIAN_CHARM_SIXTH_UNTIL_KEY, guardianCharmSixthUntil);
        tag.m_128379_(GUARDIAN_CHARM_CORE_ENABLED_KEY, guardianCharmCoreEnabled);
        tag.m_128379_(GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY, guardianCharmSuppressionEnabled);

        CompoundTag timersTag = new CompoundTag();
        // Each timer key becomes a long entry inside a nested tag. Only positive values are
        // present when they come through setSkillTimer.
        skillTimers.forEach(timersTag::m_128356_);
        tag.m_128365_(SKILL_TIMERS_KEY, timersTag);
        // Writes the concept attunements last, as one list entry per attuned id.
        writeConceptAttunements(tag);
        return tag;
    }

    /**
     * Reads the subset first, then the rest. Every collection is cleared before it is filled, so
     * loading replaces the state instead of merging into it.
     */
    public void deserializeNBT(CompoundTag tag) {
        deserializeSyncNBT(tag);
        codexGranted = tag.m_128471_(CODEX_GRANTED_KEY);
        setCodexSchemaVersion(tag.m_128451_(CODEX_SCHEMA_VERSION_KEY));
        codexDiscoveries.clear();
        // Discoveries with a blank itemId are skipped. A duplicate itemId keeps the later entry,
        // because put replaces the value while keeping the first position.
        ListTag discoveriesTag = tag.m_128437_(CODEX_DISCOVERIES_KEY, Tag.TAG_COMPOUND);
        for (int index = 0; index < discoveriesTag.size(); index++) {
            CodexDiscovery discovery = CodexDiscovery.deserializeNBT(discoveriesTag.m_128728_(index));
            if (!discovery.itemId().isBlank()) {
                codexDiscoveries.put(discovery.itemId(), discovery);
            }
        }

        // Observed items, titles and legion banners all load the same way: a string list in which
        // blank strings are skipped and duplicates collapse in the LinkedHashSet.
        codexObservedItems.clear();
        ListTag observedItemsTag = tag.m_128437_(CODEX_OBSERVED_ITEMS_KEY, Tag.TAG_STRING);
        for (int index = 0; index < observedItemsTag.size(); index++) {
            String itemId = observedItemsTag.m_128778_(index);
            if (!itemId.isBlank()) {
                codexObservedItems.add(itemId);
            }
        }
        // Null when the legion id entry is missing, matching serializeNBT, which omits it for
        // null.
        armyStandardLegionId = tag.m_128403_(ARMY_STANDARD_LEGION_KEY) ? tag.m_128342_(ARMY_STANDARD_LEGION_KEY) : null;
        armyStandardType = tag.m_128461_(ARMY_STANDARD_TYPE_KEY);
        armyStandardDimension = tag.m_128461_(ARMY_STANDARD_DIMENSION_KEY);
        armyStandardAnchor = tag.m_128454_(ARMY_STANDARD_ANCHOR_KEY);
        // The stored cooldown is clamped to zero or above, as setArmyStandardCooldownUntil does.
        armyStandardCooldownUntil = Math.max(0L, tag.m_128454_(ARMY_STANDARD_COOLDOWN_KEY));
        rebirthPactKills.clear();
        CompoundTag rebirthPactsTag = tag.m_128469_(REBIRTH_PACTS_KEY);
        // Goes through setRebirthPactKills, so stored counts are clamped and zero counts are
        // dropped. A stored 200 loads as 108.
        for (String entityTypeId : rebirthPactsTag.m_128431_()) {
            setRebirthPactKills(entityTypeId, rebirthPactsTag.m_128451_(entityTypeId));
        }
        yingJieDaluoRecoveryPending = tag.m_128471_(YING_JIE_DALUO_RECOVERY_KEY);
        yingJieDaluoDimension = tag.m_128461_(YING_JIE_DALUO_DIMENSION_KEY);
        // A missing or blank dimension falls back to the overworld id, as
        // beginYingJieDaluoRecovery does for blank input.
        if (yingJieDaluoDimension.isBlank()) {
            yingJieDaluoDimension = "minecraft:overworld";
        }
        yingJieDaluoSafeX = tag.m_128459_(YING_JIE_DALUO_SAFE_X_KEY);
        yingJieDaluoSafeY = tag.m_128459_(YING_JIE_DALUO_SAFE_Y_KEY);
        yingJieDaluoSafeZ = tag.m_128459_(YING_JIE_DALUO_SAFE_Z_KEY);
        yingJieDaluoSafeYaw = tag.m_128457_(YING_JIE_DALUO_SAFE_YAW_KEY);
        yingJieDaluoSafePitch = tag.m_128457_(YING_JIE_DALUO_SAFE_PITCH_KEY);
        yingJieDaluoFallbackX = tag.m_128459_(YING_JIE_DALUO_FALLBACK_X_KEY);
        yingJieDaluoFallbackY = tag.m_128459_(YING_JIE_DALUO_FALLBACK_Y_KEY);
        yingJieDaluoFallbackZ = tag.m_128459_(YING_JIE_DALUO_FALLBACK_Z_KEY);
        yingJieDaluoHadMayfly = tag.m_128471_(YING_JIE_DALUO_HAD_MAYFLY_KEY);
        yingJieDaluoHadFlying = tag.m_128471_(YING_JIE_DALUO_HAD_FLYING_KEY);
        lootWarehouse.deserializeNBT(tag.m_128469_(LOOT_WAREHOUSE_KEY));
        unlockedTitles.clear();
        ListTag titlesTag = tag.m_128437_(UNLOCKED_TITLES_KEY, Tag.TAG_STRING);
        for (int index = 0; index < titlesTag.size(); index++) {
            String titleId = titlesTag.m_128778_(index);
            if (!titleId.isBlank()) {
                unlockedTitles.add(titleId);
            }
        }
        selectedTitle = tag.m_128461_(SELECTED_TITLE_KEY);
        // True unless the tag holds this key as a byte whose value is false, so a tag without the
        // key keeps the default of true.
        titleAutoMode = !tag.m_128425_(TITLE_AUTO_MODE_KEY, Tag.TAG_BYTE) || tag.m_128471_(TITLE_AUTO_MODE_KEY);
        bastionBannerClaimed = tag.m_128471_(BASTION_BANNER_CLAIMED_KEY);
    }

    public void deserializeSyncNBT(CompoundTag tag) {
        // Loads through the setters so their lower bounds apply; for example, a stored apotheosis
        // path of 9 loads as 4.
        setPurificationLayers(tag.m_128451_(PURIFICATION_LAYERS_KEY));
        godified = tag.m_128471_(GODIFIED_KEY);
        setApotheosisPath(tag.m_128451_(APOTHEOSIS_PATH_KEY));
        setGodformHealTimer(tag.m_128451_(GODFORM_HEAL_TIMER_KEY));
        voidWalkerActive = tag.m_128471_(VOID_WALKER_ACTIVE_KEY);
        voidWalkerOriginalMode = tag.m_128461_(VOID_WALKER_ORIGINAL_MODE_KEY);
        if (voidWalkerOriginalMode.isBlank()) {
            voidWalkerOriginalMode = "survival";
        }
        voidWalkerAutomatic = tag.m_128471_(VOID_WALKER_AUTOMATIC_KEY);
        voidWalkerHadNightVision = tag.m_128471_(VOID_WALKER_HAD_NIGHT_VISION_KEY);
        voidWalkerNightVisionDuration = Math.max(0, tag.m_128451_(VOID_WALKER_NIGHT_VISION_DURATION_KEY));
        voidWalkerNightVisionAmplifier = Math.max(0, tag.m_128451_(VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY));
        voidWalkerNightVisionAmbient = tag.m_128471_(VOID_WALKER_NIGHT_VISION_AMBIENT_KEY);
        voidWalkerNightVisionVisible = tag.m_128471_(VOID_WALKER_NIGHT_VISION_VISIBLE_KEY);
        voidWalkerNightVisionIcon = tag.m_128471_(VOID_WALKER_NIGHT_VISION_ICON_KEY);
        voidWalkerSafeDimension = tag.m_128461_(VOID_WALKER_SAFE_DIMENSION_KEY);
        if (voidWalkerSafeDimension.isBlank()) {
            voidWalkerSafeDimension = "minecraft:overworld";
        }
        voidWalkerSafeX = tag.m_128459_(VOID_WALKER_SAFE_X_KEY);
        voidWalkerSafeY = tag.m_128459_(VOID_WALKER_SAFE_Y_KEY);
        voidWalkerSafeZ = tag.m_128459_(VOID_WALKER_SAFE_Z_KEY);
        voidWalkerSafeYaw = tag.m_128457_(VOID_WALKER_SAFE_YAW_KEY);
        voidWalkerSafePitch = tag.m_128457_(VOID_WALKER_SAFE_PITCH_KEY);
        // The stage is clamped to 0..2 and the layers to 0..64.
        paladinStage = Math.max(0, Math.min(2, tag.m_128451_(PALADIN_STAGE_KEY)));
        paladinShieldLayers = Math.max(0, Math.min(64, tag.m_128451_(PALADIN_SHIELD_LAYERS_KEY)));
        paladinShieldExpiresAt = Math.max(0L, tag.m_128454_(PALADIN_SHIELD_EXPIRES_KEY));
        // Any stage other than 2 discards the shield, the same state setPaladinWaiting and
        // clearPaladinCombatState leave.
        if (paladinStage != 2) {
            paladinShieldLayers = 0;
            paladinShieldExpiresAt = 0L;
        }
        legionVictoryBanners.clear();
        ListTag legionBannersTag = tag.m_128437_(LEGION_VICTORY_BANNERS_KEY, Tag.TAG_STRING);
        for (int index = 0; index < legionBannersTag.size(); index++) {
            String type = legionBannersTag.m_128778_(index);
            if (!type.isBlank()) {
                legionVictoryBanners.add(type);
            }
        }
        // Read after the banner set so that the selection can be checked against it. A selection
        // that is not among the loaded banners becomes "".
        selectedLegionBanner = tag.m_128461_(SELECTED_LEGION_BANNER_KEY);
        if (!legionVictoryBanners.contains(selectedLegionBanner)) {
            selectedLegionBanner = "";
        }
        emberBannerAppearanceUnlocked = tag.m_128471_(EMBER_BANNER_APPEARANCE_KEY);
        emberBannerAppearanceClaimed = tag.m_128471_(EMBER_BANNER_APPEARANCE_CLAIMED_KEY);
        loneKingAuraUnlocked = tag.m_128471_(LONE_KING_AURA_KEY);
        // Missing-key fallback to true, as with titleAutoMode.
        loneKingAuraShown = !tag.m_128425_(LONE_KING_AURA_SHOWN_KEY, Tag.TAG_BYTE) || tag.m_128471_(LONE_KING_AURA_SHOWN_KEY);
        loneKingProofClaimed = tag.m_128471_(LONE_KING_PROOF_CLAIMED_KEY);
        kingSlayerTitleUnlocked = tag.m_128471_(KING_SLAYER_TITLE_KEY);
        doriaActiveRecordId = tag.m_128403_(DORIA_ACTIVE_RECORD_KEY) ? tag.m_128342_(DORIA_ACTIVE_RECORD_KEY) : null;
        doriaTrackedRecordId = tag.m_128403_(DORIA_TRACKED_RECORD_KEY) ? tag.m_128342_(DORIA_TRACKED_RECORD_KEY) : null;
        doriaRecallCooldownUntil = Math.max(0L, tag.m_128454_(DORIA_RECALL_COOLDOWN_KEY));
        doriaCollapseCooldownUntil = Math.max(0L, tag.m_128454_(DORIA_COLLAPSE_COOLDOWN_KEY));
        doriaRedNameUntil = Math.max(0L, tag.m_128454_(DORIA_RED_NAME_UNTIL_KEY));
        // The bound id is read before the active flag because active requires a non-null id. The
        // suppression count and the guarded setters below then depend on that flag, so this order
        // has to stay.
        guardianCharmBoundItemId = tag.m_128403_(GUARDIAN_CHARM_BOUND_ITEM_KEY)
                ? tag.m_128342_(GUARDIAN_CHARM_BOUND_ITEM_KEY) : null;
        guardianCharmActive = tag.m_128471_(GUARDIAN_CHARM_ACTIVE_KEY) && guardianCharmBoundItemId != null;
        guardianCharmSuppressionCount = guardianCharmActive
                ? Math.max(0, Math.min(4, tag.m_128451_(GUARDIAN_CHARM_SUPPRESSION_KEY))) : 0;
        // These setters clamp the values and zero them when the charm is inactive.
        setGuardianCharmShield(tag.m_128457_(GUARDIAN_CHARM_SHIELD_KEY));
        setGuardianCharmStarveilUntil(tag.m_128454_(GUARDIAN_CHARM_STARVEIL_UNTIL_KEY));
        setGuardianCharmSixthUntil(tag.m_128454_(GUARDIAN_CHARM_SIXTH_UNTIL_KEY));
        // Both toggles default to true when their byte entries are missing.
        guardianCharmCoreEnabled = !tag.m_128425_(GUARDIAN_CHARM_CORE_ENABLED_KEY, Tag.TAG_BYTE)
                || tag.m_128471_(GUARDIAN_CHARM_CORE_ENABLED_KEY);
        guardianCharmSuppressionEnabled = !tag.m_128425_(GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY, Tag.TAG_BYTE)
                || tag.m_128471_(GUARDIAN_CHARM_SUPPRESSION_ENABLED_KEY);
        // Applies the same rule as setGuardianCharmSuppressionEnabled: disabled suppression leaves
        // no count or starveil time.
        if (!guardianCharmSuppressionEnabled) {
            guardianCharmSuppressionCount = 0;
            guardianCharmStarveilUntil = 0L;
        }
        // Timer values are copied as read, without the positive-only filter of setSkillTimer.
        skillTimers.clear();

        CompoundTag timersTag = tag.m_128469_(SKILL_TIMERS_KEY);
        for (String key : timersTag.m_128431_()) {
            skillTimers.put(key, timersTag.m_128454_(key));
        }
        // Reads last; this call also clears both concept maps first.
        readConceptAttunements(tag);
    }

    /**
     * Writes each attuned id as a compound holding its id, its level and its disabled levels as an
     * int array. The array is sorted, so a disabled set {5, 2} is written as [2, 5], and an entry
     * with no disabled levels gets an empty array.
     */
    private void writeConceptAttunements(CompoundTag tag) {
        ListTag attunementsTag = new ListTag();
        conceptAttunements.forEach((entryId, level) -> {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128359_(CONCEPT_ENTRY_KEY, entryId);
            entryTag.m_128405_(CONCEPT_LEVEL_KEY, level);
            Set<Integer> disabledLevels = disabledConceptAttunements.getOrDefault(entryId, Set.of());
            entryTag.m_128385_(CONCEPT_DISABLED_LEVELS_KEY,
                    disabledLevels.stream().mapToInt(Integer::intValue).sorted().toArray());
            attunementsTag.add(entryTag);
        });
        tag.m_128365_(CONCEPT_ATTUNEMENTS_KEY, attunementsTag);
    }

    /**
     * Clears both maps and rebuilds them. Each level is clamped to 0..64, and elements with a
     * blank id or level 0 are skipped, so the loaded maps follow the same rules as
     * setConceptAttunementLevel.
     */
    private void readConceptAttunements(CompoundTag tag) {
        conceptAttunements.clear();
        disabledConceptAttunements.clear();
        ListTag attunementsTag = tag.m_128437_(CONCEPT_ATTUNEMENTS_KEY, Tag.TAG_COMPOUND);
        for (int index = 0; index < attunementsTag.size(); index++) {
            CompoundTag entryTag = attunementsTag.m_128728_(index);
            String entryId = entryTag.m_128461_(CONCEPT_ENTRY_KEY);
            int level = Math.max(0, Math.min(64, entryTag.m_128451_(CONCEPT_LEVEL_KEY)));
            if (entryId.isBlank() || level == 0) {
                continue;
            }
            conceptAttunements.put(entryId, level);
            // When the int array is present it wins, and any level outside 1..level is dropped.
            // With level 3 and an array [0, 2, 5], only 2 ends up disabled. The enabled flag is
            // consulted only when the array is missing.
            if (entryTag.m_128425_(CONCEPT_DISABLED_LEVELS_KEY, Tag.TAG_INT_ARRAY)) {
                for (int disabledLevel : entryTag.m_128465_(CONCEPT_DISABLED_LEVELS_KEY)) {
                    if (disabledLevel > 0 && disabledLevel <= level) {
                        disabledConceptAttunements
                                .computeIfAbsent(entryId, ignored -> new LinkedHashSet<>())
                                .add(disabledLevel);
                    }
                }
            } else if (entryTag.m_128441_(CONCEPT_ENABLED_KEY) && !entryTag.m_128471_(CONCEPT_ENABLED_KEY)) {
                // Older saves stored a single enabled flag; a disabled entry disables every level
                Set<Integer> disabledLevels = disabledConceptAttunements
                        .computeIfAbsent(entryId, ignored -> new LinkedHashSet<>());
                // Disables every unlocked level, so level 3 yields {1, 2, 3} and
                // isConceptAttunementEnabled returns false for all of them.
                for (int disabledLevel = 1; disabledLevel <= level; disabledLevel++) {
                    disabledLevels.add(disabledLevel);
                }
            }
        }
    }
}
