package kd.tmc.tda.mservice.snap;

import static kd.tmc.tda.mservice.JobRunner.deleted;
import static kd.tmc.tda.mservice.JobRunner.number;
import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static kd.tmc.tda.mservice.JobRunner.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A version run from the tda.schedule queue through the tda.snapschedule messages. */
class SnapScheduleRunTest {

    private static Set<String> snaps(Map<String, Object> out) {
        return saved(out, "fcs_datasnap").stream().map(s -> s.get("number") + "/" + s.get("formid") + "/" + s.get("org"))
                .collect(Collectors.toSet());
    }

    @Test
    void currentRunSnapsEachOrgAndActivatesTheVersion() throws Exception {
        Map<String, Object> out = run("snap.json", "mq", "tda.schedule", "{\"version\":\"V2\",\"ishistory\":false}");

        // qing schedule: all five orgs in batches of 2 (3 messages); common: the root's two
        // children (1 message); the disabled snapshot schedule 43 is skipped
        assertEquals(new HashSet<>(Arrays.asList("V2/501/1", "V2/501/2", "V2/501/3", "V2/501/4", "V2/501/5",
                "V2/502/2", "V2/502/3")), snaps(out));
        Map<String, Object> version = where(out, "tda_decisanlsversion", "number", "V2").get(0);
        assertEquals(4L, number(version, "totalexeccount"));
        assertEquals(4L, number(version, "finishcount"));
        assertEquals("active", version.get("versionstate"));
        assertNotNull(version.get("endtime"));
        // the older version of the view and date goes with its snapshots; the history one stays
        assertEquals(Arrays.asList(1L), deleted(out, "tda_decisanlsversion"));
        assertEquals(Arrays.asList(71L), deleted(out, "fcs_datasnap"));
        assertEquals(Arrays.asList(81L), deleted(out, "tda_detailsnap"));
    }

    @Test
    void historyRunResnapsTheHistoryVersionsInTheCycle() throws Exception {
        Map<String, Object> out = run("snap.json", "mq", "tda.schedule", "{\"version\":\"V2\",\"ishistory\":true}");

        assertEquals(new HashSet<>(Arrays.asList("H1/501/1", "H1/501/2", "H1/501/3", "H1/501/4", "H1/501/5")), snaps(out));
        saved(out, "fcs_datasnap").forEach(s -> assertEquals(LocalDate.now().minusDays(1).toString(), s.get("querydate")));
        assertTrue(deleted(out, "fcs_datasnap").contains(72L));
        // the current version counts the history batches: one cycle day with a version, 3 batches
        Map<String, Object> version = where(out, "tda_decisanlsversion", "number", "V2").get(0);
        assertEquals(3L, number(version, "totalexeccount"));
        assertEquals(3L, number(version, "finishcount"));
        assertEquals("active", version.get("versionstate"));
    }

    @Test
    void onlyTheOldestLoadingVersionStillAliveRuns() throws Exception {
        // V1, idle for two hours, is passed over; V2 was modified ten minutes ago and holds the turn
        Map<String, Object> later = run("snap-turn.json", "mq", "tda.schedule", "{\"version\":\"V3\",\"ishistory\":false}");
        assertTrue(saved(later, "fcs_datasnap").isEmpty());
        assertEquals(1L, number(where(later, "tda_decisanlsversion", "number", "V3").get(0), "totalexeccount"));

        Map<String, Object> turn = run("snap-turn.json", "mq", "tda.schedule", "{\"version\":\"V2\",\"ishistory\":false}");
        assertEquals(new HashSet<>(Arrays.asList("V2/501/1")), snaps(turn));
    }
}
