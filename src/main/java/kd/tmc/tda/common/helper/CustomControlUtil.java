package kd.tmc.tda.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.exception.KDBizException;

public class CustomControlUtil {

    /**
     * Creates the named report data plugin and returns, as JSON, the data set it builds for the
     * parameters.
     */
    public static String customControlDataForPlugin(String plugin, Map<String, Object> paramMap) {
        try {
            ICustomControlDataPlugin dataPlugin = (ICustomControlDataPlugin) Class.forName(plugin).newInstance();
            return JSON.toJSONString(dataPlugin.getDataSet(paramMap));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Report data plugin " + plugin + " cannot be created: " + e);
        }
    }
}
