// Stand-in for the foundation library (kd.tmc.fbp): an interest period with total rate and interest.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

public class IntBillDetailExtInfo extends IntBillDetailInfo {
    private BigDecimal totalRate;
    private BigDecimal totalInt;

    public BigDecimal getTotalRate() {
        return totalRate;
    }

    public void setTotalRate(BigDecimal totalRate) {
        this.totalRate = totalRate;
    }

    public BigDecimal getTotalInt() {
        return totalInt;
    }

    public void setTotalInt(BigDecimal totalInt) {
        this.totalInt = totalInt;
    }
}
