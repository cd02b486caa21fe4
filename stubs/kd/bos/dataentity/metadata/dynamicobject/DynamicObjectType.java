// Stand-in for the host platform: a record type, its name and its properties by key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicProperty... properties) {
        this.name = name;
        for (DynamicProperty property : properties) {
            this.properties.put(property.getName(), property);
        }
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
