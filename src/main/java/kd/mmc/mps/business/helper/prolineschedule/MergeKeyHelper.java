/*
 * Merge key of plans and pending orders: the values of the merge dimensions (references by pk)
 * joined with "_" in dimension order. A plan reads each dimension's plan field, an order the
 * dimension field itself; dimensions without a plan field take no part.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MergeKeyHelper {

    /**
     * 计算计划的合并键并写入 mergekey
     */
    public static void calKeyStr(DynamicObject plan) {
        plan.set("mergekey", getKeyStr(plan, false));
    }

    /**
     * 计划（isOrder 为 false）或待排产订单的合并键
     */
    static String getKeyStr(DynamicObject dyn, boolean isOrder) {
        List<String> values = new ArrayList<>(4);
        for (String dimension : ManualScheduleHelper.getMergeDimension()) {
            String planField = ManualScheduleHelper.getPlanFieldByOrder(dimension);
            if (StringUtils.isBlank(planField)) {
                continue;
            }
            Object value = getKeyValue(dyn.get(isOrder ? dimension : planField));
            values.add(value == null ? "" : String.valueOf(value));
        }
        return String.join("_", values);
    }

    /**
     * 引用取主键，其他取值本身
     */
    static Object getKeyValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
