/*
 * Runs ReportScheduleTask as a task and checks which report setting it schedules. A plain run over
 * report.json must log one schedule operation, for record 1. Over report-busy.json the run must
 * instead end in a KDBizException whose message holds 【10】.
 */
package kd.tmc.tda.mservice.report.task;

import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class ReportScheduleTaskTest {

    private static final String TASK = ReportScheduleTask.class.getName();

    @Test
    void schedulesTheEnabledSettingsOfTheKind() throws Exception {
        // the newest loading version was modified over an hour ago: stale, the run goes on
        List<Map<String, Object>> current = saved(run("report.json", "task", TASK), "bos_operatelog");
        assertEquals(1, current.size());
        assertEquals("schedule", current.get(0).get("operation"));
        assertEquals(1L, current.get(0).get("billid"));

        // The same data with ishistory passed as JSON must schedule record 2 instead. The log
        // keeps exactly that JSON text as its variables.
        List<Map<String, Object>> history = saved(run("report.json", "task", TASK, "{\"ishistory\":\"true\"}"), "bos_operatelog");
        assertEquals(1, history.size());
        assertEquals(2L, history.get(0).get("billid"));
        assertEquals("{\"ishistory\":\"true\"}", history.get(0).get("variables"));
    }

    @Test
    void aVersionLoadingUnderAnHourAgoRefusesTheRun() {
        KDBizException refused = assertThrows(KDBizException.class, () -> run("report-busy.json", "task", TASK));

        assertTrue(refused.getMessage().contains("【10】"), refused.getMessage());
    }
}
