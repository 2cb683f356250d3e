package kd.tmc.tda.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Keeps the status of a run of batches in tda_batchtaskstatus: number (the task number), begintime,
 * batchcount, finishcount, status (running or finished) and endtime.
 */
public class BatchTaskStatusSynHelper {

    private static final String ENTITY = "tda_batchtaskstatus";

    /** Batches finish on other threads, so a count is read and written under this lock. */
    private static final Object LOCK = new Object();

    /**
     * Saves the status record of a run; a run of no batches is finished at once.
     */
    public static void initTaskStatus(String taskNum, Date beginTime, int batchCount) {
        DynamicObject status = TmcDataServiceHelper.newDynamicObject(ENTITY);
        status.set("number", taskNum);
        status.set("begintime", beginTime);
        status.set("batchcount", batchCount);
        status.set("finishcount", 0);
        status.set("status", "running");
        synchronized (LOCK) {
            finishIfDone(status);
            TmcDataServiceHelper.save(new DynamicObject[]{status});
        }
    }

    /**
     * Counts one finished batch of the run, and marks the run finished when all have finished.
     */
    public static void singleBatchFinish(String taskNum, Date batchBeginTime) {
        synchronized (LOCK) {
            DynamicObject status = TmcDataServiceHelper.loadSingle(ENTITY, "id,batchcount,finishcount,status",
                    new QFilter("number", "=", taskNum).toArray());
            if (status == null) {
                return;
            }
            status.set("finishcount", status.getInt("finishcount") + 1);
            finishIfDone(status);
            TmcDataServiceHelper.save(new DynamicObject[]{status});
        }
    }

    private static void finishIfDone(DynamicObject status) {
        if (status.getInt("finishcount") >= status.getInt("batchcount")) {
            status.set("status", "finished");
            status.set("endtime", DateUtils.getCurrentTime());
        }
    }
}
