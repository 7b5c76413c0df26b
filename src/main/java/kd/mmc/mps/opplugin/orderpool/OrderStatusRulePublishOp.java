/*
 * Publishes business events for an order-pool status rule and subscribes a fixed integration
 * service to each of them. A validator is registered first. Before the transaction, the first
 * selected rule supplies a source entity and parallel comma-separated lists of operation numbers
 * and names. For each non-blank operation, an evt_event record is found or created and re-enabled
 * if it is disabled. Then an evt_subscription carrying the fixed service configuration is created
 * unless one already exists for that event. Events are saved before their subscriptions, because
 * the subscription stores the event id.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.opplugin.orderpool.validate.OrderStatusRulePublishValidator;

public class OrderStatusRulePublishOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// OrderStatusRulePublishValidator is registered here, so it checks the rules before
		// beforeExecuteOperationTransaction runs the publish.
		e.addValidator(new OrderStatusRulePublishValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 原始实体
		e.getFieldKeys().add("srcentity");
		// 操作编码
		e.getFieldKeys().add("opernumber");
		// 操作名称
		e.getFieldKeys().add("operationview");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		this.excutePublish(e);
	}

	/**
	 * 发布业务事件
	 * @param e
	 */
	private void excutePublish(BeforeOperationArgs e) {

		// Only the first selected rule is published; any further entities in the operation are not
		// read.
		DynamicObject[] dynamicObjects = e.getDataEntities();
		DynamicObject model = dynamicObjects[0];
		// 订单类型
		DynamicObject srcEntity = model.getDynamicObject("srcentity");
		// 执行的业务操作（编码）
		String billOpNumbers = model.getString("opernumber");
		// 执行的业务操作（名称）
		String operateNameList = model.getString("operationview");
		// Operation numbers and names are paired by position. For example, "audit,submit" with
		// "Audit,Submit" yields two pairs. An empty element, as in "audit,,submit", is skipped by
		// the blank check in the loop.
		String[] operateNumbers = billOpNumbers.split(",");
		String[] operateNames = operateNameList.split(",");
		// 订单类型编码
		String entityNumber = srcEntity.getString("number");
		// 应用编码
		String appNumber = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
		// The value from getAppId is used as a bos_devportal_bizapp number, and the matching app's
		// id becomes the source of any event created here.
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
			new QFilter[]{new QFilter("number", "=", appNumber)});
		String appIdValue = app.getString("id");
		// This fixed service configuration is both stored on new subscriptions and used as an
		// exact-match lookup key for existing ones. Any change to its text makes existing
		// subscriptions unmatched, so new ones would be created.
		final String BUSINESS_JSON = "{\"scriptid\":\"\",\"appid\":\"mps\",\"type\":\"class\","
				+ "\"class\":\"kd.mmc.mps.mservice.orderpool.BillIntegration\",\"value\":\"{"
				+ "\\\"appid\\\":\\\"mps\\\","
				+ "\\\"class\\\":\\\"kd.mmc.mps.mservice.orderpool.BillIntegration\\\","
				+ "\\\"operateparamsconf\\\":\\\"\\\"}\",\"operateparamsconf\":\"\"}";
		// 处理多个操作
		for (int i = 0; i < operateNumbers.length; i++) {
			String operateNumber = operateNumbers[i];
			String operateName = operateNames[i];
			if (StringUtils.isBlank(operateNumber)) {
				continue;
			}
			processEventAndSubscription(entityNumber, operateNumber, operateName, srcEntity, appIdValue, BUSINESS_JSON);
		}
	}

	// 新增或获取事件和订阅关系
	private void processEventAndSubscription(String entityNumber, String operateNumber,
											 String operateName, DynamicObject srcEntity, String appId,
											 String businessJson) {

		// The event is resolved first because the subscription lookup and record both need its id.
		DynamicObject eventObj = findOrCreateEvent(entityNumber, operateNumber, operateName, srcEntity, appId);
		findOrCreateSubscription(eventObj, businessJson);
	}

	// 新增业务事件
	private DynamicObject findOrCreateEvent(String entityNumber, String operateNumber,
											String operateName, DynamicObject srcEntity, String appId) {

		// The event key is the entity number plus the operation number, for example "bill" and
		// "audit" give "bill.audit". It is matched together with the entity, the operation and the
		// type "cosmic".
		String eventNumberView = entityNumber + '.' + operateNumber;
		QFilter[] filters = {
				new QFilter("numberview", "=", eventNumberView),
				new QFilter("entity.number", "=", entityNumber),
				new QFilter("opernumber", "=", operateNumber),
				new QFilter("type", "=", "cosmic") };
		DynamicObject eventObj = BusinessDataServiceHelper.loadSingle("evt_event",
				"id, name, numberview, operation, entity, status", filters);
		// A new event is saved at once so its generated id exists for the subscription. An
		// existing event is saved only when its status is "0"; other statuses are left as they
		// are.
		if (eventObj == null) {
			eventObj = genBusinessEventDynObj(eventNumberView, operateNumber, operateName,srcEntity, appId);
			SaveServiceHelper.save(new DynamicObject[] { eventObj });
		} else {
			// 设置为启用
			if ("0".equals(eventObj.getString("status"))) {
				eventObj.set("status", 1);
				SaveServiceHelper.save(new DynamicObject[] { eventObj });
			}
		}
		return eventObj;
	}

	private void findOrCreateSubscription(DynamicObject eventObj, String businessJson) {

		QFilter[] filters = {
				new QFilter("event.id", "=", eventObj.getLong("id")),
				new QFilter("serviceconfig", "=", businessJson) };
		// Only whether any row exists is checked, and try-with-resources closes the DataSet on
		// every path.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "evt_subscription", "id",
				filters, null)) {
			if (!dataSet.hasNext()) {
				DynamicObject businessOrder = genBusinessOrder(eventObj, businessJson);
				SaveServiceHelper.save(new DynamicObject[] { businessOrder });
			}
		}
	}

	/**
	 * 用于标记当前业务配置订单 subscription格式
	 *
	 * @param eventObj     事件对象
	 * @param businessJson 业务参数配置
	 * @return 订阅关系单
	 */
	public DynamicObject genBusinessOrder(DynamicObject eventObj, String businessJson) {
		// The id is generated explicitly rather than left to the save. The evt_service numbered
		// executePlugin must exist, since its key, number and name are read.
		ORM orm = ORM.create();
		// 新建订阅关系
		DynamicObject dynamicObject = orm.newDynamicObject("evt_subscription");
		Long id = orm.genLongId("evt_subscription");

		// 查询事件订阅服务项
		DynamicObject serviceObj = BusinessDataServiceHelper.loadSingle("evt_service",
				"id, name, number, numberview",
				new QFilter[] { new QFilter("number", "=", "executePlugin") });

		// 订阅关系服务
		dynamicObject.set("id", id);
		dynamicObject.set("event", eventObj.getLong("id"));
		dynamicObject.set("service", serviceObj.getPkValue());
		dynamicObject.set("ispreinsdata", Boolean.TRUE);
		dynamicObject.set("serviceconfig", businessJson);
		// 订阅关系编码
		String number = eventObj.getString("numberview") + '.' + serviceObj.get("number");
		dynamicObject.set("number", number);
		// 订阅关系描述
		dynamicObject.set("name", ResManager.loadKDString("%1$s.%2$s（订单池）",
				"OrderStatusRulePublishOp_0", "mmc-mps-opplugin",
				eventObj.getString("name"),
				serviceObj.get("name")));

		dynamicObject.set("errorstrategy", "retry");
		dynamicObject.set("status", '1');
		dynamicObject.set("eventnumber", eventObj.getString("numberview"));
		dynamicObject.set("servicenumber", "executePlugin");

		// The creator comes from the current request's user, and the creation time is the server
		// time when the record is built.
		Long creatorId = RequestContext.get().getCurrUserId();
		dynamicObject.set("creater", creatorId);
		Date currentTime = new Date();
		dynamicObject.set("createdate", currentTime);
		return dynamicObject;
	}

	/**
	 * 用于标记业务事件 Subscription格式
	 * @param numberview  eventnumberview
	 * @param operateNumber operatenumber
	 * @param operateName operatename
	 * @param appId appid
	 * @return 事件单
	 */
	public DynamicObject genBusinessEventDynObj(String numberview, String operateNumber,
												String operateName, DynamicObject entity, String appId) {
		// Builds an unsaved event whose number and numberview are the same key. Its name joins the
		// entity's name with the operation name, for example "Order.Audit".
		ORM orm = ORM.create();
		// 新建业务事件
		DynamicObject dynamicObject = orm.newDynamicObject("evt_event");

		// 生成事件主键
		long id = orm.genLongId("evt_event");

		dynamicObject.set("id", id);
		dynamicObject.set("type", "cosmic");
		dynamicObject.set("source", appId);
		dynamicObject.set("entity", entity.getPkValue());

		dynamicObject.set("opernumber", operateNumber);
		dynamicObject.set("operation", operateName);
		dynamicObject.set("numberview", numberview);
		dynamicObject.set("name", entity.get("name").toString() + '.' + operateName);
		dynamicObject.set("status", "1");
		dynamicObject.set("ismodified", "1");
		dynamicObject.set("scene", "operateNumber");
		dynamicObject.set("number", numberview);

		Date currentTime = new Date();
		dynamicObject.set("createdate", currentTime);
		Long creatorId = RequestContext.get().getCurrUserId();
		dynamicObject.set("creater", creatorId);

		return dynamicObject;
	}
}
