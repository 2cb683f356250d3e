// Stand-in for the host platform (kd.bos): the metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
