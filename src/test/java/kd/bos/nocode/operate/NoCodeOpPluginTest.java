/*
 * Runs NoCodeOpPlugin through NoCodeHost.execute and checks the reference fields of the records on
 * the other side of each link. Three forms are registered and their stores cleared before each
 * test, because EntityMetadataCache and SaveServiceHelper keep static maps that would otherwise
 * carry records from one test into the next. The store helper writes records straight into the
 * store without running any operation, so setup does not trigger the plug-in. The stored and ref
 * helpers read the results back.
 */
package kd.bos.nocode.operate;

import static host.NoCodeHost.execute;
import static host.NoCodeHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.nocode.ext.property.DataRange;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoCodeOpPluginTest {

    /**
     * Compared verbatim with the cancel message, which the ResManager stub returns untranslated.
     */
    private static final String LIMIT = "关联关系已达上限！";

    private MainEntityType customer;
    private MainEntityType order;
    /**
     * Invoice refers to both order and customer, but only order refers back to invoice.
     */
    private MainEntityType invoice;

    @BeforeEach
    void registerForms() {
        customer = new MainEntityType("customer", new PKFieldProp("id"),
                new NoCodeMulRefBillProp("orders", "order", new DataRange("2")));
        order = new MainEntityType("order", new PKFieldProp("id"),
                new NoCodeRefBillProp("customer", "customer"), new NoCodeRefBillProp("invoice", "invoice"));
        invoice = new MainEntityType("invoice", new PKFieldProp("id"),
                new NoCodeRefBillProp("order", "order"), new NoCodeRefBillProp("customer", "customer"));
        for (MainEntityType type : List.of(customer, order, invoice)) {
            EntityMetadataCache.register(type);
            SaveServiceHelper.stored(type.getName()).clear();
        }
    }

    /**
     * Bypasses execute, so no plug-in hook runs. A record given no id is stored under 0L.
     */
    private static void store(MainEntityType type, Object... keyValues) {
        SaveServiceHelper.update(new DynamicObject[] {record(type, keyValues)});
    }

    /**
     * The long key autoboxes to Long, which matches the Long ids used here, such as 12L. Returns
     * the stored object itself.
     */
    private static DynamicObject stored(MainEntityType type, long pk) {
        return SaveServiceHelper.stored(type.getName()).get(pk);
    }

    /**
     * Gives null when the field is unset. Throws NullPointerException if no record with that key
     * is stored.
     */
    private static Object ref(MainEntityType type, long pk, String key) {
        DynamicObject ref = stored(type, pk).getDynamicObject(key);
        return ref == null ? null : ref.getPkValue();
    }

    @Test
    void saveLinksSingleAndMultipleTargets() {
        // Order 12 exists before customer 5 names it, so the test expects the customer save to
        // fill in the order's customer.
        store(order, "id", 12L);
        execute(customer, "save", record(customer, "id", 5L, "orders", "12"));
        assertEquals(5L, ref(order, 12, "customer"));
        // 2 is appended although "12" contains its text.
        execute(order, "save", record(order, "id", 2L, "customer", 5L));
        assertEquals("12,2", stored(customer, 5).getString("orders"));
    }

    @Test
    void saveUnlinksOldTargets() {
        // Moving order 7 to customer 2, which is not stored, is expected to drop 7 from the middle
        // of "5,7,9". An empty id list is then expected to clear the back reference.
        store(customer, "id", 1L, "orders", "5,7,9");
        store(order, "id", 7L, "customer", 1L);
        execute(order, "save", record(order, "id", 7L, "customer", 2L));
        assertEquals("5,9", stored(customer, 1).getString("orders"));
        store(customer, "id", 3L, "orders", "7");
        store(order, "id", 7L, "customer", 3L);
        execute(customer, "save", record(customer, "id", 3L, "orders", ""));
        assertNull(ref(order, 7, "customer"));
    }

    @Test
    void newRecordGetsKeyThatTargetsHold() {
        store(customer, "id", 5L);
        // The order has no id. Execute gives it one only after the before hook, so this passes
        // only if the id written to orders is the key assigned during the save.
        DynamicObject obj = record(order, "customer", 5L);
        execute(order, "save", obj);
        assertEquals(obj.getPkValue().toString(), stored(customer, 5).getString("orders"));
    }

    @Test
    void limitsCancelAndChangeNoTarget() {
        // Customer 5 holds 1 of its 2 allowed orders. Invoice 30's single reference already points
        // to order 11, so that check refuses.
        store(customer, "id", 5L, "orders", "1");
        store(invoice, "id", 30L, "order", 11L);
        // The customer form passes first, the invoice already linked to order 11 refuses.
        assertEquals(LIMIT, execute(order, "save", record(order, "id", 10L, "customer", 5L, "invoice", 30L)).getCancelMessage());
        // Both targets are unchanged after the cancel, including the customer that passed its
        // check.
        assertEquals("1", stored(customer, 5).getString("orders"));
        assertEquals(11L, ref(invoice, 30, "order"));

        // Invoice 31 already refers to order 10 itself, so saving order 10 with it does not count
        // as a new link.
        store(invoice, "id", 31L, "order", 10L);
        assertFalse(execute(order, "save", record(order, "id", 10L, "invoice", 31L)).isCancel());

        // Customer 6 already holds 2 ids, which is its limit.
        store(customer, "id", 6L, "orders", "1,2");
        assertEquals(LIMIT, execute(order, "save", record(order, "id", 12L, "customer", 6L)).getCancelMessage());
        assertEquals("1,2", stored(customer, 6).getString("orders"));
    }

    @Test
    void deleteDropsRecordFromTargets() {
        store(customer, "id", 5L, "orders", "10,11");
        store(order, "id", 10L, "customer", 5L);
        execute(order, "delete", record(order, "id", 10L, "customer", 5L));
        assertEquals("11", stored(customer, 5).getString("orders"));
    }

    @Test
    void badIdListCancelsWithFailure() {
        // "x" is not a number, so the test expects a cancel with the general failure message
        // rather than the limit message.
        BeforeOperationArgs args = execute(customer, "save", record(customer, "id", 5L, "orders", "1,x"));
        assertTrue(args.isCancel());
        assertEquals("操作失败！", args.getCancelMessage());
    }

    @Test
    void batchAndOtherOperationsSkipSync() {
        store(customer, "id", 5L);
        // Two records in one call, and then an operation other than save. Orders is expected to
        // stay unset, that is, null.
        execute(order, "save", record(order, "id", 10L, "customer", 5L), record(order, "id", 11L, "customer", 5L));
        execute(order, "submit", record(order, "id", 12L, "customer", 5L));
        assertNull(stored(customer, 5).getString("orders"));
    }

    /**
     * Order's fields are id, customer and invoice; only invoice refers to "invoice", giving the
     * pair order→invoice. Map.equals ignores the LinkedHashMap's ordering.
     */
    @Test
    void associationFieldsPairFieldsThatReferBack() {
        // invoice.customer is left out: customer has no field referring to invoice.
        assertEquals(Map.of("order", Map.of("order", "invoice")), AssociationServiceHelper.getAssociationFields("invoice"));
    }
}
