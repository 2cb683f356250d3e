/*
 * Configures the payment summary: cas_paybill bills in status PAYED or "I" whose payee type is
 * supplier. They are settled through ap_settlerecord, with counterparty details read from
 * bd_supplier.
 */
package kd.tmc.tda.mservice.arap;

import kd.tmc.fbp.common.enums.BillStatusEnum;

public class PayBillSummaryService extends AbstractPayRecSummaryService {
    @Override
    protected String getPayRecEntityNumber() {
        return "cas_paybill";
    }

    @Override
    protected String getPayeeType() {
        return "bd_supplier";
    }

    @Override
    protected String getSettleMainEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected String getCustSuppEntity() {
        return "bd_supplier";
    }

    @Override
    protected String[] getBillStatus() {
        return new String[]{BillStatusEnum.PAYED.getValue(), "I"};
    }
}
