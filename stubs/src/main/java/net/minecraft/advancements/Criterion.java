// Stand-in for Minecraft's Criterion: a criterion of an advancement, its trigger id and its conditions as read.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

public record Criterion(ResourceLocation trigger, JsonObject conditions) {}
