/*
 * Rebuilds one organization's monthly transaction-detail summary. It queries bei_transdetail rows
 * for the company from bizDate up to the next month's first day, keeps rows with exactly one
 * nonzero side, and groups them by currency and domestic/overseas area. It then writes one
 * tda_transdetailsummary bill whose entries hold sums and counts. The old summary for the same org
 * and monthdate is deleted first, so a run replaces rather than adds. Replacement only works when
 * every run for a month passes the same date, as the scheduled task does with the month's first
 * day.
 */
package kd.tmc.tda.mservice.detail;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailGetDataInterface;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SysParamHelper;

/**
 * @description 生成交易明细汇总数据服务类
 */
public class TransDetailTaskSummaryService {
    private static final Log logger = LogFactory.getLog(TransDetailTaskSummaryService.class);

    /**
     * 开始生成交易明细汇总数据
     *
     * @param orgId   组织id
     * @param bizDate 业务日期（默认为当月第一天）
     */
    public void summary(Long orgId, Date bizDate) {
        boolean isOpenSettle = SysParamHelper.isOpenSettle();
        if (!isOpenSettle) {
            // 结算管理参数未开启，则交易明细汇总任务不执行
            logger.info("结算管理参数未开启，交易明细调度任务已结束。");
            return;
        }

        logger.info("生成交易明细汇总数据start... orgId :" + orgId, " bizDate: " + bizDate);
        // 过滤组织id、业务日期
        QFilter filter = new QFilter("company.id", "=", orgId);
        // The range is half-open, from bizDate up to the first day of the next month. A
        // first-of-month bizDate covers the whole month; a mid-month date covers only the rest of
        // that month.
        filter = filter.and(new QFilter("bizdate", ">=", bizDate));
        filter = filter.and(new QFilter("bizdate", "<", DateUtils.getFirstDateOfNextMonth(bizDate)));

        filter.and("bank.finorgtype.type", "!=",
                FinOrgTypeEnum.CLEARINGHOUSE.getValue()); // 清算行不需要生成汇总数据
        filter.and("bank.id", "!=", 0); // 空行即无银行的对账本方科目，不需要生成汇总数据
        // An extension plugin may add a pre-filter here; without one the neutral 1=1 filter leaves
        // the query unchanged.
        filter.and(this.getExtendFilter());
        // 构建数据集
        DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.tda.mservice.detail.TransDetailTaskSummaryService.summary",
            "bei_transdetail",
            "company.id,currency.id,bizdate,creditamount,debitamount,"
                + "case when bank.country.twocountrycode = 'CN' then 'domestic' else "
                + "case when bank.country.threecountrycode = 'CHN' then 'domestic' else "
                + "case when bank.country = 0 or (bank.country.twocountrycode = ' ' and bank.country.threecountrycode = ' ') then 'domestic'"
                + " else 'overseas' end end end as area",
            filter.toArray(), null);
        // Keeps rows where exactly one side is nonzero. Credit 50 with debit 0 is kept; 50 with
        // 20, or 0 with 0, is dropped.
        ds = ds.filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)");
        // The 1/0 flags become counts when summed. Two credit rows and one debit row give
        // creditcount 2 and debitcount 1.
        ds = ds.addFields(
            new String[] {"case when creditamount <> 0 and debitamount = 0 then 1 else 0 end",
                "case when debitamount <> 0 and creditamount = 0 then 1 else 0 end"},
            new String[] {"creditcount", "debitcount"});
        // area comes from the query. It is domestic when the bank country's two-letter code is CN
        // or its three-letter code is CHN, when there is no country, or when both codes are blank;
        // otherwise it is overseas.
        DataSet groupDs = ds
            .groupBy(new String[] {"company.id", "currency.id", "area"}).sum("creditamount",
                "creditamounts")
            .sum("debitamount", "debitamounts").sum("creditcount")
            .sum("debitcount").finish();
        // The delete runs before the grouped rows are read, so a month with no qualifying rows
        // ends with no summary bill at all.
        this.deleteMonthSummary(orgId, bizDate);

        Iterator<Row> groupIter = groupDs.iterator();
        // One unsaved bill collects an entry per grouped row; it is saved only once, after the
        // loop.
        DynamicObject monthSummary = this.getMonthSummary(orgId, bizDate);
        boolean hasEntry = false;
        while (groupIter.hasNext()) {
            Row row = groupDs.next();
            String area = row.getString("area");
            Long currencyId = row.getLong("currency.id");

            // Entries are matched by currency and area. The query is limited to one company, so
            // each grouped row normally gets a fresh entry.
            DynamicObject monthEntry = this.getExistEntry(monthSummary, row, area);
            monthEntry.set("area", area);
            monthEntry.set("currency", currencyId);
            monthEntry.set("creditamount", row.getBigDecimal("creditamounts"));
            monthEntry.set("debitamount", row.getBigDecimal("debitamounts"));
            int creditCount = row.getInteger("creditCount");
            int debitCount = row.getInteger("debitCount");
            monthEntry.set("creditcount", creditCount);
            monthEntry.set("debitcount", debitCount);
            hasEntry = true;
        }

        // Skips saving a bill that has no entries.
        if (EmptyUtil.isNoEmpty(monthSummary) && hasEntry) {
            SaveServiceHelper.save(new DynamicObject[] {monthSummary});
        }
        // The datasets are closed only on the normal path.
        groupDs.close();
        ds.close();
        logger.info("生成交易明细汇总数据end... orgId :" + orgId, " bizDate: " + bizDate);
    }

    private QFilter getExtendFilter() {
        //扩展 前置过滤条件
        PluginProxy<ITransDetailGetDataInterface> pluginProxy =
            PluginProxy.create(ITransDetailGetDataInterface.class,
                "kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailGetDataInterface");
        // Only the first result returned by the plugins is used; a null or empty result falls back
        // to 1=1.
        List<Object> lists = pluginProxy.callReplace(f -> f.getExtendFilter());
        if (EmptyUtil.isNoEmpty(lists) && lists.size() > 0
            && EmptyUtil.isNoEmpty(lists.get(0))) {
            return (QFilter) lists.get(0);
        }
        return QFilter.of("1=1");
    }

    /**
     * Linear scan of the bill's entries; when no entry has the same currency and area, a new one
     * is appended and returned.
     */
    private DynamicObject getExistEntry(DynamicObject monthSummary, Row row, String area) {
        DynamicObjectCollection entrys =
            monthSummary.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            Long currencyId = entry.getLong("currency.id");
            if (row.getLong("currency.id").equals(currencyId) && entry.getString("area").equals(area)) {
                return entry;
            }
        }
        return entrys.addNew();
    }

    /**
     * Builds a new, unsaved bill whose billno is the org id, a dash and bizDate's yyyyMM.
     */
    private DynamicObject getMonthSummary(Long orgId, Date bizDate) {
        DynamicObject summary = TmcDataServiceHelper.newDynamicObject("tda_transdetailsummary");
        summary.set("org", orgId);
        summary.set("monthdate", bizDate);
        summary.set("billno", orgId + "-" + DateUtils.formatString(bizDate, "yyyyMM"));
        summary.set("billstatus", BillStatusEnum.SAVE.getValue());
        summary.set("creator", RequestContext.get().getCurrUserId());
        summary.set("createtime", DateUtils.getCurrentTime());
        return summary;
    }

    /**
     * Removes only the summary whose monthdate equals bizDate exactly, so a bill saved under
     * another day of the same month survives.
     */
    private void deleteMonthSummary(Long orgId, Date bizDate) {
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter = filter.and(new QFilter("monthdate", "=", bizDate));
        DeleteServiceHelper.delete("tda_transdetailsummary", new QFilter[] {filter});
    }

}
