// Stand-in for the foundation library (kd.tmc.fbp): the treasury apps, by number and id.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc"), CFM("cfm"), TDA("tda");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return value;
    }
}
