// Stand-in for the host platform (kd.bos): the metadata cache.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
