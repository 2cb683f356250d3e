/*
 * Supplies the receivable side of the aging summary: audited finance receivables with customer
 * counterparties, excluding bills flagged istransfer. They are settled through ar_settlerecord,
 * aged with the "ar" scheme, and looked up in bd_customer.
 */
package kd.tmc.tda.mservice.arap;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ArBillSummaryService extends AbstractArapSummaryService {

    @Override
    protected String getArApEntityNumber() {
        return "ar_finarbill";
    }

    @Override
    protected void setArapFilter(QFilter qFilter) {
        qFilter.and("istransfer", QCP.equals, false);
    }

    @Override
    protected String getSettleMainEntity() {
        return "ar_settlerecord";
    }

    @Override
    protected String getAsstactType() {
        return "bd_customer";
    }

    @Override
    protected String getAgingType() {
        return "ar";
    }

    @Override
    protected String getCustSuppEntity() {
        return "bd_customer";
    }
}
