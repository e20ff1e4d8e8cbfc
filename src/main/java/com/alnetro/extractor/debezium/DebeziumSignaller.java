/*
 * Queues snapshot signals from the extractor for Debezium to pick up. sendIncrementalSnapshotStart
 * appends a signal to a static queue. Debezium calls read on whichever instance it created, and
 * read drains that queue, so each signal is handed out once.
 */
package com.alnetro.extractor.debezium;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.pipeline.signal.SignalRecord;
import io.debezium.pipeline.signal.channels.SignalChannelReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The "s2channel" signal channel. Debezium creates its own instances of it through
 * META-INF/services and polls them with read(); all of them hand out the signals queued on the
 * one shared queue.
 */
public class DebeziumSignaller implements SignalChannelReader {
    private static final DebeziumSignaller INSTANCE = new DebeziumSignaller();
    /**
     * Static rather than per instance, so the instances Debezium creates and INSTANCE all share
     * one queue; ConcurrentLinkedQueue lets the extractor add while Debezium polls.
     */
    private static final ConcurrentLinkedQueue<SignalRecord> s_signals = new ConcurrentLinkedQueue<>();

    public static DebeziumSignaller getInstance() {
        return INSTANCE;
    }

    public void sendIncrementalSnapshotStart(String table) {
        JsonArray tables = new JsonArray();
        tables.add(table);
        JsonObject data = new JsonObject();
        data.add("data-collections", tables);
        data.addProperty("type", "incremental");
        // Example: table "db.t" gives the data {"data-collections":["db.t"],"type":"incremental"}
        // under a random id, with no additional data.
        s_signals.add(new SignalRecord(UUID.randomUUID().toString(), "execute-snapshot", data.toString(), Map.of()));
    }

    @Override
    public String name() {
        return "s2channel";
    }

    @Override
    public void init(CommonConnectorConfig config) {
    }

    @Override
    public List<SignalRecord> read() {
        List<SignalRecord> signals = new ArrayList<>();
        // Polls until the queue is empty; with nothing queued, Debezium gets an empty list.
        for (SignalRecord signal = s_signals.poll(); signal != null; signal = s_signals.poll()) {
            signals.add(signal);
        }
        return signals;
    }

    @Override
    public void close() {
    }
}
