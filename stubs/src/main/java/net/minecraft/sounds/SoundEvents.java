// Stand-in for Minecraft's SoundEvents: just what this mod calls.
package net.minecraft.sounds;

import com.google.common.collect.ImmutableList;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers each sound into a registry under the sound_event key when the class loads. It keeps
 * the result as a constant, either the event itself or its holder. The set is a small part of the
 * game's list.
 */
public class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("sound_event"));

    /**
     * Ids here are the field names in lower case, such as player_attack_sweep, where the game uses
     * dotted ids such as entity.player.attack.sweep. Anything keyed on a sound's id string, such
     * as a sounds.json entry, therefore sees different values. Only the goat horn ids match the
     * game's form.
     */
    public static final SoundEvent f_12317_ = event("player_attack_sweep"); // PLAYER_ATTACK_SWEEP
    public static final SoundEvent f_11913_ = event("generic_explode"); // GENERIC_EXPLODE
    public static final SoundEvent f_144243_ = event("amethyst_block_chime"); // AMETHYST_BLOCK_CHIME
    public static final SoundEvent f_276532_ = event("amethyst_block_resonate"); // AMETHYST_BLOCK_RESONATE
    public static final SoundEvent f_11700_ = event("bell_resonate"); // BELL_RESONATE
    public static final SoundEvent f_11668_ = event("anvil_land"); // ANVIL_LAND
    public static final SoundEvent f_11736_ = event("beacon_activate"); // BEACON_ACTIVATE
    public static final SoundEvent f_12520_ = event("trident_throw"); // TRIDENT_THROW
    public static final SoundEvent f_11972_ = event("horse_angry"); // HORSE_ANGRY
    public static final SoundEvent f_11739_ = event("beacon_power_select"); // BEACON_POWER_SELECT
    public static final SoundEvent f_144050_ = event("amethyst_cluster_break"); // AMETHYST_CLUSTER_BREAK
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("ui_button_click"); // UI_BUTTON_CLICK
    public static final SoundEvent f_12376_ = event("respawn_anchor_charge"); // RESPAWN_ANCHOR_CHARGE
    public static final SoundEvent f_215762_ = event("warden_heartbeat"); // WARDEN_HEARTBEAT
    public static final SoundEvent f_12275_ = event("player_levelup"); // PLAYER_LEVELUP
    public static final SoundEvent f_11983_ = event("glass_break"); // GLASS_BREAK
    public static final SoundEvent f_12521_ = event("trident_thunder"); // TRIDENT_THUNDER
    public static final SoundEvent f_12519_ = event("trident_riptide_3"); // TRIDENT_RIPTIDE_3
    public static final SoundEvent f_12346_ = event("shield_block"); // SHIELD_BLOCK
    public static final SoundEvent f_11677_ = event("armor_equip_iron"); // ARMOR_EQUIP_IRON
    public static final SoundEvent f_12516_ = event("trident_return"); // TRIDENT_RETURN
    public static final SoundEvent f_11699_ = event("bell_block"); // BELL_BLOCK
    public static final SoundEvent f_12316_ = event("player_attack_strong"); // PLAYER_ATTACK_STRONG
    public static final SoundEvent f_11860_ = event("end_portal_spawn"); // END_PORTAL_SPAWN
    public static final SoundEvent f_11738_ = event("beacon_deactivate"); // BEACON_DEACTIVATE
    public static final SoundEvent f_215771_ = event("warden_sonic_boom"); // WARDEN_SONIC_BOOM
    public static final SoundEvent f_11874_ = event("firecharge_use"); // FIRECHARGE_USE
    public static final SoundEvent f_11676_ = event("armor_equip_gold"); // ARMOR_EQUIP_GOLD
    public static final SoundEvent f_12517_ = event("trident_riptide_1"); // TRIDENT_RIPTIDE_1
    public static final SoundEvent f_12514_ = event("trident_hit"); // TRIDENT_HIT
    public static final Holder.Reference<SoundEvent> f_12215_ = holder("note_block_hat"); // NOTE_BLOCK_HAT
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("note_block_bell"); // NOTE_BLOCK_BELL
    public static final SoundEvent f_11980_ = event("horse_land"); // HORSE_LAND
    public static final SoundEvent f_11887_ = event("enchantment_table_use"); // ENCHANTMENT_TABLE_USE
    public static final SoundEvent f_11871_ = event("experience_orb_pickup"); // EXPERIENCE_ORB_PICKUP
    public static final SoundEvent f_11859_ = event("end_portal_frame_fill"); // END_PORTAL_FRAME_FILL
    public static final SoundEvent f_11852_ = event("enderman_teleport"); // ENDERMAN_TELEPORT
    public static final SoundEvent f_11687_ = event("arrow_shoot"); // ARROW_SHOOT
    public static final SoundEvent f_11674_ = event("armor_equip_elytra"); // ARMOR_EQUIP_ELYTRA
    public static final ImmutableList<Holder.Reference<SoundEvent>> f_215702_ = ImmutableList.of(horn(0), horn(1), horn(2), horn(3), horn(4), horn(5), horn(6), horn(7)); // GOAT_HORN_SOUND_VARIANTS
    public static final SoundEvent f_144052_ = event("amethyst_cluster_hit"); // AMETHYST_CLUSTER_HIT
    public static final SoundEvent f_12563_ = event("wither_spawn"); // WITHER_SPAWN
    public static final Holder.Reference<SoundEvent> f_12377_ = holder("respawn_anchor_deplete"); // RESPAWN_ANCHOR_DEPLETE
    public static final SoundEvent f_12314_ = event("player_attack_knockback"); // PLAYER_ATTACK_KNOCKBACK
    public static final Holder.Reference<SoundEvent> f_12214_ = holder("note_block_harp"); // NOTE_BLOCK_HARP
    public static final SoundEvent f_11977_ = event("horse_gallop"); // HORSE_GALLOP
    public static final SoundEvent f_11974_ = event("horse_breathe"); // HORSE_BREATHE
    public static final SoundEvent f_215772_ = event("warden_sonic_charge"); // WARDEN_SONIC_CHARGE
    public static final SoundEvent f_144245_ = event("amethyst_block_hit"); // AMETHYST_BLOCK_HIT
    public static final SoundEvent f_12554_ = event("wither_ambient"); // WITHER_AMBIENT
    public static final SoundEvent f_12507_ = event("villager_no"); // VILLAGER_NO
    public static final Holder.Reference<SoundEvent> f_12355_ = holder("raid_horn"); // RAID_HORN
    public static final SoundEvent f_12313_ = event("player_attack_crit"); // PLAYER_ATTACK_CRIT
    public static final SoundEvent f_12090_ = event("lightning_bolt_thunder"); // LIGHTNING_BOLT_THUNDER
    public static final SoundEvent f_11953_ = event("fox_teleport"); // FOX_TELEPORT
    public static final SoundEvent f_11880_ = event("elder_guardian_curse"); // ELDER_GUARDIAN_CURSE
    public static final SoundEvent f_11713_ = event("book_page_turn"); // BOOK_PAGE_TURN
    public static final SoundEvent f_11705_ = event("blaze_shoot"); // BLAZE_SHOOT
    public static final Holder.Reference<SoundEvent> f_11689_ = holder("ambient_cave"); // AMBIENT_CAVE
    public static final SoundEvent f_11669_ = event("anvil_place"); // ANVIL_PLACE
    public static final SoundEvent f_215750_ = event("sculk_shrieker_shriek"); // SCULK_SHRIEKER_SHRIEK
    public static final SoundEvent f_12650_ = event("ambient_underwater_loop_additions_ultra_rare"); // AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE
    public static final SoundEvent f_12649_ = event("ambient_underwater_loop_additions_rare"); // AMBIENT_UNDERWATER_LOOP_ADDITIONS_RARE
    public static final SoundEvent f_12601_ = event("zombie_break_wooden_door"); // ZOMBIE_BREAK_WOODEN_DOOR
    public static final SoundEvent f_12556_ = event("wither_death"); // WITHER_DEATH
    public static final SoundEvent f_12518_ = event("trident_riptide_2"); // TRIDENT_RIPTIDE_2
    public static final SoundEvent f_12363_ = event("ravager_roar"); // RAVAGER_ROAR
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("note_block_chime"); // NOTE_BLOCK_CHIME
    public static final SoundEvent f_12089_ = event("lightning_bolt_impact"); // LIGHTNING_BOLT_IMPACT
    public static final SoundEvent f_12057_ = event("iron_golem_attack"); // IRON_GOLEM_ATTACK
    public static final SoundEvent f_12053_ = event("illusioner_prepare_blindness"); // ILLUSIONER_PREPARE_BLINDNESS
    public static final SoundEvent f_12052_ = event("illusioner_mirror_move"); // ILLUSIONER_MIRROR_MOVE
    public static final SoundEvent f_11942_ = event("flintandsteel_use"); // FLINTANDSTEEL_USE
    public static final SoundEvent f_11937_ = event("fire_extinguish"); // FIRE_EXTINGUISH
    public static final SoundEvent f_11934_ = event("firework_rocket_twinkle"); // FIREWORK_ROCKET_TWINKLE
    public static final SoundEvent f_11894_ = event("ender_dragon_growl"); // ENDER_DRAGON_GROWL
    public static final SoundEvent f_11847_ = event("crossbow_shoot"); // CROSSBOW_SHOOT
    public static final SoundEvent f_11679_ = event("armor_equip_netherite"); // ARMOR_EQUIP_NETHERITE
    public static final SoundEvent f_283910_ = event("music_disc_relic"); // MUSIC_DISC_RELIC
    public static final SoundEvent f_271319_ = event("cherry_leaves_break"); // CHERRY_LEAVES_BREAK
    public static final SoundEvent f_271307_ = event("cherry_leaves_hit"); // CHERRY_LEAVES_HIT
    public static final SoundEvent f_144242_ = event("amethyst_block_break"); // AMETHYST_BLOCK_BREAK
    public static final SoundEvent f_144233_ = event("tuff_break"); // TUFF_BREAK
    public static final SoundEvent f_144170_ = event("goat_ram_impact"); // GOAT_RAM_IMPACT
    public static final SoundEvent f_144108_ = event("deepslate_break"); // DEEPSLATE_BREAK
    public static final SoundEvent f_144053_ = event("amethyst_cluster_place"); // AMETHYST_CLUSTER_PLACE
    public static final SoundEvent f_12627_ = event("wooden_door_open"); // WOODEN_DOOR_OPEN
    public static final SoundEvent f_12558_ = event("wither_shoot"); // WITHER_SHOOT
    public static final SoundEvent f_12557_ = event("wither_hurt"); // WITHER_HURT
    public static final SoundEvent f_12515_ = event("trident_hit_ground"); // TRIDENT_HIT_GROUND
    public static final SoundEvent f_12513_ = event("totem_use"); // TOTEM_USE
    public static final SoundEvent f_12496_ = event("ui_toast_challenge_complete"); // UI_TOAST_CHALLENGE_COMPLETE
    public static final SoundEvent f_12447_ = event("stone_place"); // STONE_PLACE
    public static final SoundEvent f_12404_ = event("soul_escape"); // SOUL_ESCAPE
    public static final SoundEvent f_12361_ = event("ravager_step"); // RAVAGER_STEP
    public static final SoundEvent f_12326_ = event("respawn_anchor_set_spawn"); // RESPAWN_ANCHOR_SET_SPAWN
    public static final Holder.Reference<SoundEvent> f_12216_ = holder("note_block_pling"); // NOTE_BLOCK_PLING
    public static final SoundEvent f_12035_ = event("horse_step"); // HORSE_STEP
    public static final SoundEvent f_12034_ = event("horse_saddle"); // HORSE_SADDLE
    public static final SoundEvent f_12025_ = event("lantern_break"); // LANTERN_BREAK
    public static final SoundEvent f_12011_ = event("iron_trapdoor_close"); // IRON_TRAPDOOR_CLOSE
    public static final SoundEvent f_11979_ = event("horse_jump"); // HORSE_JUMP
    public static final SoundEvent f_11971_ = event("horse_ambient"); // HORSE_AMBIENT
    public static final SoundEvent f_11951_ = event("fox_sniff"); // FOX_SNIFF
    public static final SoundEvent f_11949_ = event("fox_screech"); // FOX_SCREECH
    public static final SoundEvent f_11932_ = event("firework_rocket_launch"); // FIREWORK_ROCKET_LAUNCH
    public static final SoundEvent f_11930_ = event("firework_rocket_large_blast"); // FIREWORK_ROCKET_LARGE_BLAST
    public static final SoundEvent f_11928_ = event("firework_rocket_blast"); // FIREWORK_ROCKET_BLAST
    public static final SoundEvent f_11915_ = event("generic_hurt"); // GENERIC_HURT
    public static final SoundEvent f_11893_ = event("ender_dragon_flap"); // ENDER_DRAGON_FLAP
    public static final SoundEvent f_11889_ = event("ender_chest_open"); // ENDER_CHEST_OPEN
    public static final SoundEvent f_11888_ = event("ender_chest_close"); // ENDER_CHEST_CLOSE
    public static final SoundEvent f_11886_ = event("elytra_flying"); // ELYTRA_FLYING
    public static final SoundEvent f_11869_ = event("evoker_prepare_wololo"); // EVOKER_PREPARE_WOLOLO
    public static final SoundEvent f_11862_ = event("evoker_cast_spell"); // EVOKER_CAST_SPELL
    public static final SoundEvent f_11858_ = event("end_gateway_spawn"); // END_GATEWAY_SPAWN
    public static final SoundEvent f_11841_ = event("crossbow_loading_end"); // CROSSBOW_LOADING_END
    public static final SoundEvent f_11737_ = event("beacon_ambient"); // BEACON_AMBIENT
    public static final SoundEvent f_11672_ = event("armor_equip_chain"); // ARMOR_EQUIP_CHAIN

    private static SoundEvent event(String path) { return holder(path).m_203334_(); }

    private static Holder.Reference<SoundEvent> holder(String path) {
        ResourceLocation id = new ResourceLocation(path);
        return BuiltInRegistries.registry(REGISTRY).register(ResourceKey.m_135785_(REGISTRY, id), SoundEvent.m_262824_(id));
    }

    private static Holder.Reference<SoundEvent> horn(int i) { return holder("item.goat_horn.sound." + i); }
}
