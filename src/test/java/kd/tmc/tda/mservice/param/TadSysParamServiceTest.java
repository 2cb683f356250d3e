/*
 * Calls getSysParamValue of the tda TadSysParamService against detail.json and checks that each
 * parameter keeps its type (number, boolean or string), that transdetailthreshold gives false, and
 * that isdetaillogenable and an unknown name both give null.
 */
package kd.tmc.tda.mservice.param;

import static kd.tmc.tda.mservice.JobRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TadSysParamServiceTest {

    private static Object value(String name) throws Exception {
        return run("detail.json", "service", "tda", "TadSysParamService", "getSysParamValue", "[\"" + name + "\"]")
                .get("result");
    }

    @Test
    void returnsEachParameterAsItsType() throws Exception {
        assertEquals(30, value("cachetime"));
        assertEquals(true, value("istdalogenable"));
        assertEquals("db", value("detailstoretype"));
        assertEquals(false, value("transdetailthreshold"));
        assertNull(value("isdetaillogenable"));
        assertNull(value("nosuchparameter"));
    }
}
