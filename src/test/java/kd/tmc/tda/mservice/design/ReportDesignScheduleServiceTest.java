/*
 * Drives ReportDesignScheduleService.batchRunDesignSchedule with a three-item page configuration
 * and checks how TablePlugin's data set becomes table columns and rows. The first argument lists
 * the plugins to run. Only items whose pluginname is in that list come back, so the other.Plugin
 * item drops out and an empty list gives an empty object.
 */
package kd.tmc.tda.mservice.design;

import static kd.tmc.tda.mservice.JobRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.common.propertys.PeportDesignerTableVOProp;

class ReportDesignScheduleServiceTest {

    private static final String PLUGIN = TablePlugin.class.getName();

    private static JSONObject call(String plugins) throws Exception {
        // The first item's width of 24 over four tableColumns sets each column's width, and
        // numberformat forces right alignment on rate.
        String config = "{\"itemList\": [{\"pluginname\": \"" + PLUGIN + "\", \"type\": \"table\", \"w\": 24,"
                + " \"tableColumns\": [\"a\", \"b\", \"c\", \"d\"], \"numberformat\": [{\"key\": \"rate\", \"align\": \"right\"}]},"
                + " {\"pluginname\": \"" + PLUGIN + "\", \"type\": \"chart\"}, {\"pluginname\": \"other.Plugin\", \"type\": \"table\"}]}";
        // The arguments are the plugin list, the parameters handed to the plugin (so n1 reaches
        // the note column), and the configuration.
        return (JSONObject) run("design.json", "service", "tda", "ReportDesignScheduleService", "batchRunDesignSchedule",
                "[" + plugins + ", {\"note\": \"n1\"}, " + config + "]").get("result");
    }

    @Test
    @SuppressWarnings("unchecked")
    void fillsThePluginsItemsWithItsDataSet() throws Exception {
        JSONArray items = call("[\"" + PLUGIN + "\"]").getJSONArray("itemList");

        assertEquals(2, items.size());
        JSONObject table = items.getJSONObject(0);
        List<PeportDesignerTableVOProp> columns = (List<PeportDesignerTableVOProp>) table.get("columns");
        // Columns follow the dataindex order of the data set.
        assertEquals("org,amount,rate,note", columns.stream().map(c -> c.code).collect(Collectors.joining(",")));
        // 24 wide over 4 table columns; alignment from the data set's code unless numberformat names one
        columns.forEach(c -> assertEquals("6", c.getWidth()));
        // TablePlugin's align codes are 1, 2, 0 and 0. With rate overridden to right, they give
        // left, right, right and center, so 1 means left, 2 right and 0 center.
        assertEquals("left,right,right,center", columns.stream().map(PeportDesignerTableVOProp::getAlign)
                .collect(Collectors.joining(",")));
        // rows from row 1 on, keyed by column code; a localized cell keeps its zh_CN text
        List<Map<String, Object>> rows = (List<Map<String, Object>>) table.get("dataSource");
        // The data set's header row is skipped, leaving one row.
        assertEquals(1, rows.size());
        assertEquals("总部", rows.get(0).get("org"));
        // The whole number stays an Integer, while 0.5 comes back as a BigDecimal, the way
        // fastjson parses decimals.
        assertEquals(100, rows.get(0).get("amount"));
        assertEquals(new BigDecimal("0.5"), rows.get(0).get("rate"));
        assertEquals("n1", rows.get(0).get("note"));
        JSONObject chart = items.getJSONObject(1);
        // A chart item gets the data set under dataset and gets no columns.
        assertTrue(chart.containsKey("dataset"));
        assertFalse(chart.containsKey("columns"));
    }

    @Test
    void noPluginGivesAnEmptyObject() throws Exception {
        assertTrue(call("[]").isEmpty());
    }
}
