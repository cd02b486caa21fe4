package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A multiple reference to records of another form; its value is their ids as comma-separated text,
 * at most as many as its data range allows.
 */
public class NoCodeMulRefBillProp extends DynamicProperty {

    private final String refFormId;
    private final DataRange dataRange;

    public NoCodeMulRefBillProp(String name, String refFormId, DataRange dataRange) {
        super(name);
        this.refFormId = refFormId;
        this.dataRange = dataRange;
    }

    public String getRefFormId() {
        return refFormId;
    }

    public DataRange getDataRange() {
        return dataRange;
    }
}
