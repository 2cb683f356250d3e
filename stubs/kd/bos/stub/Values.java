// Stand-in for the host platform (kd.bos): value conversions shared by the in-memory data layer.
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Converts between the types a record may hold, compares values as the database would, and turns
 * records into JSON and back.
 */
public final class Values {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Values() {
    }

    /** A reference stands for its id; other values stand for themselves. */
    public static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static Long toLong(Object value) {
        value = id(value);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String && NUMBER.matcher(((String) value).trim()).matches()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return null;
    }

    public static BigDecimal toDecimal(Object value) {
        value = id(value);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof String && NUMBER.matcher(((String) value).trim()).matches()) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    public static boolean toBool(Object value) {
        value = id(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            try {
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
                        .parse((String) value);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /** Midnight dates print as yyyy-MM-dd, others with their time. */
    public static String formatDate(Date date) {
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
    }

    private static Object normalize(Object value) {
        value = id(value);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof String && NUMBER.matcher(((String) value).trim()).matches();
    }

    /**
     * Compares as SQL does: null when either side is null, numbers by value whatever their type,
     * booleans as "1" and "0", dates against dates or date strings, strings without trailing blanks.
     */
    public static Integer compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return rtrim(a.toString()).compareTo(rtrim(b.toString()));
    }

    /** Whether a comparison's result satisfies the operator: =, !=, <>, <, <=, > or >=. */
    public static boolean holds(int c, String op) {
        switch (op) {
            case "=":
                return c == 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "!=":
            case "<>":
                return c != 0;
            default:
                throw new IllegalArgumentException("Unknown operator " + op);
        }
    }

    public static boolean same(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c == 0;
    }

    private static String rtrim(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }

    /** Records and collections as maps and lists, dates as text, for JSON output. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                list.add(plain(o));
            }
            return list;
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        return value;
    }

    /**
     * A JSON value as record data: objects become records, arrays of objects and empty arrays entry
     * tables, whole numbers Long, date strings dates.
     */
    public static Object fromJson(Object json, String entityName) {
        if (json instanceof JSONObject) {
            DynamicObject obj = new DynamicObject(entityName);
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                obj.set(e.getKey(), fromJson(e.getValue(), null));
            }
            return obj;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (array.isEmpty() || array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object o : array) {
                    rows.add((DynamicObject) fromJson(o, null));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object o : array) {
                list.add(fromJson(o, null));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof String && DATE.matcher((String) json).matches()) {
            return toDate(json);
        }
        return json;
    }
}
