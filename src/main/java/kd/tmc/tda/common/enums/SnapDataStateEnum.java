package kd.tmc.tda.common.enums;

/**
 * The states of a snapshot version.
 */
public enum SnapDataStateEnum {
    LOADING("loading");

    private final String value;

    SnapDataStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
