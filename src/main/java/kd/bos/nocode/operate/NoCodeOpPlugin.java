/*
 * Keeps reverse links in associated no-code forms in step with a record's reference fields when
 * that single record is saved or deleted. Before the operation's transaction, updateAssociatedForm
 * asks AssociationServiceHelper which target forms and fields mirror this form. For each target
 * form, addTargetIds compares every source field's stored and current value and tags target ids as
 * gaining or losing this record. The tagged target records are then loaded, their mirror fields
 * edited, and all of them written back in one update at the end. A limit or single-reference
 * conflict cancels the operation instead of writing any target.
 */
package kd.bos.nocode.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The source form's name, primary key and stored copy all come from the inherited billEntityType
 * field, which every method here reads.
 */
public class NoCodeOpPlugin extends AbstractOperationServicePlugIn
{

    /**
     * Resource project name passed to ResManager.loadKDString for both cancel messages.
     */
    private static final String BOS_NOCODE_OPPLUGIN = "bos-nocode-opplugin";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        try {
            // Only a save or delete of exactly one record updates links; batches of several
            // records and any other operation pass through with no link changes.
            if (e.getDataEntities().length == 1 && (e.getOperationKey().equals("delete") || e.getOperationKey().equals("save"))) {
                this.updateAssociatedForm(e);
            }
        } catch (Exception exc) {
            // Any exception that escapes the link update cancels the operation with a generic
            // failure message rather than letting it continue.
            e.setCancel(true);
            String msg = ResManager.loadKDString("操作失败！", "NoCOdeOpPlugin_0", BOS_NOCODE_OPPLUGIN, new Object[0]);
            e.setCancelMessage(msg);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }


