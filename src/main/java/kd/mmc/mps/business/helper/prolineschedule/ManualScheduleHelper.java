/*
 * Manual scheduling settings: the merge dimensions (order field keys) that group plans with
 * pending orders, their plan-side fields, and the data-source filter of write-back plans.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class ManualScheduleHelper {

    /**
     * 合并维度：模块参数 mergedimension（逗号分隔的订单字段标识），未设置时为物料
     */
    public static List<String> getMergeDimension() {
        String mergeDimension = SchedulePlanHelper.getModuleParam("mergedimension");
        List<String> dimensions = new ArrayList<>(4);
        if (StringUtils.isBlank(mergeDimension)) {
            dimensions.add("material");
            return dimensions;
        }
        for (String dimension : mergeDimension.split(",")) {
            if (StringUtils.isNotBlank(dimension)) {
                dimensions.add(dimension.trim());
            }
        }
        return dimensions;
    }

    /**
     * 订单字段对应的计划字段，没有对应时为空串
     */
    public static String getPlanFieldByOrder(String orderField) {
        if ("material".equals(orderField)) {
            return "materiel";
        }
        if ("productorg".equals(orderField)) {
            return "productorg";
        }
        return "";
    }

    /**
     * 只保留数据来源为 A（排产工作台）的计划；B 为直接录入的计划，不回写订单
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans) {
        return Arrays.stream(plans).filter(x -> "A".equals(x.getString("datasource"))).toArray(DynamicObject[]::new);
    }
}
