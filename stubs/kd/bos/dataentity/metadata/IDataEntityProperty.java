// Stand-in for the host platform: a property that writes its value onto a record.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    void setValue(Object entity, Object value);
}