    /**
     * This compares the stored value of one source field with its current value. Ids only in the
     * stored value are tagged "__delete", and ids only in the current value are tagged "__new".
     * Each tagged id is also collected for loading.
     * On a delete, every stored id is tagged "__delete".
     */
    private void addTargetIds(BeforeOperationArgs args, Map<Long, Set<String>> idFieldMap, String sourceKey, List<Long> targetIds) {
        DynamicObject dataEntity = args.getDataEntities()[0];
        List<Long> old_pks = new ArrayList<>();
        List<Long> new_pks = new ArrayList<>();
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(sourceKey);
        if(property instanceof NoCodeRefBillProp) {
            // A primary key of 0 marks a record not yet saved, which has no stored copy, so its
            // old id list stays empty and every current id counts as new.
            if (Long.parseLong(dataEntity.getPkValue().toString()) != 0L) {
                //说明是旧数据
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), billEntityType);
                if(dynamicObject != null) {
                    //需要去原表查一下原来的值
                    DynamicObject obj_old = dynamicObject.getDynamicObject(sourceKey);
                    if(obj_old != null) {
                        Long pk = (Long) obj_old.getPkValue();
                        old_pks.add(pk);
                    }
                }
            }
            //再查一下当前的值
            DynamicObject obj = dataEntity.getDynamicObject(sourceKey);
            if(obj != null) {
                Long pk = (Long) obj.getPkValue();
                new_pks.add(pk);
            }
        }else {
            //说明是旧数据
            if (Long.parseLong(dataEntity.getPkValue().toString()) != 0L) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), billEntityType);
                if(dynamicObject != null) {
                    //需要去原表查一下原来的值
                    String obj_old = dynamicObject.getString(sourceKey);
                    addTargetIds(obj_old, old_pks);
                }
            }
            //再查一下当前的值
            String obj = dataEntity.getString(sourceKey);
            addTargetIds(obj, new_pks);
        }
        // A deleted record keeps no link, so its current value counts as empty.
        if(args.getOperationKey().equals("delete")) {
            new_pks.clear();
        }
        //找到删除了的关联关系
        List<Long> deleted_list = old_pks.stream().filter(e -> !new_pks.contains(e)).collect(Collectors.toList());
        //找到新增的关联关系
        List<Long> new_list = new_pks.stream().filter(e -> !old_pks.contains(e)).collect(Collectors.toList());
        //赋值
        for(Long pk : new_list) {
            // Example: stored "1,2" and current "2,3" tag id 3 with sourceKey__new and id 1 with
            // sourceKey__delete; id 2 is unchanged and is never loaded. One id can carry tags from
            // several source fields, since idFieldMap is shared by all fields of the target form.
            idFieldMap.computeIfAbsent(pk, k -> new HashSet<>())
                    .add(sourceKey + "__new");
            targetIds.add(pk);
        }
        for(Long pk : deleted_list) {
            idFieldMap.computeIfAbsent(pk, k -> new HashSet<>())
                    .add(sourceKey + "__delete");
            targetIds.add(pk);
        }
    }

    private void addTargetIds(String obj, List<Long> list) {
        // Blank input adds nothing. Each comma-separated part must parse as a long; a part such as
        // " 2", or an empty part from "1,,2", throws NumberFormatException, which reaches the
        // catch in updateAssociatedForm.
        if(StringUtils.isNotBlank(obj) && obj != null) {
            String[] pks = obj.split(",");
            for (String s : pks) {
                Long pk = Long.parseLong(s);
                list.add(pk);
            }
        }
    }

    /**
     * 根据提供的源字段ID，检索关联表单，并更新关联记录中的字段值。
     */
    private void updateAssociatedForm(BeforeOperationArgs e) {
        String formId = billEntityType.getName();
        DynamicObject dataEntity = e.getDataEntities()[0];
        if(dataEntity == null) {
            return;
        }
        try{
            // formMap is keyed by target form id; each inner map takes a field of this form to its
            // mirror field on the target form, which is how a tag's source key becomes targetKey
            // below.
            Map<String, Map<String,String>> formMap = AssociationServiceHelper.getAssociationFields(formId);
            List<DynamicObject> all_objs = new ArrayList<>();
            for(Map.Entry<String, Map<String,String>> form : formMap.entrySet()) {
                Map<String,String> fields = form.getValue();
                String targetFormId = form.getKey();
                // Tags and ids are kept per target form, since the same id number can belong to
                // records of different target forms.
                Map<Long, Set<String>> idFieldMap = new HashMap<>();
                List<Long> targetIds = new ArrayList<>();
                for(Map.Entry<String,String> entry : fields.entrySet()) {
                    addTargetIds(e, idFieldMap, entry.getKey(), targetIds);
                }
                // A target form with no changed links is neither loaded nor saved.
                if(targetIds.isEmpty()){
                    continue;
                }

                IDataEntityProperty pkProp = billEntityType.getPrimaryKey();
                //新增保存时先生成主键，以便写入关联记录
                if (pkProp instanceof PKFieldProp && e.getOperationKey().equals("save") && Long.parseLong(dataEntity.getPkValue().toString()) == 0L) {
                    // Once the first target form sets the key, the check on 0 fails, so later
                    // target forms reuse the same generated id.
                    Object id = ((PKFieldProp)pkProp).genPKValue();
                    if (id != null) {
                        pkProp.setValue(dataEntity, id);
                    }
                }

                MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetFormId);
                // Only ids whose link changed are loaded, in one call per target form.
                DynamicObject[] dy_objs = BusinessDataServiceHelper.load(targetIds.toArray(new Long[targetIds.size()]), targetEntityType);
                for (DynamicObject obj : dy_objs) {
                    Long pk = (Long) obj.getPkValue();
                    Set<String> sourceKeys = idFieldMap.get(pk);
                    if(! sourceKeys.isEmpty()) {
                        for(String sourceKey : sourceKeys) {
                            // A tag such as "refField__new" splits into the source field key and
                            // the operation type.
                            String[] parts = sourceKey.split("__");
                            String targetKey = fields.get(parts[0]);
                            String operationType = parts[1];

                            //但是有的时候字段是单关联，有的时候是多关联。那进行分别处理
                            DynamicProperty property = obj.getDynamicObjectType().getProperty(targetKey);
                            if(property instanceof NoCodeRefBillProp) {
                                //多对一
                                if(operationType.equals("new")) {
                                    DynamicObject oldValue = obj.getDynamicObject(targetKey);
                                    // A single reference may point at only one record. If the
                                    // target already references a different record, the operation
                                    // is cancelled. Returning here skips the update of every
                                    // target form, so all targets stay as they were. The same id
                                    // is accepted again, so re-saving keeps the link.
                                    if(oldValue != null && !oldValue.getPkValue().equals(dataEntity.getPkValue())) {
                                        rollBack(e);
                                        return;
                                    } else{
                                        obj.set(targetKey, dataEntity.getPkValue());
                                    }
                                }
                                else if (operationType.equals("delete")) {
                                    // Removing the link clears the single reference outright.
                                    obj.set(targetKey,null);
                                }
                            }else if(property instanceof NoCodeMulRefBillProp) {
                                //多对多
                                String oldValue = obj.getString(targetKey);
                                // An empty list simply takes this record's id on add; a delete on
                                // an empty list leaves it as it is.
                                if(StringUtils.isBlank(oldValue)) {
                                    if(operationType.equals("new")) {
                                        obj.set(targetKey,dataEntity.getPkValue());
                                    }
                                }else {
                                    String[] oldPks = oldValue.split(",");
                                    NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) property;
                                    // The limit is the maximum of the field's data range. Adding
                                    // is refused once the stored list holds that many ids, unless
                                    // the stored list already holds this id. For
                                    // example, with max 3 and "1,2,3", adding 4 cancels.
                                    if(operationType.equals("new")) {
                                        //新增
                                        int max = Integer.parseInt(prop.getDataRange().getMax());
                                        //超出上限了
                                        if(oldPks.length >= max && (!Arrays.asList(oldPks).contains(dataEntity.getPkValue().toString()))) {
                                            rollBack(e);
                                            return;
                                        }else {
                                            //还未超出上限
                                            if(! Arrays.asList(oldPks).contains(dataEntity.getPkValue().toString())) {
                                                // Appending only when the id is absent keeps the
                                                // list free of repeats, so re-saving a linked record
                                                // 2 leaves "1,2" as "1,2".
                                                oldValue = oldValue + "," + dataEntity.getPkValue();
                                            }
                                            obj.set(targetKey,oldValue);
                                        }

                                    }
                                    else if (operationType.equals("delete")) {
                                        //删除。需要把数组中原有的值去掉
                                        String[] newPks = Arrays.stream(oldPks)
                                                .filter(str -> !str.equals(dataEntity.getPkValue().toString()))
                                                .toArray(String[]::new);
                                        // Example: removing 5 from "1,5,7" gives "1,7"; removing
                                        // the only id gives an empty string.
                                        String newValue = String.join(",", newPks);
                                        obj.set(targetKey, newValue);
                                    }
                                }
                            }
                        }
                    }
                }
                // Every loaded target is queued, including ones whose fields were not changed, and
                // is written only after all target forms are processed.
                all_objs.addAll(Arrays.asList(dy_objs));
            }
            //批量更新
            SaveServiceHelper.update(all_objs.toArray(new DynamicObject[0]));
        }catch (Exception exc){
            // Failures are handed to a trace span named for this method; if it throws, the catch
            // in beforeExecuteOperationTransaction cancels the operation.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeOpPlugin", "updateAssociatedForm")) {
                span.throwException(exc);
            }
        }
    }

    /**
     * Cancels the operation with the limit message. It serves both a full multi-reference list and
     * a single reference already held by another record, and each caller returns right after, so
     * no target is written.
     */
    private void rollBack(BeforeOperationArgs e) {
        e.setCancel(true);
        String msg = ResManager.loadKDString("关联关系已达上限！", "NoCOdeOpPlugin_1", BOS_NOCODE_OPPLUGIN, new Object[0]);
        e.setCancelMessage(msg);
    }

}
