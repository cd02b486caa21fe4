// Stand-in for the host platform: the type of a form's records, with its primary key.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.PKFieldProp;

public class MainEntityType extends DynamicObjectType {

    private final PKFieldProp primaryKey;

    public MainEntityType(String name, PKFieldProp primaryKey, DynamicProperty... properties) {
        super(name, properties);
        this.primaryKey = primaryKey;
        this.properties.put(primaryKey.getName(), primaryKey);
    }

    public PKFieldProp getPrimaryKey() {
        return primaryKey;
    }
}
