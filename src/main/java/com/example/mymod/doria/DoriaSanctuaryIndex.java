/*
 * Keeps one index per server, built lazily from DoriaConsecrationSavedData and replaced or dropped
 * through the static methods. Each index stores only SANCTUARY-mode records, and for each
 * dimension it maps a packed chunk-column key to the ids of records whose bounds touch that
 * column. Lookups first take the candidate ids from the affected chunk buckets and then test each
 * record's exact bounds, so add and remove must keep the two maps in step.
 */
package com.example.mymod.doria;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Per-server lookup index of sanctuary records, keyed by dimension and covered chunk column.
 */
public final class DoriaSanctuaryIndex {
	/**
	 * Static and concurrent, while each index's own maps are plain HashMaps.
	 */
	private static final Map<MinecraftServer, DoriaSanctuaryIndex> SERVER_INDEXES = new ConcurrentHashMap<>();

	private final Map<UUID, DoriaConsecrationRecord> records = new HashMap<>();
	private final Map<ResourceLocation, Map<Long, Set<UUID>>> byDimensionAndChunk = new HashMap<>();

	DoriaSanctuaryIndex() {
	}

	public static DoriaSanctuaryIndex get(MinecraftServer server) {
		// Reads saved data only the first time a server is requested, so later record changes must
		// reach the index through add, remove or rebuild.
		return SERVER_INDEXES.computeIfAbsent(server, ignored -> {
			DoriaSanctuaryIndex index = new DoriaSanctuaryIndex();
			index.rebuild(DoriaConsecrationSavedData.get(server).records());
			return index;
		});
	}

	/**
	 * Builds a complete new index and only then swaps it in, rather than clearing the one already
	 * cached.
	 */
	public static void rebuild(MinecraftServer server) {
		DoriaSanctuaryIndex index = new DoriaSanctuaryIndex();
		index.rebuild(DoriaConsecrationSavedData.get(server).records());
		SERVER_INDEXES.put(server, index);
	}

	public static void clear(MinecraftServer server) {
		SERVER_INDEXES.remove(server);
	}

	/**
	 * Because add removes by id first, a duplicate id in the source leaves the later record
	 * indexed.
	 */
	void rebuild(Collection<DoriaConsecrationRecord> source) {
		records.clear();
		byDimensionAndChunk.clear();
		source.forEach(this::add);
	}

	public void add(DoriaConsecrationRecord record) {
		// Removing first makes re-adding a record with the same id replace its chunk entries
		// instead of leaving stale ones behind, also when the new record is not a sanctuary.
		remove(record.recordId());
		if (record.mode() != DoriaConsecrationMode.SANCTUARY) return;
		records.put(record.recordId(), record);
		Map<Long, Set<UUID>> chunks = byDimensionAndChunk.computeIfAbsent(record.dimension(), ignored -> new HashMap<>());
		for (long chunkKey : coveredChunks(record.bounds())) {
			chunks.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(record.recordId());
		}
	}

	public void remove(UUID recordId) {
		DoriaConsecrationRecord record = records.remove(recordId);
		// Unknown ids are a no-op, as are ids of records that were not sanctuaries, since those
		// were never stored.
		if (record == null) return;
		Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(record.dimension());
		if (chunks == null) return;
		for (long chunkKey : coveredChunks(record.bounds())) {
			Set<UUID> candidates = chunks.get(chunkKey);
			if (candidates == null) continue;
			candidates.remove(recordId);
			// Empty buckets and dimensions are pruned, so candidateCount and the lookups never see
			// leftover empty sets.
			if (candidates.isEmpty()) chunks.remove(chunkKey);
		}
		if (chunks.isEmpty()) byDimensionAndChunk.remove(record.dimension());
	}

	public Optional<DoriaConsecrationRecord> findAt(ResourceLocation dimension, int blockX, int blockZ) {
		Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
		if (chunks == null) return Optional.empty();
		// The shift is a floor division by 16 even for negatives, e.g. block -1 maps to chunk -1
		// and block 16 to chunk 1.
		Set<UUID> candidates = chunks.get(chunkKey(blockX >> 4, blockZ >> 4));
		if (candidates == null) return Optional.empty();
		for (UUID id : candidates) {
			DoriaConsecrationRecord record = records.get(id);
			// The chunk bucket only narrows the search and contains does the exact test.
			// Candidates come in HashSet order, so if two records covered the block, either could
			// be returned.
			if (record != null && record.bounds().contains(blockX, blockZ)) return Optional.of(record);
		}
		return Optional.empty();
	}

	public boolean overlaps(ResourceLocation dimension, DoriaBounds bounds) {
		return overlapsExcept(dimension, bounds, null);
	}

	public boolean overlapsExcept(ResourceLocation dimension, DoriaBounds bounds, UUID excludedRecordId) {
		Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
		if (chunks == null) return false;
		Set<UUID> checked = new HashSet<>();
		for (long chunkKey : coveredChunks(bounds)) {
			Set<UUID> candidates = chunks.get(chunkKey);
			if (candidates == null) continue;
			for (UUID id : candidates) {
				// The checked set makes a record spanning several chunks get tested only once, and
				// a null excluded id excludes nothing.
				if (id.equals(excludedRecordId) || !checked.add(id)) continue;
				DoriaConsecrationRecord record = records.get(id);
				if (record != null && record.bounds().overlaps(bounds)) return true;
			}
		}
		return false;
	}

	/**
	 * Returns the immutable Set.of() for a dimension with no records, and otherwise a new set in
	 * chunk-scan order.
	 */
	public Set<DoriaConsecrationRecord> findIntersecting(ResourceLocation dimension, DoriaBounds bounds) {
		Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
		if (chunks == null) return Set.of();
		Set<UUID> checked = new HashSet<>();
		Set<DoriaConsecrationRecord> result = new LinkedHashSet<>();
		for (long chunkKey : coveredChunks(bounds)) {
			Set<UUID> candidates = chunks.get(chunkKey);
			if (candidates == null) continue;
			for (UUID id : candidates) {
				if (!checked.add(id)) continue;
				DoriaConsecrationRecord record = records.get(id);
				if (record != null && record.bounds().overlaps(bounds)) result.add(record);
			}
		}
		return result;
	}

	/**
	 * Counts the ids in the block's chunk bucket, not the records whose bounds actually contain
	 * the block.
	 */
	int candidateCount(ResourceLocation dimension, int blockX, int blockZ) {
		Map<Long, Set<UUID>> chunks = byDimensionAndChunk.get(dimension);
		return chunks == null ? 0 : chunks.getOrDefault(chunkKey(blockX >> 4, blockZ >> 4), Set.of()).size();
	}

	public int indexedRecordCount() {
		return records.size();
	}

	/**
	 * Both loops are inclusive, e.g. X from -5 to 20 and Z from 0 to 15 give chunk X -1 to 1 at
	 * chunk Z 0, three keys. Bounds with min above max yield no keys.
	 */
	static Set<Long> coveredChunks(DoriaBounds bounds) {
		Set<Long> result = new LinkedHashSet<>();
		for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; chunkX++) {
			for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; chunkZ++) {
				result.add(chunkKey(chunkX, chunkZ));
			}
		}
		return result;
	}

	private static long chunkKey(int chunkX, int chunkZ) {
		// Packs chunkX into the low 32 bits and chunkZ into the high 32 bits, masking chunkX so
		// sign extension cannot overwrite chunkZ, e.g. (-1, 2) becomes 0x00000002FFFFFFFF.
		return ((long) chunkX & 0xFFFF_FFFFL) | (((long) chunkZ & 0xFFFF_FFFFL) << 32);
	}
}
