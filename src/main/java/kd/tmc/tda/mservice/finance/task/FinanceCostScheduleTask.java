/*
 * Finds audited loan bills that still have interest to accrue and publishes them to a message
 * queue in batches of 100. Two queries run first: the audited bills, and the ids already recorded
 * as cleared in the interest-info table. Each bill gets a message map holding its id, the interest
 * begin and end dates, a cleared flag and the shared task number. Bills that are cleared and need
 * no further work are skipped. After publishing, the task status is initialised with the number of
 * batches that were sent.
 */
package kd.tmc.tda.mservice.finance.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.BatchTaskStatusSynHelper;

public class FinanceCostScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FinanceCostScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Date beginTime = DateUtils.getCurrentTime();
        // The task number is built from the start time to the second, so every message in this run
        // and the status record share it.
        String taskNum = "FinCost-" + DateUtils.formatString(beginTime, "yyyy-MM-dd HH:mm:ss");

        // 取审核状态的提款计息信息
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // When a renewal expiry date is set, it replaces the original expiry date under the same
        // `expiredate` alias.
        DataSet loanBills = QueryServiceHelper.queryDataSet("FinanceCostScheduleTask.execute",
                "cfm_loanbill", "id,drawtype,cleardate,endinstdate,startintdate," +
                        "case when renewalexpiredate is null then expiredate else renewalexpiredate end as expiredate",
                new QFilter[]{filter}, null);

        DataSet runedClearLoanBill = QueryServiceHelper.queryDataSet("FinanceCostScheduleTask.gettdabillinfo",
                "tda_loanbillintinfo", "loanbillid",
                new QFilter[]{new QFilter("isclear", "=", Boolean.TRUE)}, null);
        // Holds the ids of loan bills whose cleared interest info already exists, so cleared bills
        // handled by an earlier run are not sent again.
        Set<Long> clearLoanBill = new HashSet<>(16);
        for (Row row : runedClearLoanBill) {
            clearLoanBill.add(row.getLong("loanbillid"));
        }
        runedClearLoanBill.close();
        List<Map<String, Object>> loanBillList = new ArrayList<>(10);
        for (Row loanBill : loanBills) {
            // A bill is skipped only when it is cleared and either its clear date is no later than
            // the day after its interest end date, or it was already recorded as cleared. For
            // example, with interest computed through the 10th, a clear date of the 11th is
            // skipped. A clear date of the 12th is still sent unless it was already recorded.
            boolean clearFlag = "closeout".equals(loanBill.getString("drawtype")) || loanBill.getDate("cleardate") != null;
            boolean dateEquals = loanBill.getDate("cleardate") != null && loanBill.getDate("endinstdate") != null
                    && loanBill.getDate("cleardate").compareTo(DateUtils.getNextDay(loanBill.getDate("endinstdate"), 1)) <= 0;
            boolean clearRuned = clearLoanBill.contains(loanBill.getLong("id"));
            if (clearFlag && (dateEquals || clearRuned)) {
                continue;
            }
            Map<String, Object> loanInfoMap = new HashMap<>(8);
            loanInfoMap.put("loanbillid", loanBill.getLong("id"));
            // Interest resumes the day after the last computed interest end date. If interest was
            // never computed, it starts at the bill's interest start date.
            Date beginDate = loanBill.getDate("endinstdate") == null ? loanBill.getDate("startintdate") : DateUtils.getNextDay(loanBill.getDate("endinstdate"), 1);
            loanInfoMap.put("begindate", beginDate);
            // The end date is the earlier of the clear date and the expiry date, and falls back to
            // the expiry date when there is no clear date.
            Date endDate = loanBill.getDate("cleardate") != null && loanBill.getDate("cleardate").compareTo(loanBill.getDate("expiredate")) <= 0 ? loanBill.getDate("cleardate") : loanBill.getDate("expiredate");
            loanInfoMap.put("enddate", endDate);
            loanInfoMap.put("clearflag", "closeout".equals(loanBill.getString("drawtype")) || loanBill.getDate("cleardate") != null);
            loanInfoMap.put("tasknum", taskNum);
            loanBillList.add(loanInfoMap);
        }
        loanBills.close();
        logger.info("FinanceCostScheduleTask调度任务提款单数量："+loanBillList.size());

        // The list is cut into consecutive sublists of up to 100. For example, 250 bills give 3
        // batches of 100, 100 and 50, and an empty list gives none, so `sentCount` stays 0.
        List<List<Map<String, Object>>> batchList = Lists.partition(loanBillList,100);
        logger.info("FinanceCostScheduleTask调度任务分批数量："+batchList.size());
        int sentCount = 0;
        for (List<Map<String, Object>> mapList : batchList) {
            // Each batch gets its own publisher, and finally closes it even when publish throws. A
            // failed batch is only logged and does not count toward the total below.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "kd.tmc.tda.fincostchedule");
            try {
                logger.info("------FinanceCostScheduleTask MQ Message Send------");
                pub.publish(mapList);
                sentCount++;
            }catch (Exception e){
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.info("------FinanceCostScheduleTask MQ Message Send Err------");
            }finally {
                pub.close();
            }
        }
        // The count passed is of batches, not bills.
        BatchTaskStatusSynHelper.initTaskStatus(taskNum, beginTime, sentCount);
    }
}
