/*
 * Builds and sends the snapshot work for one decision-analysis version, found by its number
 * (batch). schedule stamps the version's begin time and loads the enabled report-snapshot
 * schedules whose history flag matches the call. It resolves one org list for "qing" schedules and
 * one for "common" schedules, and cuts each list into batches of the configured size. It stores
 * the expected number of messages on the version as the progress total, then runSnapSchedule and
 * snapSchedule publish one MQ message per org batch. In history mode, earlier versions within the
 * largest cycle are matched by query date, their old snapshot rows are deleted, and one message is
 * sent per batch and per matched date.
 */
package kd.tmc.tda.mservice.snap;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.SysParamHelper;

/**
 * @Description: 执行快照调度服务
 */
public class DecsAnlsSnapScheduleService {

    private static final Log logger = LogFactory.getLog(DecsAnlsSnapScheduleService.class);

    /**
     * @Description 执行快照调度服务
     */
    public void schedule(String batch,boolean ishistory) {

        logger.info("开始执行快照调度服务，快照编码 ： " + batch);
        // The whole run sits inside a not-supported transaction handle, closed by
        // try-with-resources. Any exception reaching the end of this block is only logged.
        try (TXHandle tx = TX.notSupported()) {
            QFilter versionFilter = new QFilter("number", "=", batch);
            // Only these fields are loaded. orgview and org are read later as referenced objects
            // for their ids.
            DynamicObject version = TmcDataServiceHelper.loadSingleFromCache("tda_decisanlsversion",
                    "id,orgview,org,versionstate,begintime,endtime,querydate", versionFilter.toArray());
            // Cached snapshot data sets for this version number are cleared before any new
            // snapshot work is dispatched.
            CacheManager.clearSnapDataSetCache(batch);
            if (!ishistory){
                try {
                    long startTime = System.currentTimeMillis();
                    logger.info("缓存预加载耗费时间:" + (System.currentTimeMillis() - startTime));
                } catch (Exception e) {
                    logger.info("缓存预加载报错异常");
                    logger.info(e.getMessage(), e);
                }
            }
            // 更新开始调度时间
            version.set("begintime", DateUtils.getCurrentTime());
            // The begin time goes to the table by direct SQL keyed on the version number. The
            // in-memory object only carries the value into the parameter.
            TmcDataServiceHelper.execute(DBRouteConst.TMC, "Update T_Tda_DecisAnlsVersion Set FBeginTime = ? Where Fnumber = ?",
                    new Object[]{version.getDate("begintime"), batch});
            // Only enabled schedules whose ishistory equals the argument are loaded, so a normal
            // run and a history run work on separate schedule sets.
            QFilter filter = new QFilter("enable", "=", true);
            filter.and(new QFilter("ishistory", "=", ishistory));
            // 获取快照调度，区分轻快照调度与普通报表快照调度
            Map<Object, DynamicObject> schedules = TmcDataServiceHelper.loadFromCache("tda_decisanlsreportsnap",
                    "id,snapschedule.id,reporttype,ishistory,cycle", filter.toArray());
            // 获取组织分批数
            int orgBatchSize = getOrgBatchSize();
            // 轻快照调度执行组织集合
            Set qingSet = schedules.values().stream()
                    .filter(o -> "qing".equals(o.getString("reporttype"))).collect(Collectors.toSet());
            // This is the number of org batches that one qing schedule produces. For example, 25
            // orgs with a batch size of 10 give 3 batches. Lists.partition throws for a size below
            // 1, and that error ends at the outer catch.
            int qing_count = 0;
            List<Long> subOrgIds = new ArrayList<>(0);
            // The org list is resolved only when at least one qing schedule exists, and it is
            // shared by all qing schedules.
            if (qingSet.size() > 0) {
                subOrgIds = getQingSnapScheduleOrgsList(version);
                List<List<Long>> subOrgBatchList = Lists.partition(subOrgIds, orgBatchSize);
                qing_count = subOrgBatchList.size();
            }
            // 普通快照调度执行组织集合
            Set commonSet = schedules.values().stream()
                    .filter(o -> "common".equals(o.getString("reporttype"))).collect(Collectors.toSet());
            int common_count = 0;
            List<Long> secOrgIds = new ArrayList<>(0);
            if (commonSet.size() > 0) {
                secOrgIds = getCommonSnapScheduleOrgsList(version);
                List<List<Long>> secOrgBatchList = Lists.partition(secOrgIds, orgBatchSize);
                common_count = secOrgBatchList.size();
            }
            logger.info("报表调度一批次的组织数量 ：" + orgBatchSize);
            // For a normal run the total adds each type's batch count once, whatever the number of
            // schedules of that type.
            int count = qing_count + common_count;
            Map<Date, String> hisVersionMap = new HashMap<>(16);
            if (ishistory) {
                // The largest cycle among the loaded schedules sets the lookback window, and it is
                // 0 when no schedule is loaded. The window runs from the date getLastDay gives for
                // that cycle up to, but not including, today.
                int maxCycle = schedules.values().stream().mapToInt((s) -> (s.getInt("cycle"))).max().orElse(0);
                Date queryDate = DateUtils.getCurrentDate();
                Date minDate = DateUtils.getLastDay(queryDate, maxCycle);
                QFilter historyFilter = new QFilter("orgview.id", "=", version.getDynamicObject("orgview").getLong("id"));
                historyFilter.and("versionstate", "=", "active");
                historyFilter.and("querydate", ">=", minDate);
                historyFilter.and("querydate", "<", queryDate);
                // Only active versions of the same org view that are not flagged isupdate can be
                // refreshed as history.
                historyFilter.and("isupdate","=",Boolean.FALSE);
                DynamicObject[] historyVersions = TmcDataServiceHelper.load("tda_decisanlsversion","id,number,orgview,org,versionstate,begintime,endtime,querydate",historyFilter.toArray());
                if (EmptyUtil.isNoEmpty(historyVersions)) {
                    for (DynamicObject historyVersion : historyVersions) {
                        // The map is keyed by query date, so when two versions share a date the
                        // one loaded later wins. Later lookups use exact Date equality with dates
                        // from getLastDay.
                        hisVersionMap.put(historyVersion.getDate("querydate"),historyVersion.getString("number"));
                    }
                }
                // In history mode the total is replaced by a per-schedule, per-date count that
                // matches the messages runSnapSchedule sends.
                count = recalccount(schedules, qing_count, common_count, hisVersionMap, queryDate);
            }
            // 填充 版本 总执行次数，作为执行进度条总数
            logger.info(batch + "版本需要分批调度次数 ：" + count);
            // The total is stored before any message is published, so it is already in place for
            // the progress bar when processing starts.
            updateTotalExecuteCount(batch, count);
            // 通过调度执行MQ消息执行调度事务，每个调度有多个任务，每个任务都有执行组织集合，分多批，见下面 runSnapSchedule
            Long orgViewId = version.getDynamicObject("orgview").getLong("id");
            // Each schedule publishes its own messages. A type whose org list is empty publishes
            // nothing for its schedules.
            for (DynamicObject schedule : schedules.values()) {
                logger.info("开始执行快照调度服务，调度报表类型 ： " + schedule.getString("reporttype"));
                if ("qing".equals(schedule.getString("reporttype"))) {
                    if (EmptyUtil.isNoEmpty(subOrgIds)) {
                        runSnapSchedule(orgViewId, subOrgIds, schedule, batch, orgBatchSize,ishistory,hisVersionMap);
                    }
                }
                else {
                    if (EmptyUtil.isNoEmpty(secOrgIds)) {
                        runSnapSchedule(orgViewId, secOrgIds, schedule, batch, orgBatchSize,ishistory,hisVersionMap);
                    }
                }
            }
        } catch (Exception e) {
            // Failures, including the KDBizException from runSnapSchedule, stop the remaining
            // schedules and are logged, not rethrown.
            logger.info("快照调度服务失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * qingcount and commoncount are the number of org batches for one schedule of each type.
     */
    private int recalccount(Map<Object, DynamicObject> schedules,int qingcount,int commoncount,Map<Date, String> historyVersions,Date queryDate){
        // For each schedule and each k from 1 to its cycle, a history version dated
        // getLastDay(queryDate, k) adds that type's batch count. For example, a qing schedule with
        // cycle 3, versions found for k=1 and k=3, and qingcount 2 gives 4.
        int count = 0;
        for (DynamicObject schedule : schedules.values()) {
            int cycle = schedule.getInt("cycle");
            for (int i = 1; i <= cycle; i++) {
                Date newLastDate = DateUtils.getLastDay(queryDate,i);
                if (EmptyUtil.isNoEmpty(historyVersions.get(newLastDate))){
                    if ("qing".equals(schedule.getString("reporttype"))) {
                        count = count + qingcount;
                    }else {
                        count = count + commoncount;
                    }
                }
            }
        }
        return count;
    }

    /**
     * @Description 获取轻快照调度要执行的组织数据
     */
    private List<Long> getQingSnapScheduleOrgsList(DynamicObject version) {
        // The root org is always the first entry. Duplicates between levels are not removed.
        Long orgViewId = version.getDynamicObject("orgview").getLong("id");
        String orgViewNumber = version.getDynamicObject("orgview").getString("number");
        Long rootOrgId = version.getDynamicObject("org").getLong("id");
        List<Long> subOrgIds = new ArrayList<>();
        subOrgIds.add(rootOrgId);
        int orgLevel = getOrgSnapLevel();
        if (orgLevel == 0) {
            // Level 0 replaces the list with all subordinates of the root under this org view.
            subOrgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, subOrgIds, true, false);
            logger.info("获取全部组织数量 ： " + subOrgIds.size());
        } else {
            // Otherwise the orgs of levels 2 through orgLevel are appended. With orgLevel 1 the
            // list holds only the root.
            for (int index = 2; index <= orgLevel; index++) {
                List<Long> levelOrgs = OrgUnitServiceHelper.getOrgByLevel(orgViewNumber, index, false, false);
                logger.info("获取第" + index + "级次，组织数量 ： " + levelOrgs.size());
                subOrgIds.addAll(levelOrgs);
            }
        }
        String batch = version.getString("number");
        logger.info(batch + ":跑轻分析报表调度，组织数量 ： " + subOrgIds.size());
        return subOrgIds;
    }

    /**
     * @Description 获取普通快照调度要执行的组织数据
     */
    private List<Long> getCommonSnapScheduleOrgsList(DynamicObject version) {
        Long orgViewId = version.getDynamicObject("orgview").getLong("id");
        Long rootOrgId = version.getDynamicObject("org").getLong("id");
        // Common schedules run on the second-level orgs under the root org.
        List<Long> secOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, rootOrgId, false);
        if (EmptyUtil.isEmpty(secOrgIds)) {
            // When there are no second-level orgs, the root alone is used so that common schedules
            // still run once. The list is only partitioned, so its immutability does not matter.
            secOrgIds = Collections.singletonList(rootOrgId);
        }
        String batch = version.getString("number");
        logger.info(batch + ":跑普通报表调度，组织数量 ： " + secOrgIds.size());
        return secOrgIds;
    }

    /**
     * @Description 通过调度执行MQ消息执行调度任务
     */
    private void runSnapSchedule(Long orgViewId, List<Long> orgIds, DynamicObject schedule, String batch, int orgBatchSize,boolean ishistory,Map<Date, String> hisVersionMap) {
        // The batches are views over orgIds in order, and only the last batch may be smaller than
        // orgBatchSize.
        List<List<Long>> orgBatchList = Lists.partition(orgIds, orgBatchSize);
        for (int index = 0; index < orgBatchList.size(); index++) {
            try {
                List<Long> orgList = orgBatchList.get(index);
                logger.info("执行第" + index + "组数据，组织id有" + JSON.toJSONString(orgList));
                Date queryDate = DateUtils.getCurrentDate();
                if (!ishistory) {
                    // A normal run writes into the current version and passes the same number for
                    // status updates.
                    snapSchedule(orgViewId, orgList, schedule, batch, queryDate, index,batch,ishistory);
                }else {
                    int cycle = schedule.getInt("cycle");
                    for (int k = 1; k <= cycle; k++) {
                        Date newQueryDate = DateUtils.getLastDay(queryDate, k);
                        // In history mode the snapshot goes into the matched older version under
                        // its own query date. The status batch stays the current version, so
                        // progress is counted there.
                        String historyBatch = hisVersionMap.get(newQueryDate);
                        if (EmptyUtil.isNoEmpty(historyBatch)) {
                            // Old snapshot rows for that history version and these forms are
                            // removed once, before the first batch's message is sent. The delete
                            // is by version number and form, not by org, so later batches must
                            // not repeat it over rows that earlier batches have already made.
                            if (index == 0) {
                                deleteHistoryDataSet(historyBatch,schedule);
                            }
                            snapSchedule(orgViewId, orgList, schedule, historyBatch, newQueryDate, index,batch,ishistory);
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(index + "组线程池执行异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
                // Rethrowing stops the remaining batches of this schedule. The exception is then
                // caught in schedule.
                throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            logger.info(index + "组数据执行完成，该组有" + orgBatchList.size() + " 个任务");
        }
    }

    private void deleteHistoryDataSet(String historyBatch,DynamicObject schedule) {
        // The schedule's snapschedule entries hold the ids of form snapshot schedules, and from
        // these the report forms to clear are found.
        DynamicObjectCollection scheduleJobs = schedule.getDynamicObjectCollection("snapschedule");
        Set<Long> formIdSet = new HashSet<>(16);
        for (DynamicObject scheduleJob : scheduleJobs) {
            formIdSet.add(scheduleJob.getLong("fbasedataid_id"));
        }
        QFilter fi = new QFilter("id", "in", formIdSet);
        fi.and(new QFilter("enable", "=", true));
        // Only enabled form schedules count, and only their reportform ids are used for the
        // delete.
        Map<Object, DynamicObject> snapSchedules = TmcDataServiceHelper.loadFromCache("fcs_snapschedule","reportform",fi.toArray());
        QFilter deleteFilter = new QFilter("number", "=", historyBatch);
        deleteFilter.and("formid", "in", snapSchedules.values().stream().map(r -> r.getDynamicObject("reportform").getString("id")).collect(Collectors.toSet()));
        // The snapshot rows removed are those whose number equals the history version and whose
        // formid is one of those report forms.
        DeleteServiceHelper.delete("fcs_datasnap", deleteFilter.toArray());
    }

    private void updateTotalExecuteCount(String batch, int count) {
        String sSQL = "Update T_Tda_DecisAnlsVersion Set FTotalExecCount = ? Where Fnumber = ?";
        // The total is written by direct SQL keyed on the version number.
        TmcDataServiceHelper.execute(DBRouteConst.TMC, sSQL, new Object[]{count, batch});
    }

    /**
     * @Description 获取组织分批数
     */
    private int getOrgBatchSize() {
        // The value becomes the partition size, so it must be at least 1.
        int orgBatchCount = (int) SysParamHelper.getSysParamValue("orgbatchcount", Integer.class);
        logger.info("组织分批数：" + orgBatchCount);
        return orgBatchCount;
    }

    /**
     * @Description 生成快照
     */
    private void snapSchedule(Long orgViewId, List<Long> orgList, DynamicObject schedule, String batch, Date queryDate, int index,String updateStatusBatch,boolean ishistory) {
        // The schedule is sent by primary key only. The date, both batch numbers and the history
        // flag travel with the org batch, so the consumer can place the snapshot.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("type", "dataSnap");
        paramMap.put("orgViewId", orgViewId);
        paramMap.put("orgList", orgList);
        paramMap.put("schedule", schedule.getPkValue());
        paramMap.put("batch", batch);
        paramMap.put("index", index);
        paramMap.put("queryDate",queryDate);
        paramMap.put("updateStatusBatch",updateStatusBatch);
        paramMap.put("ishistory",ishistory);
        // A publisher is created per message and closed in finally. A publish failure is only
        // logged, so the remaining batches are still sent.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc","tda.snapschedule");
        try {
            logger.info("------snapSchedule MQ Message Send------");
            pub.publish(paramMap);
        }catch (Exception e){
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.info("------snapSchedule MQ Message Send Err------");
        }
        finally {
            pub.close();
        }
    }

    /**
     * @Description 获取需要生成快照的组织级次数
     */
    private int getOrgSnapLevel() {
        // 0 means every subordinate org, and any other value is the deepest org level to include.
        int orgLevel = (int) SysParamHelper.getSysParamValue("snaplevel", Integer.class);
        logger.info("组织级次数：" + orgLevel);
        return orgLevel;
    }
}
