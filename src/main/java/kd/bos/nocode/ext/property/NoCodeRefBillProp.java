package kd.bos.nocode.ext.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * A single reference to a record of another form. A primary key set on it becomes a reference to
 * that record, which need not be stored yet.
 */
public class NoCodeRefBillProp extends DynamicProperty {

    private final String refFormId;

    public NoCodeRefBillProp(String name, String refFormId) {
        super(name);
        this.refFormId = refFormId;
    }

    public String getRefFormId() {
        return refFormId;
    }

    @Override
    public void setValue(Object entity, Object value) {
        if (value != null && !(value instanceof DynamicObject)) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(refFormId);
            DynamicObject ref = new DynamicObject(refType);
            refType.getPrimaryKey().setValue(ref, value);
            value = ref;
        }
        super.setValue(entity, value);
    }
}
