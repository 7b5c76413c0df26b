/*
 * Checks quota bills during an operation by registering two validators. The first takes the
 * product field named by the bill's scene type as the condition value. It rejects a second bill in
 * the same batch with the same scene type, dimension and value. It also queries enabled stored
 * quota records of that scene type, with status "B" or "C", for the same value under a different
 * id. The second validator walks each bill's detail entries and rejects a repeated supply
 * organization or a supply-rate total other than 100.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产配额单字段唯一性校验
 * 
 * 校验规则：
 * 1. 条件维度值域无重复 - 相同场景类型下，条件维度值完全相同的数据不能重复
 * 2. 下达组织域无重复 - 在明细分录中，一个给定的条件维度值，映射的一个结果维度值不能重复
 * 3. 供应比例合计100% - 同一条件的所有供应组织百分比之和必须为100%
 * 
 * <pre>
 * 校验流程
 * 1. 条件维度值域校验（单据级别）
 *    - 遍历所有单据，按场景类型的dataDimension确定条件维度
 *    - 如果有≥2个单据的条件维度值相同，返回错误
 * 
 * 2. 下达组织域校验（单据级别）
 *    - 遍历所有单据的明细分录
 *    - 如果某条件下存在重复供应组织，返回错误
 * 
 * 3. 供应比例合计校验（单据级别）
 *    - 遍历所有单据的明细分录
 *    - 如果供应比例之和≠100%，返回错误
 * </pre>
 */
public class ProdQuotaUniqueValidatorPlugin extends AbstractOperationServicePlugIn {

    /**
     * Shared logger for both validators; the in-memory duplicate, the duplicate organization and
     * the ratio failures are logged, while the stored-record duplicate is only reported as an
     * error.
     */
    private static final Log logger = LogFactory.getLog(ProdQuotaUniqueValidatorPlugin.class);
    /**
     * Key of the detail entry collection, used both when asking for properties and when reading
     * entries, so every use must name the same key.
     */
    private static final String ENTITY_KEY = "mps_prodquota_entry";

    /**
     * Asks the operation to load the scene type with its dimension, all five product fields and
     * the entries, because the validators read only these from the loaded bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("scenetype");
        e.getFieldKeys().add("scenetype.datadimension");
        e.getFieldKeys().add("productcode");
        e.getFieldKeys().add("productmodel");
        e.getFieldKeys().add("productseries");
        e.getFieldKeys().add("productfamily");
        e.getFieldKeys().add("productline");
        e.getFieldKeys().add(ENTITY_KEY);
    }

    /**
     * Validators are added in this order, condition uniqueness first, then supply organization and
     * ratio. Each adds its own errors, so one bill can collect several messages.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConditionDimensionValidator());
        e.addValidator(new SupplyOrganizationValidator());
        super.onAddValidators(e);
    }

    /**
     * 根据场景类型的数据维度获取条件维度值
     */
    static String getConditionDimensionValue(DynamicObject dataEntity, String dataDimension) {
        // Maps a dimension code to one product field and returns that field's primary key as text;
        // for example "productmodel" with a model whose key is 1001 gives "1001". An unset field
        // and an unknown or missing dimension all give "", so all such bills share one empty
        // condition value.
        switch (dataDimension == null ? "" : dataDimension) {
            case "material":
                DynamicObject productCode = dataEntity.getDynamicObject("productcode");
                return productCode != null ? productCode.getPkValue().toString() : "";
            case "productmodel":
                DynamicObject productModel = dataEntity.getDynamicObject("productmodel");
                return productModel != null ? productModel.getPkValue().toString() : "";
            case "productseries":
                DynamicObject productSeries = dataEntity.getDynamicObject("productseries");
                return productSeries != null ? productSeries.getPkValue().toString() : "";
            case "productfamily":
                DynamicObject productFamily = dataEntity.getDynamicObject("productfamily");
                return productFamily != null ? productFamily.getPkValue().toString() : "";
            case "productline":
                DynamicObject productLine = dataEntity.getDynamicObject("productline");
                return productLine != null ? productLine.getPkValue().toString() : "";
            default:
                return "";
        }
    }

    /**
     * 条件维度值域校验器
     * 校验规则：相同场景类型下，条件维度值完全相同的数据不能重复
     */
    static class ConditionDimensionValidator extends AbstractValidator {

        @Override
        public String getEntityKey() {
            return null;
        }

