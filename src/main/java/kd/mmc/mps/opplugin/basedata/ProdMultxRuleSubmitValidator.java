/*
 * On submit, checks the entryentity rows grouped by objtype. Every row in a group must have the
 * same objmaxrange, no product may repeat within a group, and each group needs at least two
 * counted rows. Every offending row adds its own error, so one entity can collect several
 * messages.
 */
package kd.mmc.mps.opplugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProdMultxRuleSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = getOperateKey();
        if ("submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkData(data);
            }
        }
    }

    private void checkData(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        if (obj != null) {
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
            // 分组编码，与第一次出现对应的约束范围
            Map<String, String> objtypeToRange = new HashMap<>(col.size());
            // 互斥分组与产品类型及其产品ID
            Map<String, Map<String, Set<Long>>> objtypeToProtype = new HashMap<>(col.size());
            // 互斥分组与分录数量
            Map<String, Integer> objtypeToTime = new HashMap<>();
            for (DynamicObject dynamicObject : col) {
                String objtype = dynamicObject.getString("objtype");
                String objmaxrange = dynamicObject.getString("objmaxrange");
                // The first row of a group sets the range for that group. A later row with a
                // different range is reported and skipped, so it adds nothing to the group's count
                // or its product sets.
                if (objtypeToRange.containsKey(objtype)) {
                    String range = objtypeToRange.get(objtype);
                    if (!StringUtils.equals(range, objmaxrange)) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("互斥分组“{0}”对应的互斥约束范围必须一致。", "ProdMultxRuleSubmitValidator_0", "mmc-mps-opplugin", new Object[]{objtype}));
                        continue;
                    }
                } else {
                    objtypeToRange.put(objtype, objmaxrange);
                }
                // The count is raised before the duplicate-product check. A row that repeats a
                // product therefore still counts toward the two-row minimum.
                Integer times = objtypeToTime.getOrDefault(objtype, 0);
                objtypeToTime.put(objtype, ++times);

                String objprotype = dynamicObject.getString("objprotype");
                Long proNumId = dynamicObject.getLong("objpronum_id");

                // Products are tracked per group and then per objprotype. The same objpronum_id
                // under a different objprotype is not a duplicate.
                if (objtypeToProtype.containsKey(objtype)) {
                    Map<String, Set<Long>> proTypeToIds = objtypeToProtype.get(objtype);
                    if (proTypeToIds.containsKey(objprotype)) {
                        Set<Long> ids = proTypeToIds.get(objprotype);
                        // Example: two rows of group A with the same type and product give a count
                        // of 2 and one duplicate error, but no error for having too few rows.
                        if (ids.contains(proNumId)) {
                            this.addErrorMessage(data,
                                    ResManager.loadKDString("互斥分组“{0}”中存在相同的产品。", "ProdMultxRuleSubmitValidator_1", "mmc-mps-opplugin", new Object[]{objtype}));
                            continue;
                        } else {
                            ids.add(proNumId);
                        }
                    } else {
                        Set<Long> ids = new HashSet<>(1);
                        ids.add(proNumId);
                        proTypeToIds.put(objprotype, ids);
                        continue;
                    }
                } else {
                    Map<String, Set<Long>> proTypeToIds = new HashMap<>(1);
                    Set<Long> ids = new HashSet<>(1);
                    ids.add(proNumId);
                    proTypeToIds.put(objprotype, ids);
                    objtypeToProtype.put(objtype, proTypeToIds);
                }
            }
            for (Map.Entry<String, Integer> time : objtypeToTime.entrySet()) {
                String key = time.getKey();
                Integer value = time.getValue();
                // Example: group A has ranges X, X, Y, so its count is 2 and only the third row is
                // reported. Group B has a single row, so it gets this error.
                if (value < 2) {
                    //互斥分组“{0}”中至少需要存在两条数据。
                    this.addErrorMessage(data,
                            ResManager.loadKDString("互斥分组“{0}”中至少需要存在两条数据。", "ProdMultxRuleSubmitValidator_2", "mmc-mps-opplugin", new Object[]{key}));
                }
            }
        }
    }
}
