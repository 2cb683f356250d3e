// Stand-in for the foundation library (kd.tmc.fbp): interest types.
package kd.tmc.fbp.common.enums;

public enum IntTypeEnum {
    NORMAL("normal");

    private final String value;

    IntTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
