/*
 * Returns the typed value of a named TDA system parameter through SysParamHelper, and returns null
 * for any name it does not handle.
 */
package kd.tmc.tda.mservice.param;

import kd.tmc.tda.common.helper.SysParamHelper;

public class TadSysParamService {

    //系统参数服务
    public Object getSysParamValue(String paramName) {
        Object value = null;
        switch (paramName){      //以按照字符串内容进行选择
            case "transdetailthreshold":
                // 交易明细阈值
                value = SysParamHelper.getThresholdFlag();
                break;
            case "cachemaxdatasize":
            case "cachetime":
                // 缓存时间, 最大缓存量
                value = SysParamHelper.getSysParamValue(paramName, Integer.class);
                break;
            case "istdalogenable":
            case "isdetaillogenable":
                // 日志开关
                value = SysParamHelper.getSysParamValue(paramName, Boolean.class);
                break;
            case "detailstoretype":
                // 存储方式
                value = SysParamHelper.getSysParamValue(paramName, String.class);
                break;
            // Unrecognised names leave value null. A null paramName throws NullPointerException at
            // the switch.
            default:
                break;
        }
        return value;
    }
}
