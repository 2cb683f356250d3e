// Stand-in for the host platform (kd.bos): a record's fields as JSON.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

public final class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    @SuppressWarnings("unchecked")
    public static String serializerToString(DynamicObject record, DataEntitySerializerOption option) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (option.isIncludeType()) {
            fields.put("@class", record.getDataEntityType().getName());
        }
        fields.putAll((Map<String, Object>) Values.plain(record));
        return JSON.toJSONString(fields);
    }
}
