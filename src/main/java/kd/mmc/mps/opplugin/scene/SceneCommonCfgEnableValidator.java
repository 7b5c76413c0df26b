/*
 * Blocks enabling a common card configuration when another configuration for the same applicable
 * form would end up enabled at the same time. Only records that have a form chosen and are not yet
 * enabled are checked, in two passes: first against each other within the current batch, then
 * against records already enabled in mps_scenecommoncfg. Both passes attach errors to the
 * offending record, so one record can collect a message from each pass. The entity metadata is
 * loaded lazily once and reused for the field display name.
 */
package kd.mmc.mps.opplugin.scene;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.helper.SceneCommonHelper;

/**
 * 公共卡片配置启用状态校验器。<br/>
 * 主要校验：<br/>
 * 1、 同一个“适用单据”只可启用一个配置。<br/>
 *
 */
public class SceneCommonCfgEnableValidator extends AbstractValidator {

	/**
	 * Cached metadata of mps_scenecommoncfg; stays null until getMainEntityType first runs.
	 */
	private MainEntityType mainEntityType;

	/**
	 * 追加校验所需字段。
	 */
	@Override
	public Set<String> preparePropertys() {
		// Without these two fields in the loaded set, the filter below could not read the enable
		// flag or the form reference.
		Set<String> properties = super.preparePropertys();
		properties.add("enable");
		properties.add("belongform");
		return properties;
	}

	public void validate() {
		validateUniqueCfg();
	}

	/**
	 * 同一个“适用单据”只可启用一个配置。
	 */
	private void validateUniqueCfg() {
		// 过滤未选择“适用单据”的，或者已启用的。无需校验。
		List<ExtendedDataEntity> extDataEntities = Arrays.stream(this.getDataEntities())
				.filter(item -> item.getDataEntity().getDynamicObject("belongform") != null
						&& !item.getDataEntity().getBoolean("enable"))
				.collect(Collectors.toList());
		// An empty candidate list skips both the display name lookup and the database query.
		if (extDataEntities.isEmpty()) {
			return;
		}

		String belongFormFieldName = SceneCommonHelper.getFieldDisplayName(getMainEntityType(), "belongform");
		String belongFormNumberKey = "belongform.number";

		// 按适用单据分组，同一个的校验提示
		Map<String, List<ExtendedDataEntity>> groupExtendedDataEntities = extDataEntities.stream()
				.collect(Collectors.groupingBy(item -> item.getDataEntity().getDynamicObject("belongform").getString("number")));

		groupExtendedDataEntities.forEach((formNumber, items) -> {
			// Every record in a group of two or more gets the error, not just the extras; e.g.
			// three batch records for form F yield three messages.
			if (items.size() > 1) {
				items.forEach(item -> addErrorMessage(item,
						String.format(ResManager.loadKDString("同一个“%1$s”只可启用一个配置。", "SceneCommonCfgEnableValidator_0",
								"mmc-mps-opplugin"), belongFormFieldName)));
			}
		});

		// 要启用的与系统中已启用的校验，不可同时启用
		List<String> belongFormNumbers = extDataEntities.stream()
				.map(item -> item.getDataEntity().getDynamicObject("belongform").getString("number"))
				.collect(Collectors.toList());

		String[] selectProps = { "name", "number", belongFormNumberKey };
		// The list may repeat a number when several batch records share a form; the in condition
		// still matches each stored record once.
		QFilter qFilter = new QFilter(belongFormNumberKey, "in", belongFormNumbers);
		qFilter.and("enable", "=", "1");

		DynamicObjectCollection dbCfgs = QueryServiceHelper.query("mps_scenecommoncfg",
				String.join(",", selectProps), qFilter.toArray());
		if (CollectionUtils.isEmpty(dbCfgs)) {
			return;
		}

		// Only the first enabled match per form is reported, so the message names one existing
		// configuration even if several are enabled.
		for (ExtendedDataEntity extendedData : extDataEntities) {
			String belongFormNumber = extendedData.getDataEntity().getDynamicObject("belongform")
					.getString("number");
			Optional<DynamicObject> existCfg = dbCfgs.stream()
					.filter(item -> belongFormNumber.equals(item.getString(belongFormNumberKey))).findFirst();
			if (existCfg.isPresent()) {
				String cfgName = existCfg.get().getString("name");
				String cfgNumber = existCfg.get().getString("number");
				addErrorMessage(extendedData, String.format(
						ResManager.loadKDString("存在相同“%1$s”的已启用配置（编码：%2$s，名称：%3$s）。",
								"SceneCommonCfgEnableValidator_1", "mmc-mps-opplugin"),
						belongFormFieldName, cfgNumber, cfgName));
			}
		}
	}

	/**
	 * 获取元数据对象。
	 * 
	 * @return MainEntityType 业务实体元数据对象
	 */
	private MainEntityType getMainEntityType() {
		// Lazy fill; later calls reuse the same object.
		if (mainEntityType == null) {
			mainEntityType = EntityMetadataCache.getDataEntityType("mps_scenecommoncfg");
		}
		return mainEntityType;
	}

}
