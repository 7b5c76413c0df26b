/*
 * Fills in tree-entry fields on the documents produced when schedule-plan rows are converted into
 * orders. afterConvert first walks every target document to collect the source id, production org
 * and material of its first source row. It then batch-loads each schedule line with its production
 * calendar, along with the status C, enable 1 material manufacturing and material plan records. A
 * second walk matches tree entries to their parent document and sets material, producttype, plan
 * preparation time and BOM expansion time. It also sets a cached BOM when the transaction type
 * lists BOM types.
 */
package kd.mmc.mps.opplugin.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ProPlanToOrderCovertOp extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only target documents of the target main entity are processed here; tree entries are
        // fetched separately later.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(this.getTgtMainType().getName());
        List<Object> orgs = new ArrayList<>(extendedDataEntities.length);
        List<Object> materiels = new ArrayList<>(extendedDataEntities.length);
        List<Object> sourceIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            // Only the first source row of each document is used. Here ConvertSource is cast
            // without a type test, while the second loop tests it first.
            List<DynamicObject> srcRows = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            // Source values are read through the property objects that the event maps by source
            // field key, not by name on the row.
            Object sourceId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            sourceIds.add(sourceId);
            Object productorg = ((DynamicProperty) e.getFldProperties().get("productorg")).getValue(srcRow);
            Object materiel = ((DynamicProperty) e.getFldProperties().get("materiel")).getValue(srcRow);
            orgs.add(productorg);
            materiels.add(materiel);
        }
        // A single query covers all collected ids. A source id with no row in mps_schedulplan_s
        // gets no map entry.
        DynamicObjectCollection sourceCol = QueryServiceHelper.query("mps_schedulplan_s", "id,scheduleline_id", new QFilter[]{new QFilter("id", "in", sourceIds)});
        Map<Long, List<Long>> sourceIdToCalendarId = new HashMap<>(16);
        for (DynamicObject source : sourceCol) {
            Long scheduleline = source.getLong("scheduleline_id");
            Long calendar = CalendarHelper.getProductCalendarIdByWorkCenterId(scheduleline);
            // Each list holds the schedule line id at index 0 and its production calendar id at
            // index 1. Later code reads them by these positions.
            ArrayList<Long> vals = new ArrayList<>(2);
            vals.add(scheduleline);
            vals.add(calendar);
            sourceIdToCalendarId.put(source.getLong("id"), vals);
        }
        // Each form is loaded twice: once with an org field passed to the filter and once with an
        // empty org field. getMatDym prefers matches from the first map and falls back to the
        // second.
        Map<Object, DynamicObject> materialMftInfos = queryHelper("createorg", "masterid", "bd_materialmftinfo", orgs, materiels);
        Map<Object, DynamicObject> anyOrgMaterialMftInfos = queryHelper("", "masterid", "bd_materialmftinfo", orgs, materiels);
        Map<Object, DynamicObject> materialPlan = queryHelper("material.createorg", "masterid", "mpdm_materialplan", orgs, materiels);
        Map<Object, DynamicObject> anyOrgMaterialPlan = queryHelper("", "masterid", "mpdm_materialplan", orgs, materiels);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            List<DynamicObject> srcRows = null;
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object convertSource = extendedDataEntity.getValue("ConvertSource");
            if (!(convertSource instanceof List)) {
                // A document whose ConvertSource is not a list ends the whole loop, so later
                // documents are also left unfilled.
                break;
            }
            srcRows = (List<DynamicObject>) convertSource;

            DynamicObject srcRow = srcRows.get(0);
            Object sourceId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);

            Object materiel = ((DynamicProperty) e.getFldProperties().get("materiel")).getValue(srcRow);
            Object productorg = ((DynamicProperty) e.getFldProperties().get("productorg")).getValue(srcRow);
            Object starttime = ((DynamicProperty) e.getFldProperties().get("starttime")).getValue(srcRow);
            // This returns the org-specific record if there is one, else a record for the material
            // from any org. In both cases the earliest createtime wins.
            DynamicObject matMftInfosDym = getMatDym(materialMftInfos, anyOrgMaterialMftInfos, (Long) materiel, (Long) productorg, "createorg_id", "masterid.id", "createtime");
            DynamicObject matPlanDym = getMatDym(materialPlan, anyOrgMaterialPlan, (Long) materiel, (Long) productorg, "material.createorg_id", "masterid.id", "createtime");

            Map<String, List<ExtendedDataEntity>> extDataEntityMap = targetExtDataEntitySet.getExtDataEntityMap();
            // Tree entries of all target documents sit in one list. Each document rescans the
            // whole list and keeps only rows whose parent is this exact object, compared by
            // identity.
            List<ExtendedDataEntity> treeentryentity = extDataEntityMap.get("treeentryentity");
            for (int i = 0; i < treeentryentity.size(); i++) {
                DynamicObject treeRow = treeentryentity.get(i).getDataEntity();
                DynamicObject parent = (DynamicObject) treeRow.getParent();
                if (parent == dataEntity) {
                    if(matMftInfosDym != null){
                        treeRow.set("material",matMftInfosDym);
                    }
                    treeRow.set("producttype", 'C');
                    // This is the pair stored for this source id: the schedule line id first, then
                    // the calendar id.
                    List<Long> ids = sourceIdToCalendarId.get(sourceId);
                    Long calendarId = ids.get(1);
                    // Without a plan record or a positive calendar id, the source start time is
                    // copied unchanged.
                    if (matPlanDym != null && calendarId != null && calendarId > 0) {
                        Object preprocessingtime = matPlanDym.get("preprocessingtime");
                        int preDays = (int)preprocessingtime;
                        // The negated preprocessingtime is passed as the offset from starttime.
                        // For example, a preprocessing time of 3 asks the calendar helper for an
                        // offset of -3 on the schedule line's calendar.
                        Date recentlyWorkDate = CalendarHelper.getRecentlyWorkDate(ids.get(0), "C", "A", ids.get(1), (Date) starttime, -preDays);
                        treeRow.set("planpreparetime", recentlyWorkDate);
                    } else {
                        treeRow.set("planpreparetime", starttime);
                    }
                    // The BOM expansion time takes the target document's createtime.
                    treeRow.set("expendbomtime",dataEntity.get("createtime"));

                    DynamicObject transactiontype = dataEntity.getDynamicObject("transactiontype");
                    if(transactiontype != null){
                        DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
                        // A BOM lookup runs only when the transaction type lists BOM types. Their
                        // fbasedataid_id values form the type filter.
                        if(CollectionUtils.isNotEmpty(bomtypes)){
                            Set<Long> bomTypeIDSet = new HashSet<>(16);
                            for(DynamicObject dyn:bomtypes){
                                bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                            }
                            // The lookup uses the entry's materielmasterid, the production org and
                            // the document createtime. A null result leaves bomid as the
                            // conversion set it.
                            DynamicObject bom = MsBomQueryHelper.getBomFromCache(treeRow.getDynamicObject("materielmasterid"), (Long) productorg, null, bomTypeIDSet, dataEntity.getDate("createtime"), "number,enable,id,ecn,type,version,yieldrate", "");
                            if(bom != null){
                                treeRow.set("bomid",bom);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Loads cached records of formId as a map keyed by primary key, for getMatDym to filter in
     * memory.
     */
    private Map<Object, DynamicObject> queryHelper(String org, String materiel, String formId, List<Object> orgs, List<Object> materiels) {
        // The filter starts from an always-true 1 = 1 condition so later clauses have something to
        // attach to. The org clause is added only when an org field is given, the material clause
        // is joined with or, and status C and enable 1 are added last.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (StringUtils.isNotEmpty(org)) {
            qFilter.and(org, "in", orgs);
        }
        if (StringUtils.isNotEmpty(materiel)) {
            qFilter.or(materiel, "in", materiels);
        }
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadFromCache(formId, new QFilter[]{qFilter});
    }

    /**
     * Picks one record from the loaded maps. It first keeps records whose org field equals
     * productorg and whose master id equals materiel, sorted by createtime ascending so the oldest
     * comes first. If none match, the fallback map is filtered by master id alone. For example,
     * two org matches yield the older one; with no org match but one master-id match, that one is
     * returned. The result is null when neither map matches.
     */
    private DynamicObject getMatDym(Map<Object, DynamicObject> orgRecords, Map<Object, DynamicObject> anyOrgRecords, Long materiel, Long productorg, String org, String masterid, String createtime) {

        Collection<DynamicObject> values = orgRecords.values();
        List<DynamicObject> collect = values.stream().filter(obj -> obj.getLong(org) == productorg.longValue() && obj.getLong(masterid) == materiel.longValue()).sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
        DynamicObject matDym = null;
        if (collect.size() > 0) {
            matDym = collect.get(0);
        } else {
            Collection<DynamicObject> anyOrgValues = anyOrgRecords.values();
            collect = anyOrgValues.stream().filter(obj -> obj.getLong(masterid) == materiel.longValue()).sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
            if (collect.size() > 0) {
                return collect.get(0);
            }
        }
        return matDym;
    }
}
