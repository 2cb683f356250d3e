// Stand-in for the foundation library (kd.tmc.fbp): the platform's operation service. The operations
// themselves belong to other modules; each record operated on is logged as a bos_operatelog record.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class TmcOperateServiceHelper {
    private TmcOperateServiceHelper() {
    }

    /** Logs the operation on each id found in the store and answers success with those ids. */
    public static OperationResult execOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        List<Object> done = new ArrayList<>();
        for (Object id : ids) {
            if (Store.find(entity, new QFilter("id", "=", id).toArray(), null).isEmpty()) {
                continue;
            }
            DynamicObject log = new DynamicObject("bos_operatelog");
            log.set("operation", opKey);
            log.set("entity", entity);
            log.set("billid", id);
            log.set("variables", JSON.toJSONString(option.getVariables()));
            Store.save(log);
            done.add(id);
        }
        return new OperationResult(true, done);
    }

    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] records, OperateOption option,
                                              boolean throwOnError) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            ids[i] = records[i].getPkValue();
        }
        return execOperate(opKey, entity, ids, option);
    }
}
