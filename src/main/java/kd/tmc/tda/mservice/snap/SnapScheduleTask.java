/*
 * Takes one schedule snapshot for one org of a version. It collects the form schedule ids from the
 * schedule's entries, loads the enabled ones, and builds filters for org view, org and query date.
 * It passes these to SnapScheduleService and then stamps the version's modify time. The shared
 * CountDownLatch is counted down in finally, so a waiting thread is released even when the run
 * throws.
 */
package kd.tmc.tda.mservice.snap;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.snap.SnapScheduleService;

/**
 * @Description: 快照调度任务类
 */
public class SnapScheduleTask implements Runnable {

    private Long orgId;
    private String batch;
    private DynamicObject schedule;
    private CountDownLatch latch;
    private Long orgViewId;
    private Date queryDate;
    private static final Log logger = LogFactory.getLog(SnapScheduleTask.class);

    /**
     * orgId and queryDate may be empty, in which case getFilter takes them from the version. The
     * latch is meant to be shared by the tasks a caller waits on.
     */
    public SnapScheduleTask (DynamicObject schedule,Long orgViewId, Long orgId, String batch, Date queryDate,CountDownLatch latch){
        this.schedule = schedule;
        this.orgViewId = orgViewId;
        this.orgId = orgId;
        this.batch = batch;
        this.latch = latch;
        this.queryDate = queryDate;
    }

    @Override
    public void run() {
        try {
            // With a null schedule the set stays empty, and the run only updates the modify time.
            Set idSet = new HashSet();
            if (EmptyUtil.isNoEmpty(schedule)){
                logger.info(batch + "线程任务开始执行，报表类型：" + schedule.getString("reporttype"));
                DynamicObjectCollection scheduleJobs = schedule.getDynamicObjectCollection("snapschedule");
                for (DynamicObject scheduleJob : scheduleJobs){
                    idSet.add(scheduleJob.getLong("fbasedataid_id"));
                }
            }
            logger.info(String.format("快照版本%s报表调度任务数量：%d,报表类型：%s",batch,idSet.size(),
                    EmptyUtil.isNoEmpty(schedule) ? schedule.getString("reporttype") : null));
            if (idSet.size() > 0){
                QFilter fi = new QFilter("id","in",idSet);
                fi.and(new QFilter("enable",
                        "=", true));
                // Disabled form schedules are dropped here, so the real task count can be lower
                // than the entry count logged above.
                Map<Object, DynamicObject> snapSchedules = TmcDataServiceHelper.loadFromCache("fcs_snapschedule",
                        "reportform,queryitem,queryparam,queryplugin", fi.toArray());
                logger.info(String.format("快照版本%s报表调度实际任务数量：%d,报表类型：%s", batch, snapSchedules.size(), schedule.getString("reporttype")));
                if (snapSchedules.size() > 0){
                    QFilter[] filters = getFilter(orgId, batch,queryDate);
                    new SnapScheduleService().schedule(snapSchedules.values().stream().collect(Collectors.toList()),
                            filters, batch);
                }
            }
            // The modify time is written even when no form schedule ran.
            String sSQL = "Update T_Tda_DecisAnlsVersion Set FModifyTime = ? Where Fnumber = ?";
            TmcDataServiceHelper.execute(DBRouteConst.TMC,sSQL,new Object[]{new Date(),batch});
        } finally {
            // The countdown happens on every path, including exceptions from the service call or
            // the SQL.
            latch.countDown();
        }
    }

    private QFilter[] getFilter(Long orgId,String batch, Date queryDate) {
        QFilter fi = new QFilter("number", "=", batch);
        // The version is loaded by number to supply the org view and default values.
        DynamicObject filterSet = TmcDataServiceHelper.loadSingleFromCache("tda_decisanlsversion", "org,orgview,querydate", fi.toArray());
        Object orgView = filterSet.getDynamicObject("orgview");
        // An empty org id falls back to the version's root org.
        if (EmptyUtil.isEmpty(orgId)){
            orgId = filterSet.getDynamicObject("org").getLong("id");
        }
        // A null date falls back to the version's own query date.
        if (queryDate == null){
            queryDate = filterSet.getDate("querydate");
        }
        QFilter orgView_Filter = new QFilter("orgview", "=", orgView);
        DynamicObject org = null;
        if (EmptyUtil.isNoEmpty(orgId)){
            org = TmcDataServiceHelper.loadSingleFromCache(orgId,"bos_org");
        }

        // The org filter compares against the loaded org object, which stays null when no org id
        // is available.
        QFilter org_Filter = new QFilter("org", "=", org);
        QFilter queryDate_Filter = new QFilter("querydate", "=", queryDate);
        return new QFilter[]{orgView_Filter,org_Filter,queryDate_Filter};
      }
}
