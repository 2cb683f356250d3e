// Stand-in for the host platform (kd.bos): options of the record serializer.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeType;

    public void setIncludeDataEntityState(boolean include) {
        // records in memory have no state to write
    }

    public void setIncludeComplexProperty(boolean include) {
        // references are always written as nested objects
    }

    public void setIncludeCollectionProperty(boolean include) {
        // entry tables are always written as arrays
    }

    public void setIncludeType(boolean includeType) {
        this.includeType = includeType;
    }

    boolean isIncludeType() {
        return includeType;
    }
}
