/*
 * Checks the enable operation on custom card configurations under two separate rules that run in
 * order over the same batch. Default configurations may have only one enabled per applicable app,
 * and personal configurations only one per app and owner pair. Each rule considers only records
 * not yet enabled. It flags every record in a colliding batch group, then queries
 * mps_scenecustomcfg for already enabled records of the same kind and flags the records that match
 * one. The isdefault flag sends each record to one rule or the other, so a record never gets
 * messages from both.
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
 * 自定义卡片配置启用状态校验器。<br/>
 * 主要校验：<br/>
 * 1、 普通配置，同一个“适用应用”，同一个"拥有者"只可启用一个配置。<br/>
 * 2、 默认配置，同一个“适用应用”只可启用一个配置。<br/>
 *
 */
public class SceneCustomCfgEnableValidator extends AbstractValidator {

	/**
	 * Cached metadata of mps_scenecustomcfg, filled on the first call of getMainEntityType and
	 * reused for all field display names.
	 */
	private MainEntityType mainEntityType;

	/**
	 * 追加校验所需字段。
	 */
	@Override
	public Set<String> preparePropertys() {
		// creator, belongapp and isdefault decide which rule applies and how records are grouped;
		// enable excludes records that are already on.
		Set<String> properties = super.preparePropertys();
		properties.add("creator");
		properties.add("enable");
		properties.add("belongapp");
		properties.add("isdefault");
		return properties;
	}

	public void validate() {
		// Both rules always run; an early return inside one only ends that rule, not the other.
		validateUniqueDefaultCfg();
		validateCreatorCfg();
	}

	/**
	 * 默认配置校验：同一个“适用应用”只可启用一个配置。
	 */
	private void validateUniqueDefaultCfg() {
		// 过滤未选择“适用应用”的、非默认配置的，或者已启用的。无需校验。
		List<ExtendedDataEntity> defaultCfgExtDataEntities = Arrays.stream(this.getDataEntities())
				.filter(item -> item.getDataEntity().getDynamicObject("belongapp") != null
						&& item.getDataEntity().getBoolean("isdefault")
						&& !item.getDataEntity().getBoolean("enable"))
				.collect(Collectors.toList());
		if (defaultCfgExtDataEntities.isEmpty()) {
			return;
		}

		String belongAppFieldName = SceneCommonHelper.getFieldDisplayName(getMainEntityType(), "belongapp");
		String belongAppNumberKey = "belongapp.number";

		// 按“适用应用”分组，分别校验
		Map<String, List<ExtendedDataEntity>> groupExtendedDataEntities = defaultCfgExtDataEntities.stream()
				.collect(Collectors
						.groupingBy(item -> item.getDataEntity().getDynamicObject("belongapp").getString("number")));

		groupExtendedDataEntities.forEach((appNumber, items) -> {
			// All members of a duplicate group are flagged, e.g. two default records for app A01
			// each get the message.
			if (items.size() > 1) {
				items.forEach(item -> addErrorMessage(item,
						String.format(ResManager.loadKDString("同一个“%1$s”只可启用一个默认配置。", "SceneCustomCfgEnableValidator_0",
								"mmc-mps-opplugin"), belongAppFieldName)));
			}
		});

		// 要启用的与系统中已启用的校验，不可同时启用，提示编码
		List<String> defaultCfgAppNumbers = defaultCfgExtDataEntities.stream()
				.map(item -> item.getDataEntity().getDynamicObject("belongapp").getString("number"))
				.collect(Collectors.toList());

		String[] selectProps = { "name", "number", belongAppNumberKey };
		QFilter qFilter = new QFilter(belongAppNumberKey, "in", defaultCfgAppNumbers);
		// Restricting the query to enabled default records keeps personal configurations of the
		// same app from counting here.
		qFilter.and("isdefault", "=", "1");
		qFilter.and("enable", "=", "1");

		DynamicObjectCollection dbDefaultCfgs = QueryServiceHelper.query("mps_scenecustomcfg",
				String.join(",", selectProps), qFilter.toArray());
		if (CollectionUtils.isEmpty(dbDefaultCfgs)) {
			return;
		}

		for (ExtendedDataEntity extendedData : defaultCfgExtDataEntities) {
			String belongAppNumber = extendedData.getDataEntity().getDynamicObject("belongapp").getString("number");
			// Only the first match is named, even if several enabled defaults exist for that app.
			Optional<DynamicObject> existCfg = dbDefaultCfgs.stream()
					.filter(item -> belongAppNumber.equals(item.getString(belongAppNumberKey))).findFirst();
			if (existCfg.isPresent()) {
				String cfgName = existCfg.get().getString("name");
				String cfgNumber = existCfg.get().getString("number");
				addErrorMessage(extendedData, String.format(
						ResManager.loadKDString("存在相同“%1$s”的已启用默认配置（编码：%2$s，名称：%3$s）。",
								"SceneCustomCfgEnableValidator_1", "mmc-mps-opplugin"),
						belongAppFieldName, cfgNumber, cfgName));
			}
		}
	}

