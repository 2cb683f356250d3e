/*
 * Rewrites legacy TDA system parameter JSON in place by folding boolean flags into two
 * comma-separated code lists. For each bos_svc_sysparameter row whose fdata contains
 * tda_parameter, trdacct, settle and othacct become the acctrange codes 4, 1 and 999. In the same
 * way, enablecompdata, containzerorate and containsettlefin become the financebiz codes company,
 * zerorate and settlefin. A record is written back only when at least one list is non-empty, and
 * then the TMC/TDA parameter caches are cleared. BasicParamUpgradeService later reads the
 * acctrange and financebiz keys produced here.
 */
package kd.tmc.tda.mservice.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 系统参数历史数据升级
 * */
public class SysParamUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(SysParamUpgradeService.class);
    //在执行sql前升级
    public  UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try{
            result.setLog(ResManager.loadKDString("开始执行系统参数历史数据升级。", "SysParamUpgradeService_0", "tmc-tda-mservice"));
            QFilter qFilter = new QFilter("fdata","like","%tda_parameter%");
            DynamicObject[] tdaSysParams = BusinessDataServiceHelper.load("bos_svc_sysparameter", "fid,fparamid,fdata", qFilter.toArray());
            result.setLog(ResManager.loadKDString("系统参数历史数据有【%s】条。", "SysParamUpgradeService_1", "tmc-tda-mservice", tdaSysParams.length));
            for (DynamicObject sysParam : tdaSysParams){
                String param = sysParam.getString("fdata");
                JSONObject jsonObj = JSON.parseObject(param);
                //查询参数管理的系统参数翻译后删除
                StringBuilder acct  = new StringBuilder();
                Boolean trdacct = jsonObj.getBoolean("trdacct");
                // Only true adds a code; a false or missing flag adds nothing.
                if (trdacct != null && trdacct == true){
                    acct.append("4").append(",");
                }
                // The key is removed from the parsed object whatever its value. This removal
                // reaches storage only when the record is saved below, so a record whose flags are
                // all false keeps its old keys.
                jsonObj.remove("trdacct");
                Boolean settle = jsonObj.getBoolean("settle");
                if (settle != null && settle == true){
                    acct.append("1").append(",");
                }
                jsonObj.remove("settle");
                Boolean othacct = jsonObj.getBoolean("othacct");
                if (othacct != null && othacct == true){
                    acct.append("999").append(",");
                }
                jsonObj.remove("othacct");
                //迁移融资业务范围参数
                StringBuilder finance = new StringBuilder();
                Boolean enablecompdata = jsonObj.getBoolean("enablecompdata");
                if (enablecompdata != null && enablecompdata == true){
                    finance.append("company").append(",");
                }
                jsonObj.remove("enablecompdata");
                //迁移零利率参数
                Boolean containzerorate = jsonObj.getBoolean("containzerorate");
                if (containzerorate != null && containzerorate == true){
                    finance.append("zerorate").append(",");
                }
                jsonObj.remove("containzerorate");
                //迁移containsettlefin参数
                Boolean containsettlefin = jsonObj.getBoolean("containsettlefin");
                if (containsettlefin != null && containsettlefin == true){
                    finance.append("settlefin").append(",");
                }
                jsonObj.remove("containsettlefin");
                // Each builder ends with a trailing comma when it is non-empty, so a blank builder
                // means no flag in that group was true.
                if (!StringUtils.isBlank(acct.toString()) || !StringUtils.isBlank(finance.toString())){
                    if (!StringUtils.isBlank(acct.toString())){
                        // A leading comma is added, so trdacct and othacct both true give
                        // ",4,999,".
                        String acctStr =  ","+acct;
                        // Any acctrange already in the JSON is overwritten.
                        jsonObj.put("acctrange",acctStr);
                    }
                    if (!StringUtils.isBlank(finance.toString())){
                        // For example, enablecompdata and containsettlefin both true give
                        // ",company,settlefin,".
                        String financeStr =  ","+finance;
                        jsonObj.put("financebiz",financeStr);
                    }
                    String jsonData = jsonObj.toJSONString();
                    sysParam.set("fdata", jsonData);
                    // Records are updated one at a time, so rows updated before a later exception
                    // remain changed.
                    SaveServiceHelper.update(new DynamicObject[]{sysParam});
                }
            }
            // 清除参数缓存
            ParameterCache.removeParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
            // 清除批量参数缓存
            ParameterCache.removeBatchParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
            result.setLog(ResManager.loadKDString("系统参数历史数据升级完毕。", "SysParamUpgradeService_2", "tmc-tda-mservice"));
        }catch(Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // Failures are logged at info level with the message only, without the stack trace.
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }
}
