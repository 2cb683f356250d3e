package kd.tmc.tda.mservice.design;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.tmc.tda.common.helper.ICustomControlDataPlugin;

/**
 * The tests' report data plugin: a table of four columns, a header row and one data row.
 */
public class TablePlugin implements ICustomControlDataPlugin {
    @Override
    public Object getDataSet(Map<String, Object> paramMap) {
        return JSON.parse("{\"dataindex\": [[\"org\", \"Org\", 1], [\"amount\", \"Amount\", 2], [\"rate\", \"Rate\", 0],"
                + " [\"note\", \"Note\", 0]], \"rows\": [[\"Org\", \"Amount\", \"Rate\", \"Note\"],"
                + " [{\"zh_CN\": \"总部\", \"en_US\": \"Head office\"}, 100, 0.5, \"" + paramMap.get("note") + "\"]]}");
    }
}
