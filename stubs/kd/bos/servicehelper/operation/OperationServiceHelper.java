/*
 * Stand-in of the host platform's operation service, for running the module outside the host. It
 * runs the plug-ins and validators that metadata/<entity>.json binds to the operation, in the
 * host's order: onPreparePropertys, onAddValidators, the validators (bills with an Error leave),
 * beforeExecuteOperationTransaction, beginOperationTransaction, the operation's own action
 * (save, delete, submit, unsubmit, audit, unaudit, enable, disable) and endOperationTransaction.
 * An exception fails the operation and restores the store as it was before it.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    private static final Map<String, String[]> STATUS_ACTIONS = new HashMap<>();

    static {
        STATUS_ACTIONS.put("submit", new String[]{"billstatus", "B"});
        STATUS_ACTIONS.put("unsubmit", new String[]{"billstatus", "A"});
        STATUS_ACTIONS.put("audit", new String[]{"billstatus", "C"});
        STATUS_ACTIONS.put("unaudit", new String[]{"billstatus", "A"});
        STATUS_ACTIONS.put("enable", new String[]{"enable", "1"});
        STATUS_ACTIONS.put("disable", new String[]{"enable", "0"});
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (String className : EntityMetadataCache.getBindings(entity, "operations", opKey)) {
                Object bound = Class.forName(className).getDeclaredConstructor().newInstance();
                if (bound instanceof AbstractValidator) {
                    validatorArgs.addValidator((AbstractValidator) bound);
                } else {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) bound;
                    plugIn.setBillEntityType(type);
                    plugIn.setOption(option);
                    plugIns.add(plugIn);
                }
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                // Each plug-in gets a fresh argument, and the field keys it adds are dropped
                // because the bills already carry every field, whereas the platform loads just the
                // fields listed there.
                plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(validatorArgs);
            }
            DynamicObject[] left = validate(opKey, entity, bills, validatorArgs.getValidators(), result);
            if (left.length == 0) {
                result.setSuccess(false);
                result.setMessage(errorText(result));
                return result;
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, left));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, left));
            }
            ownAction(opKey, entity, left);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(opKey, left));
            }
            if (!result.isSuccess()) {
                result.setMessage(errorText(result));
            }
        } catch (Exception e) {
            Store.restore(snapshot);
            Throwable cause = e.getCause() != null && e.getMessage() == null ? e.getCause() : e;
            result.setSuccess(false);
            result.setMessage(String.valueOf(cause.getMessage()));
            result.addInfo(result.getMessage(), ErrorLevel.Error, null);
        }
        return result;
    }

    /** Runs the validators; a bill with an Error message (on it or on one of its rows) leaves. */
    private static DynamicObject[] validate(String opKey, String entity, DynamicObject[] bills,
            List<AbstractValidator> validators, OperationResult result) {
        Set<DynamicObject> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setEntityKey(entity);
            validator.setOperateKey(opKey);
            String key = validator.getEntityKey();
            List<ExtendedDataEntity> entities = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (key == null || key.equals(entity)) {
                    entities.add(new ExtendedDataEntity(bill, bill));
                } else {
                    for (DynamicObject row : bill.getDynamicObjectCollection(key)) {
                        entities.add(new ExtendedDataEntity(row, bill));
                    }
                }
            }
            validator.setDataEntities(entities.toArray(new ExtendedDataEntity[0]));
            validator.preparePropertys();
            validator.validate();
            for (Object[] message : validator.getMessages()) {
                DynamicObject bill = ((ExtendedDataEntity) message[0]).getBill();
                result.addInfo((String) message[1], (ErrorLevel) message[2], bill.getPkValue());
                if (message[2] == ErrorLevel.Error) {
                    failed.add(bill);
                    result.setSuccess(false);
                }
            }
        }
        List<DynamicObject> left = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                left.add(bill);
            }
        }
        return left.toArray(new DynamicObject[0]);
    }

    private static void ownAction(String opKey, String entity, DynamicObject[] bills) {
        if ("save".equals(opKey)) {
            Store.save(bills);
        } else if ("delete".equals(opKey)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject bill : bills) {
                pks.add(bill.getPkValue());
            }
            Store.delete(entity, new QFilter("id", "in", pks).toArray());
        } else if (STATUS_ACTIONS.containsKey(opKey)) {
            String[] action = STATUS_ACTIONS.get(opKey);
            for (DynamicObject bill : bills) {
                String field = "billstatus".equals(action[0]) && !bill.containsProperty("billstatus") ? "status" : action[0];
                bill.set(field, action[1]);
            }
            Store.save(bills);
        }
    }

    private static String errorText(OperationResult result) {
        StringBuilder text = new StringBuilder();
        result.getAllErrorOrValidateInfo().stream().filter(info -> info.getLevel() == ErrorLevel.Error)
                .forEach(info -> text.append(info.getMessage()).append(' '));
        return text.toString().trim();
    }
}
