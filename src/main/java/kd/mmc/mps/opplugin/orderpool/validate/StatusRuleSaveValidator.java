/*
 * Validates the matchentry and writeentry tables of a status rule on save or submit. validate
 * filters on the operation key, and saveVerify runs checkEntryData once for each table.
 * checkEntryData sorts rows by seq into three groups: rows missing source fields, rows missing a
 * formula, and rows grouped by target field. showMessage then turns each non-empty group into one
 * error through setErrorMessage.
 */
package kd.mmc.mps.opplugin.orderpool.validate;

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
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.enums.ConvertTypeEnum;

/**
 *
 * 状态引擎规则-保存-数据校验
 */
public class StatusRuleSaveValidator extends AbstractValidator {
    private static final String CUR_PROJECT = "mmc-mps-opplugin";
    /**
     * Loaded once when the class is initialised; %s receives the table's display name.
     */
    private static final String RES_STATUSRULESAVEVALIDATOR_0 = ResManager.loadKDString("请填写%s信息。",
            "StatusRuleSaveValidator_0", CUR_PROJECT);

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] obs = this.getDataEntities();
        if(obs == null || obs.length == 0){
            return;
        }
        // Any other operation key passes without checks.
        if("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate)){
            saveVerify(obs);
        }
    }

    private void saveVerify(ExtendedDataEntity[] obs) {
        for(ExtendedDataEntity obj : obs){
            this.checkEntryData(obj, obj.getDataEntity().getDynamicObjectCollection("matchentry"));//匹配关系
            this.checkEntryData(obj, obj.getDataEntity().getDynamicObjectCollection("writeentry"));//回写关系
        }
    }

    private void checkEntryData(ExtendedDataEntity obj, DynamicObjectCollection dyns) {
        // This display name goes into every message raised for this table.
        String entryDisplayName = dyns.getDynamicObjectType().getDisplayName().getLocaleValue();
        Set<Integer> hset = new HashSet<>(2);//必录为空的seq
        Set<Integer> cset = new HashSet<>(2);//计算标识为空的seq
        Map<String, Set<Integer>> duplicateField = new HashMap<>(2);//重复字段 Key目标字段名称，val集合即序号
        //如果分录为空则提示不能为空
        if(CollectionUtils.isEmpty(dyns)){
            this.addErrorMessage(obj, String.format(RES_STATUSRULESAVEVALIDATOR_0, entryDisplayName));
            return;
        }
        // Both tables hold the same columns with an m or w prefix, and the type name decides which
        // set of keys is read.
        String CONVERTTYPE = dyns.getDynamicObjectType().getName().equals("matchentry") ? "mconverttype" : "wconverttype";
        String SOURCEENTITYFLAG = dyns.getDynamicObjectType().getName().equals("matchentry") ? "msourceentityflag" : "wsourceentityflag";
        String SOURCEFIELDFLAG = dyns.getDynamicObjectType().getName().equals("matchentry") ? "msourcefieldflag" : "wsourcefieldflag";
        String SOURCEFIELDNAME = dyns.getDynamicObjectType().getName().equals("matchentry") ? "msourcefieldname" : "wsourcefieldname";
        String CAL_TEXT = dyns.getDynamicObjectType().getName().equals("matchentry") ? "mcalculatetext" : "wcalculatetext";
        String DESTFIELDNAME = dyns.getDynamicObjectType().getName().equals("matchentry") ? "mdestfieldname" : "wdestfieldname";

        for(DynamicObject dyn : dyns){
            // Rows without a conversion type are neither checked nor counted for duplicate
            // targets.
            if(StringUtils.isEmpty(dyn.getString(CONVERTTYPE))){
                continue;//如果转换方式无值直接跳过
            }
            //转换方式是按照源字段取值的时候,源字段这些必录字段
            String type = dyn.getString(CONVERTTYPE);
            // The three branches exclude each other. A row reaches the duplicate check only if it
            // is a source-field row with all three source fields filled, or a formula row with its
            // text filled. A row that fails either required check is never tracked for duplicates.
            if(ConvertTypeEnum.BY_SOURCEFIELD.getValue().equals(type)
                    && (StringUtils.isEmpty(dyn.getString(SOURCEENTITYFLAG))
                    || StringUtils.isEmpty(dyn.getString(SOURCEFIELDFLAG))
                    || StringUtils.isEmpty(dyn.getString(SOURCEFIELDNAME)))){
                hset.add(dyn.getInt("seq"));
            }else if(!ConvertTypeEnum.BY_SOURCEFIELD.getValue().equals(type)
                    && StringUtils.isEmpty(dyn.getString(CAL_TEXT))){
                    //转化方式不是 按照kd.mmc.mps.common.enums.ConvertTypeEnum.BY_SOURCEFIELD 公式的时候，计算必录
                    cset.add(dyn.getInt("seq"));
            }else if(!StringUtils.isEmpty(dyn.getString(DESTFIELDNAME))){
                //目标字段不为空的时候,
                String destFieldName = dyn.getString(DESTFIELDNAME);
                int seq = dyn.getInt("seq");
                // Collects every seq for each target field name. For example, if rows 2 and 5 map
                // to the same target, that target holds the set {2, 5}, and showMessage reports it
                // as a duplicate.
                if(duplicateField.get(destFieldName) != null){
                    Set<Integer> seqSet = duplicateField.get(destFieldName);
                    seqSet.add(seq);
                    duplicateField.put(destFieldName, seqSet);
                }else{
                    Set<Integer> seqSet = new HashSet<>(16) ;
                    seqSet.add(seq);
                        duplicateField.put(destFieldName, seqSet);
                }
            }
        }
        // The matchentry errors are added before the writeentry errors, because saveVerify checks
        // the tables in that order.
        this.showMessage(obj, hset, cset, duplicateField, entryDisplayName);
    }

    private void showMessage(ExtendedDataEntity obj, Set<Integer> hset, Set<Integer> cset,
                             Map<String, Set<Integer>> duplicateField, String entryDisplayName) {
        String herror = ResManager.loadKDString("%1$s的第%2$s行数据的源单相关字段不能为空，请进行赋值。",
                "StatusRuleSaveValidator_2", CUR_PROJECT);
        String cerror = ResManager.loadKDString("%1$s的第%2$s行数据的计算公式不能为空，请进行赋值。",
                "StatusRuleSaveValidator_3", CUR_PROJECT);
        setErrorMessage(obj, herror, hset, entryDisplayName);
        setErrorMessage(obj, cerror, cset, entryDisplayName);
        //处理重复的数据
        for(Map.Entry<String, Set<Integer>> entry : duplicateField.entrySet()){
            Set<Integer> seqSet = entry.getValue();
            // A target used by only one row is not a duplicate, and each duplicated target gets a
            // message of its own.
            if(seqSet.size() > 1){
                setErrorMessage(obj, ResManager.loadKDString("实体字段映射的第%2$s行数据的目标字段存在重复,请进行赋值。",
                        "StatusRuleSaveValidator_4", CUR_PROJECT),
                        seqSet, entryDisplayName);
            }
        }

    }

    private void setErrorMessage(ExtendedDataEntity obj, String template, Set<Integer> set, String entryDisplayName) {
        // Empty groups add nothing, so a clean table produces no message.
        if(set.size() > 0){
            // In the required-field messages, %2$s receives the set's toString, so rows 1 and 3
            // appear as [1, 3].
            this.addErrorMessage(obj, String.format(template, entryDisplayName, set));
        }
    }
}