        @Override
        public void validate() {
            // Keys seen so far in this batch; the set lives for one validate call only, so it
            // finds repeats among bills checked together, while the query below covers stored
            // records.
            Set<String> seenConditionDims = new HashSet<>();

            for (ExtendedDataEntity extEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extEntity.getDataEntity();
                DynamicObject sceneType = dataEntity.getDynamicObject("scenetype");

                // A bill with no scene type, or no dimension code, skips both condition checks.
                if (sceneType == null) {
                    continue;
                }

                String dataDimension = sceneType.getString("datadimension");
                if (dataDimension == null) {
                    continue;
                }

                // The key joins scene type key, dimension and value with "|"; scene 5, "material"
                // and product 88 give "5|material|88".
                String conditionValue = getConditionDimensionValue(dataEntity, dataDimension);
                String uniqueKey = buildConditionUniqueKey(sceneType, dataDimension, conditionValue);

                // Both checks run for every bill, so a bill that repeats one in the batch and also
                // matches a stored record gets two messages.
                checkDuplicateInMemory(uniqueKey, extEntity, seenConditionDims);
                checkDuplicateInDatabase(sceneType, dataDimension, conditionValue, extEntity);
            }
        }

        private String buildConditionUniqueKey(DynamicObject sceneType, String dataDimension, String conditionValue) {
            return sceneType.getPkValue() + "|" + dataDimension + "|" + conditionValue;
        }

        /**
         * The first bill with a key passes; only later bills with the same key get the error,
         * because Set.add returns false when the key is already present.
         */
        private void checkDuplicateInMemory(String uniqueKey, ExtendedDataEntity extEntity, Set<String> seenConditionDims) {
            if (!seenConditionDims.add(uniqueKey)) {
                String msg = ResManager.loadKDString("相同场景类型中条件维度值完全相同的数据不能重复",
                        "ConditionDimensionValidator_Duplicate", "mmc-mps-opplugin");
                this.addErrorMessage(extEntity, msg);
                logger.warn("Condition dimension validation failed: duplicate found, uniqueKey={}", uniqueKey);
            }
        }

        private void checkDuplicateInDatabase(DynamicObject sceneType, String dataDimension, String conditionValue, ExtendedDataEntity extEntity) {
            if (!isUniqueInDatabase(sceneType, dataDimension, conditionValue, extEntity)) {
                String msg = ResManager.loadKDString("相同场景类型中条件维度值完全相同的数据不能重复",
                        "ConditionDimensionValidator_DbDuplicate", "mmc-mps-opplugin");
                this.addErrorMessage(extEntity, msg);
            }
        }

        /**
         * Loads the id and condition field of every matching record of this scene type and
         * compares values in memory rather than in the filter. A record with the same value and
         * the same primary key as the current bill is the bill itself and is skipped, so saving an
         * existing bill again does not fail on its own row.
         */
        private boolean isUniqueInDatabase(DynamicObject sceneType, String dataDimension, String conditionValue,
                ExtendedDataEntity currentEntity) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("scenetype", "=", sceneType.getPkValue()));
            // The two status conditions are joined with or into one element, so the filters mean
            // scene type AND (status "C" or "B") AND enabled.
            filters.add(new QFilter("billstatus", "=", STATUS_AUDITED).or(new QFilter("billstatus", "=", STATUS_SUBMITTED)));
            filters.add(new QFilter("enable", "=", ENABLE_YES));

            DynamicObjectCollection existingData = QueryServiceHelper.query(
                    "mps_prodquota",
                    "id," + getConditionFieldKey(dataDimension),
                    filters.toArray(new QFilter[0]));

            // No stored record for this scene type means the value is unique.
            if (existingData == null || existingData.isEmpty()) {
                return true;
            }

