#!/usr/bin/env bash
# Builds the plug-in, starts a local KRaft broker in the background (log in target/broker.log) and
# runs a Connect standalone worker with the example connector in the foreground. When the worker
# ends (Ctrl-C), the broker is stopped too.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B -Phost dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/host.classpath
# An array, not a function, so that '&' starts java itself and $! is the broker's own pid.
run=(java -Dlog4j2.configurationFile=config/log4j2.properties -cp "$(cat target/host.classpath)")
if [ ! -f target/kafka-data/meta.properties ]; then
    "${run[@]}" kafka.tools.StorageTool format --standalone -t "$("${run[@]}" kafka.tools.StorageTool random-uuid)" \
        -c config/broker.properties
fi
"${run[@]}" kafka.Kafka config/broker.properties > target/broker.log 2>&1 &
broker=$!
trap 'kill $broker; wait $broker' EXIT
"${run[@]}" org.apache.kafka.connect.cli.ConnectStandalone config/worker.properties config/test-source.properties
