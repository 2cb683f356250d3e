package kd.tmc.tda.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snapshot data sets cached per snapshot batch.
 */
public class CacheManager {

    private static final Map<String, Map<String, Object>> SNAP_DATA_SETS = new ConcurrentHashMap<>();

    /** Drops the snapshot data sets cached for the batch. */
    public static void clearSnapDataSetCache(String batch) {
        SNAP_DATA_SETS.remove(batch);
    }
}
