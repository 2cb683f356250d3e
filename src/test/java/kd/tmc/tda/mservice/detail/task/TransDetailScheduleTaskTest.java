/*
 * Checks the transaction detail flow in three runs chained through --out files.
 * TransDetailSummaryService.summary and batchSummary save tda_transdetaillog records.
 * TransDetailScheduleTask then turns each logged org and month into a tda_transdetailsummary with
 * one entry per area and currency, and deletes the logs. The other tests check that
 * detail-off.json saves no log, and that a failure partway through rolls back every save and
 * delete of the batch.
 */
package kd.tmc.tda.mservice.detail.task;

import static kd.tmc.tda.mservice.JobRunner.amount;
import static kd.tmc.tda.mservice.JobRunner.deleted;
import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static kd.tmc.tda.mservice.JobRunner.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class TransDetailScheduleTaskTest {

    private static final String TASK = TransDetailScheduleTask.class.getName();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(Map<String, Object> summary, String area, long currency) {
        return ((List<Map<String, Object>>) summary.get("entry")).stream()
                .filter(e -> area.equals(e.get("area")) && ((Number) e.get("currency")).longValue() == currency)
                .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void loggedOrgMonthsAreSummarisedAndTheirLogsDeleted() throws Exception {
        // Each run's --out file holds the data after that run, and the next run reads it as its
        // data file, so later runs start from the logs saved before.
        Path logged = Files.createTempFile("logged", ".json");
        logged.toFile().deleteOnExit();
        Path both = Files.createTempFile("both", ".json");
        both.toFile().deleteOnExit();
        // summary takes an org id and a date; the log it saves is named org-yyyyMM and starts
        // unfinished.
        Map<String, Object> first = run("detail.json", "--out", logged.toString(),
                "service", "tda", "TransDetailSummaryService", "summary", "[100, \"2026-05-10\"]");
        Map<String, Object> log = saved(first, "tda_transdetaillog").get(0);
        assertEquals("100-202605", log.get("billno"));
        assertEquals(false, log.get("isfinish"));
        // batchSummary takes a list of org and date pairs; the orgId 0 pair gives the log that,
        // per the checks below, gets no summary.
        run(logged.toString(), "--out", both.toString(), "service", "tda", "TransDetailSummaryService", "batchSummary",
                "[[{\"orgId\":200,\"bizDate\":\"2026-04-15\"},{\"orgId\":0,\"bizDate\":\"2026-05-15\"}]]");

        // The task is given no parameter and works only from the logs in the data.
        Map<String, Object> out = run(both.toString(), "task", TASK);

        Map<String, Object> may = where(out, "tda_transdetailsummary", "org", 100).get(0);
        // monthdate is the first day of the logged month.
        assertEquals("2026-05-01", may.get("monthdate"));
        // bank-less, clearing-house, two-sided and June rows are left out; a blank two-letter code
        // with CHN and a bank with no country count as domestic
        Map<String, Object> domestic = entry(may, "domestic", 1);
        // Amounts go through amount() so scale does not matter, while counts are compared as
        // Integer.
        assertEquals(amount("163"), amount(domestic.get("creditamount")));
        assertEquals(3, domestic.get("creditcount"));
        assertEquals(amount("30"), amount(domestic.get("debitamount")));
        assertEquals(1, domestic.get("debitcount"));
        Map<String, Object> overseas = entry(may, "overseas", 2);
        assertEquals(amount("70"), amount(overseas.get("debitamount")));
        // An area with no credits still carries a count of zero.
        assertEquals(0, overseas.get("creditcount"));
        assertEquals(2, ((List<?>) may.get("entry")).size());
        assertEquals(amount("40"), amount(entry(where(out, "tda_transdetailsummary", "org", 200).get(0), "domestic", 1)
                .get("creditamount")));
        // the log without an org is deleted with the others and gets no summary
        assertEquals(2, saved(out, "tda_transdetailsummary").size());
        // Three logs are deleted: org 100's, org 200's and the one with orgId 0.
        assertEquals(3, deleted(out, "tda_transdetaillog").size());
        assertTrue(deleted(out, "tda_transdetailsummary").containsAll(Arrays.asList(77L, 78L)));
    }

    @Test
    void settlementCenterOffSavesNoLog() throws Exception {
        // With detail-off.json, the same summary call is expected to save no log.
        Map<String, Object> out = run("detail-off.json", "service", "tda", "TransDetailSummaryService", "summary",
                "[100, \"2026-05-10\"]");

        assertTrue(saved(out, "tda_transdetaillog").isEmpty());
    }

    @Test
    void aFailingSummaryRollsBackTheWholeBatch() throws Exception {
        // org 200 is summarised first and replaces its summary 78; org 100's query then fails
        assertThrows(IllegalArgumentException.class, () -> run("detail-failing.json", "task", TASK));

        // Reloaded from the data service after the failed run: all three logs remain, and summary
        // 78, which org 200's step had replaced, is back as the only summary.
        assertEquals(3, TmcDataServiceHelper.load("tda_transdetaillog", "id", new QFilter[0]).length);
        assertEquals(78L, TmcDataServiceHelper.load("tda_transdetailsummary", "id", new QFilter[0])[0].getPkValue());
        assertEquals(1, TmcDataServiceHelper.load("tda_transdetailsummary", "id", new QFilter[0]).length);
    }
}
