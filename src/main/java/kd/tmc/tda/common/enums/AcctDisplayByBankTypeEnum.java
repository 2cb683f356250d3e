package kd.tmc.tda.common.enums;

/**
 * Where an account's bank is: at home or abroad.
 */
public enum AcctDisplayByBankTypeEnum {
    DOMESTIC("domestic"), OVERSEAS("overseas");

    private final String value;

    AcctDisplayByBankTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
