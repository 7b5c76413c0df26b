/*
 * Stops the operation when any bill in it has billstatus E. Each data entity is taken as a
 * DynamicObject directly, or unwrapped by calling its getDataEntity method through reflection, and
 * then its status is checked.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 取消锁定校验器：若订单已取消（billstatus=E），取消锁定时提示「单据已取消」并阻止。
 */
public class OrderPoolCancelLockValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(OrderPoolCancelLockValidator.class);

    @Override
    public void validate() {
        Object[] entities = this.getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        for (Object entity : entities) {
            DynamicObject bill;
            if (entity instanceof DynamicObject) {
                bill = (DynamicObject) entity;
            } else {
                // 通过反射调用 getDataEntity() 取得数据包
                try {
                    // If the reflective call fails, this entity is skipped with a warning and
                    // never checked.
                    bill = (DynamicObject) entity.getClass().getMethod("getDataEntity").invoke(entity);
                } catch (Exception ex) {
                    log.warn("OrderPoolCancelLockValidator 无法获取 DynamicObject", ex);
                    continue;
                }
            }
            String billstatus = bill.getString("billstatus");
            if ("E".equals(billstatus)) {
                String errMsg = ResManager.loadKDString("单据已取消，不可执行此操作。", "OrderPoolCancelLockValidator_0", "mmc-mps-opplugin");
                log.warn("OrderPoolCancelLockValidator 拦截操作, billId={}, billstatus={}", bill.getPkValue(), billstatus);
                // Throwing here instead of adding an error message ends validation at the first
                // cancelled bill. It fails the whole operation, including bills not yet checked.
                throw new KDBizException(errMsg);
            }
        }
    }
}
