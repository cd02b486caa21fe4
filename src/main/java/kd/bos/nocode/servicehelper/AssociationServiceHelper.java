package kd.bos.nocode.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

public class AssociationServiceHelper {

    /**
     * Maps each form that a reference field of formId refers to, to the pairs of that field and
     * the reference field of the other form that refers back to formId. A form with no field
     * referring back is left out.
     */
    public static Map<String, Map<String, String>> getAssociationFields(String formId) {
        Map<String, Map<String, String>> formMap = new LinkedHashMap<>();
        for (DynamicProperty field : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            String targetFormId = getRefFormId(field);
            if (targetFormId == null) {
                continue;
            }
            for (DynamicProperty targetField : EntityMetadataCache.getDataEntityType(targetFormId).getProperties()) {
                if (formId.equals(getRefFormId(targetField))) {
                    formMap.computeIfAbsent(targetFormId, k -> new LinkedHashMap<>())
                            .put(field.getName(), targetField.getName());
                    break;
                }
            }
        }
        return formMap;
    }

    private static String getRefFormId(DynamicProperty field) {
        if (field instanceof NoCodeRefBillProp) {
            return ((NoCodeRefBillProp) field).getRefFormId();
        }
        return field instanceof NoCodeMulRefBillProp ? ((NoCodeMulRefBillProp) field).getRefFormId() : null;
    }
}
