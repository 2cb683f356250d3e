/*
 * Picks the liquidity bills of the three months before today and pairs each one with a synthesis
 * summary row, then hands both to `LiquidityUpdateService`. Each bill is keyed by the
 * concatenation of orgview id, org id, account year and period. The synthesis rows are looked up
 * by a date derived from each period. Each row's bizdate is moved back one month to rebuild the
 * same key, which lets the two maps join. The task stops early with no status record when no bills
 * match.
 */
package kd.tmc.tda.mservice.liquidity.task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.mservice.liquidity.service.LiquidityUpdateService;

public class LiquidityScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(LiquidityScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date beginTime = DateUtils.getCurrentTime();
        String taskNum = "LSupdate-" + DateUtils.formatString(beginTime, "yyyy-MM-dd HH:mm:ss");
        Date today = DateUtils.getCurrentDate();
        // Only the year and month of these three dates are used, through `getYearAndMonthFilter`.
        Date lastMonth = DateUtils.getLastDateOfAnyMonth(today, -1);
        Date lastTwoMonth = DateUtils.getLastDateOfAnyMonth(today, -2);
        Date lastThreeMonth = DateUtils.getLastDateOfAnyMonth(today, -3);
        QFilter lastFilter = getYearAndMonthFilter(lastMonth);
        QFilter lastTwoFilter = getYearAndMonthFilter(lastTwoMonth);
        QFilter lastThreeFilter = getYearAndMonthFilter(lastThreeMonth);
        // This matches bills whose year and period equal any one of the three months.
        QFilter queryFilter = lastFilter.or(lastTwoFilter).or(lastThreeFilter);
        DataSet liquidities = QueryServiceHelper.queryDataSet("liquidityscheduletask", "tda_liquiditybill",
                "id,orgview.id,org.id,accountyear,accountperiod", queryFilter.toArray(), "accountyear asc ,accountperiod asc");
        if (liquidities.isEmpty()) {
            logger.error("流动性更新数据为空，不更新数据");
            liquidities.close();
            return;
        }
        Set<Long> orgViewIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Date> synthesisLoadDates = new HashSet<>(16);
        Map<Long, String> liquiditys = new HashMap<>(16);
        for (Row liquidity : liquidities) {
            Long liquidityId = liquidity.getLong("id");
            Long orgViewId = liquidity.getLong("orgview.id");
            Long orgId = liquidity.getLong("org.id");

            int accountYear = liquidity.getInteger("accountyear");
            int accountPeriod = liquidity.getInteger("accountperiod");

            // The date is formed from day 1 of the period's month, moved to that month's last day,
            // and then moved on by one day. Synthesis rows are searched on these dates.
            Date synthesisQueryDate = DateUtils.getNextDay(DateUtils.getLastDayOfMonth(DateUtils.getAppointDay(accountYear, accountPeriod, 1)), 1);

            orgViewIds.add(orgViewId);
            orgIds.add(orgId);
            synthesisLoadDates.add(synthesisQueryDate);

            // The key is built the same way as the synthesis key further down, with orgview id,
            // org id, year and period concatenated and no separator.
            String key = "" + orgViewId + orgId + accountYear + accountPeriod;
            liquiditys.put(liquidityId, key);
        }
        liquidities.close();
        logger.info("流动性数据调度更新总条数："+liquiditys.size());

        // The three `in` conditions match any combination of the collected dates, orgviews and
        // orgs. Rows for pairs that no bill has end up in `reloadIds` but are never looked up.
        QFilter synthesisFilter = new QFilter("bizdate", "in", synthesisLoadDates);
        synthesisFilter.and("orgview","in",orgViewIds);
        synthesisFilter.and("org","in",orgIds);
        DataSet synthesises = QueryServiceHelper.queryDataSet("liquidityscheduletask", "tda_synthesissumdata",
                "id,orgview.id,orgview.number,org.id,org.number,bizdate,currency.number",
                synthesisFilter.toArray(), null);

        Set<String> reloadData = new HashSet<>(16);
        HashMap<String, Long> reloadIds = new HashMap<>(16);
        for (Row synthesise : synthesises) {
            try {
                Date bizdate = synthesise.getDate("bizdate");
                // Stepping bizdate back one month gives the year and period that the matching
                // liquidity bill was keyed with.
                Date lastMonthDate = DateUtils.getLastDateOfAnyMonth(bizdate, -1);
                Pair<Integer, Integer> yearAndMonth = getYearAndMonth(lastMonthDate);
                int year = yearAndMonth.getValue0();
                int period = yearAndMonth.getValue1();
                String synString = synthesise.getString("orgview.number") + synthesise.getString("org.number") + DateUtils.formatString(synthesise.getDate("bizdate"), "yyyy-MM-dd") + synthesise.getString("currency.number");
                // Only the first row for each orgview, org, date and currency combination is kept.
                // The map key leaves out currency, so two currencies for the same key leave the
                // later row's id in the map.
                if (reloadData.add(synString)) {
                    String key = "" + synthesise.getLong("orgview.id") + synthesise.getLong("org.id") + year + period;
                    reloadIds.put(key,synthesise.getLong("id"));
                }
            }catch (Exception e){
                // A row that throws, for example when it has no bizdate, is logged and skipped.
                logger.info("综合分析数据去重报错"+e.getMessage());
            }
        }
        synthesises.close();
        logger.info("综合分析数据调度更新总条数去重："+reloadIds.size());
        logger.info("综合分析数据调度更新数据："+String.join(",",reloadData));


        LiquidityUpdateService.batchUpdateData(taskNum,beginTime,liquiditys,reloadIds);
    }

    public static Pair<Integer,Integer> getYearAndMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // `Calendar` months start at 0, so 1 is added to turn January into period 1.
        return new Pair<>(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * The result matches bills whose account year and account period both equal those of the date.
     */
    public static QFilter getYearAndMonthFilter(Date date) {
        Pair<Integer, Integer> yearAndMonth = getYearAndMonth(date);
        return new QFilter("accountyear", "=", yearAndMonth.getValue0())
                .and("accountperiod", "=", yearAndMonth.getValue1());
    }

}
