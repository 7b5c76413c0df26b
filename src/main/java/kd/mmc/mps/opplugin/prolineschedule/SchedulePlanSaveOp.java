/*
 * Save operation for schedule plans. The validator checks each plan's schedule date before the
 * transaction. When the transaction begins, every plan is stamped with paramid from the options.
 * Plans whose datasource is B also get their base unit filled from the material when it is empty,
 * and scheduleqty is converted into schedulebaseqty through SchedulePlanHelper.getDesQtyConv. The
 * first pass gathers the base unit ids so that all bd_measureunits records (id, precision,
 * precisionaccount) load in one query; the second pass sets the values.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * <p>排产计划单保存操作插件<p>
 */

public class SchedulePlanSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 重写 操作属性注册事件，注册操作需要加载的字段
     *
     * @param e 属性注册事件的参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Registers the unit, material, data source, quantity and date fields that the validator
        // and beginOperationTransaction read.
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("baseunit");
        e.getFieldKeys().add("materiel");
        e.getFieldKeys().add("datasource");
        e.getFieldKeys().add("scheduleqty");
        e.getFieldKeys().add("schedulebaseqty");
        e.getFieldKeys().add("scheduledate");
    }

    /**
     * 添加校验器
     *
     * @param e 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // SchedulePlanSaveValidator checks the schedule date against today before the transaction
        // begins.
        e.addValidator(new SchedulePlanSaveValidator());

    }

    /**
     * 事务开启时
     *
     * @param e 参数信息
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //排产单
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> variables = getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        // paramid stays 0 when the variable is absent or blank; non-numeric text makes parseLong
        // throw.
        long paramId=0L;
        if(StringUtils.isNotBlank(paramIdStr)){
            paramId=Long.parseLong(paramIdStr);
        }
        //收集计量单位
        Set<Long>  unitids = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            //仅数据来源为B的计划单做单位换算
            if("B".equals(dataEntity.getString("datasource"))){
                //基本单位为空时取物料的基本单位
                long baseunit_id = dataEntity.getLong("baseunit_id");
                // A baseunit id of 0 means no base unit is set, so the material's base unit is
                // loaded instead, the same fallback that the second pass applies.
                if(baseunit_id==0){
                    DynamicObject materiel = dataEntity.getDynamicObject("materiel");
                    baseunit_id = materiel.getLong("baseunit.id");
                }
                unitids.add(baseunit_id);
            }
        }
        // One query loads every needed unit, and the map below lets each plan find its unit by id.
        DynamicObject[] units = BusinessDataServiceHelper.load("bd_measureunits", "id,precision,precisionaccount", new QFilter[]{
                new QFilter("id", "in", unitids)
        });
        Map<Long,DynamicObject> unitMap = new HashMap<>(8);
        for (DynamicObject obj : units) {
            unitMap.put(obj.getLong("id"),obj);
        }

        for (DynamicObject dataEntity : dataEntities) {
            // paramid is set on every plan, whatever its data source.
            dataEntity.set("paramid", paramId);
            //仅数据来源为B的计划单做单位换算
            if("B".equals(dataEntity.getString("datasource"))){
                long srcUnit = dataEntity.getLong("unit_id");
                BigDecimal srcNum = dataEntity.getBigDecimal("scheduleqty");
                long targetUnit = dataEntity.getLong("baseunit_id");
                DynamicObject materiel = dataEntity.getDynamicObject("materiel");
                //物料基础单位
                long m_baseunit = materiel.getLong("baseunit.id");
                // When the plan has no base unit, it gets the material's base unit object from
                // unitMap, and that unit becomes the conversion target.
                if(targetUnit==0){
                    dataEntity.set("baseunit",unitMap.get(m_baseunit));
                    targetUnit=m_baseunit;
                }
                DynamicObject unitObj = unitMap.get(targetUnit);
                // If the target unit was not loaded, no conversion happens and schedulebaseqty
                // keeps its current value.
                if(unitObj!=null){
                    dataEntity.set("schedulebaseqty", SchedulePlanHelper.getDesQtyConv(materiel.getLong("id"),srcUnit,srcNum,unitObj));
                }
            }
        }
    }
}
