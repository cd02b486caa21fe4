// Stand-in for the host platform: the primary key property, which hands out new keys.
package kd.bos.entity.property;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {

    private static final AtomicLong LAST_PK = new AtomicLong(1000);

    public PKFieldProp(String name) {
        super(name);
    }

    public Long genPKValue() {
        return LAST_PK.incrementAndGet();
    }
}