	/**
	 * 自定义配置校验：同一个“适用应用”，同一个"拥有者"只可启用一个配置。
	 */
	private void validateCreatorCfg() {
		// 过滤未选择“适用应用”或“拥有者”的、默认配置的，或者已启用的。无需校验。
		List<ExtendedDataEntity> selfCfgExtDataEntities = Arrays.stream(this.getDataEntities())
				.filter(item -> item.getDataEntity().getDynamicObject("belongapp") != null
						&& item.getDataEntity().getDynamicObject("creator") != null
						&& !item.getDataEntity().getBoolean("isdefault")
						&& !item.getDataEntity().getBoolean("enable"))
				.collect(Collectors.toList());
		if (selfCfgExtDataEntities.isEmpty()) {
			return;
		}

		String belongAppFieldName = SceneCommonHelper.getFieldDisplayName(getMainEntityType(), "belongapp");
		String creatorFieldName = SceneCommonHelper.getFieldDisplayName(getMainEntityType(), "creator");

		// 按“适用应用”和“拥有者”分组，分别校验
		Map<String, List<ExtendedDataEntity>> groupExtendedDataEntities = selfCfgExtDataEntities.stream()
				.collect(Collectors.groupingBy(item -> {
					String appNumber = item.getDataEntity().getDynamicObject("belongapp").getString("number");
					String userId = item.getDataEntity().getDynamicObject("creator").getString("id");
					return appNumber + "-" + userId;
				}));

		groupExtendedDataEntities.forEach((appCreatorKey, items) -> {
			if (items.size() > 1) {
				items.forEach(item -> addErrorMessage(item,
						String.format(
								ResManager.loadKDString("同一个“%1$s”、同一个“%2$s”，只可启用一个配置。",
										"SceneCustomCfgEnableValidator_2", "mmc-mps-opplugin"),
								belongAppFieldName, creatorFieldName)));
			}
		});

		// 要启用的与系统中已启用的校验，不可同时启用，提示编码
		List<String> selfCfgAppNumbers = selfCfgExtDataEntities.stream()
				.map(item -> item.getDataEntity().getDynamicObject("belongapp").getString("number"))
				.collect(Collectors.toList());
		// Owner ids are collected alongside app numbers so the query can be narrowed on both.
		List<Object> selfCfgCreatorIds = selfCfgExtDataEntities.stream()
				.map(item -> item.getDataEntity().get("creator_id")).collect(Collectors.toList());
		String belongAppNumberKey = "belongapp.number";

		String[] selectProps = { "name", "number", belongAppNumberKey, "creator" };
		QFilter qFilter = new QFilter(belongAppNumberKey, "in", selfCfgAppNumbers);
		// The app and owner conditions use separate lists, so the query can return records that
		// pair one batch record's app with another's owner. The loop below discards those by
		// matching both values, e.g. with batch pairs (A01,1) and (A02,2), a stored (A01,2) is
		// fetched but matches neither.
		qFilter.and("creator", "in", selfCfgCreatorIds);
		qFilter.and("isdefault", "=", "0");
		qFilter.and("enable", "=", "1");

		DynamicObjectCollection dbSelfCfgs = QueryServiceHelper.query("mps_scenecustomcfg",
				String.join(",", selectProps), qFilter.toArray());
		if (CollectionUtils.isEmpty(dbSelfCfgs)) {
			return;
		}

		for (ExtendedDataEntity extendedData : selfCfgExtDataEntities) {
			String belongAppNumber = extendedData.getDataEntity().getDynamicObject("belongapp").getString("number");
			// The creator column of the query result is compared as a long against this record's
			// owner id.
			long creatorId = extendedData.getDataEntity().getDynamicObject("creator").getLong("id");
			Optional<DynamicObject> existCfg = dbSelfCfgs.stream()
					.filter(item -> belongAppNumber.equals(item.getString(belongAppNumberKey))
							&& creatorId == item.getLong("creator"))
					.findFirst();
			if (existCfg.isPresent()) {
				String cfgName = existCfg.get().getString("name");
				String cfgNumber = existCfg.get().getString("number");
				addErrorMessage(extendedData, String.format(
						ResManager.loadKDString("存在相同“%1$s”、相同“%2$s”的已启用配置（编码：%3$s，名称：%4$s）。",
								"SceneCustomCfgEnableValidator_3", "mmc-mps-opplugin"),
						belongAppFieldName, creatorFieldName, cfgNumber, cfgName));
			}
		}
	}

	/**
	 * 获取元数据对象。
	 * 
	 * @return MainEntityType 业务实体元数据对象
	 */
	private MainEntityType getMainEntityType() {
		// The lazy fill is shared by both rules, so the metadata loads at most once per validator
		// instance.
		if (mainEntityType == null) {
			mainEntityType = EntityMetadataCache.getDataEntityType("mps_scenecustomcfg");
		}
		return mainEntityType;
	}

}
