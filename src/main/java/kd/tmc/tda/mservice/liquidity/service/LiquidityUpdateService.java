/*
 * Refreshes liquidity bills and their matching synthesis summary rows on a shared pool of four
 * threads, and blocks the caller until every job has finished. The batch status is initialised
 * with one unit per liquidity bill. Each job reports one finished unit through
 * `singleBatchFinish`. A job first runs `getdata` on its liquidity bill, then runs `reload` on the
 * synthesis row if the bill's key matched one.
 */
package kd.tmc.tda.mservice.liquidity.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.BatchTaskStatusSynHelper;

public class LiquidityUpdateService {

    private static final Log logger = LogFactory.getLog(LiquidityUpdateService.class);
    /**
     * The pool is static, so concurrent calls share the same four threads and their jobs queue
     * behind each other.
     */
    private static final ExecutorService EXECUTOR = ThreadPools.newExecutorService("tda_liquidityschedule_threadpool",4);

    public static void batchUpdateData(String taskNum, Date beginTime, Map<Long, String> liquiditys, HashMap<String, Long> reloadIds){
        // The total equals the number of map entries, which matches the one `singleBatchFinish`
        // call each submitted job makes.
        BatchTaskStatusSynHelper.initTaskStatus(taskNum, beginTime, liquiditys.size());
        CountDownLatch latch = new CountDownLatch(liquiditys.size());
        for (Map.Entry<Long, String> liquidity : liquiditys.entrySet()) {
            String key = liquidity.getValue();
            Map<String, Object> tempMap = new HashMap<>(4);
            tempMap.put("liquidity",liquidity.getKey());
            // `reloadIds` is keyed by the same composite string stored as the map value. A bill
            // with no match gets null, and its reload step is skipped.
            tempMap.put("synthesise",reloadIds.get(key));
            tempMap.put("tasknum",taskNum);
            updateLiquidityData(tempMap,latch);
        }
        try {
            // The latch only reaches zero after each job has counted down. If the wait is
            // interrupted, the error is logged and the method returns while jobs may still be
            // running.
            latch.await();
        } catch (InterruptedException e) {
            logger.error(e);
        }
        logger.info("batchUpdateData finish time" + DateUtils.formatString(DateUtils.getCurrentTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    public static void updateLiquidityData(Map<String,Object> map, CountDownLatch latch) {
        Long liquidity = (Long)map.get("liquidity");
        Long synthesise = (Long)map.get("synthesise");
        String tasknum = (String)map.get("tasknum");
        EXECUTOR.submit(() -> {
            try {
                updateLiquidityData(liquidity,synthesise,tasknum);
            }finally {
                // Counting down in `finally` lets `await` return even when a job throws.
                latch.countDown();
            }
        });
    }

    /**
     * Each step has its own try block, so a failed `getdata` does not stop the reload, and neither
     * failure stops the finish report.
     */
    public static void updateLiquidityData(Long liquidity, Long synthesise, String tasknum) {
        long begintime = System.currentTimeMillis();
        Date thisBatchBeginTime = DateUtils.getCurrentTime();
        try{
            logger.info("执行getdate的流动性数据id:"+ liquidity);
            TmcOperateServiceHelper.execOperate("getdata", "tda_liquiditybill", new Object[]{liquidity},OperateOption.create());
            logger.error("执行getData耗时：" +(System.currentTimeMillis() - begintime) + "  id  :  "+liquidity);
        }catch (Exception e){
            logger.error("获取流动性数据错误：" +e.getMessage());
        }
        long reloadbegintime = System.currentTimeMillis();
        // A null or empty synthesis id means no synthesis row matched this bill, so only the
        // liquidity data is refreshed.
        if(!EmptyUtil.isEmpty(synthesise)){
            try{
                logger.info("执行reload的综合分析数据id:"+ synthesise);
                TmcOperateServiceHelper.execOperate("reload", "tda_synthesissumdata", new Object[]{synthesise},OperateOption.create());
                logger.error("执行reload耗时：" +(System.currentTimeMillis() - reloadbegintime)+ "  id  :  "+synthesise);
            }catch (Exception e){
                logger.error("获取综合分析数据错误：" +e.getMessage());
            }
        }
        try {
            BatchTaskStatusSynHelper.singleBatchFinish(tasknum,thisBatchBeginTime);
        } catch (Exception e) {
            logger.error(e);
        }
    }

}
