/*
 * Runs a list of report-designer plugins against one shared configuration object on a per-tenant
 * thread pool. batchRunDesignSchedule submits one DesignScheduleTask per plugin and waits on its
 * Future before submitting the next. The plugins therefore run one after another, and each sees
 * the configuration as the previous one left it. A CountDownLatch sized to the plugin count is
 * then awaited, and it reaches zero once all tasks finish because each counts down in a finally
 * block.
 */
package kd.tmc.tda.mservice.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.tda.common.helper.SysParamHelper;

public class ReportDesignScheduleService {

    private static final Log logger = LogFactory.getLog(ReportDesignScheduleService.class);

    /**
     *
     * @param pluginlist 插件列表
     * @param paramMap 参数map
     * @param jsonObject 配置对象
     * @return 回写配置信息的json对象
     */
    public JSONObject batchRunDesignSchedule(List<String> pluginlist, Map<String, Object> paramMap, JSONObject jsonObject) {
        // Stays an empty object when the plugin list is empty, since the latch starts at zero and
        // no task runs; otherwise it holds the result of the last task that completed without
        // throwing.
        JSONObject jsonData = new JSONObject();
        CountDownLatch latch = new CountDownLatch(pluginlist.size());
        try {
            // Only logged; the pool sizes come from system parameters.
            int coreThreadCount = Runtime.getRuntime().availableProcessors();
            logger.info("coreThreadCount = " + coreThreadCount + "; 本次执行的插件 ："+ JSON.toJSONString(pluginlist));
            ExecutorService executor = getExecutorService();
            //循环数量执行线程
            for (String plugin : pluginlist) {
                Future future = designSchedule(executor, plugin, paramMap, latch, jsonObject);
                try {
                    // A failing plugin is logged and skipped, leaving jsonData at the previous
                    // result; an interruption while waiting aborts the whole batch as a
                    // KDBizException.
                    jsonData = (JSONObject) future.get();
                } catch (ExecutionException e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            latch.await();
            logger.info("单次请求线程池执行完成， 本次执行的插件 ："+ JSON.toJSONString(pluginlist));
            return jsonData;
        } catch (InterruptedException e) {
            logger.info("单次请求线程池执行异常："+ ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Hands the shared latch and configuration to a new task; the Future yields that same
     * configuration object.
     */
    private Future designSchedule(ExecutorService executor, String plugin, Map<String,Object> paramMap, CountDownLatch latch, JSONObject jsonObject) {
        DesignScheduleTask task = new DesignScheduleTask(plugin, paramMap, latch, jsonObject);
        return executor.submit(task);
    }

    //每个租户一个线程池
    private static final Map<String, ExecutorService> EXECUTOR_MAP = new HashMap<>();

    /**
     * 获取线程池
     *
     * @return {@link ExecutorService}
     */
    private ExecutorService getExecutorService() {
        // Pools are kept per tenant id from the request context, created lazily and never removed
        // here. The lock makes the check and creation atomic, so concurrent requests of one tenant
        // share a single pool.
        synchronized (EXECUTOR_MAP) {
            String tenantId = RequestContext.get().getTenantId();
            ExecutorService executorService = EXECUTOR_MAP.get(tenantId);
            if (executorService == null) {
                executorService = ThreadPools.newCachedExecutorService("ReportDesignScheduleService" + tenantId,
                        getCoreThreadSize(), getMaxThreadSize());
                EXECUTOR_MAP.put(tenantId, executorService);
            }
            return executorService;
        }
    }

    private int getMaxThreadSize() {
        int maxThreadCount = (Integer) SysParamHelper.getSysParamValue("maxthreadcount", Integer.class);
        // A zero or negative parameter falls back to 8 threads.
        if (maxThreadCount <= 0) {
            maxThreadCount = 8;
        }
        logger.info("最大线程数：" + maxThreadCount);
        return maxThreadCount;
    }

    private int getCoreThreadSize() {
        // No fallback here, unlike the maximum size.
        int coreThreadSize = (Integer) SysParamHelper.getSysParamValue( "corethreadcount", Integer.class );
        logger.info("核心线程数：" + coreThreadSize);
        return coreThreadSize;
    }

}
