/*
 * Runs LiquidityScheduleTask as a scheduled task through JobRunner and checks the records it
 * saves: the operation log entries and the batch status. With bills in the three months of
 * liquidity.json, bills 1 to 3 must each get a getdata operation and synthesis records 11 and 12 a
 * reload. A single status record must then count three batches, all finished and marked finished.
 * With liquidity-old.json, neither a log entry nor a status may be saved.
 */
package kd.tmc.tda.mservice.liquidity.task;

import static kd.tmc.tda.mservice.JobRunner.number;
import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static kd.tmc.tda.mservice.JobRunner.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LiquidityScheduleTaskTest {

    private static final String TASK = LiquidityScheduleTask.class.getName();

    /**
     * Gathers the distinct billid values of the bos_operatelog rows with the given operation, so
     * the assertions do not depend on order or repeats.
     */
    private static Set<Object> operated(Map<String, Object> out, String operation) {
        return where(out, "bos_operatelog", "operation", operation).stream().map(r -> r.get("billid"))
                .collect(Collectors.toSet());
    }

    @Test
    void refreshesTheBillsOfThreeMonthsAndTheirSynthesisData() throws Exception {
        Map<String, Object> out = run("liquidity.json", "task", TASK);

        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), operated(out, "getdata"));
        // synthesis data dated the first day after a bill's month, of the same view and org
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), operated(out, "reload"));
        Map<String, Object> status = saved(out, "tda_batchtaskstatus").get(0);
        assertEquals(3L, number(status, "batchcount"));
        assertEquals(3L, number(status, "finishcount"));
        assertEquals("finished", status.get("status"));
    }

    @Test
    void noBillInTheThreeMonthsRunsNothing() throws Exception {
        Map<String, Object> out = run("liquidity-old.json", "task", TASK);

        assertTrue(saved(out, "bos_operatelog").isEmpty());
        assertTrue(saved(out, "tda_batchtaskstatus").isEmpty());
    }
}
