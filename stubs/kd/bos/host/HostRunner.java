/*
 * Stand-in of the host platform's entry point, for running the module outside the host. It reads
 * one input file (user, org, data, and an operate or a convert request), fills the in-memory
 * store, runs the operation through the operation service or the conversion through the bound
 * conversion plug-ins, and prints the result as JSON: success, messages, the option variables,
 * the converted targets and the whole store.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * run empties the static Store, sets the request user and org, and loads every data table before
 * anything else, so each result depends on that one input alone; operate bills are the stored ids
 * first, then the inline bills. In convert, target i gets source row min(i, last) as its
 * ConvertSource (three targets and two ids give sources 0, 1, 1), and each treeentryentity row is
 * added under that key with its target as bill. scalar makes an integer that fits an int an
 * Integer, a wider one a Long, an id number always a Long, other numbers BigDecimal, and
 * yyyy-MM-dd text, with or without a time, a Date. plain prints dates back as yyyy-MM-dd HH:mm:ss.
 */
public class HostRunner {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <input.json>");
            System.exit(2);
        }
        Map<String, Object> output = run(MAPPER.readTree(new File(args[0])));
        System.out.println(MAPPER.enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(output));
    }

    /** Runs one input on a fresh store and gives the output that main prints. */
    public static Map<String, Object> run(JsonNode input) throws Exception {
        Store.clear();
        RequestContext.get().setCurrUserId(input.path("user").asLong());
        RequestContext.get().setOrgId(input.path("org").asLong());
        Iterator<Map.Entry<String, JsonNode>> tables = input.path("data").fields();
        while (tables.hasNext()) {
            Map.Entry<String, JsonNode> table = tables.next();
            Store.save(records(table.getKey(), table.getValue()).toArray(new DynamicObject[0]));
        }
        Map<String, Object> output = new LinkedHashMap<>();
        if (input.has("operate")) {
            JsonNode operate = input.get("operate");
            String entity = operate.path("entity").asText();
            List<DynamicObject> bills = new ArrayList<>();
            for (JsonNode id : operate.path("ids")) {
                bills.add(Store.findById(entity, id.asLong()));
            }
            bills.addAll(records(entity, operate.path("bills")));
            OperateOption option = OperateOption.create();
            operate.path("option").fields().forEachRemaining(v -> option.setVariableValue(v.getKey(), v.getValue().asText()));
            OperationResult result = OperationServiceHelper.executeOperate(operate.path("operation").asText(), entity,
                    bills.toArray(new DynamicObject[0]), option);
            output.put("success", result.isSuccess());
            List<Map<String, Object>> messages = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("level", info.getLevel().name());
                message.put("pk", info.getPkValue());
                message.put("message", info.getMessage());
                messages.add(message);
            }
            output.put("messages", messages);
            output.put("variables", option.getVariables());
        }
        if (input.has("convert")) {
            output.put("targets", plain(convert(input.get("convert"))));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        Store.tables().forEach((entity, rows) -> data.put(entity, plain(new ArrayList<>(rows.values()))));
        output.put("data", data);
        return output;
    }

    /** Calls afterConvert of the plug-ins that the source entity binds to the target entity. */
    private static List<DynamicObject> convert(JsonNode convert) throws Exception {
        String source = convert.path("source").asText();
        String target = convert.path("target").asText();
        List<DynamicObject> sourceRows = new ArrayList<>();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (JsonNode id : convert.path("ids")) {
            DynamicObject record = Store.findById(source, id.asLong());
            DynamicObject row = new DynamicObject(new DynamicObjectType(source));
            for (Map.Entry<String, Object> value : record.getValues().entrySet()) {
                if (!(value.getValue() instanceof DynamicObjectCollection)) {
                    row.set(value.getKey(), DynamicObject.pkOf(value.getValue()));
                    fldProperties.put(value.getKey(), new DynamicProperty(value.getKey(), value.getKey()));
                }
            }
            sourceRows.add(row);
        }
        List<DynamicObject> targets = records(target, convert.path("targets"));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < targets.size(); i++) {
            ExtendedDataEntity extended = new ExtendedDataEntity(targets.get(i), targets.get(i));
            List<DynamicObject> convertSource = new ArrayList<>();
            convertSource.add(sourceRows.get(Math.min(i, sourceRows.size() - 1)));
            extended.setValue("ConvertSource", convertSource);
            set.add(target, extended);
            for (DynamicObject row : targets.get(i).getDynamicObjectCollection("treeentryentity")) {
                set.add("treeentryentity", new ExtendedDataEntity(row, targets.get(i)));
            }
        }
        for (String className : EntityMetadataCache.getBindings(source, "convert", target)) {
            AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            plugIn.setTgtMainType(EntityMetadataCache.getDataEntityType(target));
            plugIn.afterConvert(new AfterConvertEventArgs(set, fldProperties));
        }
        return targets;
    }

    /** Records of an entity from a JSON array of objects. */
    public static List<DynamicObject> records(String entity, JsonNode array) throws ParseException {
        List<DynamicObject> records = new ArrayList<>();
        for (JsonNode node : array) {
            DynamicObject record = Store.newRecord(entity);
            fill(record, node);
            records.add(record);
        }
        return records;
    }

    private static void fill(DynamicObject record, JsonNode node) throws ParseException {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String key = field.getKey();
            JsonNode value = field.getValue();
            if (value.isObject()) {
                DynamicObject ref = new DynamicObject(new DynamicObjectType(key));
                fill(ref, value);
                record.set(key, ref);
            } else if (value.isArray() && (value.size() == 0 || value.get(0).isObject())) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (JsonNode rowNode : value) {
                    fill(rows.addNew(), rowNode);
                }
            } else if (value.isArray()) {
                List<Object> list = new ArrayList<>();
                for (JsonNode item : value) {
                    list.add(scalar("", item));
                }
                record.set(key, list);
            } else {
                record.set(key, scalar(key, value));
            }
        }
    }

    private static Object scalar(String key, JsonNode value) throws ParseException {
        if (value.isNull()) {
            return null;
        }
        if ("id".equals(key) && value.isNumber()) {
            return value.asLong();
        }
        if (value.isIntegralNumber()) {
            BigInteger big = value.bigIntegerValue();
            return big.bitLength() < 32 ? (Object) big.intValue() : (Object) big.longValue();
        }
        if (value.isNumber()) {
            return value.decimalValue();
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        String text = value.asText();
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(text);
        }
        return text;
    }

    /** Records as plain maps for printing: dates as text, parents left out. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
