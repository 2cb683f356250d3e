/*
 * Rebuilds the stored interest rows for a batch of loans and then reports the batch as finished.
 * onMessage first reads the audited interest bills of all the message's loans in one query and
 * groups their non-zero-rate entries by loan id. It then handles one loan at a time:
 * getIntBillInfo asks a remote interest service for the calculated periods, and the loan's bill
 * entries are appended to them. tranToDynamicObject turns every row map into a new
 * tda_loanbillintinfo object in one shared list. Both sources fill maps with the same keys, told
 * apart by "type". After the loop the old rows are deleted, the list is saved and the message is
 * acked.
 */
package kd.tmc.tda.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.BatchTaskStatusSynHelper;

/**
 * 利息计算队列消费
 *
 */
public class FinCostScheduleConsumer implements MessageConsumer {

    private final static Log logger = LogFactory.getLog(FinCostScheduleConsumer.class);

    //利息计算，并全量保存利息数据
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        long begintime = System.currentTimeMillis();
        // Kept apart from begintime, which only times the batch for the log. This value is passed
        // to BatchTaskStatusSynHelper.singleBatchFinish after the ack.
        Date thisBatchBeginTime = DateUtils.getCurrentTime();
        logger.info("FinCostScheduleConsumer : "+ JSON.toJSONString(message));
        // The message must be a list of maps. Each entry is read for loanbillid (Long), begindate
        // and enddate (Date), clearflag (Boolean) and tasknum (String), and a value of another
        // type fails on its cast.
        List<Map<String,Object>> loanBillList = (List<Map<String,Object>>)message;

        // Duplicate loan ids collapse here. The set drives the bill query and later the delete
        // filter, after failed loans have been removed from it.
        Set<Long> loanBillIds = loanBillList.stream().map(m -> (Long)m.get("loanbillid")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("sourcebillid", "in", loanBillIds);
        // Only audited interest bills count; bills in any other status are ignored.
        qfilter.and("billstatus","=",BillStatusEnum.AUDIT.getValue());
        //取已审核利息单自身的利息明细
        DataSet loanInt = QueryServiceHelper.queryDataSet("FinCostScheduleConsumer.getIntBillInfo","cfm_interestbill","id,sourcebillid,entrys.inststartdate begindate,entrys.instenddate enddate,entrys.instprincipalamt principle,entrys.rate rate,"
                +"entrys.instdays instdays,entrys.ratetrandays ratetrandays,entrys.instamt instamt,entrys.instctg instctg",qfilter.toArray(),null);
        List<Map<String,Object>> loanIntList = new ArrayList<>(10);
        // Each row is one entry of a bill, since entry fields are selected. Entries with a null or
        // zero rate are dropped.
        for (Row row : loanInt) {
            if(row.getBigDecimal("rate") == null || row.getBigDecimal("rate").compareTo(BigDecimal.ZERO)==0){
                continue;
            }
            Map<String,Object> tempMap = new HashMap<>(16);
            tempMap.put("loanbillid",row.getLong("sourcebillid"));
            tempMap.put("intstartdate",row.getDate("begindate"));
            tempMap.put("intenddate",row.getDate("enddate"));
            tempMap.put("instdays",row.getInteger("instdays"));
            tempMap.put("intprinciple",row.getBigDecimal("principle"));
            tempMap.put("intrate",row.getBigDecimal("rate"));
            tempMap.put("ratetrandays",row.getInteger("ratetrandays"));
            tempMap.put("intamount",row.getBigDecimal("instamt"));
            tempMap.put("inttype",row.getString("instctg"));
            tempMap.put("type","intbill");//标记为利息单数据
            loanIntList.add(tempMap);
        }
        // The DataSet is closed once read; its data lives on only in loanIntList.
        loanInt.close();
        // Loans with no usable bill entries get no key here, so the lookup below returns null and
        // the isNoEmpty check skips the merge.
        Map<Long, List<Map<String, Object>>> groupLoanInt = loanIntList.stream().collect(Collectors.groupingBy(l -> (Long)l.get("loanbillid")));

        List<DynamicObject> newIntInfos = new ArrayList<>(10);
        for (Map<String,Object> loanInfo:loanBillList) {
            long starttime = System.currentTimeMillis();
            Long loanbillid = (Long) loanInfo.get("loanbillid");
            Date startintdate = (Date) loanInfo.get("begindate");
            Date expiredate = (Date) loanInfo.get("enddate");
            // clearflag is copied unchanged onto every row of this loan, null included.
            Boolean clearflag = (Boolean) loanInfo.get("clearflag");
            // A failing loan is logged and skipped so the rest of the batch still runs. Rows for
            // that loan are not rebuilt, and its stored rows are kept.
            try{
                List<Map<String,Object>> intBillInfos = getIntBillInfo(loanbillid,startintdate, expiredate);
                //合并利息单的利息数据
                List<Map<String, Object>> tempIntList = groupLoanInt.get(loanbillid);
                if(EmptyUtil.isNoEmpty(tempIntList)){
                    // Bill entries are appended after the service rows, so both sets are stored
                    // side by side rather than one replacing the other.
                    intBillInfos.addAll(tempIntList);
                }
                if(EmptyUtil.isNoEmpty(intBillInfos)){
                    tranToDynamicObject(newIntInfos, intBillInfos,clearflag);
                }
            }catch (Exception e){
                logger.info(e.getMessage(),e);
                logger.info(loanbillid+"处理利息计算错误"+e.getMessage());
                loanBillIds.remove(loanbillid);
            }
            logger.info(loanbillid+"利息计算耗时："+(System.currentTimeMillis()-starttime));
        }
        //利息数据落库-- 全量更新
        if(EmptyUtil.isNoEmpty(newIntInfos)){
            //先删除原来的数据
            QFilter deleteFilter = new QFilter("loanbillid", "in", loanBillIds);
            // The delete covers every loan id in the message but the loans that failed, including
            // loans that produced no rows. The save then writes the whole new set, so stored rows
            // are replaced rather than merged.
            DeleteServiceHelper.delete("tda_loanbillintinfo",deleteFilter.toArray());
            // Delete and save run only when some loan in the batch built at least one row. If none
            // did, the stored rows of every loan in the message stay as they were. Neither call
            // sits in a try, so a failure here propagates before the ack below.
            SaveServiceHelper.save(newIntInfos.toArray(new DynamicObject[0]));
        }
        logger.info("单批调度任务耗时："+(System.currentTimeMillis()-begintime));
        try {
            acker.ack(messageId);
            String taskNum = "";
            if(EmptyUtil.isNoEmpty(loanBillList)){
                // The task number is read from the first entry only.
                taskNum = (String)loanBillList.get(0).get("tasknum");
                BatchTaskStatusSynHelper.singleBatchFinish(taskNum,thisBatchBeginTime);
            }
        }
        catch (Exception e) {
            // A failure in the ack or in the status sync is only logged and goes no further.
            logger.error(e);
        }
    }

