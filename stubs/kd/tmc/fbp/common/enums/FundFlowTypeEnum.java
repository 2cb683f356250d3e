// Stand-in for the foundation library (kd.tmc.fbp): fund flow directions.
package kd.tmc.fbp.common.enums;

public enum FundFlowTypeEnum {
    IN_FLOW("in"), OUT_FLOW("out");

    private final String value;

    FundFlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
