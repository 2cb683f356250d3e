/*
 * Runs snapshot scheduling for one batch of organizations in parallel on a thread pool per tenant,
 * then records the batch's completion on its version record. Each organization becomes a
 * SnapScheduleTask that shares one CountDownLatch, and the caller blocks until the latch reaches
 * zero. The version's finishcount is incremented once per batch call. When it reaches
 * totalexeccount, the version is marked active, and other versions with the same org view, query
 * date and update flag are deleted together with their snapshot data. Pools are cached in a static
 * map and reused across calls for the same tenant.
 */
package kd.tmc.tda.mservice.snap;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SysParamHelper;

public class DecsAnlsSnapBatchScheduleService {
    private static final Log logger = LogFactory.getLog(DecsAnlsSnapBatchScheduleService.class);

    public void batchRunSnapSchedule(Long orgViewId, List<Long> orgIds, DynamicObject schedule, String batch,
                              Date queryDate, String updateStatusBatch) {
        // The latch is sized to the org count and handed to every task, so await returns only
        // after the count reaches zero. An empty list makes await return immediately.
        CountDownLatch latch = new CountDownLatch(orgIds.size());
        try{
            int coreThreadCount = Runtime.getRuntime().availableProcessors();
            logger.info("coreThreadCount = " + coreThreadCount + "batch = " + batch + "; 批次调度的组织 ："+ JSON.toJSONString(orgIds));
            ExecutorService executor = getExecutorService();
            for(Long orgId : orgIds){
                snapSchedule(executor, schedule, orgViewId, orgId, batch, queryDate, latch);
            }
            latch.await();

            logger.info("单批组织线程池执行调度完成，batch = " + batch + "; 批次调度的组织 ："+ JSON.toJSONString(orgIds));
        }catch (InterruptedException e){
            logger.info("单批组织线程池执行异常："+ ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        //更新完成状态
        updateFinishState(updateStatusBatch);
    }

    /**
     * Synchronized on the service instance. Example: finishcount 2 and totalexeccount 3 gives 2+1
     * == 3, so the version becomes active. With finishcount 0 and total 3, it is only saved as 1.
     */
    private synchronized void updateFinishState(String batch) {
        QFilter filter = new QFilter("number", "=", batch);
        DynamicObject version = TmcDataServiceHelper.loadSingle("tda_decisanlsversion", "id,number,querydate,isupdate,orgview,org,versionstate,begintime,endtime,finishcount,totalexeccount", filter.toArray());

        if (version.getInt("finishcount") + 1 == version.getInt("totalexeccount")) {
            version.set("finishcount", version.getInt("totalexeccount"));
            version.set("versionstate", "active");
            version.set("endtime", DateUtils.getCurrentTime());
            SaveServiceHelper.save(new DynamicObject[]{version});
            // Old versions are removed only after the new one has been saved as active.
            deleteOldVersion(version);
            logger.info("结束执行快照调度服务，快照编码 ： " + batch);
        } else {
            version.set("finishcount", version.getInt("finishcount") + 1);
            SaveServiceHelper.save(new DynamicObject[]{version});
        }
    }

    /**
     * 保留最新版本明细快照
     */
    private void deleteOldVersion(DynamicObject version) {
        QFilter filter = new QFilter("number", "!=", version.getString("number"));
        filter.and(new QFilter("orgview.id", "=", version.getDynamicObject("orgview").getPkValue()));
        filter.and(new QFilter("querydate", "=", version.getDate("querydate")));
        filter.and("isupdate", "=", version.getBoolean("isupdate"));
        // The old versions are read before they are deleted so their numbers are still available
        // to remove the matching fcs_datasnap rows.
        Map<Object, DynamicObject> oldVersions = TmcDataServiceHelper.loadFromCache("tda_decisanlsversion", filter.toArray());
        DeleteServiceHelper.delete("tda_decisanlsversion", filter.toArray());
        //删除快照数据
        ThreadPools.executeOnceIncludeRequestContext("deleteDataSnap", () -> {
            QFilter fi = new QFilter("version", "!=", version.getString("number"));
            fi.and(new QFilter("orgview.id", "=", version.getDynamicObject("orgview").getPkValue()));
            fi.and(new QFilter("snapdate", "=", version.getDate("querydate")));
            DeleteServiceHelper.delete("tda_detailsnap", fi.toArray());
            if(EmptyUtil.isNoEmpty(oldVersions)){
                List<String> numbers = oldVersions.values().stream().map(v -> v.getString("number")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("number" , "in" , numbers);
                DeleteServiceHelper.delete("fcs_datasnap", qFilter.toArray());
            }
        });
    }

    private Future snapSchedule(ExecutorService executor, DynamicObject schedule, Long orgViewId,
                                Long orgId, String batch, Date queryDate, CountDownLatch latch){
        SnapScheduleTask task = new SnapScheduleTask(schedule, orgViewId, orgId, batch, queryDate, latch);
        return executor.submit(task);
    }

    /**
     * Shared by all instances and keyed by tenant id. Every read and write happens inside the
     * synchronized block below.
     */
    private static final Map<String, ExecutorService> EXECUTOR_MAP = new HashMap<>();
    private ExecutorService getExecutorService() {
        synchronized (EXECUTOR_MAP) {
            String tenantId = RequestContext.get().getTenantId();
            ExecutorService executorService = EXECUTOR_MAP.get(tenantId);
            if (executorService == null) {
                // Pool sizes are read from the system parameters only when a tenant's pool is
                // first created, so later parameter changes do not resize an existing pool.
                executorService = ThreadPools.newCachedExecutorService("DecsAnlsSnapScheduleService_" + tenantId, getCoreThreadSize(), getMaxThreadSize());
                EXECUTOR_MAP.put(tenantId, executorService);
            }
            return executorService;
        }
    }

    private int getMaxThreadSize() {
        int maxThreadCount = (int)SysParamHelper.getSysParamValue("maxthreadcount", Integer.class);
        // A non-positive setting, for example 0, falls back to a maximum of 8 threads.
        if(maxThreadCount <= 0){
            maxThreadCount = 8;
        }
        logger.info("最大线程数：" + maxThreadCount);
        return maxThreadCount;
    }

    private int getCoreThreadSize() {
        // Unlike the maximum, the core size is used exactly as configured, with no fallback value.
        int coreThreadSize = (int)SysParamHelper.getSysParamValue("corethreadcount", Integer.class);
        logger.info("核心线程数：" + coreThreadSize);
        return coreThreadSize;
    }
}
