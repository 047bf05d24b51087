/*
 * Declares and validates the settings of the test source connector and its task, and turns the two
 * schema settings from JSON text into Kafka Connect Schema objects. The constructor checks raw
 * properties against the ConfigDef that config() builds, which applies types, defaults and
 * validators; the typed accessors then read the parsed values. getValueSchema and getKeySchema
 * parse their JSON on each call through the recursive parseSchemaNode. That method maps a type
 * name to a SchemaBuilder, descends into STRUCT fields, then applies the optional flag and name
 * before building.
 */
package com.elnenia.kafka.connect.test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;

public class TestSourceConnectorConfig extends AbstractConfig {

    // -------------------------------------------------------------------------
    // Config Names
    // -------------------------------------------------------------------------
    public static final String RECORD_VALUE_SCHEMA_CONFIG = "record.value.schema";
    public static final String RECORD_KEY_SCHEMA_CONFIG = "record.key.schema";
    public static final String RECORD_BATCH_SIZE_CONFIG = "record.batch.size";
    public static final String RECORD_TOTAL_CONFIG = "record.total";
    public static final String RECORD_TOPIC_CONFIG = "record.topic";
    public static final String RECORD_OFFSET_ENABLE_CONFIG = "record.offset.enable";
    public static final String RECORD_KAFKA_PARTITION_ENABLE_CONFIG = "record.kafka.partition.enable";
    public static final String RECORD_SOURCE_PARTITION_ENABLE_CONFIG = "record.source.partition.enable";
    public static final String RECORD_KEY_ENABLE_CONFIG = "record.key.enable";
    public static final String RECORD_OFFSET_PREFIX_CONFIG = "record.offset.prefix";
    /**
     * Holds null or one of the step names in VALID_FAIL_METHODS; the connector and the task each
     * compare it with their own step names.
     */
    public static final String EXCEPTION_ON_CALL_CONFIG = "exception.on.call";
    /**
     * The task compares this with its running record count after each batch.
     */
    public static final String EXCEPTION_AFTER_RECORD_CONFIG = "exception.after.record";

    // -------------------------------------------------------------------------
    // Config Docs
    // -------------------------------------------------------------------------
    private static final String RECORD_VALUE_SCHEMA_DOC = """
        JSON representation of the SourceRecord value schema. \
        Example: {"type":"STRUCT","fields":[{"field":"id","type":"INT32"}]}\
        """;

    private static final String RECORD_KEY_SCHEMA_DOC = """
        JSON representation of the SourceRecord key schema. \
        Example: {"type":"STRUCT","fields":[{"field":"id","type":"INT32"}]}\
        """;

    /**
     * The task builds this many records per poll, so the default of 0 yields no records at all.
     */
    private static final String RECORD_BATCH_SIZE_DOC = "Number of records to return per poll() invocation";

    /**
     * In the task's poll, a total of 0 makes the precondition check fail, so no records are sent.
     */
    private static final String RECORD_TOTAL_DOC =
        "Maximum total number of records to return across all poll() calls. " +
        "Once reached, poll() returns an empty list. 0 (default) means unlimited.";

    private static final String RECORD_TOPIC_DOC = "Kafka topic to publish records to";

    private static final String RECORD_OFFSET_ENABLE_DOC =
        "When true, sourcePartition and sourceOffset are populated on each SourceRecord. " +
        "When false, both are set to null.";

    private static final String RECORD_KAFKA_PARTITION_ENABLE_DOC =
        "When true, the Kafka topic partition is set to 0 on each SourceRecord. " +
        "When false, partition is set to null (broker assigns it).";

    private static final String RECORD_SOURCE_PARTITION_ENABLE_DOC =
        "When true, the sourcePartition map is populated on each SourceRecord. " +
        "When false, sourcePartition is set to null.";

    private static final String RECORD_KEY_ENABLE_DOC =
        "When true, a key is generated (using 'record.key.schema') and attached to each SourceRecord. " +
        "When false, the record key is set to null.";

    private static final String RECORD_OFFSET_PREFIX_DOC =
        "Optional prefix used to build the sourceOffset value. " +
        "When set, the offset is formatted as \"<prefix>-<recordIndex>\" (string). " +
        "When unset, the offset is the raw integer record index. " +
        "Only used when 'record.offset.enable' is true.";

    private static final String EXCEPTION_ON_CALL_DOC =
        "Method that should throw a ConnectException. " +
        "Valid values: connector.start, connector.stop, connector.taskConfigs, task.version, task.start, task.poll, task.stop";

    private static final String EXCEPTION_AFTER_RECORD_DOC =
        "Throw a ConnectException after poll() returns the record with this index (1-based). " +
        "0 (default) means no exception is thrown.";

    // -------------------------------------------------------------------------
    // Config Validators
    // -------------------------------------------------------------------------
    static final List<String> VALID_FAIL_METHODS = Arrays.asList(
        "connector.start",
        "connector.stop",
        "connector.taskConfigs",
        "task.version",
        "task.start",
        "task.poll",
        "task.stop"
    );

