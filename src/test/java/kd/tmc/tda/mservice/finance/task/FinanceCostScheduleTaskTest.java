package kd.tmc.tda.mservice.finance.task;

import static kd.tmc.tda.mservice.JobRunner.amount;
import static kd.tmc.tda.mservice.JobRunner.deleted;
import static kd.tmc.tda.mservice.JobRunner.number;
import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static kd.tmc.tda.mservice.JobRunner.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FinanceCostScheduleTaskTest {

    @Test
    void accruesInterestOfOpenLoansOverTheQueue() throws Exception {
        Map<String, Object> out = run("fincost.json", "task", FinanceCostScheduleTask.class.getName());

        // cleared loans already accrued to the day before clearing (1) or with a cleared run (6),
        // and unaudited ones (4), are skipped
        for (long skipped : new long[]{1, 4, 6}) {
            assertTrue(where(out, "tda_loanbillintinfo", "loanbillid", skipped).isEmpty());
        }
        // the service's row and the audited interest bill's row with a rate; the renewal expiry
        // ends the calculation
        List<Map<String, Object>> renewed = where(out, "tda_loanbillintinfo", "loanbillid", 2);
        assertEquals(2, renewed.size());
        Map<String, Object> service = where(out, "tda_loanbillintinfo", "type", "mservice").stream()
                .filter(r -> r.get("loanbillid").equals(2L)).findFirst().orElseThrow(AssertionError::new);
        assertEquals("2026-01-01", service.get("intstartdate"));
        assertEquals("2099-12-31", service.get("intenddate"));
        assertEquals(amount("5000"), amount(where(out, "tda_loanbillintinfo", "type", "intbill").get(0).get("intamount")));
        // accrual resumes the day after the last accrued day and, the end date being past, runs to today
        Map<String, Object> past = where(out, "tda_loanbillintinfo", "loanbillid", 3).get(0);
        assertEquals("2026-02-01", past.get("intstartdate"));
        assertEquals(LocalDate.now().toString(), past.get("intenddate"));
        long days = ChronoUnit.DAYS.between(LocalDate.of(2026, 2, 1), LocalDate.now()) + 1;
        assertEquals(amount(BigDecimal.valueOf(50 * days)), amount(past.get("intamount")));
        assertEquals(false, past.get("isclear"));
        // a cleared loan not yet accrued runs to its clear date and is flagged cleared
        Map<String, Object> cleared = where(out, "tda_loanbillintinfo", "loanbillid", 5).get(0);
        assertEquals("2099-03-15", cleared.get("intenddate"));
        assertEquals(true, cleared.get("isclear"));
        // only the rows of the loans in the batch are replaced
        assertEquals(Arrays.asList(31L), deleted(out, "tda_loanbillintinfo"));
        Map<String, Object> status = saved(out, "tda_batchtaskstatus").get(0);
        assertEquals(1L, number(status, "batchcount"));
        assertEquals(1L, number(status, "finishcount"));
        assertEquals("finished", status.get("status"));
    }
}
