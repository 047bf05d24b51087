/*
 * Kafka Connect source task that emits records whose keys and values are random data shaped by the
 * configured schemas, up to a configured total, and can fail on demand. start must run first: it
 * parses the config and caches the total, the batch size and both schemas. Each poll then checks
 * those limits, builds one batch while advancing sentRecordsCount, and throws once that count
 * reaches the failure threshold. version, start, poll and stop each throw a ConnectException when
 * exception.on.call names them.
 */
package com.elnenia.kafka.connect.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSourceTask extends SourceTask {

    private static final Logger log = LoggerFactory.getLogger(TestSourceTask.class);
    private static final Random RANDOM = new Random();

    private TestSourceConnectorConfig config;
    private int batchSize = 0;
    /**
     * Counts records built across all polls; it also serves as the 1-based record number put into
     * the offsets.
     */
    private int sentRecordsCount = 0;
    private int totalRecordsCount = 0;
    private Schema valueSchema = null;
    private Schema keySchema = null;

    @Override
    public String version() {
        failIfConfigured("task.version");
        return "1.0.0-SNAPSHOT";
    }

    @Override
    public void start(Map<String, String> props) {
        log.info("Start with props: ");
        props.forEach((k, v) -> log.info("\tKey: {}, Value: {}", k, v));

        this.config = new TestSourceConnectorConfig(props);

        // Runs after config is assigned, because failIfConfigured ignores a null config; if it
        // throws, nothing below is cached.
        failIfConfigured("task.start");

        totalRecordsCount = config.getRecordTotal();
        batchSize = config.getBatchSize();
        valueSchema = config.getValueSchema();
        keySchema = config.getKeySchema();
    }

    /**
     * A zero total or a missing value schema counts as not configured, so poll returns an empty
     * list.
     */
    boolean checkPollPreconditions() {
        // If no total count is set, then the task is not configured properly
        if (totalRecordsCount == 0 || valueSchema == null) {
            return false;
        }

        // All records were sent, return empty list
        if (sentRecordsCount >= totalRecordsCount) {
            log.debug("All '{}' records were sent. Limit is reached.", sentRecordsCount);
            return false;
        }

        return true;
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        failIfConfigured("task.poll");

        log.info("Stats. {} / {}", sentRecordsCount, totalRecordsCount);

        // Check if all preconditions are fulfilled
        if (!checkPollPreconditions()) {
            log.debug("No records will be returned.");
            return List.of();
        }

        // Compute per-call config options
        final boolean offsetEnabled = config.offsetEnabled();
        // The source partition needs both the offset and source-partition switches, and the one
        // map is shared by every record in the batch.
        final Map<String, Object> sourcePartition =
            offsetEnabled && config.sourcePartitionEnabled() ? Map.of("connector", "test") : null;
        final Integer kafkaPartition = config.kafkaPartitionEnabled() ? 0 : null;
        final String offsetPrefix = config.getOffsetPrefix();
        final boolean keyEnabled = config.keyEnabled();

        // Make records
        List<SourceRecord> records = new ArrayList<>(batchSize);
        // The batch that reaches the total stops there.
        for (int i = 0; i < batchSize && sentRecordsCount < totalRecordsCount; i++) {
            // Incremented first so numbering starts at 1; with prefix p the third record's offset
            // is "p-3", and without a prefix it is the integer 3.
            sentRecordsCount += 1;

            Map<String, Object> sourceOffset = null;
            if (offsetEnabled) {
                Object offsetValue = (offsetPrefix != null)
                    ? "%s-%d".formatted(offsetPrefix, sentRecordsCount)
                    : sentRecordsCount;
                sourceOffset = Map.of("source_offset", offsetValue);
            }

            // Key and key schema are both null unless keys are enabled and a key schema is set.
            Object key = (keyEnabled && keySchema != null) ? generateValue(keySchema) : null;
            Schema ks = (keyEnabled && keySchema != null) ? keySchema : null;
            Object value = generateValue(valueSchema);

            records.add(new SourceRecord(
                sourcePartition,
                sourceOffset,
                config.getTopic(),
                kafkaPartition,
                ks,
                key,
                valueSchema,
                value
            ));
        }

        // Check if we should throw after this record
        int exceptionAfterRecord = config.getExceptionAfterRecord();
        // Checked after the whole batch is built, so the batch holding that record is never
        // returned. E.g. threshold 5 with batch 4 and total 10 throws on the second poll at count
        // 8 and again on the third at 10; later polls return empty lists.
        if (exceptionAfterRecord > 0 && sentRecordsCount >= exceptionAfterRecord) {
            throw new ConnectException(
                "Configured failure after record #" + exceptionAfterRecord);
        }

        log.info("Total records sent : {}", sentRecordsCount);
        return records;
    }

    @Override
    public void stop() {
        failIfConfigured("task.stop");
        log.info("Task stopped");
    }

    private void failIfConfigured(String method) {
        if (this.config != null && method.equals(this.config.getExceptionAt())) {
            throw new ConnectException(
                      "Configured failure at method: " + method);
        }
    }

    /**
     * Draws a random value matching the schema type: STRING is a random UUID, BYTES is always 16
     * bytes, and INT8 and INT16 are a random int narrowed by cast.
     */
    private Object generateValue(Schema schema) {
        switch (schema.type()) {
            case STRING:
                return UUID.randomUUID().toString();
            case INT8:
                return (byte) RANDOM.nextInt();
            case INT16:
                return (short) RANDOM.nextInt();
            case INT32:
                return RANDOM.nextInt();
            case INT64:
                return RANDOM.nextLong();
            case FLOAT32:
                return RANDOM.nextFloat();
            case FLOAT64:
                return RANDOM.nextDouble();
            case BOOLEAN:
                return RANDOM.nextBoolean();
            case BYTES:
                byte[] bytes = new byte[16];
                RANDOM.nextBytes(bytes);
                return bytes;
            case STRUCT:
                Struct struct = new Struct(schema);
                for (Field field : schema.fields()) {
                    // Skip optional fields with probability 50%
                    if (field.schema().isOptional() && !RANDOM.nextBoolean()) {
                        continue;
                    }
                    struct.put(field.name(), generateValue(field.schema()));
                }
                return struct;
            default:
                throw new IllegalArgumentException("Unsupported schema type: " + schema.type());
        }
    }

}
