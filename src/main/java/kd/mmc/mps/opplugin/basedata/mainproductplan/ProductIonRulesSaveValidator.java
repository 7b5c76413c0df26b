/*
 * Rejects save and submit of production rule records whose allocation entries break entry-level
 * rules. For each entity being saved, validate runs three passes in a fixed order over the
 * e_entryentity rows and their nested subentryentity rows. The first pass checks required entries
 * and upper-limit ranges, the second checks for duplicate groups across both levels, and the third
 * checks that the e_ratio values sum to at most 100. Every failure is added as an error message
 * against the entity rather than thrown, so all passes always run and one entity can collect
 * several messages.
 */
package kd.mmc.mps.opplugin.basedata.mainproductplan;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProductIonRulesSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any operation key other than save or submit makes the validator add nothing.
        String opKey = getOperateKey();

        // 保存和提交时触发
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                DynamicObject dataEntity = data.getDataEntity();
                DynamicObjectCollection eEntryentity = dataEntity.getDynamicObjectCollection("e_entryentity");
                // Only productiontype A demands at least one allocation entry. Other types may
                // save with none, and the later passes then find nothing to report.
                if ("A".equals(dataEntity.getString("productiontype")) && eEntryentity.size() <= 0) {
                    String errorMessage = ResManager.loadKDString("“分配比例”中“集约分组”、“分配占比（%）”字段要求必录。", "ProductIonRulesValidator_6", "mmc-mps-opplugin", new Object[0]);
                    addErrorMessage(data, errorMessage);

                }
                // This runs even when the entry list is empty, and then adds nothing.
                checkData(eEntryentity, data);
            }
                //不允许重复循环
                for (ExtendedDataEntity data : dataEntitys) {
                    DynamicObject dataEntity = data.getDataEntity();
                    DynamicObjectCollection eEntryentity = dataEntity.getDynamicObjectCollection("e_entryentity");
                    repeatOrNot(eEntryentity, data);
                }
                    //加起来的百分之不能大于100
                    for (ExtendedDataEntity data : dataEntitys) {
                        DynamicObject dataEntity = data.getDataEntity();
                        DynamicObjectCollection eEntryentity = dataEntity.getDynamicObjectCollection("e_entryentity");
                        checkSumE_ratio(eEntryentity, data);
                    }
            }
        }
    //累加总和不能大于100
    private void checkSumE_ratio(DynamicObjectCollection eEntryentity, ExtendedDataEntity data) {
        // The sum is kept as an int. For example, entries of 40, 35 and 30 total 105 and fail,
        // while 40, 35 and 25 total exactly 100 and pass.
        int sumE_ratio = 0;
        for (DynamicObject object : eEntryentity) {
            int e_ratio = (int) object.get("e_ratio");
            sumE_ratio += e_ratio;
        }
        if (sumE_ratio > 100) {
            String errorMessage = ResManager.loadKDString("“分配比例”中百分比总和应小于等于100。", "ProductIonRulesValidator_5", "mmc-mps-opplugin", new Object[0]);
            addErrorMessage(data, errorMessage);
        }

    }

    //不允许同级目录或者上下级目录中相同集约分组的存在
    private void repeatOrNot(DynamicObjectCollection eEntryentity, ExtendedDataEntity data) {
        // One set is shared by both levels, so a sub-row group clashes with any group seen
        // earlier, whether in an entry row or in another sub row.
        HashSet<String> objects = new HashSet<>();
        for (DynamicObject object : eEntryentity) {
            // Duplicates are detected by size: if add leaves the size unchanged, the value was
            // already in the set.
            int size = objects.size();
            String eGroup = object.getString("e_group");
            objects.add(eGroup);
            if (objects.size() == size) {
                String errorMessage = ResManager.loadKDString("“分配比例”与“特殊分组”中的“集约分组”不可重复。", "ProductIonRulesValidator_4", "mmc-mps-opplugin", new Object[0]);
                addErrorMessage(data, errorMessage);
                // Scanning stops at the first entry-level duplicate, so at most one such message
                // is added per entity.
                break;
            }
            DynamicObjectCollection subentryentity = object.getDynamicObjectCollection("subentryentity");
            for (DynamicObject obj : subentryentity) {
                int sonSize = objects.size();
                String sGroup = obj.getString("s_group");
                objects.add(sGroup);
                if (objects.size() == sonSize) {
                    String errorMessage = ResManager.loadKDString("“特殊分组”与“分配比例”中的“集约分组”不可重复。", "ProductIonRulesValidator_7", "mmc-mps-opplugin", new Object[0]);
                    addErrorMessage(data, errorMessage);
                    // This break leaves only the current entry's sub rows. The outer loop goes on
                    // with the next entry, so several sub-level messages can be added.
                    break;
                }
            }
        }
    }

    /**
     * Checks upper-limit values by type. Type A needs a max above 0, and type B needs 0 < max ≤
     * 100. For example, type B with 100 passes, while B with 0 or 101 fails, and other types are
     * not checked. Entry rows are checked first, then all sub rows in a second loop. Each failing
     * row adds its own message, so the same text can appear several times.
     */
    private void checkData(DynamicObjectCollection eEntryentity, ExtendedDataEntity data ) {
        for (DynamicObject object : eEntryentity) {
            String eType = object.getString("e_type");
            Long eMax = object.getLong("e_max");
            if ("A".equals(eType) && eMax <= 0) {
                String errorMessage = ResManager.loadKDString("“分配比例”中，当“排产上限类型”等于“固定值”时，“上限数值”须大于0。", "ProductIonRulesValidator_0", "mmc-mps-opplugin", new Object[0]);
                addErrorMessage(data, errorMessage);
            }
            if ("B".equals(eType) && (eMax <= 0 || eMax > 100)) {
                String errorMessage = ResManager.loadKDString("“分配比例”中，当“排产上限类型”等于“百分比”时，“上限百分比”须满足条件：“0”小于上限百分比小于等于“100”。", "ProductIonRulesValidator_1", "mmc-mps-opplugin", new Object[0]);
                addErrorMessage(data, errorMessage);
            }
        }

        for (DynamicObject object : eEntryentity) {
            DynamicObjectCollection subentryentity = object.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subObject : subentryentity) {
                String sType = subObject.getString("s_type");
                Long sMax = subObject.getLong("s_max");
                if ("A".equals(sType) && sMax <= 0) {
                    String errorMessage = ResManager.loadKDString("“特殊分组”中，当“排产上限类型”等于“固定值”时，“上限数值”须大于0。", "ProductIonRulesValidator_2", "mmc-mps-opplugin", new Object[0]);
                    addErrorMessage(data, errorMessage);
                }
                if ("B".equals(sType) && (sMax <= 0 || sMax > 100)) {
                    String errorMessage = ResManager.loadKDString("“特殊分组”中，当“排产上限类型”等于“百分比”时，“上限百分比”须满足条件：“0”小于“上限百分比”小于等于“100”。", "ProductIonRulesValidator_3", "mmc-mps-opplugin", new Object[0]);
                    addErrorMessage(data, errorMessage);
                }
            }
        }
    }
    }
