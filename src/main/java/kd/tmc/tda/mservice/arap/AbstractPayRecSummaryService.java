/*
 * Summarises unsettled amounts on payment or receipt bills up to the last day of the month before
 * the deal date. It follows the same settlement add-back as the receivable/payable summary, but
 * has no aging. The entity number decides the field list, business type and payee-or-payer field.
 * Entry rows are first collapsed per bill, then totals are grouped by org, currency and
 * counterparty, joined with counterparty name and inside/outside type. The method returns null
 * when no bill matches.
 */
package kd.tmc.tda.mservice.arap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

public abstract class AbstractPayRecSummaryService {
    /**
     * Payment bills take the counterparty from itempayee and receipt bills from itempayer. Amounts
     * come from entry lines, so the query yields one row per entry.
     */
    private static final String PAY_BILL_FIELD = "billno, org.id as orgid, currency.id as currencyid, entry.e_unsettledamt as unsettleamount, entry.e_unsettledamt as amount, itempayee as custsuppid, 1 as count";
    private static final String REC_BILL_FIELD = "billno, org.id as orgid, currency.id as currencyid, entry.e_unsettledamt as unsettleamount, entry.e_unsettledamt as amount, itempayer as custsuppid, 1 as count";
    private static final String SETTLE_FIELD_MAIN = "billno, totalsettleamt, entry.billnum as assistbillno, entry.settleamt as assistsettleamt, settlerelation";
    private static final String CUSTSUPP_FIELD = "id,case when internal_company = 0 then 'outside' else 'inside' end as custsupptype, name as custsuppname";

    public DataSet genPayRecDataSetByBillType(Date dealDate) {
        String entity = getPayRecEntityNumber();
        QFilter qFilter = new QFilter("billstatus", QCP.in, getBillStatus());
        String selectField;
        String payeeType;
        // Only "cas_paybill" takes the payment branch. Any other entity number is handled as a
        // receipt bill with business type 101 and the payertype field.
        if ("cas_paybill".equals(entity)) {
            selectField = PAY_BILL_FIELD;
            qFilter.and("paymenttype.biztype", QCP.equals, "202");
            payeeType = "payeetype";
        } else {
            selectField = REC_BILL_FIELD;
            qFilter.and("receivingtype.biztype", QCP.equals, "101");
            payeeType = "payertype";
        }
        // The payee or payer type must equal the subclass's counterparty entity, so each bill's
        // custsuppid refers to that entity.
        qFilter.and(payeeType, QCP.equals, getPayeeType());
        Date maxMonthDate = getMaxMonthDateAndSetBizDateFilter(qFilter, dealDate);
        DataSet allBills = QueryServiceHelper.queryDataSet(AbstractPayRecSummaryService.class.getName() + entity,
                entity, selectField, qFilter.toArray(), null);
        if (allBills.copy().isEmpty()) {
            return null;
        }
        // Collapses entry rows to one row per bill, e.g. entries of 100 and 50 give amount 150.
        // Settlement amounts joined below are then added once per bill, not once per entry. count
        // is a key here, so it stays 1 per bill.
        allBills = allBills.groupBy(new String[]{"billno", "orgid", "currencyid", "custsuppid", "count"})
                .sum("unsettleamount").sum("amount").finish();

        //汇总账务日期如果是3月31日，则4月1日当天审核的结算单也会已关联的单据金额也算作3月份的余额
        QFilter settleCommonFilter = getSettleFilter(maxMonthDate);
        String settleMainEntity = getSettleMainEntity();
        DataSet settleMainBills = QueryServiceHelper.queryDataSet(AbstractArapSummaryService.class.getName() + settleMainEntity,
                settleMainEntity, SETTLE_FIELD_MAIN, settleCommonFilter.toArray(), null);
        // Settlements audited after month-end are added back, as by-bill totals and as totals per
        // referenced bill; null joins count as 0.
        if (!settleMainBills.copy().isEmpty()) {
            DataSet mainDs = settleMainBills.copy().select(true, new String[]{"billno", "totalsettleamt"});
            allBills = allBills.leftJoin(mainDs).on("billno", "billno")
                    .select(allBills.getRowMeta().getFieldNames(), new String[]{"totalsettleamt"})
                    .finish().updateField("amount", "amount+case when totalsettleamt is null then 0 else totalsettleamt end");

            DataSet assistDs = settleMainBills.groupBy(new String[]{"assistbillno"}).sum("assistsettleamt").finish();
            if (!assistDs.copy().isEmpty()) {
                allBills = allBills.leftJoin(assistDs).on("billno", "assistbillno")
                        .select(allBills.getRowMeta().getFieldNames(), new String[]{"assistsettleamt"})
                        .finish().updateField("amount", "amount+case when assistsettleamt is null then 0 else assistsettleamt end");
            }
        }

        // Totals amount and bill count per org, currency and counterparty.
        DataSet groupDs = allBills.groupBy(new String[]{"orgid", "currencyid", "custsuppid"})
                .sum("amount").sum("count").finish();

        //查询往来户内外部信息
        List<Long> custsuppIds = new ArrayList<>(10);
        for (Row row : groupDs.copy()) {
            custsuppIds.add(row.getLong("custsuppid"));
        }
        QFilter custSuppFilter = new QFilter("id", QCP.in, custsuppIds);
        DataSet custSuppDs = QueryServiceHelper.queryDataSet(AbstractArapSummaryService.class.getName() + "_custsupp",
                getCustSuppEntity(), CUSTSUPP_FIELD, custSuppFilter.toArray(), null);
        // An inner join: counterparties missing from the counterparty entity drop their rows.
        return groupDs.join(custSuppDs).on("custsuppid", "id")
                .select(groupDs.getRowMeta().getFieldNames(), new String[]{"custsupptype", "custsuppname"})
                .finish();
    }

    /**
     * The last day of the previous month, relative to dealDate, is both the bizdate bound and the
     * settlement cut-off.
     */
    private Date getMaxMonthDateAndSetBizDateFilter(QFilter qFilter, Date dealDate) {
        Date lastMonth = DateUtils.getLastMonth(dealDate, 1);
        Date maxMonthDate = DateUtils.getMaxMonthDate(lastMonth);
        qFilter.and("bizdate", QCP.less_equals, maxMonthDate);
        return maxMonthDate;
    }

    private QFilter getSettleFilter(Date maxMonthDate) {
        QFilter settleFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        settleFilter.and("settledate", QCP.large_than, maxMonthDate);
        return settleFilter;
    }

    protected abstract String getPayRecEntityNumber();

    protected abstract String getPayeeType();

    protected abstract String getSettleMainEntity();

    protected abstract String getCustSuppEntity();

    protected abstract String[] getBillStatus();
}
