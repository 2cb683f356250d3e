// Stand-in for the host platform (kd.bos): the launcher, which does the platform's part in starting a job.
package kd.bos.stub;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.param.ParameterCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * launcher --data FILE [--out FILE] KIND ..., where KIND is
 * task CLASS [PARAMS_JSON] | mq QUEUE MESSAGE_JSON | service APP SERVICE METHOD [ARGS_JSON_ARRAY] |
 * upgrade CLASS. Loads the store from the data file, runs the entry, delivers the queued messages
 * and waits for the pools, then prints as JSON what the entry returned, every record the run saved
 * (per entity) and the ids it deleted. --out writes the whole store in the data file's form.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        try {
            System.out.println(JSON.toJSONString(run(args), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("error: " + e);
            System.exit(1);
        }
        System.exit(0);
    }

    public static Map<String, Object> run(String... args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String dataFile = option(rest, "--data");
        String outFile = option(rest, "--out");
        if (dataFile == null || rest.size() < 2) {
            throw new IllegalArgumentException("usage: launcher --data FILE [--out FILE] task|mq|service|upgrade ...");
        }
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8),
                Feature.OrderedField);
        Map<String, List<DynamicObject>> records = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object record : (JSONArray) e.getValue()) {
                list.add((DynamicObject) Values.fromJson(record, e.getKey()));
            }
            records.put(e.getKey(), list);
        }
        Store.reset(records);
        ParameterCache.clear();
        MQFactory.get().clear();
        // Every run gets one fixed context built from "tenant" and 1, whatever the data file
        // holds, where the platform builds the context from the request that starts the job.
        RequestContext.set(new RequestContext("tenant", 1L));

        Map<String, Object> output = new LinkedHashMap<>();
        String kind = rest.get(0);
        switch (kind) {
            case "task":
                AbstractTask task = (AbstractTask) Class.forName(rest.get(1)).newInstance();
                task.execute(RequestContext.get(), rest.size() > 2 ? JSON.parseObject(rest.get(2)) : new JSONObject());
                break;
            case "mq":
                MQFactory.get().createSimplePublisher("tmc", rest.get(1)).publish(JSON.parse(rest.get(2)));
                break;
            case "service":
                JSONArray json = rest.size() > 4 ? JSON.parseArray(rest.get(4)) : new JSONArray();
                Method method = DispatchServiceHelper.findMethod(rest.get(1), rest.get(2), rest.get(3), json.size());
                Object[] arguments = new Object[json.size()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = convert(json.get(i), method.getGenericParameterTypes()[i]);
                }
                Object result = DispatchServiceHelper.invokeBizService("tmc", rest.get(1), rest.get(2), rest.get(3), arguments);
                if (method.getReturnType() != void.class) {
                    output.put("result", result);
                }
                break;
            case "upgrade":
                IUpgradeService upgrade = (IUpgradeService) Class.forName(rest.get(1)).newInstance();
                Map<String, Object> results = new LinkedHashMap<>();
                // The two upgrade hooks run back to back, with "tmc" and empty strings as their
                // arguments, and no SQL script runs between them, whereas the platform calls them
                // around the upgrade's SQL with real values.
                results.put("before", upgrade.beforeExecuteSqlWithResult("", "", "tmc", ""));
                results.put("after", upgrade.afterExecuteSqlWithResult("", "", "tmc", ""));
                output.put("result", results);
                break;
            default:
                throw new IllegalArgumentException("Unknown kind " + kind);
        }
        ThreadPools.awaitIdle();
        // Messages published during the run wait in the queue until the entry has returned and the
        // pools are idle, then go out one at a time, each followed by another wait; a real message
        // broker delivers them while the publisher and other consumers are still running.
        while (MQFactory.get().deliverNext()) {
            ThreadPools.awaitIdle();
        }
        output.put("saved", Values.plain(Store.saved()));
        output.put("deleted", Store.deleted());
        if (outFile != null) {
            Files.write(new File(outFile).toPath(), JSON.toJSONString(Values.plain(Store.all()), SerializerFeature.PrettyFormat)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return output;
    }

    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        if (at < 0 || at + 1 >= args.size()) {
            return null;
        }
        String value = args.get(at + 1);
        args.subList(at, at + 2).clear();
        return value;
    }

    /** A JSON argument as the declared parameter type; untyped values as maps, lists, Long and BigDecimal. */
    private static Object convert(Object json, Type type) {
        Type[] typeArgs = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (json instanceof JSONArray && type != JSONArray.class) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) json) {
                list.add(convert(o, typeArgs != null ? typeArgs[0] : Object.class));
            }
            return list;
        }
        if (json instanceof JSONObject && type != JSONObject.class) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                map.put(e.getKey(), convert(e.getValue(), typeArgs != null ? typeArgs[1] : Object.class));
            }
            return map;
        }
        if (json == null || json instanceof JSONObject || json instanceof JSONArray || type == Object.class && !(json instanceof Number)) {
            return json;
        }
        if (type == Integer.class || type == int.class) {
            return Values.toLong(json).intValue();
        }
        if (type == String.class) {
            return json.toString();
        }
        if (type == Date.class) {
            return Values.toDate(json);
        }
        if (type == BigDecimal.class || json instanceof BigDecimal) {
            return Values.toDecimal(json);
        }
        return Values.toLong(json);
    }
}