            String conditionFieldKey = getConditionFieldKey(dataDimension);
            for (DynamicObject obj : existingData) {
                String existingConditionValue = obj.getString(conditionFieldKey);
                // A stored record with no value reads as "", so it matches a bill whose condition
                // value is also empty.
                String existingValue = existingConditionValue != null ? existingConditionValue : "";

                if (conditionValue.equals(existingValue)) {
                    if (currentEntity == null || !obj.getPkValue().equals(currentEntity.getDataEntity().getPkValue())) {
                        // The first match with another id ends the search; remaining rows are not
                        // examined.
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Gives the bill field that holds the condition for each dimension; only "material" maps
         * to a differently named field, productcode. An unknown dimension gives "".
         */
        private String getConditionFieldKey(String dataDimension) {
            switch (dataDimension) {
                case "material":
                    return "productcode";
                case "productmodel":
                    return "productmodel";
                case "productseries":
                    return "productseries";
                case "productfamily":
                    return "productfamily";
                case "productline":
                    return "productline";
                default:
                    return "";
            }
        }
    }

    /**
     * 下达组织域和供应比例校验器
     * 校验规则：
     * 1. 在明细分录中，一个给定的条件维度值，映射的一个结果维度值不能重复
     * 2. 同一条件的所有供应组织百分比之和必须为100%
     */
    static class SupplyOrganizationValidator extends AbstractValidator {

        /**
         * Adds the scene type, product fields and entry key to the properties the base validator
         * asks for, creating the set when the base returns null.
         */
        @Override
        public Set<String> preparePropertys() {
            Set<String> fields = super.preparePropertys();
            if (fields == null) {
                fields = new HashSet<>();
            }
            fields.add("scenetype");
            fields.add("productcode");
            fields.add("productmodel");
            fields.add("productseries");
            fields.add("productfamily");
            fields.add("productline");
            fields.add(ENTITY_KEY);
            return fields;
        }

        @Override
        public String getEntityKey() {
            return null;
        }

        /**
         * Per bill, skips those without a scene type or without entries, then runs the
         * organization check and the ratio check; neither stops the other, so one bill can get
         * both errors.
         */
        @Override
        public void validate() {
            for (ExtendedDataEntity extEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extEntity.getDataEntity();
                DynamicObject sceneType = dataEntity.getDynamicObject("scenetype");

                if (sceneType == null) {
                    continue;
                }

                String dataDimension = sceneType.getString("datadimension");
                getConditionDimensionValue(dataEntity, dataDimension);

                DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection(ENTITY_KEY);
                if (entryCollection == null || entryCollection.isEmpty()) {
                    continue;
                }

                validateSupplyOrgUniqueness(entryCollection, extEntity);
                validateSupplyRatioTotal(entryCollection, extEntity);
            }
        }

        /**
         * Compares supply organizations by primary key across all entries of one bill and ignores
         * entries without one. It stops at the first repeat, so orgs 10, 20, 10 give one error at
         * the third entry and nothing after.
         */
        private void validateSupplyOrgUniqueness(DynamicObjectCollection entryCollection, ExtendedDataEntity extEntity) {
            Set<Object> seenOrgIds = new HashSet<>();

            for (DynamicObject entry : entryCollection) {
                DynamicObject supplyOrg = entry.getDynamicObject("supplyorg");
                if (supplyOrg == null) {
                    continue;
                }

                Object orgId = supplyOrg.getPkValue();
                if (!seenOrgIds.add(orgId)) {
                    String msg = ResManager.loadKDString("条件维度值完全相同的结果维度值不能重复,供应组织已存在",
                            "SupplyOrganizationValidator_DuplicateOrg", "mmc-mps-opplugin");
                    this.addErrorMessage(extEntity, msg);
                    logger.warn("Supply organization validation failed: duplicate org, orgId={}", orgId);
                    return;
                }
            }
        }

        /**
         * compareTo ignores scale, so a total of 100.00 passes; rates 60 and 30 sum to 90 and
         * fail. Entries without a rate add nothing, so they pass only if the other entries reach
         * 100 on their own.
         */
        private void validateSupplyRatioTotal(DynamicObjectCollection entryCollection, ExtendedDataEntity extEntity) {
            BigDecimal sum = calculateSupplyRatioSum(entryCollection);
            BigDecimal expected = new BigDecimal("100");

            if (sum.compareTo(expected) != 0) {
                String template = ResManager.loadKDString("同一条件下供应比例之和必须为100%%,当前合计为%s%%",
                        "SupplyOrganizationValidator_InvalidRatio", "mmc-mps-opplugin");
                // The template takes the sum for %s and prints %% as a literal percent sign, so a
                // 90 total reads as "90%".
                String msg = String.format(template, sum);
                this.addErrorMessage(extEntity, msg);
                logger.warn("Supply ratio validation failed: sum={}, expected 100", sum);
            }
        }

        private BigDecimal calculateSupplyRatioSum(DynamicObjectCollection entryCollection) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject entry : entryCollection) {
                BigDecimal ratio = entry.getBigDecimal("supplyrate");
                if (ratio != null) {
                    sum = sum.add(ratio);
                }
            }
            return sum;
        }
    }

    /**
     * Named keys and codes for fields, dimensions, status and enable values; the stored-record
     * query reads STATUS_AUDITED, STATUS_SUBMITTED and ENABLE_YES from here.
     */
    private static final String FIELD_SCENETYPE = "scenetype";
    private static final String FIELD_PRODUCTCODE = "productcode";
    private static final String FIELD_PRODUCTMODEL = "productmodel";
    private static final String FIELD_PRODUCTSERIES = "productseries";
    private static final String FIELD_PRODUCTFAMILY = "productfamily";
    private static final String FIELD_PRODUCTLINE = "productline";
    private static final String FIELD_SUPPLYORG = "supplyorg";
    private static final String FIELD_SUPPLYRATIO = "supplyrate";
    private static final String MODULE_NAME = "mmc-mps-opplugin";
    private static final String DIM_MATERIAL = "material";
    private static final String DIM_PRODUCTMODEL = "productmodel";
    private static final String DIM_PRODUCTSERIES = "productseries";
    private static final String DIM_PRODUCTFAMILY = "productfamily";
    private static final String DIM_PRODUCTLINE = "productline";
    private static final String STATUS_AUDITED = "C";
    private static final String STATUS_SUBMITTED = "B";
    private static final String ENABLE_YES = "1";
    private static final String FIELD_DATADIMENSION = "scenetype.datadimension";

}
