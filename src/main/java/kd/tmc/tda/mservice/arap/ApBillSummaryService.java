/*
 * Supplies the payable side of the aging summary: audited finance payables with supplier
 * counterparties, excluding bills flagged istanspay or ispremium. These bills are settled through
 * ap_settlerecord, aged with the "ap" scheme, and looked up in bd_supplier.
 */
package kd.tmc.tda.mservice.arap;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ApBillSummaryService extends AbstractArapSummaryService {
    @Override
    protected String getArApEntityNumber() {
        return "ap_finapbill";
    }

    @Override
    protected void setArapFilter(QFilter qFilter) {
        qFilter.and("istanspay", QCP.equals, false);
        qFilter.and("ispremium", QCP.equals, false);
    }

    @Override
    protected String getSettleMainEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected String getAsstactType() {
        return "bd_supplier";
    }

    @Override
    protected String getAgingType() {
        return "ap";
    }

    @Override
    protected String getCustSuppEntity() {
        return "bd_supplier";
    }
}
