/*
 * Exercises BigAmountSummaryService through the launcher on big.json, big-tag.json and pay.json.
 * It checks which transactions and which pay or receipt bills become tda_bigamountbill records,
 * and which earlier records are deleted. Each call passes a method name and that method's
 * arguments as a JSON array. Results are compared by billno, so the order of the saved records
 * does not matter.
 */
package kd.tmc.tda.mservice.bigamount;

import static kd.tmc.tda.mservice.JobRunner.deleted;
import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static kd.tmc.tda.mservice.JobRunner.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BigAmountSummaryServiceTest {

    /**
     * args is the JSON array of the method's parameters: one list of transaction numbers for
     * batchBigAmount, or an entity name followed by a list of ids for batchPayOrRecBigAmount.
     */
    private static Map<String, Object> call(String data, String method, String args) throws Exception {
        return run(data, "service", "tda", "BigAmountSummaryService", method, args);
    }

    private static String billnos(Map<String, Object> out) {
        // Sorting and comma-joining the billnos gives one string to compare, such as "T1,T3,T4".
        return saved(out, "tda_bigamountbill").stream().map(b -> (String) b.get("billno")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void transactionsAtOrOverTheThresholdInBaseCurrencyBecomeBills() throws Exception {
        Map<String, Object> out = call("big.json", "batchBigAmount", "[[\"T1\",\"T2\",\"T3\",\"T4\"]]");

        // T1 equals the threshold; at the rate of 7.2 in force today, T2's 1388 falls under and
        // T3's 1389 reaches it
        assertEquals("T1,T3,T4", billnos(out));
        // T1 is expected to carry the incoming flow, the domestic region, a yyyy-MM-dd bizdate and
        // its usage.
        Map<String, Object> t1 = where(out, "tda_bigamountbill", "billno", "T1").get(0);
        assertEquals("in", t1.get("moneyflow"));
        assertEquals("domestic", t1.get("region"));
        assertEquals("2026-05-02", t1.get("bizdate"));
        assertEquals("payroll", t1.get("usage"));
        // a bank with no country is domestic; a US bank overseas
        assertEquals("domestic", where(out, "tda_bigamountbill", "billno", "T3").get(0).get("region"));
        Map<String, Object> t4 = where(out, "tda_bigamountbill", "billno", "T4").get(0);
        assertEquals("overseas", t4.get("region"));
        assertEquals("out", t4.get("moneyflow"));
        // the earlier bill of T1 is replaced
        assertEquals(Arrays.asList(55L), deleted(out, "tda_bigamountbill"));
    }

    @Test
    void aFilterTagNarrowsAndNothingOverTheThresholdSavesNothing() throws Exception {
        // Under the tag in big-tag.json, only T1 of T1 and T4 is kept.
        assertEquals("T1", billnos(call("big-tag.json", "batchBigAmount", "[[\"T1\",\"T4\"]]")));

        // When nothing reaches the threshold, nothing is saved, and no earlier bill is deleted
        // either.
        Map<String, Object> under = call("big.json", "batchBigAmount", "[[\"T2\"]]");
        assertTrue(saved(under, "tda_bigamountbill").isEmpty());
        assertTrue(deleted(under, "tda_bigamountbill").isEmpty());
    }

    @Test
    void paidPayAndReceiptBillsWithABankBecomeBills() throws Exception {
        // Ids are passed as strings; the expected billnos P1, P2 and P6 are the bills' own
        // numbers, not the ids.
        Map<String, Object> pay = call("pay.json", "batchPayOrRecBigAmount", "[\"cas_paybill\",[\"1\",\"2\",\"3\",\"4\",\"5\",\"7\"]]");

        // P3 is not paid, P4 has no bank, P5's bank has no financial-institution record
        assertEquals("P1,P2,P6", billnos(pay));
        Map<String, Object> p1 = where(pay, "tda_bigamountbill", "billno", "P1").get(0);
        assertEquals("Raw material", p1.get("usage"));
        // Compared as a Long, so the saved record must hold 7L rather than an Integer 7.
        assertEquals(7L, p1.get("bank"));
        assertEquals("domestic", p1.get("region"));
        assertEquals("out", p1.get("moneyflow"));
        Map<String, Object> p2 = where(pay, "tda_bigamountbill", "billno", "P2").get(0);
        assertEquals("rent", p2.get("usage"));
        assertEquals("overseas", p2.get("region"));
        // an empty entry table leaves the usage unset
        Map<String, Object> p6 = where(pay, "tda_bigamountbill", "billno", "P6").get(0);
        assertEquals(null, p6.get("usage"));
        assertEquals(7L, p6.get("bank"));
        assertEquals("domestic", p6.get("region"));

        // The receipt bill is expected to flow in, where the pay bills flow out.
        Map<String, Object> rec = call("pay.json", "batchPayOrRecBigAmount", "[\"cas_recbill\",[\"6\"]]");
        Map<String, Object> r1 = where(rec, "tda_bigamountbill", "billno", "R1").get(0);
        assertEquals("sales", r1.get("usage"));
        assertEquals("in", r1.get("moneyflow"));
        assertEquals("domestic", r1.get("region"));

        // An id list that yields no bill saves nothing and deletes nothing.
        Map<String, Object> none = call("pay.json", "batchPayOrRecBigAmount", "[\"cas_paybill\",[\"3\",\"4\"]]");
        assertTrue(saved(none, "tda_bigamountbill").isEmpty());
        assertTrue(deleted(none, "tda_bigamountbill").isEmpty());
    }
}
