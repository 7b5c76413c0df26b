/*
 * Limits how many data card entries one custom card configuration may hold for each related form.
 * Each record's entry rows are grouped by form number, and rows with no form are ignored. A group
 * over the limit adds one error to the whole record, naming the form by its first row's name.
 */
package kd.mmc.mps.opplugin.scene;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.mps.common.helper.SceneCommonHelper;

/**
 * 自定义卡片配置数据卡片数量校验器。<br/>
 * 关联单据下最多支持10个数据卡片。
 *
 */
public class SceneCustomCfgDataCardValidator extends AbstractValidator {

	/**
	 * 数据卡片最多支持的个数
	 */
	private static final int MAX_DATA_CARD_COUNT = 10;

	/**
	 * Cached metadata of mps_scenecustomcfg, filled on first use by getMainEntityType.
	 */
	private MainEntityType mainEntityType;

	/**
	 * 追加校验所需字段。
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> properties = super.preparePropertys();
		properties.add("datacardbelongform");
		return properties;
	}

	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		// Each record is checked on its own; entry rows are never counted across records in the
		// batch.
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			validateDataCardCount(extendedDataEntity);
		}
	}

	/**
	 * 同一个“关联单据”最多只支持10个数据卡片。
	 */
	private void validateDataCardCount(ExtendedDataEntity extendedDataEntity) {
		// The display name is looked up per record, but the metadata behind it is loaded only once
		// per validator instance.
		String belongFormFieldName = SceneCommonHelper.getFieldDisplayName(getMainEntityType(),
				"datacardbelongform");
		DynamicObjectCollection dataCards = extendedDataEntity.getDataEntity()
				.getDynamicObjectCollection("datacardentry");
		// 按关联单据编码分组
		Map<String, List<DynamicObject>> groupedDataCards = dataCards.stream()
				.filter(dataCard -> dataCard.getDynamicObject("datacardbelongform") != null)
				.collect(Collectors.groupingBy(
						dataCard -> dataCard.getDynamicObject("datacardbelongform").getString("number")));
		groupedDataCards.forEach((formNumber, dataCardList) -> {
			// The limit is inclusive: a form with 10 rows passes, 11 rows fail, and 25 rows still
			// give just one message for that form.
			if (dataCardList.size() > MAX_DATA_CARD_COUNT) {
				String belongFormName = dataCardList.get(0).getDynamicObject("datacardbelongform")
						.getString("name");
				addErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("“%1$s”为“%2$s”的数据卡片已经超过%3$s个，请检查。",
								"SceneCustomCfgDataCardValidator_0", "mmc-mps-opplugin"),
								belongFormFieldName,belongFormName, MAX_DATA_CARD_COUNT));
			}
		});
	}

	/**
	 * 获取元数据对象。
	 * 
	 * @return MainEntityType 业务实体元数据对象
	 */
	private MainEntityType getMainEntityType() {
		if (mainEntityType == null) {
			mainEntityType = EntityMetadataCache.getDataEntityType("mps_scenecustomcfg");
		}
		return mainEntityType;
	}

}
