package kd.tmc.tda.common.helper;

import java.util.Map;

/**
 * A report data plugin: builds the data set of a custom control, {"dataindex": [[code, title,
 * alignCode], ...], "rows": [[...], ...]}, for the given parameters.
 */
public interface ICustomControlDataPlugin {
    Object getDataSet(Map<String, Object> paramMap);
}
