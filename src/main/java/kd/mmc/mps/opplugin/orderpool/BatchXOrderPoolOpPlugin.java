/*
 * Keeps per-order change bills of mps_xorderpoolmodel in step with a batch change bill after the
 * batch bill's operation transaction ends. On save, each distinct source order id in the entry
 * rows yields one change bill. That bill is either new or reloaded by its sourcebillid under this
 * batch, filled from the mps_orderpoolmodel order and then from the editable entry fields. On
 * submit, unsubmit, audit, unaudit and bizvalid, the same operation is run on every change bill
 * linked by batchxbillid, after any blank numbers are filled. On bizvalid only, the source orders
 * of cancel rows also get billstatus E.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.cache.ManustrConfigCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量变更变更单操作插件
 * <p>
 * 功能说明：
 * 1. 保存时：从业务源单自动抽取数据，生成变更单
 * 2. 提交/撤销提交：单据状态同步
 * 3. 审核/反审核：单据状态同步
 * 4. 业务校验：单据状态同步 + 变更方式为取消时订单状态同步
 */
public class BatchXOrderPoolOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BatchXOrderPoolOpPlugin.class);

    // 分录、变更单及业务源单的实体标识
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Change bill entity. Each change bill points back to its batch bill through batchxbillid and
     * to its order through sourcebillid.
     */
    private static final String XBILL_ENTITY = "mps_xorderpoolmodel";
    /**
     * Source order entity, read on save and updated by the cancel flow.
     */
    private static final String SRC_ENTITY = "mps_orderpoolmodel";

    // 从业务源单加载的字段列表
    private static final String SRC_LOAD_FIELDS = "billno,material,reqorg,supplyorg,bizdate,orderno,orderseq,lot,"
        + "priority,ordertype,reqtype,orderstatus,configuredcode,tracknumber,materialversion,"
        + "orderqty,reqshipdate,expectshipdate,actshipdate,reqsbmtdate,expectsbmtdate,actsbmtdate,"
        + "deliverleadtime,projectcode,wbscode,planworkcenter,planstartdate,planfinishdate,"
        + "salesman,srcbillentity,srcbillid,srcbillentryid";

    // 批量变更单明细中允许用户覆盖的字段
    // 这些字段的值从批量变更单明细行获取，覆盖源单数据
    private static final String[] ENTRY_OVERRIDE_FIELDS = {
        "orderqty",
        "reqshipdate", "expectshipdate", "actshipdate",
        "reqsbmtdate", "expectsbmtdate", "actsbmtdate"
    };

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预加载操作所需字段
        e.getFieldKeys().add("id");
        // These keys cover every batch bill field that the save, sync and cancel paths read. This
        // includes xsbillid, which is used as the source order id, and changemethod, which drives
        // the cancel flow.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("changereason");
        e.getFieldKeys().add("entryentity.xsbillid");
        e.getFieldKeys().add("entryentity.changemethod");
        // The override fields are added with the entry prefix so that handleSave can read them
        // from each row.
        for (String f : ENTRY_OVERRIDE_FIELDS) {
            e.getFieldKeys().add("entryentity." + f);
        }
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // An empty batch returns before any logging or loading.
        if (bills == null || bills.length == 0) {
            return;
        }
        String opKey = e.getOperationKey();
        log.info("BatchXOrderPoolOpPlugin.endOperationTransaction opKey={}, billsCount={}", opKey, bills.length);
        try {
            // Save builds or rebuilds change bills, while the listed sync operations run an
            // operation on change bills that already exist.
            if ("save".equals(opKey)) {
                handleSave(bills);
            } else if (isSyncOperation(opKey)) {
                handleSyncOperation(bills, opKey);
            }
            // bizvalid passes both checks, so the cancel flow runs only after its change bills
            // were synchronized; a sync failure throws before any order is cancelled.
            if (isCancelRelevantOp(opKey)) {
                handleCancelFlow(bills);
            }
        } catch (Exception ex) {
            // Every exception, including the KDBizException raised by a failed sync, is logged and
            // rethrown as a new KDBizException whose text embeds the original message.
            log.error("BatchXOrderPoolOpPlugin 执行失败 opKey=" + opKey, ex);
            String template = ResManager.loadKDString("批量变更单操作同步失败：%s", "BatchXOrderPoolOpPlugin_0", "mmc-mps-opplugin", new Object[0]);
            throw new KDBizException(String.format(template, ex.getMessage()));
        }
    }

    // ======================== 判断方法 ========================

    private boolean isSyncOperation(String opKey) {
        // bizvalid is listed here and also in isCancelRelevantOp, so that one operation both
        // reaches the change bills and triggers the cancel flow.
        return "submit".equals(opKey)
            || "unsubmit".equals(opKey)
            || "audit".equals(opKey)
            || "unaudit".equals(opKey)
            || "bizvalid".equals(opKey);
    }

    private boolean isCancelRelevantOp(String opKey) {
        return "bizvalid".equals(opKey);
    }

    // ======================== 保存操作 ========================

    /**
     * 保存操作：根据批量变更单明细行的源单ID，从业务源单抽取数据生成变更单
     */
    private void handleSave(DynamicObject[] bills) {
        // The full change bill type is resolved once. Existing change bills are reloaded with it
        // because loadExistingXBills fetched only sourcebillid and batchxbillid.
        DynamicObjectType freshXBillType = EntityMetadataCache.getDataEntityType(XBILL_ENTITY);
        // Called before any change bill in the batch is created or saved.
        suppressManustrConfigValidation(XBILL_ENTITY);
        for (DynamicObject bill : bills) {
            Long batchBillId = (Long) bill.getPkValue();
            String batchBillNo = bill.getString("billno");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ENTITY);
            // A batch bill without rows produces no change bills, and any existing ones are left
            // as they are.
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            // Both maps are keyed by xsbillid. Both skip rows with a null or zero id and keep the
            // first row when an id repeats, so each source order yields at most one change bill.
            // Because srcBillIds comes from a HashMap key set, change bills are built in no
            // particular row order.
            Map<Long, Integer> entrySeqMap = buildEntrySeqMap(bill);
            Map<Long, DynamicObject> entryBySrcBillId = buildEntryBySrcBillId(bill);
            List<Long> srcBillIds = new ArrayList<>(entrySeqMap.keySet());
            if (srcBillIds.isEmpty()) {
                continue;
            }
            // Ids with no matching source order are absent from this map and are skipped in the
            // loop below.
            Map<Long, DynamicObject> srcBillMap = loadSrcBills(srcBillIds);
            Map<Long, DynamicObject> existingXBillMap = loadExistingXBills(batchBillId);
            // Org and user come from the request context rather than from the batch bill. One
            // timestamp is shared by all change bills of this batch bill.
            Long orgId = RequestContext.get().getOrgId();
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            String changeReason = bill.getString("changereason");
            List<DynamicObject> saveList = new ArrayList<>(srcBillIds.size());
            for (Long srcBillId : srcBillIds) {
                DynamicObject srcBill = srcBillMap.get(srcBillId);
                if (srcBill == null) {
                    continue;
                }
                DynamicObject xBill = existingXBillMap.get(srcBillId);
                boolean isNew = (xBill == null);
                if (isNew) {
                    xBill = BusinessDataServiceHelper.newDynamicObject(XBILL_ENTITY);
                } else {
                    // The bill is reloaded by primary key with the full type so that every field
                    // below can be set on an object that already has its stored identity.
                    xBill = BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), freshXBillType);
                }
                Integer entrySeq = entrySeqMap.get(srcBillId);
                // Example: batch number B001 with rows pointing at orders 501, 502, 501 and 503
                // gives 501 sequence 1, 502 sequence 2 and 503 sequence 4. The resulting change
                // numbers are B001_1, B001_2 and B001_4.
                String changeBillNo = (entrySeq != null) ? (batchBillNo + "_" + entrySeq) : (batchBillNo + "_" + srcBillId);
                // A new change bill is numbered by its batch bill and source order, which no other
                // change bill shares; an existing one keeps its number.
                if (isNew) {
                    xBill.set("billno", "XCHG_" + batchBillId + "_" + srcBillId);
                }
                xBill.set("org", orgId);
                // Every save sets billstatus and changestatus back to A, whatever state an
                // existing change bill was in.
                xBill.set("billstatus", "A");
                xBill.set("changestatus", "A");
                xBill.set("changebillno", changeBillNo);
                xBill.set("changereason", changeReason);
                xBill.set("changebizdate", now);
                xBill.set("sourcebillentity", SRC_ENTITY);
                xBill.set("sourcebillid", srcBillId);
                xBill.set("batchxbillid", batchBillId);
                if (isNew) {
                    xBill.set("creator", userId);
                    xBill.set("createtime", now);
                } else {
                    xBill.set("modifier", userId);
                    xBill.set("modifytime", now);
                }
                // Source values are copied first and entry values second, so a non-null entry
                // value wins. A null in either place leaves the earlier value unchanged.
                copyFieldsFromSrc(srcBill, xBill);
                DynamicObject batchEntry = entryBySrcBillId.get(srcBillId);
                if (batchEntry != null) {
                    for (String field : ENTRY_OVERRIDE_FIELDS) {
                        safeSetField(xBill, field, safeGetField(batchEntry, field));
                    }
                }
                saveList.add(xBill);
            }
            if (!saveList.isEmpty()) {
                // All change bills of one batch bill are saved in a single call, and each batch
                // bill is saved separately.
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                log.info("BatchXOrderPoolOpPlugin.handleSave 已保存 {} 条 XBill, batchBillId={}", saveList.size(), batchBillId);
            }
        }
    }

    private Map<Long, DynamicObject> loadSrcBills(List<Long> srcBillIds) {
        // Only SRC_LOAD_FIELDS are loaded, so any field copied from a source order must appear in
        // that list. When nothing matches, an empty map is returned.
        QFilter filter = new QFilter("id", "in", srcBillIds);
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(
            SRC_ENTITY,
            SRC_LOAD_FIELDS,
            new QFilter[]{filter}
        );
        Map<Long, DynamicObject> map = new HashMap<>(srcBillIds.size());
        if (srcBills != null) {
            for (DynamicObject bill : srcBills) {
                // The cast requires the source order primary key to be a Long.
                map.put((Long) bill.getPkValue(), bill);
            }
        }
        return map;
    }

    private Map<Long, DynamicObject> loadExistingXBills(Long batchBillId) {
        // Returns the change bills already created for this batch, keyed by sourcebillid. These
        // partial objects are used only for their primary keys.
        DynamicObject[] existing = BusinessDataServiceHelper.load(
            XBILL_ENTITY,
            "sourcebillid,batchxbillid",
            new QFilter[]{new QFilter("batchxbillid", "=", batchBillId)}
        );
        Map<Long, DynamicObject> map = new HashMap<>();
        if (existing != null) {
            for (DynamicObject xBill : existing) {
                // If two change bills share a source id, the one that comes later in the result
                // replaces the earlier one.
                Long srcId = xBill.getLong("sourcebillid");
                if (srcId != null) {
                    map.put(srcId, xBill);
                }
            }
        }
        return map;
    }

    /**
     * Fields copied from the source order to the change bill. Each one must also be in
     * SRC_LOAD_FIELDS, otherwise it was never loaded.
     */
    private static final String[] COPY_FIELDS = {
        "material", "reqorg", "supplyorg", "bizdate", "orderno", "orderseq",
        "lot", "priority", "ordertype", "reqtype", "orderstatus",
        "configuredcode", "tracknumber", "materialversion",
        "orderqty", "reqshipdate", "expectshipdate", "actshipdate",
        "reqsbmtdate", "expectsbmtdate", "actsbmtdate",
        "deliverleadtime", "projectcode", "wbscode",
        "planworkcenter", "planstartdate", "planfinishdate",
        "salesman", "srcbillentity", "srcbillid", "srcbillentryid"
    };

    private void copyFieldsFromSrc(DynamicObject srcBill, DynamicObject xBill) {
        // Target names are read from the change bill's type, so a field missing from that type is
        // logged and skipped instead of being set.
        Set<String> targetFields = getFieldNames(xBill.getDynamicObjectType());
        for (String fieldKey : COPY_FIELDS) {
            if (!targetFields.contains(fieldKey)) {
                log.warn("copyFieldsFromSrc 跳过不存在的字段: {}", fieldKey);
                continue;
            }
            Object value = srcBill.get(fieldKey);
            // Null source values are not written, so a reloaded change bill keeps its stored value
            // for that field.
            if (value != null) {
                xBill.set(fieldKey, value);
            }
        }
    }

    /**
     * Builds a new set of the type's property names on every call; safeSetField and safeGetField
     * call it once per field.
     */
    private Set<String> getFieldNames(DynamicObjectType type) {
        Set<String> names = new HashSet<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            names.add(prop.getName());
        }
        return names;
    }

    private void safeSetField(DynamicObject obj, String fieldKey, Object value) {
        // Writes a value only when it is non-null and the field exists. Otherwise it returns
        // without writing and logs a warning only for a missing field.
        if (value == null) {
            return;
        }
        if (!getFieldNames(obj.getDynamicObjectType()).contains(fieldKey)) {
            log.warn("safeSetField 跳过不存在的字段: {}", fieldKey);
            return;
        }
        obj.set(fieldKey, value);
    }

    private Object safeGetField(DynamicObject obj, String fieldKey) {
        // Returns null for a missing field, which safeSetField then treats as nothing to write.
        if (!getFieldNames(obj.getDynamicObjectType()).contains(fieldKey)) {
            log.warn("safeGetField 字段不存在: {}", fieldKey);
            return null;
        }
        return obj.get(fieldKey);
    }

    // ======================== 同步操作 ========================

    private void ensureMetadataRefreshed(String entityNumber) {
        // Any exception from the metadata lookup is logged as a warning and not rethrown.
        try {
            MetadataServiceHelper.getDataEntityType(entityNumber);
            log.debug("ensureMetadataRefreshed 已刷新实体元数据: {}", entityNumber);
        } catch (Exception e) {
            log.warn("ensureMetadataRefreshed 刷新元数据异常: {}, 错误: {}", entityNumber, e.getMessage());
        }
    }



    /**
     * 屏蔽制造策略校验
     * 使用ManustrConfigCacheMrg.putCache将实体标记为已加载
     */
    private void suppressManustrConfigValidation(String entityNumber) {
        // Catches Throwable and only logs it, so a failure here does not stop the save or sync
        // that follows.
        try {
            String type = ManustrConfigCacheMrg.getManustrConfigBilltype();
            ManustrConfigCacheMrg.putCache(type, entityNumber, "DATA_LOADED");
            log.debug("suppressManustrConfigValidation 已屏蔽制造策略校验: {}", entityNumber);
        } catch (Throwable e) {
            log.warn("suppressManustrConfigValidation 屏蔽制造策略校验异常: {}, 错误: {}", entityNumber, e.getMessage());
        }
    }

    /**
     * Gives each source order id the 1-based position of its first row among rows with a nonzero
     * xsbillid. Repeated ids still advance the counter, so positions can skip numbers.
     */
    private Map<Long, Integer> buildEntrySeqMap(DynamicObject batchBill) {
        Map<Long, Integer> map = new HashMap<>();
        DynamicObjectCollection entries = batchBill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entries == null) {
            return map;
        }
        int seq = 0;
        for (DynamicObject entry : entries) {
            Long xsbillId = entry.getLong("xsbillid");
            if (xsbillId == null || xsbillId == 0) {
                continue;
            }
            seq++;
            if (!map.containsKey(xsbillId)) {
                map.put(xsbillId, seq);
            }
        }
        return map;
    }

    /**
     * Uses the same filter and first-row-wins rule as buildEntrySeqMap, so both maps share a key
     * set. handleSave uses this map to find the row that supplies the override values.
     */
    private Map<Long, DynamicObject> buildEntryBySrcBillId(DynamicObject batchBill) {
        Map<Long, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection entries = batchBill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entries == null) {
            return map;
        }
        for (DynamicObject entry : entries) {
            Long xsbillId = entry.getLong("xsbillid");
            if (xsbillId == null || xsbillId == 0) {
                continue;
            }
            if (!map.containsKey(xsbillId)) {
                map.put(xsbillId, entry);
            }
        }
        return map;
    }

    /**
     * 处理同步操作：将主单的 submit/unsubmit/audit/unaudit/bizvalid 操作同步到关联的变更单
     * 使用 EntityMetadataCache 获取的完整实体类型重新加载变更单
     */
    private void handleSyncOperation(DynamicObject[] bills, String opKey) {
        // As in handleSave, the full type is resolved and manufacturing strategy checks are
        // suppressed before any change bill is touched.
        DynamicObjectType freshXBillType = EntityMetadataCache.getDataEntityType(XBILL_ENTITY);
        suppressManustrConfigValidation(XBILL_ENTITY);
        for (DynamicObject bill : bills) {
            Long batchBillId = (Long) bill.getPkValue();
            String batchBillNo = bill.getString("billno");
            QFilter filter = new QFilter("batchxbillid", "=", batchBillId);
            // This first load fetches only ids, source ids and change numbers. They are used to
            // find the linked bills and to decide whether any change number must be rebuilt.
            DynamicObject[] xBillsById = BusinessDataServiceHelper.load(
                XBILL_ENTITY,
                "id,sourcebillid,changebillno",
                new QFilter[]{filter}
            );
            if (xBillsById == null || xBillsById.length == 0) {
                log.warn("BatchXOrderPoolOpPlugin.handleSyncOperation 未找到关联XBill, batchBillId={}, opKey={}", batchBillId, opKey);
                continue;
            }
            // 存在空的changebillno时才构建entrySeqMap，供后续补填使用
            Map<Long, Integer> entrySeqMap = null;
            boolean needRebuildChangeBillNo = false;
            for (DynamicObject x : xBillsById) {
                String cbn = x.getString("changebillno");
                if (cbn == null || cbn.isEmpty()) {
                    needRebuildChangeBillNo = true;
                    break;
                }
            }
            // The sequence map is built only when at least one change bill lacks a change number;
            // otherwise entrySeqMap stays null.
            if (needRebuildChangeBillNo) {
                entrySeqMap = buildEntrySeqMap(bill);
            }
            Object[] pks = new Object[xBillsById.length];
            for (int i = 0; i < xBillsById.length; i++) {
                pks[i] = xBillsById[i].getPkValue();
            }
            // Reloads the same bills with the full type so that the operation runs on complete
            // objects.
            DynamicObject[] xBills = BusinessDataServiceHelper.load(pks, freshXBillType);
            // 补填为空的 billno 和 changebillno
            for (DynamicObject xBill : xBills) {
                String billno = xBill.getString("billno");
                if (billno == null || billno.isEmpty()) {
                    xBill.set("billno", "XCHG_" + System.nanoTime());
                    log.warn("handleSyncOperation 补填 billno, billId={}", xBill.getPkValue());
                }
                String changebillno = xBill.getString("changebillno");
                if (changebillno == null || changebillno.isEmpty()) {
                    Long srcBillId = xBill.getLong("sourcebillid");
                    Integer seq = (entrySeqMap != null && srcBillId != null) ? entrySeqMap.get(srcBillId) : null;
                    // Example: with batch number B001, sequence 2 gives B001_2, and no sequence
                    // with source id 501 gives B001_501. With no source id, the nanoTime value is
                    // used.
                    String newCbn = (seq != null) ? (batchBillNo + "_" + seq) : (batchBillNo + "_" + (srcBillId != null ? srcBillId : System.nanoTime()));
                    xBill.set("changebillno", newCbn);
                    log.warn("handleSyncOperation 补填 changebillno={}, billId={}", newCbn, xBill.getPkValue());
                }
            }
            OperateOption option = OperateOption.create();
            // These option values are passed to the change bill operation: ignoreValidation and
            // ignorewarn are true, while strictvalidation and WF are false.
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("strictvalidation", "false");
            option.setVariableValue("WF", "false");
            // The operation key the batch bill just ran is executed on all of its change bills in
            // one call.
            OperationResult result = OperationServiceHelper.executeOperate(opKey, XBILL_ENTITY, xBills, option);
            // A null result counts as success. On failure, each error or validation message is
            // joined with a semicolon, falling back to the result's own message when none are
            // listed. The exception thrown then stops processing of any later batch bills.
            if (result != null && !result.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    errMsg.append(info.getMessage()).append("; ");
                }
                if (errMsg.length() == 0) {
                    errMsg.append(result.getMessage());
                }
                String template = ResManager.loadKDString("同步%1$s操作失败：%2$s", "BatchXOrderPoolOpPlugin_1", "mmc-mps-opplugin", new Object[0]);
                throw new KDBizException(String.format(template, opKey, errMsg.toString()));
            }
            log.info("BatchXOrderPoolOpPlugin.handleSyncOperation 成功同步 {} 条 XBill, batchBillId={}, opKey={}", xBills.length, batchBillId, opKey);
        }
    }

    // ======================== 取消闭环流程 ========================

    /**
     * 处理取消闭环流程：将变更方式为"取消"的明细行对应的订单履约单单据状态批量更新为"已取消"(E)
     */
    private void handleCancelFlow(DynamicObject[] bills) {
        // Runs per batch bill and collects only rows whose changemethod equals cancel exactly and
        // whose xsbillid is nonzero.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ENTITY);
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            List<Long> cancelSrcBillIds = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                String changemethod = entry.getString("changemethod");
                if (!"cancel".equals(changemethod)) {
                    continue;
                }
                Long xsbillId = entry.getLong("xsbillid");
                if (xsbillId != null && xsbillId != 0) {
                    cancelSrcBillIds.add(xsbillId);
                }
            }
            if (cancelSrcBillIds.isEmpty()) {
                continue;
            }
            // Only billstatus is loaded, since it is the only field this flow changes.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(
                SRC_ENTITY,
                "billstatus",
                new QFilter[]{new QFilter("id", "in", cancelSrcBillIds)}
            );
            if (srcBills == null || srcBills.length == 0) {
                continue;
            }
            List<DynamicObject> toCancelList = new ArrayList<>(srcBills.length);
            for (DynamicObject srcBill : srcBills) {
                // Every loaded source order is set to E whatever its current status. Ids with no
                // matching order are dropped without a message.
                srcBill.set("billstatus", "E");
                toCancelList.add(srcBill);
                log.info("handleCancelFlow 订单履约单变更为已取消, srcBillId={}", srcBill.getPkValue());
            }
            if (!toCancelList.isEmpty()) {
                // One update call is made per batch bill, after the synchronization for this
                // operation has already succeeded.
                SaveServiceHelper.update(toCancelList.toArray(new DynamicObject[0]));
                log.info("handleCancelFlow 批量更新 {} 条订单履约单为已取消, batchBillId={}", toCancelList.size(), bill.getPkValue());
            }
        }
    }
}
