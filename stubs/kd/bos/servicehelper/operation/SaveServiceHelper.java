// Stand-in for the host platform: the in-memory store of records, written with copies.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** The stored records of one form by primary key; the host's delete removes one from it. */
    public static Map<Object, DynamicObject> stored(String formId) {
        return STORE.computeIfAbsent(formId, k -> new LinkedHashMap<>());
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            stored(obj.getDynamicObjectType().getName()).put(obj.getPkValue(), obj.copy());
        }
    }
}
