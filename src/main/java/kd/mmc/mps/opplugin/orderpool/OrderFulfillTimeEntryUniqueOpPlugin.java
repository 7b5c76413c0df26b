/*
 * Checks at save time that no two entry rows share the same fulfillment link, product dimension
 * and product scope. onPreparePropertys loads the entry and its three fields. The nested
 * validator, bound to the entry, builds one text key per row from those fields. It uses
 * extractScopeKey to turn a single-select or multi-select scope into a stable id list, and it
 * flags any row whose key has already been seen in its bill.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 普通订单履约时长配置单据保存时，校验分录内「履约环节」「产品维度」「适用产品范围」三项组合唯一。
 * 任一条不同即视为不同配置；组合重复时保存失败并提示。
 */
public class OrderFulfillTimeEntryUniqueOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderFulfillTimeEntryUniqueOpPlugin.class);

    /**
     * Used both as the loaded entry and as the validator's entity key, so the validator's data
     * entities are entry rows and the three fields are read straight from each row.
     */
    private static final String ENTRY_KEY = "mps_fulfilltimeset";
    private static final String FIELD_FULFILLLINK = "fulfilllink";
    private static final String FIELD_PRODUCTDIM = "productdim";
    private static final String FIELD_PRODUCTSCOPE = "productscope";

    private static final String MODULE_NAME = "mmc-mps-opplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add(ENTRY_KEY);
        e.getFieldKeys().add(ENTRY_KEY + "." + FIELD_FULFILLLINK);
        e.getFieldKeys().add(ENTRY_KEY + "." + FIELD_PRODUCTDIM);
        e.getFieldKeys().add(ENTRY_KEY + "." + FIELD_PRODUCTSCOPE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntryComboUniqueValidator());
        super.onAddValidators(e);
    }

    /**
     * 校验分录内「履约环节 + 产品维度 + 适用产品范围」组合唯一
     */
    static class EntryComboUniqueValidator extends AbstractValidator {

        @Override
        public String getEntityKey() {
            return ENTRY_KEY;
        }

        @Override
        public void validate() {
            // One set per bill covers that bill's rows handed to this call. The first row with a
            // key passes and each later row of the bill with the same key gets the error, so the
            // first of a duplicate group is never flagged.
            Map<Object, Set<String>> seenCombos = new HashMap<>();

            for (ExtendedDataEntity extEntity : this.getDataEntities()) {
                DynamicObject entry = extEntity.getDataEntity();
                String link = entry.getString(FIELD_FULFILLLINK);
                String productDim = entry.getString(FIELD_PRODUCTDIM);
                String scopeKey = extractScopeKey(entry);

                // A null link or dimension becomes empty text, so null and "" count as equal.
                // Example: link "A", dimension null and scope ids 3 and 1 give the key "A||1,3".
                String combo = (link != null ? link : "") + "|"
                    + (productDim != null ? productDim : "") + "|"
                    + scopeKey;
                if (!seenCombos.computeIfAbsent(entry.getParent(), k -> new HashSet<>()).add(combo)) {
                    String msg = ResManager.loadKDString(
                            "该履约环节+产品维度+适用产品范围的组合已存在，请勿重复创建",
                            "OrderFulfillTimeEntryUniqueOpPlugin_0", MODULE_NAME);
                    this.addErrorMessage(extEntity, msg);
                    logger.debug("Entry duplicate combo detected: {}", combo);
                }
            }
        }
    }

    /**
     * 提取适用产品范围的标识 key（支持多选字段和单选字段）
     */
    private static String extractScopeKey(DynamicObject entry) {
        // An empty collection, a single value with a null id, or any other value (including no
        // value at all) all give "", so rows with a missing scope and an empty scope get the same
        // key.
        Object scopeObj = entry.get(FIELD_PRODUCTSCOPE);
        if (scopeObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection scopeColl = (DynamicObjectCollection) scopeObj;
            if (scopeColl.isEmpty()) {
                return "";
            }
            List<String> ids = new ArrayList<>();
            for (DynamicObject item : scopeColl) {
                String id = item.getString("id");
                // Items without an id are left out and do not change the key.
                if (id != null) {
                    ids.add(id);
                }
            }
            // Sorting makes the order of selection irrelevant. The sort is by text, so ids "20"
            // and "100" give "100,20".
            Collections.sort(ids);
            return String.join(",", ids);
        } else if (scopeObj instanceof DynamicObject) {
            DynamicObject singleObj = (DynamicObject) scopeObj;
            String id = singleObj.getString("id");
            if (id != null) {
                return id;
            }
        }
        return "";
    }
}
