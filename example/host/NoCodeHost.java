// Plays the host platform for NoCodeOpPlugin: registers two forms that reference each other and runs
// saves and a delete as the host does, printing the stored references after each step.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.nocode.ext.property.DataRange;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.operate.NoCodeOpPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NoCodeHost {

    /** Runs one operation on the records of a form as the host does; returns what the plug-in was handed before it. */
    public static BeforeOperationArgs execute(MainEntityType type, String operationKey, DynamicObject... records) {
        // A new plug-in is made for each call, so no plug-in state carries from one operation to
        // the next. The form type is set before any hook runs.
        NoCodeOpPlugin plugin = new NoCodeOpPlugin();
        plugin.setBillEntityType(type);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, records);
        plugin.beforeExecuteOperationTransaction(before);
        // A cancelled operation returns before any record is stored or removed, and the after hook
        // is not called.
        if (before.isCancel()) {
            return before;
        }
        for (DynamicObject record : records) {
            if (operationKey.equals("save")) {
                // The DynamicObject stub gives 0L for a record with no key, so only such records
                // get a new key. Keys count up from 1001. A key that is not a Long fails this
                // cast.
                if ((Long) record.getPkValue() == 0L) {
                    type.getPrimaryKey().setValue(record, type.getPrimaryKey().genPKValue());
                }
                // Update stores a copy, so later changes to the record reach the store only when
                // it is saved again.
                SaveServiceHelper.update(new DynamicObject[] {record});
            } else if (operationKey.equals("delete")) {
                // Only this form's store changes here.
                SaveServiceHelper.stored(type.getName()).remove(record.getPkValue());
            }
        }
        // The after hook gets the same record objects, so new records now carry the keys assigned
        // above.
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, records));
        return before;
    }

    /** A new record of the form, with the given keys and values set on it in turn. */
    public static DynamicObject record(MainEntityType type, Object... keyValues) {
        DynamicObject record = new DynamicObject(type);
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException. A key
        // that the type lacks makes set throw NullPointerException. A key given to a
        // NoCodeRefBillProp becomes a reference record.
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    public static void main(String[] args) {
        // Customer.orders holds at most 2 order ids. Order.customer refers back to it, so the two
        // fields pair up.
        MainEntityType customer = new MainEntityType("customer", new PKFieldProp("id"),
                new NoCodeMulRefBillProp("orders", "order", new DataRange("2")));
        MainEntityType order = new MainEntityType("order", new PKFieldProp("id"),
                new NoCodeRefBillProp("customer", "customer"));
        // NoCodeRefBillProp looks up the referred form when a key is set, so both forms must be
        // registered before any records are built.
        EntityMetadataCache.register(customer);
        EntityMetadataCache.register(order);
        DynamicObject first = record(customer);
        DynamicObject second = record(customer);
        execute(customer, "save", first);
        print("two customers saved", execute(customer, "save", second));
        // Read after the first save has given first its key; before that save, this would be 0L.
        DynamicObject orderA = record(order, "customer", first.getPkValue());
        print("order A saved for the first customer: a link made", execute(order, "save", orderA));
        DynamicObject orderB = record(order, "customer", first.getPkValue());
        print("order B saved for the first customer: a second link", execute(order, "save", orderB));
        // This would be the third order for a customer whose limit is 2.
        print("order C saved for the first customer, whose limit is 2",
                execute(order, "save", record(order, "customer", first.getPkValue())));
        // OrderB is the object saved above. The store changes only when the next execute saves it.
        orderB.set("customer", second.getPkValue());
        print("order B moved to the second customer: unlinked from the first", execute(order, "save", orderB));
        print("order A deleted: unlinked from the first customer",
                execute(order, "delete", orderA));
    }

    private static void print(String step, BeforeOperationArgs args) {
        System.out.println(step + (args.isCancel() ? ": cancelled, " + args.getCancelMessage() : ""));
        for (DynamicObject obj : SaveServiceHelper.stored("customer").values()) {
            // The id list is printed as stored text, or null if it was never set.
            System.out.println("  customer " + obj.getPkValue() + ": orders=" + obj.getString("orders"));
        }
        for (DynamicObject obj : SaveServiceHelper.stored("order").values()) {
            // A customer key set on an order is held as a reference record.
            DynamicObject ref = obj.getDynamicObject("customer");
            System.out.println("  order " + obj.getPkValue() + ": customer=" + (ref == null ? null : ref.getPkValue()));
        }
    }
}
