// Stand-in for the foundation library (kd.tmc.fbp): an interest calculation with extended periods.
package kd.tmc.fbp.common.model.interest;

import java.util.List;

public class IntBillExtInfo {
    private List<IntBillDetailExtInfo> extDetails;

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    public void setExtDetails(List<IntBillDetailExtInfo> extDetails) {
        this.extDetails = extDetails;
    }
}
