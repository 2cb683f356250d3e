/*
 * Runs three upgrade services in JobRunner's upgrade mode and checks the records they save.
 * SysParamUpgradeService must rewrite only the flagged system-parameter record, leaving
 * comma-framed range strings in place of the old flag keys. BasicParamUpgradeService must upsert
 * one tda_param_basic row per form that has an enabled tree node. DiagramPermUpgradeService must
 * add perm_entrypermitem grants for entry 3 on whichever new forms each data file holds.
 */
package kd.tmc.tda.mservice.upgrade;

import static kd.tmc.tda.mservice.JobRunner.run;
import static kd.tmc.tda.mservice.JobRunner.saved;
import static kd.tmc.tda.mservice.JobRunner.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.tda.mservice.param.BasicParamUpgradeService;
import kd.tmc.tda.mservice.param.SysParamUpgradeService;

class UpgradeServicesTest {

    /**
     * Reads the UpgradeResult that the run returns in its "result" map under a phase name such as
     * "before".
     */
    @SuppressWarnings("unchecked")
    private static UpgradeResult result(Map<String, Object> out, String call) {
        return ((Map<String, UpgradeResult>) out.get("result")).get(call);
    }

    @Test
    void systemParameterFlagsBecomeRanges() throws Exception {
        Map<String, Object> out = run("up.json", "upgrade", SysParamUpgradeService.class.getName());

        // only the record with a flag set is rewritten
        List<Map<String, Object>> updated = saved(out, "bos_svc_sysparameter");
        assertEquals(1, updated.size());
        // fdata holds the parameters as JSON text, so they are parsed before each key is read.
        JSONObject params = JSON.parseObject((String) updated.get(0).get("fdata"));
        assertEquals(",4,1,", params.getString("acctrange"));
        assertEquals(",company,", params.getString("financebiz"));
        // None of trdacct, settle or enablecompdata may remain, while the unrelated cachetime
        // keeps its value of 30.
        assertFalse(params.containsKey("trdacct") || params.containsKey("settle") || params.containsKey("enablecompdata"));
        assertEquals(30, params.getIntValue("cachetime"));
        assertTrue(result(out, "before").isSuccess());
        assertEquals("系统参数历史数据升级完毕。", result(out, "before").getLog());
    }

    @Test
    void basicParametersAreUpsertedByFormName() throws Exception {
        Map<String, Object> out = run("basic.json", "upgrade", BasicParamUpgradeService.class.getName());

        assertEquals(2, saved(out, "tda_param_basic").size());
        Map<String, Object> acct = where(out, "tda_param_basic", "name", "tda_acct_queryparamset").get(0);
        assertEquals("201", acct.get("nodeid"));
        assertEquals(",4,1,", JSON.parseObject((String) acct.get("params_tag")).getString("acctrange"));
        // The key must be present and false: fastjson's getBoolean gives null for a missing key,
        // and that would fail this check.
        assertEquals(false, JSON.parseObject((String) acct.get("params_tag")).getBoolean("issettlementcenter"));
        // the existing row keeps its id and creation time and gets the new values
        Map<String, Object> finance = where(out, "tda_param_basic", "name", "tda_finance_param").get(0);
        assertEquals(301L, finance.get("id"));
        assertEquals("2025-01-01", finance.get("createtime"));
        assertEquals(",company,", JSON.parseObject((String) finance.get("params_tag")).getString("financebiz"));
        // the security form has no enabled tree node
        assertTrue(where(out, "tda_param_basic", "name", "tda_security_param").isEmpty());
    }

    /**
     * Renders each saved grant as entryid:formid, then sorts and comma-joins them, so a fixture's
     * grants compare as one string whatever order they were saved in.
     */
    private static String grants(String data) throws Exception {
        return saved(run(data, "upgrade", DiagramPermUpgradeService.class.getName()), "perm_entrypermitem").stream()
                .map(g -> g.get("entryid") + ":" + g.get("formid")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void securityAdministratorGetsTheQueryItemOnTheNewForms() throws Exception {
        assertEquals("3:tda_configtheme_new,3:tda_resvisual_new", grants("perm.json"));
        assertEquals("3:tda_resvisual_new", grants("perm-one.json"));
    }
}
