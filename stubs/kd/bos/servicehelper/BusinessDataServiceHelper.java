// Stand-in for the host platform: reads copies of records from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject stored = SaveServiceHelper.stored(type.getName()).get(pk);
        return stored == null ? null : stored.copy();
    }

    /** Each stored id once; ids not stored are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).distinct().map(pk -> loadSingle(pk, type))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
