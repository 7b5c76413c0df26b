/*
 * Before the operation's transaction runs, deletes other production line calendar capacity records
 * that share a bill number and creator with the records being processed. The records being
 * processed are kept. onPreparePropertys registers billno, creator and id so that
 * beforeExecuteOperationTransaction can read them from each data entity and build the delete
 * filter.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description :  产线日历产能 操作插件( 删除同编码、同创建人的其他记录)
 */
public class ProductCalAndCapacityOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 重写 操作属性注册事件，注册操作需要加载的字段
     *
     * @param e 属性注册事件的参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Registered keys are loaded onto the data entities passed to the transaction hooks;
        // billno, creator and id are the ones read below.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("prolinenum");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("date");
        e.getFieldKeys().add("creator");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 收集编码、创建人和当前记录ID，删除同编码、同创建人的其他记录
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> billnos=new ArrayList<>(10);
        List<Long> ids=new ArrayList<>(10);
        // Each entity adds its own bill number and creator pair, so a bill number is matched only
        // with the creators of the entities that have it.
        QFilter sameCreator=null;
        for(DynamicObject obj:dataEntities){
            billnos.add(obj.getString("billno"));
            QFilter pair=new QFilter("billno","=",obj.getString("billno")).and("creator.id","=",obj.getLong("creator.id"));
            sameCreator=sameCreator==null?pair:sameCreator.or(pair);
            ids.add(obj.getLong("id"));
        }
        // Worked case: if bill X with id 5 is being processed, another record with bill X and id 3
        // from the same creator matches and is deleted, while id 5 is excluded by "not in".
        QFilter filter=new QFilter("billno","in",billnos);
        filter.and(sameCreator);
        filter.and("id","not in",ids);
        // The delete runs in this hook, before the operation's own transaction, against the
        // mps_prodctcalandcapacity entity.
        DeleteServiceHelper.delete("mps_prodctcalandcapacity", filter.toArray());
    }
}