    /**
     * Makes one new tda_loanbillintinfo object per row map, copying the fields under the same key
     * names, and appends it to the caller's list; nothing is saved here. Every row gets the loan's
     * clearflag as isclear, and its create and modify dates are set to the current time.
     */
    private void tranToDynamicObject(List<DynamicObject> newIntInfos, List<Map<String, Object>> intBillInfos,Boolean clearflag) {
        for (Map<String, Object> intBillInfo:intBillInfos) {
            DynamicObject tdaIntInfo = BusinessDataServiceHelper.newDynamicObject("tda_loanbillintinfo");
            tdaIntInfo.set("loanbillid",intBillInfo.get("loanbillid"));
            tdaIntInfo.set("intstartdate",intBillInfo.get("intstartdate"));
            tdaIntInfo.set("intenddate",intBillInfo.get("intenddate"));
            tdaIntInfo.set("instdays",intBillInfo.get("instdays"));
            tdaIntInfo.set("intprinciple",intBillInfo.get("intprinciple"));
            tdaIntInfo.set("intrate",intBillInfo.get("intrate"));
            tdaIntInfo.set("ratetrandays",intBillInfo.get("ratetrandays"));
            tdaIntInfo.set("intamount",intBillInfo.get("intamount"));
            tdaIntInfo.set("type",intBillInfo.get("type"));//数据类型
            tdaIntInfo.set("inttype",intBillInfo.get("inttype"));//利息类型
            tdaIntInfo.set("isclear",clearflag);
            tdaIntInfo.set("createdate", DateUtils.getCurrentTime());
            tdaIntInfo.set("modifydate", DateUtils.getCurrentTime());
            newIntInfos.add(tdaIntInfo);
        }
    }

