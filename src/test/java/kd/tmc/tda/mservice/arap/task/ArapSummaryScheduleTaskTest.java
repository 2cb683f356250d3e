package kd.tmc.tda.mservice.arap.task;

import static kd.tmc.tda.mservice.JobRunner.amount;
import static kd.tmc.tda.mservice.JobRunner.deleted;
import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ArapSummaryScheduleTaskTest {

    private static final String TASK = ArapSummaryScheduleTask.class.getName();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(Map<String, Object> bill) {
        List<Map<String, Object>> entries = (List<Map<String, Object>>) bill.get("entry");
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    private static Map<String, Object> bill(Map<String, Object> out, String type, long org, String aging) {
        return saved(out, "tda_arap_sumbill").stream()
                .filter(b -> b.get("billtype").equals(type) && ((Number) b.get("org")).longValue() == org
                        && String.valueOf(aging).equals(String.valueOf(b.get("agingname"))))
                .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void summarisesTheMonthBeforeTheDateAndReplacesItsSummaries() throws Exception {
        Map<String, Object> out = run("example/arap.json", "task", TASK, "{\"date\":\"2026-05-10\"}");

        // one record per bill type, org and aging section; pay and receipt bills per org
        assertEquals(6, saved(out, "tda_arap_sumbill").size());
        saved(out, "tda_arap_sumbill").forEach(b -> assertEquals("2026-04", b.get("paymentday")));
        // AR-1 is due 10 days before the cut-off; a settlement after the cut-off adds its 200 back
        Map<String, Object> first = bill(out, "ar_finarbill", 100, "0-30");
        assertEquals(1, ((Number) first.get("agingseq")).intValue());
        assertEquals(amount("1200"), amount(entry(first).get("amount")));
        assertEquals("outside", entry(first).get("custsupptype"));
        assertEquals(501L, ((Number) entry(first).get("customer")).longValue());
        // AR-2, 60 days overdue, gets the 50 it was settled by as the assist bill
        assertEquals(amount("350"), amount(entry(bill(out, "ar_finarbill", 100, "31-90")).get("amount")));
        // AR-3 of an inside customer, 105 days: the open-ended section; its settlement before the
        // cut-off does not count, and with none after it the amount stays
        Map<String, Object> old = entry(bill(out, "ar_finarbill", 200, "90+"));
        assertEquals(amount("80"), amount(old.get("amount")));
        assertEquals("inside", old.get("custsupptype"));
        // a pay bill's entries add up to one row per bill; supplier fields for payables
        Map<String, Object> pay = entry(bill(out, "cas_paybill", 200, null));
        assertEquals(amount("150"), amount(pay.get("amount")));
        assertEquals(1, ((Number) pay.get("count")).intValue());
        assertEquals("Steel Supplier", pay.get("suppliername"));
        assertEquals(amount("60"), amount(entry(bill(out, "cas_recbill", 100, null)).get("amount")));
        assertEquals(amount("500"), amount(entry(bill(out, "ap_finapbill", 100, "0-60")).get("amount")));
        // only the summary of April is replaced
        assertEquals(1, deleted(out, "tda_arap_sumbill").size());
        assertTrue(deleted(out, "tda_arap_sumbill").contains(91L));
    }

    @Test
    void noBillBeforeTheCutOffReplacesNothing() throws Exception {
        Map<String, Object> out = run("example/arap.json", "task", TASK, "{\"date\":\"2025-01-10\"}");

        assertTrue(saved(out, "tda_arap_sumbill").isEmpty());
        assertTrue(deleted(out, "tda_arap_sumbill").isEmpty());
    }
}
