/*
 * Kafka Connect source connector that passes its startup properties unchanged to at most one task,
 * and can throw a ConnectException from start, taskConfigs or stop when exception.on.call names
 * that step. start must run first: it parses the config that the failure checks read, and keeps
 * the copy of the properties that taskConfigs hands out.
 */
package com.elnenia.kafka.connect.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSourceConnector extends SourceConnector {

    protected static final Logger log = LoggerFactory.getLogger(TestSourceConnector.class);
    private TestSourceConnectorConfig config;
    private Map<String, String> props;

    @Override
    public void start(Map<String, String> props) {
        log.info("Start with props: ");
        props.forEach((k, v) -> log.info("--> Key: {}, Value: {}", k, v));
        this.config = new TestSourceConnectorConfig(props);
        this.props = new HashMap<>(props);
        failIfConfigured("connector.start");
    }

    @Override
    public Class<? extends Task> taskClass() {
        return TestSourceTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        failIfConfigured("connector.taskConfigs");
        List<Map<String, String>> configs = new ArrayList<>();
        // Math.min caps the list at one entry whatever maxTasks is; a maxTasks of 0 or less yields
        // an empty list.
        for (int i = 0; i < Math.min(maxTasks, 1); i++) {
            configs.add(new HashMap<>(this.props));
        }
        return configs;
    }

    @Override
    public void stop() {
        failIfConfigured("connector.stop");
    }

    @Override
    public ConfigDef config() {
        return TestSourceConnectorConfig.config();
    }

    @Override
    public String version() {
        return "1.0-SNAPSHOT";
    }

    /**
     * Does nothing while config is still null, so no call made before start can throw here.
     */
    private void failIfConfigured(String method) {
        if (this.config != null && method.equals(this.config.getExceptionAt())) {
            throw new ConnectException(
                      "Configured failure at method: " + method);
        }
    }

}
