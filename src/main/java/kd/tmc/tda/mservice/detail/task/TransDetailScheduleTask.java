/*
 * A scheduled job that drains unfinished tda_transdetaillog rows in pages of up to 100,000. Each
 * page is grouped by organization and month, TransDetailTaskSummaryService rebuilds each group's
 * monthly summary, and the page's log rows are then deleted, all inside one new transaction. A
 * failure in any group rolls back that page, so its logs stay for the next run. Processed rows are
 * deleted, so every page loads from offset 0 again.
 */
package kd.tmc.tda.mservice.detail.task;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.mservice.detail.TransDetailTaskSummaryService;

/**
 * @description 交易明细调度任务，生成汇总数据
 */
public class TransDetailScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TransDetailScheduleTask.class);
    /**
     * Neither a numeric org id nor a yyyy-MM-dd date contains this separator, so splitting a key
     * always yields the two parts.
     */
    private static final String GROUP_SEPARATOR = "__";
    /** 单次批处理数据量 */
    private static final int PAGE_SIZE = 1000 * 100;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // When settlement is off, the job ends without touching any log rows.
        boolean isOpenSettle = this.isOpenSettle();
        if (!isOpenSettle) {
            // 结算管理参数未开启，则交易明细汇总任务不执行
            logger.info("结算管理参数未开启，交易明细生成汇总数据调度任务已结束。");
            return;
        }

        logger.info("交易明细生成汇总数据调度任务，开始执行...");

        // 待处理查询过滤条件
        QFilter filter = new QFilter("isfinish", "=", false);

        DynamicObject[] transDetailLogs;
        int batchNum = 0;
        do {
            // The offset stays 0 because each processed page is deleted. With 250,000 pending
            // rows, the job loads 100,000, then 100,000, then 50,000, and stops.
            transDetailLogs = TmcDataServiceHelper.load("tda_transdetaillog",
                "id,org,bizdate", new QFilter[] {filter}, null, 0, PAGE_SIZE);
            if (EmptyUtil.isNoEmpty(transDetailLogs)) {
                // Each page gets its own new transaction, so a failure in a later page does not
                // undo pages already committed.
                try (final TXHandle tx = TX.requiresNew()) {
                    try {
                        // 根据组织、业务日期分组处理
                        Map<String, List<DynamicObject>> groupDetails = Arrays
                            .stream(transDetailLogs).collect(Collectors.groupingBy(o -> {
                                // A log without an org is keyed under 0.
                                Long logOrgId = EmptyUtil.isEmpty(o.getDynamicObject("org"))
                                    ? 0L
                                    : o.getDynamicObject("org").getLong("id");
                                Date bizDate = o.getDate("bizdate");
                                // 业务日期，按月取第一天
                                Date firstDayOfMonth = DateUtils.getFirstDayOfMonth(bizDate);
                                // Any day is reduced to its month's first day, so all logs for one
                                // org and month share a key and trigger a single rebuild.
                                return logOrgId + GROUP_SEPARATOR + DateUtils
                                    .formatString(firstDayOfMonth, "yyyy-MM-dd");
                            }));

                        logger.info("交易明细生成汇总数据，批次号batchNum："+ (++batchNum) +" ,待生成数量："+ transDetailLogs.length);

                        TransDetailTaskSummaryService summaryService = new TransDetailTaskSummaryService();
                        for (String key : groupDetails.keySet()) {
                            String[] keys = key.split(GROUP_SEPARATOR);
                            Long orgId = Long.valueOf(keys[0]);
                            String bizDateStr = keys[1];

                            // A group is summarised only when EmptyUtil judges its org id
                            // non-empty; its log rows are still deleted at the end of the page.
                            if (EmptyUtil.isNoEmpty(orgId)) {
                                try {
                                    summaryService.summary(orgId, DateUtils.stringToDate(bizDateStr, "yyyy-MM-dd"));
                                }catch (Exception summaryEx) {
                                    logger.error("汇总数据报错，组织id + " + orgId + "业务日期："+ bizDateStr + "错误信息：", summaryEx);
                                    // 如果异常，则直接抛出回滚事务
                                    throw summaryEx;
                                }
                            }
                        }

                        // The logs are deleted only after every group succeeded, in the same
                        // transaction as the summaries.
                        this.deleteTransDetails(transDetailLogs);
                    }
                    catch (Exception ex) {
                        // Marks the page's transaction for rollback, then rethrows, which ends the
                        // job without loading further pages.
                        tx.markRollback();
                        throw ex;
                    }
                }
            }
        } while (!EmptyUtil.isEmpty(transDetailLogs) && transDetailLogs.length >= PAGE_SIZE);

        logger.info("交易明细生成汇总数据调度任务，结束执行...");
    }

    private void deleteTransDetails(DynamicObject[] transDetailLogs) {
        List<Long> ids =
            Arrays.stream(transDetailLogs).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Deletes the page's log rows by primary key through the entity's metadata.
        DeleteServiceHelper.delete(
            MetadataServiceHelper.getDataEntityType("tda_transdetaillog"),
            ids.toArray());
    }

    private boolean isOpenSettle() {
        return SysParamHelper.isOpenSettle();
    }

}
