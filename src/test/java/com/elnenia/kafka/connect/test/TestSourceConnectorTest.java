/*
 * Runs a TestSourceConnector and TestSourceTask through the same calls a Connect worker makes, and
 * checks what they do with each config setting. The checks cover config validation, JSON schema
 * parsing, record batching up to a total, the key, offset and partition switches, and configured
 * failures. Every config starts from the shared value schema, with per-test overrides. Most tests
 * start a task through the connector's first task config, then inspect the SourceRecords that poll
 * returns.
 */
package com.elnenia.kafka.connect.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.data.ConnectSchema;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

/**
 * Runs the connector and its task as a Connect worker joins them: connector.start(props),
 * taskConfigs(n), task.start(taskConfig), poll(), stop().
 */
class TestSourceConnectorTest {

    /**
     * Default value schema given to every config. Its type names are mixed-case ("int64",
     * "String", "INT8"), yet schemasAreParsedAndValuesMatchThem expects them to parse like the
     * upper-case Connect types, so the parser must accept that casing.
     */
    private static final String VALUE_SCHEMA = """
        {"type":"STRUCT","name":"order","fields":[
          {"field":"id","type":"int64"},
          {"field":"note","type":"String","optional":true},
          {"field":"customer","type":"STRUCT","fields":[
            {"field":"age","type":"INT8"},{"field":"zip","type":"INT16"},{"field":"n","type":"INT32"},
            {"field":"score","type":"FLOAT32"},{"field":"rate","type":"FLOAT64"},
            {"field":"vip","type":"BOOLEAN"},{"field":"photo","type":"BYTES"}]}]}""";

