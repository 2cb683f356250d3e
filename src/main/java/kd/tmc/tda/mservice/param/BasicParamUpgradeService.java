/*
 * Moves legacy TDA values out of system parameter JSON into per-form basic parameter rows of
 * tda_param_basic. beforeExecuteSqlWithResult reads each bos_svc_sysparameter row whose fdata
 * mentions tda_parameter and picks out three groups of keys. For each group it builds a new object
 * of the target form, turns it into JSON with saveSrcBill, and passes that JSON to
 * buildSaveBasicParam. That method updates the tda_param_basic row of the same name, or creates
 * one under the tree node found by getNodeIdToString. After the loop the TMC/TDA parameter caches
 * are cleared, so later reads load the migrated values.
 */
package kd.tmc.tda.mservice.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 系统参数历史数据升级，迁移至基础参数
 * */
public class BasicParamUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BasicParamUpgradeService.class);

    //在执行sql前升级
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before the try, so it applies to both the success and the failure path.
        result.setEl("warning");
        try{
            result.setLog(ResManager.loadKDString("开始执行系统参数历史数据升级。", "SysParamUpgradeService_0", "tmc-tda-mservice"));
            // This is a substring match on the whole stored JSON text, so any record with
            // tda_parameter anywhere in fdata is picked up.
            QFilter qFilter = new QFilter("fdata","like","%tda_parameter%");
            DynamicObject[] tdaSysParams = BusinessDataServiceHelper.load("bos_svc_sysparameter", "fid,fparamid,fdata", qFilter.toArray());
            result.setLog(ResManager.loadKDString("系统参数历史数据有【%s】条。", "SysParamUpgradeService_1", "tmc-tda-mservice", tdaSysParams.length));
            for (DynamicObject sysParam : tdaSysParams){
                String param = sysParam.getString("fdata");
                // A parse error, or any later save error, jumps to the catch block and skips all
                // remaining records.
                JSONObject jsonObj = JSON.parseObject(param);
                //查询参数管理的系统参数和基础参数迁移
                String acctrangeStr = jsonObj.getString("acctrange");
                Boolean issettlementcenter = jsonObj.getBoolean("issettlementcenter");
                // A group is migrated when either key is present, and a stored false counts as
                // present. For example, {"issettlementcenter":false} with no acctrange still
                // writes tda_acct_queryparamset with acctrange left null.
                if (EmptyUtil.isNoEmpty(acctrangeStr) || issettlementcenter != null){
                    DynamicObject dynamicObjectAcct = BusinessDataServiceHelper.newDynamicObject("tda_acct_queryparamset");
                    dynamicObjectAcct.set("acctrange", acctrangeStr);
                    dynamicObjectAcct.set("issettlementcenter", issettlementcenter);
                    // The serialized object replaces the whole params_tag of that form. If several
                    // records match, the last one processed decides the stored values.
                    buildSaveBasicParam("tda_acct_queryparamset",saveSrcBill(dynamicObjectAcct));
                }
                //迁移融资业务范围和冲销显示参数
                String financebizStr = jsonObj.getString("financebiz");
                Boolean enableoffsetshow = jsonObj.getBoolean("enableoffsetshow");
                if (EmptyUtil.isNoEmpty(financebizStr) || enableoffsetshow != null){
                    DynamicObject dynamicObjectFinanc = BusinessDataServiceHelper.newDynamicObject("tda_finance_param");
                    dynamicObjectFinanc.set("financebiz", financebizStr);
                    dynamicObjectFinanc.set("enableoffsetshow", enableoffsetshow);
                    buildSaveBasicParam("tda_finance_param",saveSrcBill(dynamicObjectFinanc));
                }
                //迁移国密数据一致性参数
                Boolean containconsistentgm = jsonObj.getBoolean("containconsistentgm");
                // Only this single key triggers the security group, and a stored false is enough
                // to write it.
                if (containconsistentgm != null){
                    DynamicObject dynamicObjectgm = BusinessDataServiceHelper.newDynamicObject("tda_security_param");
                    dynamicObjectgm.set("containconsistentgm", containconsistentgm);
                    buildSaveBasicParam("tda_security_param",saveSrcBill(dynamicObjectgm));
                }
            }
            // 清除参数缓存
            ParameterCache.removeParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
            // 清除批量参数缓存
            ParameterCache.removeBatchParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
            result.setLog(ResManager.loadKDString("系统参数历史数据升级完毕。", "SysParamUpgradeService_2", "tmc-tda-mservice"));
        }catch(Exception e){
            // Each save is its own call, so rows written before the exception stay saved even
            // though the result is marked failed.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("系统参数历史数据升级异常" ,e);
            logger.error(result.getErrorInfo());
        }
        return result;
    }

    /**
     * Upserts the tda_param_basic row whose name equals the form id. An existing row gets only
     * params_tag and modifytime changed, and keeps its createtime and nodeid. A new row gets a
     * fresh id and the matching tree node. When no enabled tree node matches, nothing is saved and
     * no error is raised.
     */
    private void buildSaveBasicParam(String dataEntityName, String jsonString){
        Date date = new Date();
        QFilter qFilter = new QFilter( "name", "=", dataEntityName);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tda_param_basic", "id,nodeid,params_tag,name,createtime,modifytime", qFilter.toArray());

        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            dynamicObject.set("params_tag", jsonString);
            dynamicObject.set("modifytime", date);
            TmcDataServiceHelper.save(new DynamicObject[] { dynamicObject });
        }else{
            String nodeIdStr = getNodeIdToString(dataEntityName);
            if (nodeIdStr != null) {
                DynamicObject dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject("tda_param_basic");
                // The key is generated here so the new row is saved with an explicit global id.
                dynamicObjectNew.set("id", DBServiceHelper.genGlobalLongId());
                dynamicObjectNew.set("params_tag", jsonString);
                dynamicObjectNew.set("modifytime", date);
                dynamicObjectNew.set("nodeid", nodeIdStr);
                dynamicObjectNew.set("name", dataEntityName);
                dynamicObjectNew.set("createtime", date);
                TmcDataServiceHelper.save(new DynamicObject[] { dynamicObjectNew });
            }
        }
    }
    /**
     * Leaves out entity state and type markers, so the stored JSON holds only property values,
     * including complex and collection properties.
     */
    public String saveSrcBill(DynamicObject cacheObject) {
        // 将参数对象序列化为json字符串
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeDataEntityState(false);
        option.setIncludeComplexProperty(true);
        option.setIncludeCollectionProperty(true);
        option.setIncludeType(false);// 序列化结果中不含@class
        return DataEntitySerializer.serializerToString(cacheObject, option);
    }
    /**
     * Returns the id of the first enabled tree node whose formid contains the form id. Because
     * this is a substring match, a longer formid that includes the name also matches, and the
     * query order decides which node wins.
     */
    private String getNodeIdToString(String dataEntityName) {
        QFilter  qFilter = new QFilter("enable","=", "1");
        DynamicObjectCollection categoryCollection = QueryServiceHelper.query(
                "tda_basic_param_tree",
                "id,number,name,formid,parent",
                new QFilter[] { qFilter});
        for (DynamicObject dynamicObject : categoryCollection){
            if (dynamicObject.get("formid").toString().contains(dataEntityName)){
                return dynamicObject.get("id").toString();
            }
        }

        // A null result tells buildSaveBasicParam to skip the insert.
        return null;
    }
}
