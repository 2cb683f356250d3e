// Stand-in for the foundation library (kd.tmc.fbp): database routes.
package kd.tmc.fbp.common.constant;

public final class DBRouteConst {
    public static final String TMC = "tmc";

    private DBRouteConst() {
    }
}
