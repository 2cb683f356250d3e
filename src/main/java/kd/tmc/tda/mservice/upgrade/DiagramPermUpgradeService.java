/*
 * After the upgrade's SQL scripts run, carries the grants on one query permission item from two
 * old forms over to their new counterparts, limited to the three-strategy security administrator
 * entry. Each form pair goes through its own PermissionServiceHelper.appendPermItemAuthUpgrade
 * call, which writes progress text into one shared StringBuilder that is logged after the call.
 * Any exception is caught and reported through the returned UpgradeResult rather than thrown.
 */
package kd.tmc.tda.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DiagramPermUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(DiagramPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work and is not changed afterwards, on success or
        // failure.
        result.setEl("warning");
        try {
            result.setLog("kd.tmc.tda.mservice.upgrade.DiagramPermUpgradeService.afterExecuteSqlWithResult strat");
            // 旧表单与新表单共用的权限项
            String queryPermId = "47150e89000000ac";

            String oldResvisualFormId = "tda_decisanlsresvisual";
            String oldConfigThemeFormId = "tda_configtheme";

            String resvisualNewFormId = "tda_resvisual_new";
            String configThemeNewFormId = "tda_configtheme_new";

            // Each row holds the old form id, the old permission item, the new form id, the new
            // permission item, and the permission entry ids whose grants are carried over.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{
                            // 旧表单权限项映射到新表单，升级三权分立安全管理员的权限
                            {oldResvisualFormId, queryPermId, resvisualNewFormId, queryPermId,
                                    new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[0]
                    });
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}手工匹配权限升级完成，日志：{}", resvisualNewFormId, pProcessInfo.toString());

            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{
                            // 旧表单权限项映射到新表单，升级三权分立安全管理员的权限
                            {oldConfigThemeFormId, queryPermId, configThemeNewFormId, queryPermId,
                                    new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[0]
                    });
            // Clearing the buffer makes the second log line hold only the output of the second
            // call.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}直接标记已确认权限升级完成，日志：{}", configThemeNewFormId, pProcessInfo.toString());
            result.setLog("kd.tmc.tda.mservice.upgrade.DiagramPermUpgradeService.afterExecuteSqlWithResult end");
        } catch (final Exception e) {
            // The exception is not rethrown, so the caller learns of the failure only from the
            // error info and the false success flag.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("kd.tmc.tda.mservice.upgrade.DiagramPermUpgradeService.afterExecuteSqlWithResult error", e);
        }
        return result;
    }
}
