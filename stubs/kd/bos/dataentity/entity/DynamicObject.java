// Stand-in for the host platform: one record of a type, held in memory.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The stored values by property key; a property writes its value here. */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String key, Object value) {
        type.getProperty(key).setValue(this, value);
    }

    /** The primary key, or 0L for a record never saved. */
    public Object getPkValue() {
        Object pk = values.get(((MainEntityType) type).getPrimaryKey().getName());
        return pk == null ? 0L : pk;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.values.putAll(values);
        return copy;
    }
}
