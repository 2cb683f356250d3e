/*
 * Takes a message map holding a version string and a history flag, runs
 * DecsAnlsSnapScheduleService.schedule with them, and acks only after that call returns.
 */
package kd.tmc.tda.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.tmc.tda.mservice.snap.DecsAnlsSnapScheduleService;

public class ScheduleConsumer implements MessageConsumer {

    private final static Log logger = LogFactory.getLog(ScheduleConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {

        logger.info("ScheduleConsumer : "+ JSON.toJSONString(message));

        Map<String,Object> param = (Map<String,Object>)message;

        String version = (String)param.get("version");
        // A missing ishistory fails on unboxing. Any exception here or in schedule leaves the
        // message unacked.
        boolean ishistory = (Boolean)param.get("ishistory");

        DecsAnlsSnapScheduleService service = new DecsAnlsSnapScheduleService();
        service.schedule(version,ishistory);
        acker.ack(messageId);
    }

}
