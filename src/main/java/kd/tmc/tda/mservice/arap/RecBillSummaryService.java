/*
 * Configures the receipt summary: cas_recbill bills in status PAYED only, whose payer type is
 * customer. They are settled through ar_settlerecord, with counterparty details read from
 * bd_customer.
 */
package kd.tmc.tda.mservice.arap;

import kd.tmc.fbp.common.enums.BillStatusEnum;

public class RecBillSummaryService extends AbstractPayRecSummaryService {
    @Override
    protected String getPayRecEntityNumber() {
        return "cas_recbill";
    }

    @Override
    protected String getPayeeType() {
        return "bd_customer";
    }

    @Override
    protected String getSettleMainEntity() {
        return "ar_settlerecord";
    }

    @Override
    protected String getCustSuppEntity() {
        return "bd_customer";
    }

    @Override
    protected String[] getBillStatus() {
        return new String[]{BillStatusEnum.PAYED.getValue()};
    }
}
