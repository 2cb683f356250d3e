/*
 * Builds a month-end aging summary of audited receivable or payable bills. It queries bills booked
 * up to the last day of the month before the deal date. It adds back amounts settled by records
 * audited after that day, measures days from due date to that month-end, and labels each bill with
 * a section of the enabled aging scheme. Subclass hooks supply entity names, counterparty type,
 * extra filter and aging type. The result pairs each section's position with totals grouped by
 * org, currency, counterparty and section, or is null when no bill matches.
 */
package kd.tmc.tda.mservice.arap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractArapSummaryService {

    /**
     * Each bill row carries count 1, so summing count after grouping gives the number of bills.
     * amount starts equal to unsettleamount and is raised later by settlements made after
     * month-end. duedate is cast to text for the DATEDIF step.
     */
    private static final String AR_AP_BILL_FIELD = "billno, org.id as orgid, currency.id as currencyid, unsettleamount, unsettleamount as amount, asstact as custsuppid, TO_CHAR(duedate, 'yyyy-MM-dd') as duedate, 1 as count";
    private static final String SETTLE_FIELD_MAIN = "billno, totalsettleamt, entry.billnum as assistbillno, entry.settleamt as assistsettleamt, settlerelation";
    private static final String CUSTSUPP_FIELD = "id,case when internal_company = 0 then 'outside' else 'inside' end as custsupptype, name as custsuppname";

    public Pair<Map<String, Integer>, DataSet> genArapDataSetByBillType(Date dealDate) {
        String entity = getArApEntityNumber();
        QFilter qFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        qFilter.and("asstacttype", QCP.equals, getAsstactType());
        setArapFilter(qFilter);
        Date maxMonthDate = getMaxMonthDateAndSetBizDateFilter(qFilter, dealDate);
        DataSet allBills = QueryServiceHelper.queryDataSet(AbstractArapSummaryService.class.getName() + entity,
                entity, AR_AP_BILL_FIELD, qFilter.toArray(), null);
        // The emptiness test runs on a copy, so allBills stays available for the joins and fields
        // added below.
        if (allBills.copy().isEmpty()) {
            return null;
        }
        // querydate is the same constant on every row: the month-end computed above, as a date
        // column for DATEDIF.
        allBills = allBills.addField(new StringBuilder().append("TO_DATE('").append(DateUtils.formatString(maxMonthDate, "yyyy-MM-dd"))
                .append("' , '").append("yyyy-MM-dd").append("')").toString(), "querydate");

        //汇总账务日期如果是3月31日，则4月1日当天审核的结算单也会已关联的单据金额也算作3月份的余额
        QFilter settleCommonFilter = getSettleFilter(maxMonthDate);
        String settleMainEntity = getSettleMainEntity();
        DataSet settleMainBills = QueryServiceHelper.queryDataSet(AbstractArapSummaryService.class.getName() + settleMainEntity,
                settleMainEntity, SETTLE_FIELD_MAIN, settleCommonFilter.toArray(), null);
        // A settlement audited after month-end means the bill was still open at month-end, so its
        // amount goes back into amount.
        if (!settleMainBills.copy().isEmpty()) {
            // The settlement query returns one row per entry, so the distinct select collapses it
            // to one billno/totalsettleamt pair per record. Without it, a bill would be duplicated
            // once per entry in the left join.
            DataSet mainDs = settleMainBills.copy().select(true, new String[]{"billno", "totalsettleamt"});
            allBills = allBills.leftJoin(mainDs).on("billno", "billno")
                    .select(allBills.getRowMeta().getFieldNames(), new String[]{"totalsettleamt"})
                    .finish().updateField("amount", "amount+case when totalsettleamt is null then 0 else totalsettleamt end");

            // Settlements can also name a bill in their entries. Summing per assistbillno gives
            // one total per such bill, e.g. two entries of 40 and 60 add 100. The left joins keep
            // unsettled bills, and the case expressions count their null as 0.
            DataSet assistDs = settleMainBills.groupBy(new String[]{"assistbillno"}).sum("assistsettleamt").finish();
            if (!assistDs.copy().isEmpty()) {
                allBills = allBills.leftJoin(assistDs).on("billno", "assistbillno")
                        .select(allBills.getRowMeta().getFieldNames(), new String[]{"assistsettleamt"})
                        .finish().updateField("amount", "amount+case when assistsettleamt is null then 0 else assistsettleamt end");
            }
        }
        // duedays is the day difference between each bill's due date and the month-end in
        // querydate.
        allBills = allBills.addField("DATEDIF(duedate, querydate, 'D')", "duedays");

        //通过账龄表头确认计算case when
        DynamicObject aging = getAccrualAging();
        DynamicObjectCollection entrys = aging.getDynamicObjectCollection("entry");
        StringBuilder agingBuilder = new StringBuilder();
        Map<String, Integer> seqMap = new HashMap<>(16);
        // Turns the scheme entries into one case expression. For example, (0,30,A), (31,60,B),
        // (61,no end,C) give "case when duedays <= 30 then 'A' when duedays >= 31 and duedays <=
        // 60 then 'B' when duedays >= 61 then 'C' end". A start day of 0 tests only the upper
        // bound; an end day that EmptyUtil counts as empty leaves the upper bound open.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String section = entry.getString("e_section");
            int startDay = entry.getInt("e_startday");
            int endDay = entry.getInt("e_endday");
            // "case" is written only for the first entry and "end" only for the last, so the
            // scheme needs at least one entry to form an expression.
            if (i == 0) {
                agingBuilder.append("case ");
            }
            if (startDay == 0) {
                agingBuilder.append(" when duedays <= ");
                agingBuilder.append(endDay);
            } else {
                agingBuilder.append(" when duedays >= ");
                agingBuilder.append(startDay);
                if (EmptyUtil.isNoEmpty(endDay)) {
                    agingBuilder.append(" and duedays <= ");
                    agingBuilder.append(endDay);
                }
            }
            agingBuilder.append(" then '");
            agingBuilder.append(section);
            agingBuilder.append("' ");
            if (i == entrys.size() - 1) {
                agingBuilder.append(" end");
            }
            // Records each section's 1-based order, e.g. A→1, B→2, C→3, for callers to sort
            // sections. A repeated section name keeps the later position.
            seqMap.put(section, i + 1);
        }
        allBills = allBills.addField(agingBuilder.toString(), "aging");
        DataSet groupDs = allBills.groupBy(new String[]{"orgid", "currencyid", "custsuppid", "aging"})
                .sum("amount").sum("count").finish();

        //查询往来户内外部信息
        List<Long> custsuppIds = new ArrayList<>(10);
        // Ids are read from a copy so groupDs can still be joined below.
        for (Row row : groupDs.copy()) {
            custsuppIds.add(row.getLong("custsuppid"));
        }
        QFilter custSuppFilter = new QFilter("id", QCP.in, custsuppIds);
        DataSet custSuppDs = QueryServiceHelper.queryDataSet(AbstractArapSummaryService.class.getName() + "_custsupp",
                getCustSuppEntity(), CUSTSUPP_FIELD, custSuppFilter.toArray(), null);
        // An inner join, so grouped rows whose counterparty is absent from the counterparty entity
        // drop out. custsupptype is 'inside' when internal_company is non-zero.
        DataSet join = groupDs.join(custSuppDs).on("custsuppid", "id")
                .select(groupDs.getRowMeta().getFieldNames(), new String[]{"custsupptype", "custsuppname"})
                .finish();
        return Pair.of(seqMap, join);
    }

    /**
     * Steps back one month from dealDate and takes that month's last day. Bills with bizdate up to
     * and including it are kept. The same date is returned as the aging reference.
     */
    private Date getMaxMonthDateAndSetBizDateFilter(QFilter qFilter, Date dealDate) {
        Date lastMonth = DateUtils.getLastMonth(dealDate, 1);
        Date maxMonthDate = DateUtils.getMaxMonthDate(lastMonth);
        qFilter.and("bizdate", QCP.less_equals, maxMonthDate);
        return maxMonthDate;
    }

    private QFilter getSettleFilter(Date maxMonthDate) {
        QFilter settleFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        // Only records settled strictly after the month-end qualify, since earlier settlements are
        // already reflected in unsettleamount.
        settleFilter.and("settledate", QCP.large_than, maxMonthDate);
        return settleFilter;
    }

    /**
     * Loads through a cache a single enabled aging scheme whose type is the subclass's aging type;
     * its entry rows define the sections.
     */
    private DynamicObject getAccrualAging() {
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and("type", QCP.equals, getAgingType());
        return TmcDataServiceHelper.loadSingleFromCache("tda_accrualaging"
                , qFilter.toArray());
    }

    protected abstract String getArApEntityNumber();

    protected abstract void setArapFilter(QFilter qFilter);

    protected abstract String getSettleMainEntity();

    protected abstract String getAsstactType();

    protected abstract String getAgingType();

    protected abstract String getCustSuppEntity();
}
