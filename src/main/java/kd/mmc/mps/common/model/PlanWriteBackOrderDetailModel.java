/*
 * One line of a write-back record: a plan (bill number, old and new scheduled quantity) or an
 * order (bill number, quantity written to it, 0). Only read for logging.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;

public class PlanWriteBackOrderDetailModel {

    private final String billNo;

    private final BigDecimal oldQty;

    private final BigDecimal newQty;

    public PlanWriteBackOrderDetailModel(String billNo, BigDecimal oldQty, BigDecimal newQty) {
        this.billNo = billNo;
        this.oldQty = oldQty;
        this.newQty = newQty;
    }

    @Override
    public String toString() {
        return billNo + ":" + oldQty + "->" + newQty;
    }
}