    /**
     * 根据借款单ID和起止日期 获取利息详情
     */
    public static List<Map<String,Object>> getIntBillInfo(Long loanBillId, Date startDate, Date endDate){
        // Returns rows for one loan in the same map shape the caller builds from bills, marked
        // with type mservice. The list is empty when the service returns null or no usable
        // details.
        List<Map<String,Object>> intBillInfos = new ArrayList<>(10);
        // The calculation never ends before the current date as DateUtils gives it. An end date
        // already past is replaced by that date, while a later end date is kept, so a loan that
        // ended ten days ago is calculated up to today.
        Date realCalEndDate = endDate.compareTo(DateUtils.getCurrentDate())>=0?endDate:DateUtils.getCurrentDate();
        // Calls callLoanInt of intCalcService in the CFM app with the loan id, the start date and
        // the adjusted end date.
        Object calResult = DispatchServiceHelper.invokeBizService(TmcAppEnum.TMC.getValue(), TmcAppEnum.CFM.getValue(),
                "intCalcService", "callLoanInt", new Object[]{loanBillId,startDate, realCalEndDate});
        if(calResult == null){
            return intBillInfos;
        }
        // The result comes in two shapes: a Map carrying a details list of IntBillDetailInfo, or
        // any other object, which is converted in the else branch.
        if(calResult instanceof Map){
            logger.info("getIntBillInfo微服务结果Map");
            Map<String, Object> result = (Map<String, Object>)calResult;
            List<IntBillDetailInfo> detail = (List<IntBillDetailInfo>) result.get("details");
            if(EmptyUtil.isNoEmpty(detail)){
                for (IntBillDetailInfo intBillDetailInfo:detail) {
                    // Periods with a null or zero rate or principal are skipped.
                    if(intBillDetailInfo.getRate() == null || intBillDetailInfo.getRate().compareTo(BigDecimal.ZERO)==0 || intBillDetailInfo.getPrinciple() == null || intBillDetailInfo.getPrinciple().compareTo(BigDecimal.ZERO)==0){
                        continue;
                    }
                    Map<String,Object> tempMap = new HashMap<>(16);
                    tempMap.put("loanbillid",loanBillId);
                    tempMap.put("intstartdate",intBillDetailInfo.getBeginDate());
                    tempMap.put("intenddate",intBillDetailInfo.getEndDate());
                    tempMap.put("instdays",intBillDetailInfo.getDays());
                    tempMap.put("intprinciple",intBillDetailInfo.getPrinciple());
                    tempMap.put("intrate",intBillDetailInfo.getRate());
                    tempMap.put("ratetrandays",intBillDetailInfo.getBasisDay());
                    tempMap.put("intamount",intBillDetailInfo.getAmount());
                    // A null interest type throws here; onMessage catches the exception and skips
                    // the whole loan.
                    tempMap.put("inttype",intBillDetailInfo.getIntType().getValue());
                    tempMap.put("type","mservice");//标记为微服务计算结果的数据
                    intBillInfos.add(tempMap);
                }
            }
        }else{
            logger.info("getIntBillInfo微服务结果IntBillInfo");
            // Serializing to JSON and parsing it back maps the returned object onto IntBillExtInfo
            // by field name.
            IntBillExtInfo result = JSON.parseObject(JSON.toJSONString(calResult), IntBillExtInfo.class);
            List<IntBillDetailExtInfo> detail = result.getExtDetails();
            if(EmptyUtil.isNoEmpty(detail)){
                for (IntBillDetailExtInfo intBillDetailInfo:detail) {
                    // Same filter as the Map branch, but applied to the total rate.
                    if(intBillDetailInfo.getTotalRate() == null || intBillDetailInfo.getTotalRate().compareTo(BigDecimal.ZERO)==0 || intBillDetailInfo.getPrinciple() == null || intBillDetailInfo.getPrinciple().compareTo(BigDecimal.ZERO)==0){
                        continue;
                    }
                    Map<String,Object> tempMap = new HashMap<>(16);
                    tempMap.put("loanbillid",loanBillId);
                    tempMap.put("intstartdate",intBillDetailInfo.getBeginDate());
                    tempMap.put("intenddate",intBillDetailInfo.getEndDate());
                    tempMap.put("instdays",intBillDetailInfo.getDays());
                    tempMap.put("intprinciple",intBillDetailInfo.getPrinciple());
                    // This branch stores the total rate and total interest, where the Map branch
                    // stores rate and amount.
                    tempMap.put("intrate",intBillDetailInfo.getTotalRate());
                    tempMap.put("ratetrandays",intBillDetailInfo.getBasisDay());
                    tempMap.put("intamount",intBillDetailInfo.getTotalInt());
                    tempMap.put("inttype",intBillDetailInfo.getIntType().getValue());
                    tempMap.put("type","mservice");//标记为微服务计算结果的数据
                    intBillInfos.add(tempMap);
                }

            }
        }
        return intBillInfos;
    }
}
