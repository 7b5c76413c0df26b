/*
 * Rebuilds an organization's scene configuration from a submitted order-status configuration,
 * running before the submit transaction for each submitted record. onPreparePropertys loads the
 * creator, the organization and the status rows that the later steps read. createSceneCfg loads
 * the matching mps_scenecustomcfg record, or creates one with a default navigation entry. It then
 * discards the existing data cards and adds one card per enabled status row, ordered by status
 * sequence. buildConditionJson produces each card's filter, the fixed THEMES list supplies its
 * colour and icon, and the record is saved once per submitted configuration.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderStatusCfgSubmitOp extends AbstractOperationServicePlugIn
{

    // 定义一个内部类来集中管理图标和背景色的对应关系
    private static class ColorTheme {
        /**
         * Pairs one background colour code with a list of icon codes; a card takes its colour from
         * the theme and its icon from that theme's list, both chosen by the card's position index.
         */
        final String bgColor;
        final List<String> icons;

        ColorTheme(String bgColor, List<String> icons) {
            this.bgColor = bgColor;
            this.icons = icons;
        }
    }

    // 将图标和背景色的对应关系封装成一个列表，并提供更多样式
    private static final List<ColorTheme> THEMES = Arrays.asList(
            new ColorTheme("1", Arrays.asList("1", "2", "3", "4")),
            new ColorTheme("4", Arrays.asList("1", "2", "3","4")),
            new ColorTheme("2", Arrays.asList("11", "12", "13","14")),
            new ColorTheme("3", Arrays.asList("21", "22", "23")),
            new ColorTheme("5", Arrays.asList("31", "32", "33","34","35"))
    );

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // createorg and creator are read by id in beforeExecuteOperationTransaction, where they
        // scope the scene-config lookup and fill in a newly created record.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("creator");

        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.statusseq");
        e.getFieldKeys().add("entryentity.fulfillviewctrl");
        e.getFieldKeys().add("entryentity.fulfillviewdesc");
        e.getFieldKeys().add("entryentity.orderstatus");
        e.getFieldKeys().add("entryentity.orderstatus.group");
        e.getFieldKeys().add("entryentity.orderstatus.group.number");

    }

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each submitted configuration triggers its own lookup and save, so several configurations
        // in one batch for the same organization each rewrite the scene configuration in turn.
        for(DynamicObject statusCfg : e.getDataEntities()) {
            // 新建场景配置
            long orgId = statusCfg.getLong("createorg.id");
            long userId = statusCfg.getLong("creator.id");
            createSceneCfg(statusCfg, orgId, userId);
        }
	}

    // 创建场景配置
    private void createSceneCfg(DynamicObject statusCfg,long orgId, long userId) {
        // 查询场景定制配置：基础资料组织+启用+默认标识
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(
                "mps_scenecustomcfg", orgId);
        // The three filters are combined: the organization's base-data visibility rule, enable
        // equal to "1" and isdefault equal to "0".
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefault", "=", "0");
        // loadSingle returns null when no record matches, which selects the create branch below.
        // The explicit datacardentry properties are listed so the card collection is loaded before
        // it is cleared and refilled.
        DynamicObject scenecustomcfg = BusinessDataServiceHelper.loadSingle(
                "mps_scenecustomcfg", "*, "
                        + "datacardentry,"
                        + "datacardentry.datacardname,"
                        + "datacardentry.datacardbelongform,"
                        + "datacardentry.datacardtype,"
                        + "datacardentry.datacardsrc,"
                        + "datacardentry.datacardfilterdesc,"
                        + "datacardentry.datacardfilter_tag,"
                        + "datacardentry.datacardnumcolor,"
                        + "datacardentry.datacardbgcolor,"
                        + "datacardentry.datacardicon",
                new QFilter[] { orgFilter, enableFilter, defaultFilter }
        );

        // mps_orderfulfillview
        DynamicObject orderfulfillFormMeta = BusinessDataServiceHelper.loadSingle(
                "bos_formmeta","id",
                new QFilter[] { new QFilter("number", "=",
                        "mps_orderfulfillview")});

        // orderfulfillFormMeta's primary key is used both as the navigation target and as every
        // card's datacardbelongform, so the form metadata must exist.
        boolean isNew = (scenecustomcfg == null);
        if (isNew) {
            // A new record gets its header values and a single default navigation entry. An
            // existing record keeps its header and navigation, and only its data cards are
            // replaced.
            scenecustomcfg = BusinessDataServiceHelper.newDynamicObject(
                    "mps_scenecustomcfg");

            // 查询mps应用
            DynamicObject mpsApp = BusinessDataServiceHelper.loadSingle(
                    "bos_devportal_bizapp", "id",
                    new QFilter[] { new QFilter("number", "=", "mps") });

            scenecustomcfg.set("createorg", orgId);
            scenecustomcfg.set("creator", userId);
            scenecustomcfg.set("name",
                    ResManager.loadKDString("订单池场景配置",
                            "OrderStatusCfgSubmitOp_0",
                            "mmc-mps-opplugin", new Object[0]));
            scenecustomcfg.set("number", "mps_orderpool_1");
            scenecustomcfg.set("belongapp", mpsApp.getPkValue());
            scenecustomcfg.set("isdefault", false);
            scenecustomcfg.set("enable", "1");
            scenecustomcfg.set("masterid", scenecustomcfg.get("id"));
            scenecustomcfg.set("status", "A");
            scenecustomcfg.set("ctrlstrategy", "5");
            // 创建默认导航
            DynamicObjectCollection navEntry =
                    scenecustomcfg.getDynamicObjectCollection("naventry");
            DynamicObject newNavEntry = navEntry.addNew();
            newNavEntry.set("navname", ResManager.loadKDString("订单履约视图",
                    "OrderStatusCfgSubmitOp_1",
                    "mmc-mps-opplugin", new Object[0]));
            newNavEntry.set("navicon", "6");
            newNavEntry.set("navtargetform", orderfulfillFormMeta.getPkValue());
            newNavEntry.set("navisdefault", true);
        } else {
            // 清空已有的数据卡片，重新生成
            scenecustomcfg.getDynamicObjectCollection(
                    "datacardentry").clear();
        }

        // 按状态顺序生成数据卡片，相同顺序号只取第一条
        DynamicObjectCollection statusCfgEntry = statusCfg.getDynamicObjectCollection("entryentity");
        // Rows are sorted by statusseq ascending, and then only the first row for each sequence
        // value is kept. For example, sequences 3, 1, 3 become 1, 3, 3 after sorting, and
        // filtering keeps the 1 row and the first 3 row.
        statusCfgEntry.sort(Comparator.comparing(o -> o.getLong("statusseq")));
        List<DynamicObject> statusCfgList = statusCfgEntry.stream()
                .filter(distinctByKey(e -> e.getLong("statusseq")))
                .collect(Collectors.toList());

        // i counts every deduplicated row, including disabled ones. A row skipped because
        // fulfillviewctrl is false still advances the theme and icon choice for the rows after it.
        for (int i = 0; i < statusCfgList.size(); i++) {
            // 状态配置生效，创建数据卡片
            if(statusCfgList.get(i).getBoolean("fulfillviewctrl")){
                DynamicObject orderStatus = statusCfgList.get(i).getDynamicObject("orderstatus");
                DynamicObjectCollection datacardEntry =
                        scenecustomcfg.getDynamicObjectCollection("datacardentry");
                DynamicObject newDatacardEntry = datacardEntry.addNew();

                // 数据卡片名称
                String name = statusCfgList.get(i).getString("fulfillviewdesc");
                newDatacardEntry.set("datacardname", name);
                newDatacardEntry.set("datacardbelongform", orderfulfillFormMeta.getPkValue());
                newDatacardEntry.set("datacardtype", "1");
                newDatacardEntry.set("datacardsrc", "mps_orderpoolmodel");

                // The card filter matches on the status number. The localized description is
                // filled with that number and stored both as the card's filter description and
                // inside the serialized condition.
                String statusNumber = orderStatus.getString("number");
                String desc = ResManager.loadKDString("订单状态.编码 等于 %s",
                        "OrderStatusCfgSubmitOp_2",
                        "mmc-mps-opplugin",
                        new Object[] { statusNumber });
                String conditionJson = this.buildConditionJson("orderstatus.number", "67", statusNumber, desc);
                newDatacardEntry.set("datacardfilterdesc", desc);
                newDatacardEntry.set("datacardfilter_tag", conditionJson);

                // 数据卡片颜色 -> 数字颜色
                newDatacardEntry.set("datacardnumcolor", "1");

                // 获取当前索引对应的分组和图标
                ColorTheme currentTheme = THEMES.get(i % THEMES.size());
                // The theme cycles through the five THEMES entries, and the icon cycles through
                // that theme's own list using the same index. For example, with i = 6, 6 % 5 = 1
                // picks the theme with background "4", and 6 % 4 = 2 picks icon "3".
                String icon = currentTheme.icons.get(i % currentTheme.icons.size());
                newDatacardEntry.set("datacardbgcolor", currentTheme.bgColor);
                newDatacardEntry.set("datacardicon", icon);
            }
        }

        // A single save persists the header and navigation of a new record, or the replaced cards
        // of an existing one.
        SaveServiceHelper.save(new DynamicObject[] { scenecustomcfg });
    }

    /**
     * Wraps one field/compare/value row in a FilterCondition, attaches it to a CRCondition with a
     * readable expression and description, and returns its JSON, which is stored in
     * datacardfilter_tag.
     */
    private String buildConditionJson(String fieldName, String compareType, Object value, String description) {
        SimpleFilterRow simpleRow = new SimpleFilterRow();
        simpleRow.setFieldName(fieldName);
        simpleRow.setCompareType(compareType);
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        simpleRow.setValue(Collections.singletonList(filterValue));
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.addFilterRow(simpleRow);
        CRCondition crCondition = new CRCondition();
        // The expression is plain concatenation; for example, a value of A01 gives
        // "orderstatus.number = A01".
        String expression = fieldName + " = " + value;
        crCondition.setFilterCondition(filterCondition);
        crCondition.setExprTran(description);
        crCondition.setExpression(expression);
        return SerializationUtils.toJsonString(crCondition);
    }

    /**
     * Returns a stateful predicate. Set.add returns false for a key already seen, so only the
     * first element per key passes. A fresh set is made on each call, so each stream needs its own
     * distinctByKey call.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
