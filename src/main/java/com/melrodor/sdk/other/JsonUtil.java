/*
 * Maps objects to org.json values and back by reflection, touching only JsonKey fields. Writing
 * recurses through toJsonValue, which keeps strings, numbers and booleans, turns collections into
 * arrays, and turns maps and other objects into JSON objects. Reading builds each target through
 * its no-argument constructor in readObject. It fills every keyed field through convert, which
 * recurses into readObject and readList for nested classes and lists.
 */
package com.melrodor.sdk.other;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes objects as JSON and reads JSON into classes through their JsonKey fields, superclass
 * fields included. Nested objects, lists and maps follow the declared field types.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJson(Object value) throws JSONException {
        // A top-level String comes back as itself without quotes, and null comes back as "null".
        return String.valueOf(toJsonValue(value));
    }

    public static <T> T fromJson(String json, Class<T> type) throws Exception {
        return readObject(new JSONObject(json), type);
    }

    public static <T> List<T> listFromJson(String json, Class<T> type) throws Exception {
        return readList(new JSONArray(json), type);
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Both maps and keyed objects end up as JSON objects, so one object serves both branches
        // below.
        JSONObject object = new JSONObject();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        try {
            for (Field field : keyedFields(value.getClass())) {
                Object fieldValue = field.get(value);
                // Null fields are left out rather than written as null. On reading, such fields
                // keep their constructor value.
                if (fieldValue != null) {
                    object.put(field.getAnnotation(JsonKey.class).name(), toJsonValue(fieldValue));
                }
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return object;
    }

    private static <T> T readObject(JSONObject json, Class<T> type) throws Exception {
        // The constructor may be private, but a class with no no-argument constructor throws
        // NoSuchMethodException.
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T target = constructor.newInstance();
        for (Field field : keyedFields(type)) {
            String key = field.getAnnotation(JsonKey.class).name();
            if (json.has(key) && !json.isNull(key)) {
                field.set(target, convert(json.get(key), field.getType(), field.getGenericType()));
            }
        }
        return target;
    }

    private static <T> List<T> readList(JSONArray array, Class<T> type) throws Exception {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            list.add(type.cast(convert(array.get(i), type, type)));
        }
        return list;
    }

    private static Object convert(Object raw, Class<?> type, Type generic) throws Exception {
        if (type == String.class) {
            return raw.toString();
        } else if (type == Integer.class || type == int.class) {
            // Numbers are truncated, so 3.9 becomes 3. Text such as "12" is parsed, and other text
            // throws NumberFormatException.
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString());
        } else if (type == Long.class || type == long.class) {
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString());
        } else if (type == Float.class || type == float.class) {
            return Float.valueOf(raw.toString());
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(raw.toString());
        } else if (type == Boolean.class || type == boolean.class) {
            // True only for text equal to "true" in any case, so 1 or "1" give false.
            return Boolean.valueOf(raw.toString());
        } else if (List.class.isAssignableFrom(type)) {
            // Needs a parameterized field type whose argument is a class: List<InstalledApp> reads
            // each item as InstalledApp.
            Type itemType = ((ParameterizedType) generic).getActualTypeArguments()[0];
            return readList((JSONArray) raw, (Class<?>) itemType);
        } else if (Map.class.isAssignableFrom(type)) {
            // Values stay as raw org.json values, so nested objects and arrays are not converted.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            JSONObject object = (JSONObject) raw;
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        } else if (type == Object.class) {
            return raw;
        }
        // Any other type counts as a keyed class, so raw must be a JSON object.
        return readObject((JSONObject) raw, type);
    }

    private static List<Field> keyedFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Subclass fields come first. On writing, a superclass field with the same key is put
        // later and so replaces the subclass value.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(JsonKey.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
