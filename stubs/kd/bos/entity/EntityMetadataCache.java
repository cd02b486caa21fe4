// Stand-in for the host platform: the form types that the host registered, by form id.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String formId) {
        return TYPES.get(formId);
    }
}