    /**
     * Reads the arguments as alternating key, value pairs, and later pairs override the default
     * schema. An odd count throws ArrayIndexOutOfBoundsException at i + 1. The map is mutable
     * because tests remove or change keys after building it.
     */
    private static Map<String, String> props(String... keyValues) {
        Map<String, String> props = new HashMap<>();
        props.put("record.value.schema", VALUE_SCHEMA);
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /**
     * Only the first of the requested task configs is used. The connector is never stopped and is
     * not returned, so callers can only reach the task.
     */
    private static TestSourceTask startTask(Map<String, String> props) {
        TestSourceConnector connector = new TestSourceConnector();
        connector.start(props);
        TestSourceTask task = new TestSourceTask();
        task.start(connector.taskConfigs(1).get(0));
        return task;
    }

    @Test
    void validationReportsBadSettingsAndStartRejectsThem() {
        TestSourceConnector connector = new TestSourceConnector();
        // The default schema with no other settings must validate with no errors at all.
        assertTrue(errors(connector.validate(props())).isEmpty());

        Map<String, String> missing = props();
        missing.remove("record.value.schema");
        // Each bad config, by the one key that validation must report.
        Map<String, Map<String, String>> bad = Map.of(
            "record.value.schema", missing,
            "exception.on.call", props("exception.on.call", "Task.Poll"),
            "record.batch.size", props("record.batch.size", "-1"),
            "record.total", props("record.total", "-1"),
            "exception.after.record", props("exception.after.record", "-1"));
        // Each bad config must flag exactly its own key and nothing else. start must reject the
        // same config with a ConfigException, so start applies the same checks as validate.
        bad.forEach((key, config) -> {
            assertEquals(List.of(key), errors(connector.validate(config)));
            assertThrows(ConfigException.class, () -> new TestSourceConnector().start(config));
        });
    }

    /**
     * Keeps the names of config values that carry at least one error message, in the order
     * configValues returns them.
     */
    private static List<String> errors(Config config) {
        return config.configValues().stream()
            .filter(v -> !v.errorMessages().isEmpty()).map(ConfigValue::name).toList();
    }

    @Test
    void schemasAreParsedAndValuesMatchThem() throws Exception {
        Schema customer = SchemaBuilder.struct()
            .field("age", Schema.INT8_SCHEMA).field("zip", Schema.INT16_SCHEMA)
            .field("n", Schema.INT32_SCHEMA).field("score", Schema.FLOAT32_SCHEMA)
            .field("rate", Schema.FLOAT64_SCHEMA).field("vip", Schema.BOOLEAN_SCHEMA)
            .field("photo", Schema.BYTES_SCHEMA).build();
        Schema expected = SchemaBuilder.struct().name("order")
            .field("id", Schema.INT64_SCHEMA).field("note", Schema.OPTIONAL_STRING_SCHEMA)
            .field("customer", customer).build();

        // With batch size and total both 100, one poll returns every record, which gives enough
        // samples for the optional-field check below.
        TestSourceTask task = startTask(props("record.batch.size", "100", "record.total", "100"));
        List<SourceRecord> records = task.poll();
        int notes = 0;
        for (SourceRecord record : records) {
            assertEquals(expected, record.valueSchema());
            // Throws a DataException, which fails the test, if a generated value does not conform
            // to the expected schema.
            ConnectSchema.validateValue(expected, record.value());
            notes += ((Struct) record.value()).get("note") == null ? 0 : 1;
        }
        // The count must be strictly between 0 and the batch size, so the optional note must
        // appear in some records and be null in others.
        assertTrue(notes > 0 && notes < records.size(), "optional field sometimes absent");
    }

    @Test
    void badSchemaFailsTaskStartNamingTheKey() {
        // Maps each bad schema JSON to a fragment the error message must contain.
        Map<String, String> cases = Map.of(
            "{\"type\":\"ARRAY\"}", "Unsupported schema type: ARRAY",
            "{\"type\":\"STRUCT\",\"fields\":[{\"type\":\"INT32\"}]}", "missing required 'field'",
            "{\"optional\":true}", "missing required 'type'",
            "{not json", "");
        cases.forEach((schema, message) -> {
            // The key schema and the value schema must be parsed with the same rules, and a
            // failure must name whichever key held the bad schema.
            for (String key : List.of("record.value.schema", "record.key.schema")) {
                Map<String, String> props = props(key, schema);
                // Any RuntimeException passes here. Only the message prefix and fragment identify
                // the failure.
                Exception e = assertThrows(RuntimeException.class, () -> startTask(props));
                assertTrue(e.getMessage().startsWith("Failed to parse '" + key + "' config: "));
                assertTrue(e.getMessage().contains(message), e.getMessage());
            }
        });
    }

    @Test
    void pollReturnsBatchesUntilTheTotalIsReached() throws Exception {
        // With batch 3 and total 7, polls return 3, 3, then 1 record, and after that an empty
        // list.
        TestSourceTask task = startTask(props("record.batch.size", "3", "record.total", "7",
            "record.topic", "orders"));
        assertEquals(3, task.poll().size());
        assertEquals(3, task.poll().size());
        List<SourceRecord> last = task.poll();
        assertEquals(1, last.size());
        assertEquals("orders", last.get(0).topic());
        // Offsets count records from 1, so the seventh record carries offset 7.
        assertEquals(Map.of("source_offset", 7), last.get(0).sourceOffset());
        assertEquals(List.of(), task.poll());
        task.stop();

        // When only one of batch size and total is set, the default of the other yields no records
        // on the first poll.
        assertEquals(List.of(), startTask(props("record.total", "5")).poll());
        assertEquals(List.of(), startTask(props("record.batch.size", "5")).poll());
    }

    @Test
    void keysFollowTheSwitchAndTheKeySchema() throws Exception {
        String keySchema = "{\"type\":\"STRING\",\"optional\":true}";
        // An optional STRING key schema yields an OPTIONAL_STRING_SCHEMA key schema and a String
        // key.
        SourceRecord keyed = startTask(props("record.batch.size", "1", "record.total", "1",
            "record.key.schema", keySchema)).poll().get(0);
        assertEquals(Schema.OPTIONAL_STRING_SCHEMA, keyed.keySchema());
        assertTrue(keyed.key() instanceof String);

        // Key and key schema are both null in two cases: when record.key.enable is false even
        // though a key schema is given, and when no key schema is configured.
        for (Map<String, String> props : List.of(
                props("record.batch.size", "1", "record.total", "1", "record.key.schema", keySchema,
                    "record.key.enable", "false"),
                props("record.batch.size", "1", "record.total", "1"))) {
            SourceRecord record = startTask(props).poll().get(0);
            assertNull(record.key());
            assertNull(record.keySchema());
        }
    }

    @Test
    void offsetsAndPartitionsFollowTheirSwitches() throws Exception {
        List<SourceRecord> records = startTask(props("record.batch.size", "2",
            "record.total", "2")).poll();
        // Second record of two: offset 2, source partition {connector=test}, Kafka partition 0,
        // and the default topic "test-topic".
        assertEquals(Map.of("source_offset", 2), records.get(1).sourceOffset());
        assertEquals(Map.of("connector", "test"), records.get(1).sourcePartition());
        assertEquals(0, records.get(1).kafkaPartition());
        assertEquals("test-topic", records.get(1).topic());

        SourceRecord prefixed = startTask(props("record.batch.size", "1", "record.total", "1",
            "record.offset.prefix", "p")).poll().get(0);
        // A prefix changes the offset value from an integer to the string "prefix-ordinal".
        assertEquals(Map.of("source_offset", "p-1"), prefixed.sourceOffset());

        // Disabling offsets nulls the source partition as well as the offset.
        SourceRecord off = startTask(props("record.batch.size", "1", "record.total", "1",
            "record.offset.enable", "false", "record.kafka.partition.enable", "false")).poll().get(0);
        assertNull(off.sourceOffset());
        assertNull(off.sourcePartition());
        assertNull(off.kafkaPartition());

        SourceRecord noSourcePartition = startTask(props("record.batch.size", "1",
            "record.total", "1", "record.source.partition.enable", "false")).poll().get(0);
        // The source partition can be turned off on its own, and the offset stays.
        assertEquals(Map.of("source_offset", 1), noSourcePartition.sourceOffset());
        assertNull(noSourcePartition.sourcePartition());
    }

    @Test
    void configuredMethodThrowsOnlyAfterStart() {
        // Each accepted method name is tried in turn.
        for (String method : TestSourceConnectorConfig.VALID_FAIL_METHODS) {
            Map<String, String> props = props("exception.on.call", method,
                "record.batch.size", "1", "record.total", "1");
            TestSourceConnector connector = new TestSourceConnector();
            TestSourceTask task = new TestSourceTask();
            // Before start no call throws.
            connector.stop();
            task.version();
            task.stop();
            // Runs the full lifecycle in order. The message check proves the exception came from
            // the configured method, whichever position it holds in the sequence.
            ConnectException e = assertThrows(ConnectException.class, () -> {
                connector.start(props);
                task.start(connector.taskConfigs(1).get(0));
                task.version();
                task.poll();
                task.stop();
                connector.stop();
            });
            assertEquals("Configured failure at method: " + method, e.getMessage());
        }
    }

    @Test
    void pollFailsOnceTheConfiguredRecordCountIsReached() throws Exception {
        // Batch 3, total 10, fail after record 5. The first poll returns records 1 to 3. The
        // second poll would reach record 5, so it throws instead of returning records 4 to 6.
        TestSourceTask task = startTask(props("record.batch.size", "3", "record.total", "10",
            "exception.after.record", "5"));
        assertEquals(3, task.poll().size());
        ConnectException e = assertThrows(ConnectException.class, task::poll);
        assertEquals("Configured failure after record #5", e.getMessage());
    }

    @Test
    void taskConfigsGiveAtMostOneCopyOfTheProps() {
        TestSourceConnector connector = new TestSourceConnector();
        Map<String, String> props = props("record.total", "5");
        connector.start(props);
        // Changed after start, this must not show up in task configs, because the connector keeps
        // its own copy of the props from start.
        props.put("record.total", "9");
        // Asking for zero tasks gives no configs.
        assertEquals(List.of(), connector.taskConfigs(0));
        // Asking for three tasks still gives a single config, equal to the props as they were at
        // start.
        List<Map<String, String>> configs = connector.taskConfigs(3);
        assertEquals(List.of(props("record.total", "5")), configs);
    }

}
