// Stand-in for the host platform: a named property that stores its value on the record as given.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).getValues().put(name, value);
    }
}