    // -------------------------------------------------------------------------
    // Schema Parser
    // -------------------------------------------------------------------------
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * AbstractConfig parses and validates every property against config() here, throwing
     * ConfigException for a missing record.value.schema, a negative count, a wrongly typed value
     * or an unknown exception.on.call value. The accessors below can therefore read typed values
     * without further checks.
     */
    public TestSourceConnectorConfig(Map<String, String> parsedConfig) {
        super(config(), parsedConfig);
    }

    /**
     * Builds a new ConfigDef on each call, used both by the constructor and by the connector's
     * config(). Only record.value.schema lacks a default and so is required. Unset settings fall
     * back to null for the key schema, exception.on.call and the offset prefix, to 0 for the batch
     * size, the total and the failure threshold, to test-topic for the topic, and to true for the
     * four enable switches.
     */
    public static ConfigDef config() {
        return new ConfigDef()
            .define(
                RECORD_VALUE_SCHEMA_CONFIG,
                ConfigDef.Type.STRING,
                ConfigDef.NO_DEFAULT_VALUE,
                ConfigDef.Importance.HIGH,
                RECORD_VALUE_SCHEMA_DOC)
            .define(
                RECORD_KEY_SCHEMA_CONFIG,
                ConfigDef.Type.STRING,
                null,
                ConfigDef.Importance.HIGH,
                RECORD_KEY_SCHEMA_DOC)
            .define(
                EXCEPTION_ON_CALL_CONFIG,
                ConfigDef.Type.STRING,
                null,
                (name, value) -> {
                    // null passes so the setting can stay unset; any other value must match a
                    // listed step name exactly, so task.Poll or TASK.POLL is rejected with a
                    // message listing the valid names.
                    if (value != null && !VALID_FAIL_METHODS.contains(value)) {
                        throw new ConfigException(name, value,
                            "Must be one of: " + VALID_FAIL_METHODS);
                    }
                },
                ConfigDef.Importance.MEDIUM,
                EXCEPTION_ON_CALL_DOC)
            .define(
                RECORD_BATCH_SIZE_CONFIG,
                ConfigDef.Type.INT,
                0,
                ConfigDef.Range.atLeast(0),
                ConfigDef.Importance.MEDIUM,
                RECORD_BATCH_SIZE_DOC)
            .define(
                RECORD_TOTAL_CONFIG,
                ConfigDef.Type.INT,
                0,
                ConfigDef.Range.atLeast(0),
                ConfigDef.Importance.MEDIUM,
                RECORD_TOTAL_DOC)
            .define(
                RECORD_TOPIC_CONFIG,
                ConfigDef.Type.STRING,
                "test-topic",
                ConfigDef.Importance.HIGH,
                RECORD_TOPIC_DOC)
            .define(
                RECORD_OFFSET_ENABLE_CONFIG,
                ConfigDef.Type.BOOLEAN,
                true,
                ConfigDef.Importance.MEDIUM,
                RECORD_OFFSET_ENABLE_DOC)
            .define(
                RECORD_KAFKA_PARTITION_ENABLE_CONFIG,
                ConfigDef.Type.BOOLEAN,
                true,
                ConfigDef.Importance.MEDIUM,
                RECORD_KAFKA_PARTITION_ENABLE_DOC)
            .define(
                RECORD_SOURCE_PARTITION_ENABLE_CONFIG,
                ConfigDef.Type.BOOLEAN,
                true,
                ConfigDef.Importance.MEDIUM,
                RECORD_SOURCE_PARTITION_ENABLE_DOC)
            .define(
                RECORD_KEY_ENABLE_CONFIG,
                ConfigDef.Type.BOOLEAN,
                true,
                ConfigDef.Importance.MEDIUM,
                RECORD_KEY_ENABLE_DOC)
            .define(
                RECORD_OFFSET_PREFIX_CONFIG,
                ConfigDef.Type.STRING,
                null,
                ConfigDef.Importance.LOW,
                RECORD_OFFSET_PREFIX_DOC)
            .define(
                EXCEPTION_AFTER_RECORD_CONFIG,
                ConfigDef.Type.INT,
                0,
                ConfigDef.Range.atLeast(0),
                ConfigDef.Importance.MEDIUM,
                EXCEPTION_AFTER_RECORD_DOC);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public String getExceptionAt() {
        // Returns null when unset, which never equals a step name in failIfConfigured, so nothing
        // is forced to fail.
        return getString(EXCEPTION_ON_CALL_CONFIG);
    }

    public int getBatchSize() {
        return getInt(RECORD_BATCH_SIZE_CONFIG);
    }

    public int getRecordTotal() {
        // Cached by the task at start; 0 leaves poll returning empty lists.
        return getInt(RECORD_TOTAL_CONFIG);
    }

    public String getTopic() {
        // Defaults to test-topic; the task reads it again for every record it builds.
        return getString(RECORD_TOPIC_CONFIG);
    }

    public boolean offsetEnabled() {
        // When false, the task also drops the source partition, whatever
        // record.source.partition.enable says.
        return getBoolean(RECORD_OFFSET_ENABLE_CONFIG);
    }

    public boolean kafkaPartitionEnabled() {
        return getBoolean(RECORD_KAFKA_PARTITION_ENABLE_CONFIG);
    }

    public boolean sourcePartitionEnabled() {
        return getBoolean(RECORD_SOURCE_PARTITION_ENABLE_CONFIG);
    }

    public boolean keyEnabled() {
        return getBoolean(RECORD_KEY_ENABLE_CONFIG);
    }

    public String getOffsetPrefix() {
        // null when unset; the task then uses the plain integer record number as the offset
        // instead of a prefixed string.
        return getString(RECORD_OFFSET_PREFIX_CONFIG);
    }

    public int getExceptionAfterRecord() {
        // 0 turns off the after-record failure in the task, because it throws only for a value
        // above zero.
        return getInt(EXCEPTION_AFTER_RECORD_CONFIG);
    }

    /**
     * Parses the JSON again on every call and returns a new Schema; the task calls this once
     * during start.
     */
    public Schema getValueSchema() {
        String schemaJson = getString(RECORD_VALUE_SCHEMA_CONFIG);
        // NO_DEFAULT_VALUE guarantees this is not null when defined as required
        if (schemaJson == null) {
            return null;
        }

        // Any failure, whether malformed JSON from Jackson or an IllegalArgumentException from
        // parseSchemaNode, is rethrown as an unchecked RuntimeException that names the setting and
        // keeps the cause.
        try {
            JsonNode node = OBJECT_MAPPER.readTree(schemaJson);
            return parseSchemaNode(node);
        } catch (Exception e) {
            throw new RuntimeException(
                "Failed to parse '" + RECORD_VALUE_SCHEMA_CONFIG + "' config: " + e.getMessage(), e);
        }
    }

    public Schema getKeySchema() {
        String schemaJson = getString(RECORD_KEY_SCHEMA_CONFIG);
        // An unset key schema gives null, which the task treats as no key even when
        // record.key.enable is true.
        if (schemaJson == null) {
            return null;
        }

        try {
            JsonNode node = OBJECT_MAPPER.readTree(schemaJson);
            return parseSchemaNode(node);
        } catch (Exception e) {
            throw new RuntimeException(
                "Failed to parse '" + RECORD_KEY_SCHEMA_CONFIG + "' config: " + e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    // Schema Parser
    // -------------------------------------------------------------------------

    private static Schema parseSchemaNode(JsonNode node) {
        // type is the one mandatory property at every level, including each STRUCT field node,
        // since fields are parsed by this same method.
        if (!node.has("type")) {
            throw new IllegalArgumentException("Schema node is missing required 'type' field");
        }

        // Upper-casing makes the match case-insensitive, so "int32" and "Int32" both select INT32.
        String type = node.get("type").asText().toUpperCase();
        // optional is false unless the property is present and reads as true; it is applied after
        // the type switch.
        boolean optional = node.has("optional") && node.get("optional").asBoolean();
        // A name, when present, is attached to the built schema; without it the schema has none.
        String name = node.has("name") ? node.get("name").asText() : null;

        SchemaBuilder builder;

        switch (type) {
            case "STRING":
                builder = SchemaBuilder.string();
                break;
            case "INT8":
                builder = SchemaBuilder.int8();
                break;
            case "INT16":
                builder = SchemaBuilder.int16();
                break;
            case "INT32":
                builder = SchemaBuilder.int32();
                break;
            case "INT64":
                builder = SchemaBuilder.int64();
                break;
            case "FLOAT32":
                builder = SchemaBuilder.float32();
                break;
            case "FLOAT64":
                builder = SchemaBuilder.float64();
                break;
            case "BOOLEAN":
                builder = SchemaBuilder.bool();
                break;
            case "BYTES":
                builder = SchemaBuilder.bytes();
                break;
            case "STRUCT":
                builder = SchemaBuilder.struct();
                // A STRUCT without a fields property builds a struct with no fields. Fields are
                // added in array order, and each field node is itself a full schema node, so it
                // may nest further STRUCTs.
                if (node.has("fields")) {
                    for (JsonNode fieldNode : node.get("fields")) {
                        if (!fieldNode.has("field")) {
                            throw new IllegalArgumentException(
                                "STRUCT field node is missing required 'field' (name) property");
                        }
                        // The field name comes from 'field' and the rest of the same node is
                        // parsed as its schema, e.g. {"field":"id","type":"INT32"} adds a required
                        // INT32 field named id.
                        String fieldName = fieldNode.get("field").asText();
                        Schema fieldSchema = parseSchemaNode(fieldNode);
                        // SchemaBuilder throws if the same field name is added twice, and that
                        // error reaches the caller wrapped in the RuntimeException.
                        builder.field(fieldName, fieldSchema);
                    }
                }
                break;
            default:
                // Types outside the list, such as ARRAY or MAP, are rejected here, and the caller
                // wraps the error with the setting name.
                throw new IllegalArgumentException("Unsupported schema type: " + type);
        }

        // The optional flag and name are applied after the type-specific setup and before build(),
        // which fixes the finished schema.
        if (optional) {
            builder.optional();
        }
        if (name != null) {
            builder.name(name);
        }

        return builder.build();
    }

}
