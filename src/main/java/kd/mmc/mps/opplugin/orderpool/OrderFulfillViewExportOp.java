/*
 * Before the export transaction, builds fulfillment view data for each selected order through
 * OrderFulfillViewHelper and stores the list of them, in the order of the selection, as JSON in the
 * operation variable "viewData". The data is looked up by order number, order sequence and the
 * current user's main org.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.common.helper.OrderFulfillViewHelper;

/**
 * 订单履约看板导出操作插件
 * 用于在导出前收集当前选中订单的履约数据
 */
public class OrderFulfillViewExportOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("orderseq");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] orders = e.getDataEntities();
        List<Map<String, Object>> viewDataList = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            // A null order or one without an order number gets empty view data instead of a
            // lookup.
            if (order == null || order.get("orderno") == null) {
                Map<String, Object> emptyViewData = OrderFulfillViewHelper.buildEmptyViewData();
                viewDataList.add(emptyViewData);
                continue;
            }

            String orderNo = order.getString("orderno");
            String orderSeq = order.getString("orderseq");

            // The org comes from the current user's main org, not from the order.
            long userId = UserServiceHelper.getCurrentUserId();
            long orgId = UserServiceHelper.getUserMainOrgId(userId);

            Map<String, Object> viewData = OrderFulfillViewHelper.buildFullViewData(orderNo, orderSeq, orgId);
            viewDataList.add(viewData);
        }
        getOption().setVariableValue("viewData", SerializationUtils.toJsonString(viewDataList));
    }
}
