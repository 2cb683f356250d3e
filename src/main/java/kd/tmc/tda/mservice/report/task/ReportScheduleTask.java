/*
 * Runs the snapshot-setting "schedule" operation as a scheduled job. It first refuses to start
 * while a snapshot version is still loading and was touched within the last hour. It then loads
 * the enabled settings whose history flag matches the job parameters and executes them all as one
 * batch. Any failure during the operation is rethrown as a business exception.
 */
package kd.tmc.tda.mservice.report.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.SnapDataStateEnum;

public class ReportScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ReportScheduleTask.class);
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        logger.info("调度快照设置");
        // This guard must come first, so a rejected run loads no settings and executes no
        // operation.
        valid();
        QFilter filter = new QFilter("enable", "=", "1");
        // Only the key's presence matters, not its value: params {ishistory=false} still selects
        // history settings.
        if (params.containsKey("ishistory")) {
            filter.and("ishistory", "=", Boolean.TRUE);
        } else {
            filter.and("ishistory", "=", Boolean.FALSE);
        }

        Map<Object, DynamicObject> snapSetMap = TmcDataServiceHelper.loadFromCache("tda_decisanlssnapset", filter.toArray());
        logger.info("调度快照设置:" + snapSetMap.size());
        // With no matching settings the job ends quietly and runs no operation.
        if(snapSetMap.size() > 0){
            try {
                OperateOption operate = OperateOption.create();
                if (params.containsKey("ishistory")) {
                    // The raw parameter value is forwarded as a string variable, so the operation
                    // sees the same history mode the filter used.
                    operate.getVariables().put("ishistory", params.get("ishistory").toString());
                }
                OperationResult result = TmcOperateServiceHelper.execOperate("schedule", "tda_decisanlssnapset", snapSetMap.values().toArray(new DynamicObject[0]), operate, true);
                if(result.isSuccess()){
                    logger.info("执行成功条数:" + result.getSuccessPkIds().size());
                }
            }catch (Exception e){
                logger.info("执行调度报错信息:" + e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void valid() {
        QFilter filter = new QFilter("versionstate", "=", SnapDataStateEnum.LOADING.getValue());
        // Only the most recently modified loading version is fetched (ordered by modifytime desc,
        // limit 1), so its modifytime serves as the heartbeat.
        DynamicObject[] latestVersions = TmcDataServiceHelper.load("tda_decisanlsversion", "modifytime", filter.toArray(), "modifytime desc", 1);
        if (EmptyUtil.isNoEmpty(latestVersions)) {
            Date heartBeatDate = latestVersions[0].getDate("modifytime");
            if(EmptyUtil.isNoEmpty(heartBeatDate)) {
                // For example, a heartbeat 45 minutes old gives 45 < 60 and the run is rejected,
                // while 60 minutes or more lets it proceed. A version with a null modifytime never
                // blocks.
                int heartBeat = DateUtils.getDiffMinute(heartBeatDate, new Date());
                if (heartBeat < 60) {
                    String message = String.format(ResManager.loadKDString("正在执行快照调度, 上次执行时间【%1$s】分钟前，不允许执行明细生成。",
                            "ReportScheduleTask_1","tmc-tda-mservice",new Object[0]),heartBeat);
                    throw new KDBizException(message);
                }
            }
        }
    }
}
