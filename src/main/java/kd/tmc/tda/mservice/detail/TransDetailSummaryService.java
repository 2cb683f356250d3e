/*
 * Queues pending transaction-detail summary work. When the settlement parameter is on, each call
 * saves one unfinished tda_transdetaillog row for an organization and business date. The batch
 * form loops over map rows and calls the single form for each. The scheduled task in this document
 * picks these rows up by isfinish = false.
 */
package kd.tmc.tda.mservice.detail;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.SysParamHelper;

/**
 * @description 生成交易明细汇总日志表服务类
 */
public class TransDetailSummaryService {

    private static final Log logger = LogFactory.getLog(TransDetailSummaryService.class);

    /**
     * @description 生成一笔交易明细汇总日志表数据
     * @param orgId 组织id
     * @param bizDate 业务日期（yyyy-MM-dd）
     */
    public void summary(Long orgId, String bizDate) {

        // The parameter is read on every call; when it is off, nothing is saved and no log line is
        // written.
        boolean isOpenSettle = this.isOpenSettle();
        if (!isOpenSettle) {
            // 结算管理参数未开启，则交易明细汇总日志表保存功能不执行
            return;
        }

        logger.info("交易明细汇总日志表保存数据，orgId :" + orgId + " bizDate: " + bizDate);
        DynamicObject transDetailLog = TmcDataServiceHelper.newDynamicObject("tda_transdetaillog");
        // 组织
        transDetailLog.set("org", orgId);

        // bizDate must parse as yyyy-MM-dd. bizdate keeps the exact day, while the bill number
        // uses only the month, so org 101 with any day of a month gets billno 101 plus that month
        // as yyyyMM, shared by all logs of that month.
        Date formatBizDate = DateUtils.stringToDate(bizDate, "yyyy-MM-dd");
        // 日期
        transDetailLog.set("bizdate", formatBizDate);
        // 是否已完成
        transDetailLog.set("isfinish", false);
        // 单据编号
        transDetailLog.set("billno", orgId + "-" + DateUtils.formatString(DateUtils.getFirstDayOfMonth(formatBizDate), "yyyyMM"));
        // 单据状态
        transDetailLog.set("billstatus", BillStatusEnum.SAVE.getValue());
        // 创建人
        transDetailLog.set("creator", RequestContext.get().getCurrUserId());
        // 创建日期
        transDetailLog.set("createtime", DateUtils.getCurrentTime());

        // Each call inserts a new row with no duplicate check. Repeated calls for the same org and
        // month pile up rows, which the scheduled task merges by org and month.
        TmcDataServiceHelper.save(new DynamicObject[] { transDetailLog });
    }

    /**
     * @description 生成一批交易明细汇总日志表数据
     * @param params 每行组成 （orgId 组织id，bizDate 业务日期（yyyy-MM-dd））
     */
    public void batchSummary(List<Map<String, Object>> params) {

        boolean isOpenSettle = this.isOpenSettle();
        if (!isOpenSettle) {
            // 结算管理参数未开启，则交易明细汇总日志表保存功能不执行
            return;
        }

        // Each map must hold a Long under orgId and a String under bizDate, or the casts throw. An
        // empty list saves nothing. The single form checks the parameter again for each row.
        for (Map<String, Object> param : params) {
            this.summary((Long) param.get("orgId"), (String) param.get("bizDate"));
        }
    }

    private boolean isOpenSettle() {
        return SysParamHelper.isOpenSettle();
    }
}
