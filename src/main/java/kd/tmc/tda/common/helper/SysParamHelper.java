package kd.tmc.tda.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * Reads TDA's system parameters: the JSON in fdata of the bos_svc_sysparameter record whose fdata
 * holds tda_parameter, kept in ParameterCache until the upgrade steps drop it.
 */
public class SysParamHelper {

    /**
     * The named parameter converted to type (Integer, Boolean or String); null when it is not set.
     */
    public static Object getSysParamValue(String name, Class type) {
        Object value = getSysParams().get(name);
        if (value == null) {
            return null;
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == Boolean.class) {
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        return value.toString();
    }

    /** Whether the settlement center parameter issettlementcenter is on. */
    public static boolean isOpenSettle() {
        return Boolean.TRUE.equals(getSysParamValue("issettlementcenter", Boolean.class));
    }

    /** The transaction detail threshold flag, transdetailthreshold. */
    public static Boolean getThresholdFlag() {
        return (Boolean) getSysParamValue("transdetailthreshold", Boolean.class);
    }

    private static Map<String, Object> getSysParams() {
        return ParameterCache.getParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId(), () -> {
            QFilter filter = new QFilter("fdata", "like", "%tda_parameter%");
            DynamicObject sysParam = BusinessDataServiceHelper.loadSingle("bos_svc_sysparameter", "fdata", filter.toArray());
            JSONObject params = sysParam == null ? null : JSON.parseObject(sysParam.getString("fdata"));
            return params == null ? new HashMap<>() : params;
        });
    }
}
