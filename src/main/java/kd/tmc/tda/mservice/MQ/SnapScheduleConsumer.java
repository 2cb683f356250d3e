/*
 * Runs one batch of a decision-analysis snapshot schedule from a queue message, or drops the
 * message. History messages, and messages with no ishistory value, always run. Other messages run
 * only when isCurrentOldestBatch accepts their batch among the loading versions. A run loads the
 * schedule record and calls batchRunSnapSchedule; success acks, an exception denies, and a batch
 * that is not accepted is discarded.
 */
package kd.tmc.tda.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.SnapDataStateEnum;
import kd.tmc.tda.mservice.snap.DecsAnlsSnapBatchScheduleService;

/**
 * 决策分析快照批调度
 *
 */
public class SnapScheduleConsumer implements MessageConsumer {

    private final static Log logger = LogFactory.getLog(SnapScheduleConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {

        logger.info("SnapScheduleConsumer : " + JSON.toJSONString(message));
        Map<String,Object> param = (Map<String,Object>)message;
        String type = (String)param.get("type");
        String batch = (String)param.get("batch");
        Boolean ishistory = (Boolean)param.get("ishistory");
        // index is used only in log text, but a missing value fails on unboxing before anything
        // runs.
        int index = (Integer)param.get("index");

        if(ishistory == null || ishistory || isCurrentOldestBatch(batch)){
            logger.info("执行第"+index+" :批调度 ： " +JSON.toJSONString(message));
            try {
                Long orgViewId = (Long)param.get("orgViewId");
                List orgList = (List)param.get("orgList");
                String updateStatusBatch = (String)param.get("updateStatusBatch");
                Date queryDate = (Date)param.get("queryDate");
                Long scheduleId = (Long)param.get("schedule");
                DynamicObject schedule = TmcDataServiceHelper.loadSingleFromCache(scheduleId,"tda_decisanlsreportsnap");
                DecsAnlsSnapBatchScheduleService service = new DecsAnlsSnapBatchScheduleService();
                service.batchRunSnapSchedule(orgViewId,orgList,schedule,batch,queryDate,updateStatusBatch);
            }catch (Exception e){
                logger.info("执行第"+index+" :批调度异常 ： " +JSON.toJSONString(message)+"\n "+ ExceptionUtils.getExceptionStackTraceMessage(e));
                // On an exception the stack trace is logged and the message is denied instead of
                // acked.
                acker.deny(messageId);
                return;
            }
            acker.ack(messageId);
        }else{
            //消息的快照调度用的版本不是最新的版本就不执行了
            acker.discard(messageId);
        }
    }

    /**
     * Looks up the version numbered batch, then walks the loading versions that share its org view
     * and query date, oldest created first. It returns true when batch is reached before any
     * version modified less than 60 minutes ago; versions untouched for 60 minutes or more are
     * passed over. Example: with loading versions A, B, C in creation order, A last modified two
     * hours ago and B ten minutes ago, batch B gets true and batch C gets false. A batch that is
     * not among them gets false.
     */
    private boolean isCurrentOldestBatch(String batch) {
        QFilter filter = new QFilter("number","=",batch);
        DynamicObject version = TmcDataServiceHelper.loadSingleFromCache("tda_decisanlsversion","orgview,querydate",filter.toArray());
        //拿到同一个业务快照组织的所有版本
        filter = new QFilter("orgview.id","=",version.getDynamicObject("orgview").getPkValue());
        filter = filter.and(new QFilter("querydate","=",version.getDate("querydate")));
        filter = filter.and(new QFilter("versionstate","=", SnapDataStateEnum.LOADING.getValue()));
        DynamicObject[] versions = TmcDataServiceHelper.load("tda_decisanlsversion","number,id,modifytime",filter.toArray(),"createtime asc");
        for (DynamicObject newVersion:versions) {
            if(batch.equals(newVersion.getString("number"))){
                logger.info("跑当前消息的调度版本 ： "+newVersion);
                return true;
            }else if(DateUtils.getDiffMinute(newVersion.getDate("modifytime"),new Date()) < 60){
                logger.info("最新可调度版本是 ： "+newVersion+", 该版本:"+batch+"消息将丢弃");
                return false;
            }
        }
        return false;
    }
}
