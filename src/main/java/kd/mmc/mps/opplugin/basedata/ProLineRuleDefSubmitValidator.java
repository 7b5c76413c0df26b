/*
 * For audit and enable, rejects a production-line rule if a rule with the same creation-org number
 * and production-line number already exists with status C and enable 1. For submit, it runs a
 * duplicate-product check over m_entryentity. That check groups rows with equal pronum ids. For
 * bd_material rows it also groups rows whose pronum id is one of that material's material-control
 * or material-group ids, which getMaterialMap collects with two queries and setMapValue. Errors go
 * to the data entity through addErrorMessage.
 */
package kd.mmc.mps.opplugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审核、启用时校验：同一生产组织的同一生产线不能存在多条已审核且可用的数据
 */
public class ProLineRuleDefSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = getOperateKey();
        if ("submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = getDataEntities();
            for (ExtendedDataEntity entity : dataEntitys) {
                checkSameData(entity);
            }
        }else if ("audit".equals(opKey)||"enable".equals(opKey)){
            ExtendedDataEntity[] dataEntitys = getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                // Each entity is checked on its own with one database query, so a batch costs one
                // query per entity.
                singleCheck(data);
            }
        }
    }

    /**
     * The check works in two passes over m_entryentity, and both build sameIndex. The keys of
     * sameIndex are 0-based row indexes. Each key maps to the later rows found equal to it. Any
     * entry at all produces a single error for the entity.
     */
    private void checkSameData(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        if (obj!=null){
            // 存放物料的id
            List<Long> materialIds = new ArrayList<>(10);
            DynamicObjectCollection col = obj.getDynamicObjectCollection("m_entryentity");
            // 产品编码与其首次出现的行号
            Map<Long,Integer> indexMap = new HashMap<>(col.size());
            // 相同数据索引集合
            Map<Integer,List<Integer>> sameIndex = new HashMap<>(16);
            for(int i=0;i<col.size();i++){
                DynamicObject dynamicObject = col.get(i);
                String protype = dynamicObject.getString("protype");
                long pronumId =  dynamicObject.getLong("pronum.id");
                if (StringUtils.equals(protype,"bd_material")){
                    materialIds.add(pronumId);
                }
                // A repeated pronum id is filed under the row where that id first appeared.
                // Example: rows 0, 1, 2 with ids 5, 7, 5 give indexMap {5:0, 7:1} and sameIndex
                // {0:[2]}.
                if (indexMap.containsKey(pronumId)){
                    // 包含，相同的物料
                    Integer index =  indexMap.get(pronumId);
                    if (sameIndex.containsKey(index)){
                        List<Integer> indexList =  sameIndex.get(index);
                        indexList.add(i);
                        sameIndex.put(index,indexList);
                    }else {
                        List<Integer> indexList = new ArrayList<>(1);
                        indexList.add(i);
                        sameIndex.put(index,indexList);
                    }
                }else {
                    indexMap.put(pronumId,i);
                }
            }
            // The map is keyed by material id, and each value lists that material's control and
            // group ids. It must be built after the first pass because it needs every bd_material
            // id from that pass.
            Map<Long, List<Long>> materialMap = getMaterialMap(materialIds);
            // 记录已经检查过的物料信息
            Set<Long> hasCheckCol = new HashSet<>(col.size());
            for(int i=0;i<col.size();i++){
                DynamicObject dynamicObject = col.get(i);
                long pronumId =  dynamicObject.getLong("pronum.id");
                String protype = dynamicObject.getString("protype");
                // hasCheckCol lets a material that repeats in later rows be matched only under its
                // first row. The id is recorded for every row, including rows that are not
                // materials.
                if (StringUtils.equals(protype,"bd_material")&&!hasCheckCol.contains(pronumId)){
                    // 物料所属的物料控制或分组在分录中出现
                    List<Long> materialToIds = materialMap.get(pronumId);
                    for (Map.Entry<Long, Integer> indexEntry : indexMap.entrySet()) {
                        Long entryId = indexEntry.getKey();
                        // A row is matched when its first-occurrence pronum id equals one of the
                        // material's control or group ids. Example: row 0 is material 5 in group
                        // 9, and row 3 has pronum 9, so row 3 is added under key 0.
                        if (materialToIds.contains(entryId)){
                            Integer sameIdIndex = indexEntry.getValue();
                            if (sameIndex.containsKey(i)){
                                List<Integer> indexList =  sameIndex.get(i);
                                indexList.add(sameIdIndex);
                                sameIndex.put(i,indexList);
                            }else {
                                List<Integer> indexList = new ArrayList<>(1);
                                indexList.add(sameIdIndex);
                                sameIndex.put(i,indexList);
                            }
                        }
                    }
                }
                hasCheckCol.add(pronumId);
            }
            // 相同数据的行数
            if (sameIndex.size()>0){
                StringBuilder sb = new StringBuilder();

                for (Map.Entry<Integer, List<Integer>> sameIndexEntry : sameIndex.entrySet()) {
                    // Row indexes are 0-based, so 1 is added to show row numbers to the user.
                    Integer key = sameIndexEntry.getKey()+1;
                    sb.append(ResManager.loadKDString("第{0}行", "ProLineRuleDefSubmitValidator_0", "mmc-mps-opplugin", new Object[]{key}));
                    List<Integer> value = sameIndexEntry.getValue();
                    // The list is sorted in place so the paired rows are shown in ascending order.
                    Collections.sort(value);
                    for (Integer integer : value) {
                        sb.append(",");
                        sb.append(ResManager.loadKDString("第{0}行", "ProLineRuleDefSubmitValidator_0", "mmc-mps-opplugin", new Object[]{(integer+1)}));
                    }
                    sb.append(ResManager.loadKDString("存在相同物料；\r\n", "ProLineRuleDefSubmitValidator_1", "mmc-mps-opplugin", new Object[0]));
                }
                this.addErrorMessage(data, ResManager.loadKDString("提交失败：产品排产信息{0}存在相同的产品编码。", "ProLineRuleDefSubmitValidator_2", "mmc-mps-opplugin", new Object[]{sb.toString()}));
            }
        }
    }

    /**
     * 按物料汇总其物料控制ID与物料分组ID
     *
     * @param materialIds 物料ID
     * @return 物料ID与相关ID列表，比如   key1-10 key2-10,20 ...
     */
    private Map<Long, List<Long>> getMaterialMap(List<Long> materialIds) {
        Map<Long, List<Long>> idMap = new HashMap<>(16);
        // Rows whose masterid is one of the given materials give pairs of material id and
        // material-control id. Control ids of zero or below are skipped.
        DynamicObjectCollection ctrlGroups = QueryServiceHelper.query("bd_materialmftinfo", "id,mftcontrolentry.materialcontrol,masterid.id",
                new QFilter[]{new QFilter("masterid.id", "in", materialIds)});
        for (DynamicObject ctrlGroup : ctrlGroups) {
            long masterid = ctrlGroup.getLong("masterid.id");
            long materialControlId = ctrlGroup.getLong("mftcontrolentry.materialcontrol");
            if (materialControlId>0){
                setMapValue(idMap,materialControlId,masterid);
            }
        }
        // Each material's group id is added without any check on its value, unlike the control ids
        // above.
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_material", "id,group.id",
                new QFilter[]{new QFilter("id", "in", materialIds)});
        for (DynamicObject materialGroup : materialGroups) {
            long masterid = materialGroup.getLong("id");
            long groupId = materialGroup.getLong("group.id");
            setMapValue(idMap,groupId,masterid);
        }
        return idMap;
    }

    /**
     * Appends a value to the list kept under masterid and creates the list on first use. The map
     * key is always the material, and the value may be a control id or a group id.
     */
    private void setMapValue(Map<Long, List<Long>> idMap, long relatedId, long masterid) {
        if (idMap.containsKey(masterid)) {
            List<Long> relatedIds = idMap.get(masterid);
            relatedIds.add(relatedId);
            idMap.put(masterid, relatedIds);
        } else {
            List<Long> relatedIds = new ArrayList<>(1);
            relatedIds.add(relatedId);
            idMap.put(masterid, relatedIds);
        }
    }

    private void singleCheck(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        if (obj!=null){
            String createorgNum = obj.getString("createorg.number");
            String prolinenum = obj.getString("prolinenum.number");
            // The lookup matches by number rather than by id. The conditions status C and enable 1
            // limit it to audited, enabled rules.
            QFilter qFilter = new QFilter("createorg.number", "=", createorgNum).and("prolinenum.number", "=", prolinenum);
            qFilter.and("status","=", "C");
            qFilter.and("enable","=","1");
            // queryOne gives one matching row or null, so at most one error is added per entity.
            DynamicObject mps_prolineruledef = QueryServiceHelper.queryOne("mps_prolineruledef", "id,createorg.number,prolinenum.number", new QFilter[]{qFilter});
            if (mps_prolineruledef!=null){
                // The message shows the numbers read from the matching stored rule, not from the
                // entity being checked.
                this.addErrorMessage(data,
                        ResManager.loadKDString("操作失败：生产组织（编码：{0}）的生产线（编码：{1}）存在已审核且可用状态的数据。", "ProLineRuleDefSubmitValidator_4", "mmc-mps-opplugin"
                                , new Object[]{mps_prolineruledef.getString("createorg.number"),mps_prolineruledef.getString("prolinenum.number")}));
            }
        }
    }
}
