/*
 * Builds receivable and payable summary records for one "yyyy-MM" period, derived from a
 * processing date through DateUtils.getLastMonth(dealDate, 1). The AR, AP, payment and receipt
 * summary services are run in turn. Each returned row set is turned into summary records, grouped
 * by organization, and by aging bucket as well for AR and AP. All of these records collect in a
 * shared list. Only after all four builders have run are the period's existing summary records
 * deleted and the list saved.
 */
package kd.tmc.tda.mservice.arap.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.mservice.arap.ApBillSummaryService;
import kd.tmc.tda.mservice.arap.ArBillSummaryService;
import kd.tmc.tda.mservice.arap.PayBillSummaryService;
import kd.tmc.tda.mservice.arap.RecBillSummaryService;

import org.apache.commons.lang3.tuple.Pair;

public class ArapSummaryScheduleTask extends AbstractTask {

    /**
     * Collects records from every builder call within execute and is the only input to the final
     * save.
     */
    private final List<DynamicObject> saveList = new ArrayList<>(10);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // The optional "date" parameter, in yyyy-MM-dd form, replaces the current date as the
        // processing date when it is non-empty.
        String date = (String)params.get("date");
        Date dealDate = DateUtils.getCurrentDate();
        if (EmptyUtil.isNoEmpty(date)) {
            dealDate = DateUtils.stringToDate(date, "yyyy-MM-dd");
        }
        ArBillSummaryService arService = new ArBillSummaryService();
        Pair<Map<String, Integer>, DataSet> arBills = arService.genArapDataSetByBillType(dealDate);
        // The AR and AP services may return no pair; that bill type then adds no records.
        if (arBills != null) {
            this.saveArapSummaryData(arBills.getLeft(), arBills.getRight(), "ar_finarbill", dealDate);
        }
        ApBillSummaryService apService = new ApBillSummaryService();
        Pair<Map<String, Integer>, DataSet> apBills = apService.genArapDataSetByBillType(dealDate);
        if (apBills != null) {
            this.saveArapSummaryData(apBills.getLeft(), apBills.getRight(), "ap_finapbill", dealDate);
        }
        PayBillSummaryService payService = new PayBillSummaryService();
        DataSet payBills = payService.genPayRecDataSetByBillType(dealDate);
        // A null payment or receipt DataSet is handled inside savePayRecSummaryData, which returns
        // at once.
        this.savePayRecSummaryData(payBills, "cas_paybill", dealDate);
        RecBillSummaryService recService = new RecBillSummaryService();
        DataSet recBills = recService.genPayRecDataSetByBillType(dealDate);
        this.savePayRecSummaryData(recBills, "cas_recbill", dealDate);

        // A run that collects nothing deletes nothing, so earlier summaries for the period are
        // kept. The delete filter matches the period alone, across every bill type, which is why
        // it waits until all four builders have filled saveList.
        if (EmptyUtil.isNoEmpty(saveList)) {
            // replace the existing summary records of the same month with the newly built ones
            QFilter delFilter = new QFilter("paymentday", "=", DateUtils.formatString(DateUtils.getLastMonth(dealDate, 1), "yyyy-MM"));
            DeleteServiceHelper.delete("tda_arap_sumbill", delFilter.toArray());
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
        }
    }


    /**
     * Makes one header record per organization and aging pair, and each row adds one entry line to
     * it. For example, rows (org 1, aging A), (org 1, aging A) and (org 1, aging B) give two
     * records, the first with two entries. seqMap maps an aging name to its sequence; an aging
     * name missing from it leaves agingseq null.
     */
    private void saveArapSummaryData(Map<String, Integer> seqMap, DataSet dataSet, String entityNumber, Date dealDate) {
        if (dataSet == null) {
            return;
        }
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        for (Row row : dataSet) {
            Long orgId = row.getLong("orgid");
            String aging = row.getString("aging");
            // The key joins the id and the aging with "_". A null value takes part as the text
            // "null", so such rows still group together.
            String mapKey = orgId + "_" + aging;
            DynamicObject mapValue = recordMap.getOrDefault(mapKey, null);
            DynamicObject summaryBill;
            if (mapValue != null) {
                summaryBill = mapValue;
            }  else {
                summaryBill = TmcDataServiceHelper.newDynamicObject("tda_arap_sumbill");
                summaryBill.set("billtype", entityNumber);
                summaryBill.set("org", orgId);
                summaryBill.set("paymentday", DateUtils.formatString(DateUtils.getLastMonth(dealDate, 1), "yyyy-MM"));
                summaryBill.set("agingseq", seqMap.get(aging));
                summaryBill.set("agingname", aging);
            }
            DynamicObjectCollection entrys = summaryBill.getDynamicObjectCollection("entry");
            DynamicObject addNew = entrys.addNew();
            String baseField;
            // Only AR rows fill the customer fields; every other entity fills the supplier fields.
            if ("ar_finarbill".equals(entityNumber)) {
                baseField = "customer";
            } else {
                baseField = "supplier";
            }
            addNew.set(baseField, row.getLong("custsuppid"));
            addNew.set(baseField + "name", row.getString("custsuppname"));
            addNew.set("custsupptype", row.getString("custsupptype"));
            addNew.set("currency", row.getLong("currencyid"));
            addNew.set("amount", row.getBigDecimal("amount"));
            addNew.set("count", row.getInteger("count"));
            recordMap.put(mapKey, summaryBill);

        }
        // The DataSet is closed here, after it has been fully iterated. Records enter saveList in
        // HashMap order, not row order.
        dataSet.close();
        saveList.addAll(recordMap.values());
    }


    /**
     * Works like saveArapSummaryData but groups by organization only. No aging fields are set, so
     * each organization gets a single header record for the bill type.
     */
    private void savePayRecSummaryData(DataSet dataSet, String entityNumber, Date dealDate) {
        if (dataSet == null) {
            return;
        }
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        for (Row row : dataSet) {
            Long orgId = row.getLong("orgid");
            String mapKey = String.valueOf(orgId);
            DynamicObject mapValue = recordMap.getOrDefault(mapKey, null);
            DynamicObject summaryBill;
            if (mapValue != null) {
                summaryBill = mapValue;
            }  else {
                summaryBill = TmcDataServiceHelper.newDynamicObject("tda_arap_sumbill");
                summaryBill.set("billtype", entityNumber);
                summaryBill.set("org", orgId);
                summaryBill.set("paymentday", DateUtils.formatString(DateUtils.getLastMonth(dealDate, 1), "yyyy-MM"));
            }
            DynamicObjectCollection entrys = summaryBill.getDynamicObjectCollection("entry");
            DynamicObject addNew = entrys.addNew();
            String baseField;
            // Payment bills write supplier fields, and every other entity writes customer fields.
            if ("cas_paybill".equals(entityNumber)) {
                baseField = "supplier";
            }  else {
                baseField = "customer";
            }
            addNew.set(baseField, row.getLong("custsuppid"));
            addNew.set(baseField + "name", row.getString("custsuppname"));
            addNew.set("custsupptype", row.getString("custsupptype"));
            addNew.set("currency", row.getLong("currencyid"));
            addNew.set("amount", row.getBigDecimal("amount"));
            addNew.set("count", row.getInteger("count"));
            recordMap.put(mapKey, summaryBill);
        }
        dataSet.close();
        saveList.addAll(recordMap.values());
    }
}
