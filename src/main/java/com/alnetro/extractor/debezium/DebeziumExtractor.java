/*
 * Runs an embedded Debezium engine for one ingest table and turns its change stream into Avro
 * files, served through a pull protocol of metadata, data and cookie calls; with a "*" connection
 * string it only lists the known tables. The engine thread hands record batches to
 * BatchChangeConsumer, which converts ingest-table records to Avro, passes signal records to the
 * subclass, snapshots the offset store, and queues each batch on a data queue or, if it holds no
 * data, on a meta queue. handleGetMetadata reports an offset range and, on fetch-latest, commits
 * the state left by the previous handleGetData; handleGetData drains the queued batches into one
 * Avro file and stores the new offset and restart position as uncommitted. getCookie serializes
 * the committed restart position with the advertised offset, and setStateFromCookie reads that
 * format back on start. Caller sync IDs are sent to the source as signals and tracked by SyncState
 * until a batch carries the matching ack.
 */
package com.alnetro.extractor.debezium;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.StdHelper;
import com.mongodb.MongoCommandException;

import io.debezium.DebeziumException;
import io.debezium.config.CommonConnectorConfig;
import io.debezium.config.Configuration;
import io.debezium.connector.common.BaseSourceTask;
import io.debezium.embedded.EmbeddedEngine;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.spi.OffsetCommitPolicy;
import io.debezium.schema.DefaultUnicodeTopicNamingStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the source-specific parts: allowed config keys, connector settings, schema and
 * record conversion, signal handling and the empty restart position. This class owns the engine
 * lifecycle, the batch queues and all offset and cookie bookkeeping.
 */
public abstract class DebeziumExtractor implements Extractor {
    // cloud config parameters to override
    protected abstract HashSet<String> allowedConfigNames();

    // vendor-specific config
    protected abstract Configuration.Builder addConnectorConfig(Configuration.Builder baseBuilder, PartitionInfo bpi);

    // config key for the collection include list
    protected abstract String keyCollectionIncludeList();


    // basic conversions
    protected abstract Schema generateAvroSchema(SourceRecord r);
    /**
     * Used only in fake-data mode by handleGetData, with the requested file name as the table, to
     * build a header-only Avro file.
     */
    protected abstract Schema generateInferOnlyAvroSchema(String table) throws InterruptedException;
    /**
     * Called for every non-ignored ingest record with the schema built from the first such record.
     */
    protected abstract GenericRecord generateAvroRecord(Schema s, SourceRecord r);

    // for the "empty" restart lsn generation we're using on initial call
    protected abstract void populateEmptyLSN(OutputStream os);

    // DB-specific records to skip
    protected abstract boolean isIgnored(SourceRecord r);

    // SourceDB-specific log
    protected String recordValueToString(SourceRecord r) {
        // Only called when debug logging is enabled, to print each record in handleBatch.
        return r.value().toString();
    }

    // extra data into restart lsn cookie
    protected abstract void serializeAdditionalCookieData(ByteArrayOutputStream os);

    // handle ack/stop
    protected abstract void handleSignal(Struct op, Batch curBatch);

    // actually send a signal to SourceDB
    protected abstract void sendSyncSignalImpl(String signal, String tableName, boolean doCleanup) throws Exception;

    /**
     * Value that replaces a user-supplied snapshot.mode of "incremental" in applyFromJson.
     */
    protected abstract String getIncrementalSnapshotSubstitution();
    /**
     * Called once, just before the incremental snapshot start signal is sent in fetch-latest; it
     * does nothing unless overridden.
     */
    protected void prepareSignalTable() throws Exception {}

    protected static final Logger LOGGER = LoggerFactory.getLogger(DebeziumExtractor.class);
    // data structures
    protected static class Batch {
        public List<GenericRecord> data;       // batch parts, ready to make a file
        /**
         * Set in handleBatch to the offset-store state captured at the end of the engine batch;
         * updateFromBatch copies it into uncommittedRestartLSN and skips it while null.
         */
        public byte[] cookieBase;          // batch specific cookie part
        /**
         * Read by updateFromBatch, which passes each entry to SyncState.onSyncSignalAck, so every
         * entry must parse as a long.
         */
        public List<String> syncIds;       // batch ack on signals

        /**
         * cookieBase stays null until handleBatch finishes collecting records.
         */
        public Batch() {
            data = new ArrayList<>();
            cookieBase = null;
            syncIds = new ArrayList<>();
        }
    }

    // sync state
    class SyncState {
        /**
         * Last sync ID requested by the caller; empty until the first request that carries one.
         */
        private OptionalLong currentSyncId = OptionalLong.empty();
        /**
         * True from sending a sync signal until a batch acks the same ID.
         */
        private boolean awaitingSync = false;

        /**
         * Long.parseLong throws on a non-numeric ID. Only an exact match clears the flag: with
         * currentSyncId 42, an ack of "41" or "43" leaves awaitingSync true.
         */
        public void onSyncSignalAck(String signalId) {
            long syncId = Long.parseLong(signalId);
            LOGGER.debug("SYNC ack {}", signalId);

            // TODO: change to >=?
            if (currentSyncId.equals(OptionalLong.of(syncId))) {
                LOGGER.info("SYNC awaiting = false");
                awaitingSync = false;
            }
        }

        /**
         * Acts only when the requested ID differs from the current one, so repeating the same ID
         * sends no second signal. A new present ID sends a signal and sets awaiting; an empty ID
         * clears currentSyncId but leaves awaitingSync as it was.
         */
        public void onClientRequest(OptionalLong syncId) throws InterruptedException {
            if (!currentSyncId.equals(syncId)) {
                LOGGER.info("SYNC update state, old: {} new: {}", currentSyncId, syncId);
                currentSyncId = syncId;
                if (syncId.isPresent()) {
                    // Blocks until the event listener is ready to send signals.
                    sendSyncSignal(String.valueOf(syncId.getAsLong()), ingestTable, false);
                    LOGGER.info("SYNC awaiting = true");
                    awaitingSync = true;
                }
            }
        }

        /**
         * Read by getExtraMetadata and handleGetMetadata, where it also raises the future offset.
         */
        public boolean isAwaiting() {
            return awaitingSync;
        }

        @Override
        public String toString() {
            // Only the awaiting flag is printed, for the GET-METADATA debug line.
            return String.valueOf(awaitingSync);
        }
    };

    // constants
    private static final int BATCH_QUEUE_SIZE = 4;
    /**
     * Written first in every cookie; setStateFromCookie asserts it is 0.
     */
    private static final int COOKIE_VERSION = 0;
    /**
     * Prefix that tells the signal table entry apart from the ingest table entry in the cookie's
     * table list.
     */
    private static final String SIGNAL_TABLE_MARKER = "$SIGNAL$:";
    /**
     * Static, so it is shared by all instances. setStateFromCookie leaves it positioned at the
     * start of the restored restart position; while it is non-null, fetch-latest never starts an
     * incremental snapshot, and recoverFromCookie asserts it is still null.
     */
    public static ByteArrayInputStream initialRestartLSNStream = null;

    // engine instance
    private DebeziumEngine engine = null;
    /**
     * Final engine properties built by makeConfig; lazyInit rereads the signal collection from
     * them.
     */
    protected Properties debeziumConfig;
    /**
     * The engine is submitted here once by lazyInit and runs on one of these threads.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    // various state
    private String signalTable;
    protected String ingestTable;
    protected String ingestTopicName;
    protected String signalTopicName;
    /**
     * Written on the engine thread in handleBatch and read on the caller thread in handleGetData,
     * hence volatile.
     */
    private volatile Schema avroSchema = null;                      // avroSchema changes only once
    /**
     * Offset last confirmed by fetch-latest; it is the low end of every reported range.
     */
    private long committedOffset = 0;
    /**
     * Set to the end offset of the last file built by handleGetData; it becomes committedOffset at
     * the next fetch-latest.
     */
    private long uncommittedOffset = 0;                             // only made public on commit
    /**
     * End offset last reported by handleGetMetadata; it is the offset written into the cookie.
     */
    private long advertisedOffset = 0;
    private byte[] advertisedCookie = null;                         // preliminary cookie for offset+1
    /**
     * Latest restart position applied from drained batches, not yet confirmed by fetch-latest.
     */
    private byte[] uncommittedRestartLSN = null;
    private byte[] committedRestartLSN = null;
    /**
     * Last file built by handleGetData, returned again on a repeated request until fetch-latest
     * clears it.
     */
    private byte[] uncommittedAvroFile = null;
    /**
     * Set by a "*" listing or an infer command; it makes checkCorrectTable accept any known table
     * and lets handleGetData return header-only files.
     */
    private boolean allowFakeData = false;                          // ignore actual data from pipeline
    /**
     * Set when the config asks for snapshot.mode incremental; the infer command resets it.
     */
    private boolean incrementalSnapshot = false;
    /**
     * Keeps the incremental snapshot start signal to one send per instance.
     */
    private boolean incrementalSnapshotRequested = false;
    /**
     * Taken from poll.interval.ms in the final config and unboxed for the timed waits.
     */
    private Integer pollInterval;

    // state / queue management
    SyncState syncState = new SyncState();
    /**
     * Capacity 4: once four data batches are pending, put in handleBatch blocks the engine thread
     * until handleGetData drains them.
     */
    private final BlockingQueue<Batch> batchQueue = new LinkedBlockingQueue<>(BATCH_QUEUE_SIZE);
    /**
     * Holds batches without data rows, so their sync acks and restart positions still apply
     * without creating a new data offset.
     */
    private final BlockingQueue<Batch> batchMetaQueue = new LinkedBlockingQueue<>(BATCH_QUEUE_SIZE);
    /**
     * Released by the first data batch and never reset, so every later await returns at once.
     */
    private final CountDownLatch firstBatch = new CountDownLatch(1);

    /**
     * Serializes the shared offset-store instance followed by subclass data; called on the engine
     * thread after each batch is marked finished.
     */
    byte[] generateDebeziumRestartLSN() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        SerializableMemoryOffsetBackingStore.instance.serialize(stream);
        serializeAdditionalCookieData(stream);
        return stream.toByteArray();
    }

    /**
     * Reads the layout written by finalizeCookie: version, offset, three reserved ints, table
     * names up to an empty string, then the restart position as the remaining bytes. All three
     * offsets start equal, so nothing is advertised beyond the restored point.
     */
    public void setStateFromCookie(byte[] cookie) throws Exception {
        ByteArrayInputStream cookieStream = new ByteArrayInputStream(cookie);
        // Asserts only run when enabled in the JVM.
        assert cookieStream.available() > 0;

        long cookieVersion;
        String tableName;

        cookieVersion = StdHelper.readInt(cookieStream);
        assert cookieVersion == 0;
        committedOffset = StdHelper.readInt(cookieStream);
        // Three reserved ints, always written as 0 by finalizeCookie, are read and dropped to keep
        // the stream aligned.
        StdHelper.readInt(cookieStream);
        StdHelper.readInt(cookieStream);
        StdHelper.readInt(cookieStream);
        while (true) {
            tableName = StdHelper.readString(cookieStream);
            // finalizeCookie ends the table list with an empty string.
            if (tableName.isEmpty()) {
                break;
            }
            // The first name fills ingestTable only if it is still unset; otherwise only a
            // marker-prefixed name is used, as the signal table.
            if (ingestTable == null) {
                ingestTable = tableName;
            } else if (signalTable == null && tableName.startsWith(SIGNAL_TABLE_MARKER)){
                signalTable = tableName.substring(SIGNAL_TABLE_MARKER.length());
            }
        }
        // The stream is left positioned at the restart position and published through the static
        // field.
        initialRestartLSNStream = cookieStream;
        // The restart position is whatever the header did not consume: with a 100-byte cookie and
        // 60 bytes still available, bytes 40 to 99 are copied.
        committedRestartLSN = Arrays.copyOfRange(cookie, cookie.length - initialRestartLSNStream.available(), cookie.length);
        uncommittedRestartLSN = committedRestartLSN;
        uncommittedOffset = committedOffset;
        advertisedOffset = committedOffset;
        LOGGER.info("INITIAL-COOKIE committedOffset {}, table {}, signal {}, lsn {}",
                committedOffset, ingestTable, signalTable, Arrays.hashCode(committedRestartLSN));
    }

    // header (version, offset, table names) followed by the restart lsn
    private byte[] finalizeCookie(byte[] cookie, long offset) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // The write order must mirror setStateFromCookie exactly or a restart misreads the table
        // list and restart position.
        StdHelper.outputInt(COOKIE_VERSION, stream);
        StdHelper.outputInt(offset, stream);
        StdHelper.outputInt(0, stream);
        StdHelper.outputInt(0, stream);
        StdHelper.outputInt(0, stream);

        StdHelper.outputString(ingestTable, stream);
        // Written with the marker so setStateFromCookie can tell it from the ingest table.
        StdHelper.outputString(SIGNAL_TABLE_MARKER + signalTable, stream);
        StdHelper.outputString("", stream);

        // The restart bytes are appended verbatim after the terminator, so their length is implied
        // by the cookie length.
        stream.write(cookie, 0, cookie.length);

        byte[] out = stream.toByteArray();
        LOGGER.info("COOKIE generated len {} hash {}", out.length, Arrays.hashCode(out));

        return out;
    }

    /**
     * An empty cookie means a fresh start: the ingest table comes from the connection string and
     * both restart positions are the empty one.
     */
    private void recoverFromCookie(PartitionInfo bpi) throws Exception {
        assert initialRestartLSNStream == null;
        LOGGER.info("INITIAL-COOKIE len {} hash {}", bpi.getCookie().length, Arrays.hashCode(bpi.getCookie()));

        if (bpi.getCookie().length == 0) {
            ingestTable = bpi.getConnectionString();
            uncommittedRestartLSN = generateEmptyLSN();
            committedRestartLSN = uncommittedRestartLSN;
        } else {
            setStateFromCookie(bpi.getCookie());
        }
    }

    // restart lsn used when no cookie was provided
    private byte[] generateEmptyLSN() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new SerializableMemoryOffsetBackingStore().serialize(stream);
        populateEmptyLSN(stream);
        return stream.toByteArray();
    }

    /**
     * Protected so a subclass can supply a different listener; every caller here goes through this
     * method.
     */
    protected DebeziumEventListener getEventListener() throws InterruptedException {
        return DebeziumEventListener.getInstance();
    }

    /**
     * Waits on the listener's readyToSendSignal before sending; any failure, checked or not, is
     * rethrown as a RuntimeException.
     */
    private void sendSyncSignal(String syncId, String tableName, boolean doCleanup) throws InterruptedException {
        LOGGER.info("Waiting for being ready to send signal");
        getEventListener().readyToSendSignal.await();
        try {
            LOGGER.info("Sending sync signal {} for {}", syncId, tableName);
            sendSyncSignalImpl(syncId, tableName, doCleanup);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to send sync signal", e);
        }
    }

    /**
     * Only logs the request; it does not touch the engine, the executor or the queues.
     */
    @Override
    public void close() {
        LOGGER.info("Terminating engine upon request");
    }

    // buffer records to in-mem structures
    class BatchChangeConsumer implements DebeziumEngine.ChangeConsumer<SourceRecord> {
        /**
         * Runs on the engine thread. Records are routed by topic: signal records to handleSignal,
         * ingest records to Avro conversion, anything else is logged and dropped. Every record is
         * marked processed, including skipped ones, so the engine's offsets move past them.
         */
        @Override
        public void handleBatch(List<SourceRecord> records, DebeziumEngine.RecordCommitter<SourceRecord> committer) throws InterruptedException {
            try {
                LOGGER.info("BATCH called with {} records", records.size());
                Batch curBatch = new Batch();

                for (SourceRecord r : records) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("BATCH {} | {} | {}", r.topic(), recordValueToString(r), r.key());
                    }
                    // Record values are cast to Struct; a signal record's op field is read from
                    // it.
                    Struct v = (Struct) r.value();

                    if (signalTopicName.equals(r.topic())) {
                        // Delete operations on signal rows are skipped; only other ops reach
                        // handleSignal.
                        if (v.getString("op").charAt(0) == 'd') {
                            LOGGER.debug("BATCH IGNORE signal op");
                        } else {
                            LOGGER.debug("BATCH SIGNAL {}", v);
                            handleSignal(v, curBatch);
                        }
                    } else if (ingestTopicName.equals(r.topic())) {
                        if (isIgnored(r)) {
                            LOGGER.debug("BATCH IGNORE DB-specific");
                        } else {
                            // The schema comes from the first non-ignored ingest record and is
                            // reused for every later record.
                            if (avroSchema == null) {
                                avroSchema = generateAvroSchema(r);
                            }

                            GenericRecord avroRecord = generateAvroRecord(avroSchema, r);
                            curBatch.data.add(avroRecord);
                        }
                    } else {
                        LOGGER.warn("BATCH IGNORE unexpected topic: expected {}, got {}", ingestTopicName, r.topic());
                    }
                    committer.markProcessed(r);
                }
                // The batch is marked finished before the offset store is serialized, so the
                // captured restart position covers this batch.
                committer.markBatchFinished();

                curBatch.cookieBase = generateDebeziumRestartLSN();
                LOGGER.info("BATCH collected {} records", curBatch.data.size());

                // Only batches with rows go to the data queue and release the first-batch latch;
                // signal-only or ignored-only batches go to the meta queue.
                if (!curBatch.data.isEmpty()) {
                    batchQueue.put(curBatch);
                    firstBatch.countDown();
                    LOGGER.info("BATCH enqueued {} records", curBatch.data.size());
                } else {
                    batchMetaQueue.put(curBatch);
                    LOGGER.info("BATCH enqueued to meta");
                }
            } catch (Exception e) {
                LOGGER.error("Exception thrown during batch handling:", e);
                InterruptedException eNew = new InterruptedException("Batch handling failed");
                eNew.initCause(e);
                throw eNew;
            }
        }
    }

    /**
     * Builds one line from the given message and the cause chain, skipping redundant links. The
     * first link is always skipped, as is a DebeziumException whose message contains its cause's
     * message and any link mentioning "Error configuring an instance". Example: message "m", E1
     * "a" caused by DebeziumException "b: c" caused by E3 "c" gives "m, caused by [c]".
     */
    void exitWithError(String message, Throwable error) {
        boolean msgPrinted = true;
        if (message == null || message.isEmpty()) {
            message = "";
            msgPrinted = false;
        }
        if (error != null) {
            LOGGER.error("Full stack trace:", error);
            // This message is dropped, so the first printed cause starts the text with no prefix.
            if (message.contains("trying to run connector class")) {
                message = "";
                msgPrinted = false;
            }
            StringBuilder messageBuilder = new StringBuilder(message);
            // heuristics to discard redundant nested exceptions
            Throwable cur = error;
            boolean skipNext = true;
            while (true) {
                Throwable next = cur.getCause();
                if (cur instanceof DebeziumException && next != null && cur.getMessage() != null
                        && next.getMessage() != null && cur.getMessage().contains(next.getMessage())) {
                    skipNext = true;
                } else if (cur.getMessage() != null && cur.getMessage().contains("Error configuring an instance")) {
                    // not super useful
                    skipNext = true;
                }
                // DebeziumException("nested")
                // .. org.apache.kafka.connect.errors.ConnectException("nested)
                if (skipNext) {
                    skipNext = false;
                } else {
                    final String FULL_RESPONSE_MARKER = ". The full response is";
                    String msg = cur.getMessage();
                    if (cur instanceof MongoCommandException &&
                            msg.contains(FULL_RESPONSE_MARKER)) {
                        // The command response after the marker is cut off, keeping only the
                        // leading summary.
                        msg = msg.substring(0, msg.indexOf(FULL_RESPONSE_MARKER));
                    }
                    if (msgPrinted) {
                        messageBuilder.append(", caused by [").append(msg).append(']');
                    } else {
                        messageBuilder.append(msg);
                        msgPrinted = true;
                    }
                }
                // Stops at the end of the chain or at a self-referencing cause, reporting the
                // built text.
                if (next == null || next == cur) {
                    ExtractorDriver.exitOnError("%s", messageBuilder.toString());
                    break;
                }
                cur = next;
            }
        }
        // Reached when error is null, reporting the bare message.
        ExtractorDriver.exitOnError("%s", message);
    }

    // async error handler
    class Callback implements DebeziumEngine.CompletionCallback {
        /**
         * Only failures are acted on; a successful completion is ignored.
         */
        @Override
        public void handle(boolean success, String message, Throwable error) {
            if (!success) {
                LOGGER.error("Debezium completion callback called in failure mode: {}", message);
                exitWithError(message, error);
            }
        }
    }

    // exit confirmation
    static class ConnectorCallback implements DebeziumEngine.ConnectorCallback {
        /**
         * Only logs the stop; nothing is cleaned up here.
         */
        @Override
        public void taskStopped() {
            LOGGER.debug("Connector task stopped");
        }
    }

    /**
     * An empty string yields no entries. Each key must be in the allowlist; keys in ignoreList are
     * skipped. An "incremental" snapshot.mode is replaced by the subclass value and flags
     * incrementalSnapshot. Because makeConfig applies credentials after config, a key present in
     * both ends with the credentials value.
     */
    private Configuration.Builder applyFromJson(Configuration.Builder builder, String jsonStr,
                                                Set<String> allowlist, Set<String> ignoreList) {
        JsonElement config = jsonStr.isEmpty() ? new JsonObject() : new JsonParser().parse(jsonStr);

        Set<Map.Entry<String, JsonElement>> entrySet = config.getAsJsonObject().entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String entryVal = entry.getValue().getAsString();
            if (!allowlist.contains(entry.getKey())) {
                ExtractorDriver.exitOnError("Wrong config entry: %s", entry.getKey());
            } else if (ignoreList != null && ignoreList.contains(entry.getKey())) {
                LOGGER.info("Ignored entry {}", entry.getKey());
                continue;
            } else if (entry.getKey().equals("snapshot.mode") && entryVal.equals("incremental")) {
                entryVal = getIncrementalSnapshotSubstitution();
                LOGGER.info("CONFIG set snapshot.mode = {} due to incremental snapshot", entryVal);
                incrementalSnapshot = true;
            }
            builder = builder.with(entry.getKey(), entryVal);
        }
        return builder;
    }

    /**
     * Used only when a single table is requested, so database-level include and exclude lists are
     * dropped.
     */
    protected HashSet<String> getNonInferIgnoreList() {
        return new HashSet<>(Arrays.asList("database.include.list", "database.exclude.list"));
    }

    /**
     * For a single table, replaces the include list with the quoted table name plus the signal
     * collection, so signal events still arrive. Example: "db.t" with signal
     * "singlestore.signals_7" gives "\Qdb.t\E,singlestore.signals_7". With "*" the include list is
     * left as configured.
     */
    protected Configuration.Builder setCollectionLists(Configuration.Builder builder, final PartitionInfo pi) {
        String requestedColls = pi.getConnectionString();
        String signalColl = builder.build().getString(CommonConnectorConfig.SIGNAL_DATA_COLLECTION);
        if (!requestedColls.equals("*")) {
            String newCollectionInclude = String.join(",", Pattern.quote(requestedColls), signalColl);
            builder = builder.with(keyCollectionIncludeList(), newCollectionInclude);
            LOGGER.info("CONFIG set {} = {}", keyCollectionIncludeList(), newCollectionInclude);
        }
        return builder;
    }

    /**
     * Order matters: user JSON first, then the signal collection, then fixed settings (with
     * overrides user values, withDefault only fills gaps), then the infer override, the collection
     * lists and the subclass settings last.
     */
    private Properties makeConfig(PartitionInfo bpi) {
        HashSet<String> allowed = allowedConfigNames();
        HashSet<String> ignored = bpi.getConnectionString().equals("*") ? null : getNonInferIgnoreList();
        Configuration.Builder builder = Configuration.create();
        builder = applyFromJson(builder, bpi.getConfig(), allowed, ignored);
        builder = applyFromJson(builder, bpi.getCredentials(), allowed, ignored);

        builder = setSignalCollection(bpi, builder);

        builder = builder
                .withDefault("name", "debezium_client")
                .with("offset.storage", "com.alnetro.extractor.debezium.SerializableMemoryOffsetBackingStore")
                .with("event.listener.class", "com.alnetro.extractor.debezium.DebeziumEventListener")
                .with("notification.enabled.channels", "s2listener,log")
                .with("tombstones.on.delete", "false")
                .with("time.precision.mode", "adaptive_time_microseconds")
                .with("topic.prefix", "singlestore")
                .with("topic.naming.strategy", "io.debezium.schema.DefaultUnicodeTopicNamingStrategy")
                .with("signal.enabled.channels", "s2channel,source")
                .with("signal.poll.interval.ms", 500)
                .with("errors.max.retries", 0)
                .withDefault("max.batch.size", 512)
                .withDefault("max.queue.size", 1024)
                .withDefault("poll.interval.ms", 500)
                .withDefault("heartbeat.interval.ms", 10000);

        // metadata infer command
        if (bpi.commandId == 2) {
            // Infer always uses an initial snapshot, even if the JSON asked for incremental, so
            // getExtraMetadata reports it while it runs.
            LOGGER.info("Setting to initial snapshot due to CMD_METADATA_INFER");
            incrementalSnapshot = false;
            builder = builder.with("snapshot.mode", "initial");
        }
        builder = setCollectionLists(builder, bpi);
        Configuration conf = addConnectorConfig(builder, bpi).build();
        // poll.interval.ms always has a value here because of the withDefault above.
        pollInterval = conf.getInteger("poll.interval.ms");
        return conf.asProperties();
    }

    /**
     * Blocks until the listener has a table list, then reads it.
     */
    protected List<String> getKnownTables() throws InterruptedException {
        DebeziumEventListener listener = getEventListener();
        listener.waitKnownTableList();
        return getEventListener().getKnownTables();
    }

    /**
     * Priority: signal table restored from the cookie, then a user-configured collection, then a
     * name built from the handle, such as "singlestore.signals_7" for handle 7.
     */
    private Configuration.Builder setSignalCollection(PartitionInfo bpi, Configuration.Builder builder) {
        String decision = null;
        if (signalTable != null) {
            decision = signalTable;
        } else {
            String userSpecified = builder.build().getString(CommonConnectorConfig.SIGNAL_DATA_COLLECTION);
            if (userSpecified != null) {
                decision = userSpecified;
            } else {
                decision = "singlestore.signals_" + bpi.getHandle();
            }
        }
        LOGGER.info("CONFIG set {} = {}", CommonConnectorConfig.SIGNAL_DATA_COLLECTION, decision);
        builder = builder.with(CommonConnectorConfig.SIGNAL_DATA_COLLECTION, decision);
        return builder;
    }

    /**
     * Does everything only on the first call; later calls return at once. It returns as soon as
     * the engine is submitted, before any batch has arrived.
     */
    private void lazyInit(PartitionInfo bpi) throws Exception {
        if (engine == null) {
            org.apache.log4j.Logger.getLogger("io.debezium.connector.base.ChangeEventQueue").setLevel(Level.WARN);
            org.apache.log4j.Logger.getLogger("io.debezium.embedded.EmbeddedEngine").setLevel(Level.WARN);
            org.apache.log4j.Logger.getLogger("io.debezium.embedded.EmbeddedEngine$EmbeddedConfig").setLevel(Level.WARN);
            org.apache.log4j.Logger.getLogger("org.apache.kafka").setLevel(Level.WARN);

            // The cookie must be read before makeConfig so a restored signal table wins in
            // setSignalCollection.
            recoverFromCookie(bpi);
            debeziumConfig = makeConfig(bpi);

            // Reread from the final properties so the topic names match any value the subclass
            // set.
            signalTable = debeziumConfig.getProperty(CommonConnectorConfig.SIGNAL_DATA_COLLECTION.name());
            // The "singlestore." prefix matches the topic.prefix set in makeConfig, so these names
            // equal the topics records arrive on.
            DefaultUnicodeTopicNamingStrategy topicNamer = new DefaultUnicodeTopicNamingStrategy(debeziumConfig);
            signalTopicName = topicNamer.sanitizedTopicName("singlestore." + signalTable);
            ingestTopicName = topicNamer.sanitizedTopicName("singlestore." + ingestTable);

            // Offsets are committed after every batch, and completion failures go to Callback,
            // which ends the process through exitWithError.
            engine = new EmbeddedEngine.EngineBuilder()
                .using(debeziumConfig)
                .using(new Callback())
                .using(new ConnectorCallback())
                .using(OffsetCommitPolicy.always())
                .notifying(new BatchChangeConsumer())
                .build();
            executor.execute(engine);
        }
    }

    // new batch protocol support
    // returned partition (name, lownum, highnum) correspond to table name and low/high offset
    @Override
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo bpi) throws Exception {
        // Any throwable is reported through exitWithError and then rethrown to the caller.
        try {
            return handleGetMetadata(bpi);
        } catch (Throwable e) {
            exitWithError(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns 2 while an initial (non-incremental) snapshot runs or a sync is awaited, otherwise
     * 0.
     */
    @Override
    public Optional<Long> getExtraMetadata() throws Exception {
        boolean initialSnapRunning = !incrementalSnapshot && getEventListener().snapshotRunning.get();
        boolean syncRunning = syncState.isAwaiting();
        return Optional.of((initialSnapRunning || syncRunning) ? 2L : 0L);
    }

    /**
     * In fake-data mode any known table passes; otherwise only ingestTable does. Either way it
     * blocks until the table list is known.
     */
    private void checkCorrectTable(String tableName) throws InterruptedException {
        List<String> tables = getKnownTables();
        boolean good = allowFakeData ? tables.contains(tableName) : tableName.equals(ingestTable);
        if (!good) {
            LOGGER.debug("allowFakeData: {}, ingestTable: {}, knownTables: {}",
                    allowFakeData, ingestTable, tables);
            ExtractorDriver.exitOnError("Request for wrong table: %s", tableName);
        }
    }

    /**
     * With a poll interval of 500 ms it first sleeps 1000 ms; if the task has stopped it then
     * blocks for one more minute inside the task callback.
     */
    private void waitIfShutdownInProgress() throws InterruptedException {
        // arbitrary factor 2: engine may have been closed due to shutdown but after metadata call started waiting
        // for firstBatch thus staying alive; wait poll interval and check if engine task is active
        Thread.sleep(pollInterval * 2);
        ((EmbeddedEngine) engine).runWithTask(sourceTask -> {
            BaseSourceTask.State state = ((BaseSourceTask) sourceTask).getTaskState();
            if (state == BaseSourceTask.State.STOPPED) {
                LOGGER.warn("Blocking main thread and waiting for shutdown...");
                try {
                    Thread.sleep(Duration.ofMinutes(1).toMillis());
                }
                catch(InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    // core side calls
    public Iterable<Partition> handleGetMetadata(PartitionInfo bpi) throws Exception {
        // firstCall must be taken before lazyInit, which creates the engine.
        LOGGER.info("GET-METADATA {}: table:{}, syncId:{}",
                bpi.commandId, bpi.getConnectionString(), bpi.m_syncId);
        final boolean firstCall = engine == null;
        lazyInit(bpi);
        printMem();
        ArrayList<Partition> result = new ArrayList<>();

        String tableName = bpi.getConnectionString();
        // "*" lists each known table outside the signal table's database as a partition from 0 to
        // 1 and returns before any command handling.
        if (tableName.equals("*")) {
            allowFakeData = true;
            // Keeps the database part with its dot, so "singlestore.signals_7" gives
            // "singlestore."; with no dot the prefix is empty and every table is skipped.
            String signalDb = signalTable.substring(0, signalTable.indexOf('.') + 1);
            for (String t : getKnownTables()) {
                if (t.startsWith(signalDb)) {
                    continue;
                }
                LOGGER.info("GET-METADATA return {}", t);
                result.add(new Partition(t, 0, 1));
            }
            return result;
        }
        checkCorrectTable(tableName);

        switch (bpi.commandId) {
            // Fetch-latest: commits the offset and restart position left by the previous data
            // call.
            case 0: // fetch latest
                getEventListener().readyToSendSignal.await();
                // On the first call a sync signal with the current epoch seconds is sent.
                if (firstCall) {
                    // mock opening signal, occurs every time at start
                    sendSyncSignal(Long.toString(Instant.now().getEpochSecond()), ingestTable, false);
                }
                // Starts an incremental snapshot only on a fresh start with no cookie, and only
                // once.
                if (initialRestartLSNStream == null && incrementalSnapshot && !incrementalSnapshotRequested) {
                    LOGGER.info("Configuration requested incremental snapshotting");
                    prepareSignalTable();
                    DebeziumSignaller.getInstance().sendIncrementalSnapshotStart(ingestTable);
                    incrementalSnapshotRequested = true;
                }
                // 'commit' state from prev step, visible via getCookie()
                if (!Arrays.equals(committedRestartLSN, uncommittedRestartLSN)) {
                    advertisedCookie = null;
                }
                committedOffset = uncommittedOffset;
                committedRestartLSN = uncommittedRestartLSN;

                // Cleared so the next data call builds a new file instead of repeating the old
                // one.
                uncommittedAvroFile = null;

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("GET-METADATA commit offset {} lsn {}", committedOffset, Arrays.hashCode(committedRestartLSN));
                }
                break;
            case 2: // infer
                // An unknown table first waits out a possible shutdown, then fails the call.
                if (!getKnownTables().contains(tableName)) {
                    waitIfShutdownInProgress();
                    throw new RuntimeException(tableName + " not found in discovered table list");
                }
                allowFakeData = true;
                LOGGER.info("GET-METADATA infer-only data allowed");
                break;
            case 3: // wait for data
                LOGGER.info("GET-METADATA waiting for batch...");
                // Blocks until the engine has delivered its first batch with rows.
                firstBatch.await();
                break;
            default:
                ExtractorDriver.exitOnError("Received unknown protocol command: %d", bpi.commandId);
        }

        // The count is taken first, so batches added during the loop wait for the next call.
        int metaBatches = batchMetaQueue.size();
        for (int i = 0; i < metaBatches; i++) {
            Batch b = batchMetaQueue.take();
            updateFromBatch(b);
        }

        syncState.onClientRequest(bpi.m_syncId);
        // In fake-data mode data is always reported as pending.
        boolean dataPending = !batchQueue.isEmpty() || allowFakeData;
        boolean ongoingSnapshot = getEventListener().snapshotRunning.get();
        // at least one batch queued
        // data is ready from committedOffset to committedOffset+1
        LOGGER.debug("GET-METADATA state sync {} snapshot {} data {}", syncState, ongoingSnapshot, dataPending);
        // Example: committedOffset 5 with a queued batch gives 5 to 6; if a sync is awaited or a
        // snapshot runs, the future offset is 7.
        long startOffset = committedOffset;
        long endOffset = startOffset;
        if (dataPending) {
            ++endOffset;
        }

        // A new end offset drops the cached cookie so it carries the new advertised offset.
        if (endOffset != advertisedOffset) {
            advertisedOffset = endOffset;
            advertisedCookie = null;
        }
        long futureOffset = endOffset;
        boolean moreInFuture = syncState.isAwaiting() || ongoingSnapshot;
        if (moreInFuture) {
            ++futureOffset;
        }
        result.add(new Partition(tableName, startOffset, endOffset, futureOffset));

        for (Partition p : result) {
            LOGGER.info("GET-METADATA return {} {}:{}:{}", p.name,
                    p.lowestAvailableOffset, p.highestAvailableOffset, p.futureAvailableOffset);
        }
        return result;
    }

    /**
     * Values are in KiB and are only computed when debug logging is on.
     */
    private void printMem() {
        if (LOGGER.isDebugEnabled()) {
            long total = Runtime.getRuntime().totalMemory() / 1024;
            long free = Runtime.getRuntime().freeMemory() / 1024;
            long max = Runtime.getRuntime().maxMemory() / 1024;
            long used = total - free;

            LOGGER.debug("MEM KiB used {} free {} total {} max {}", used, free, total, max);
        }
    }

    /**
     * The cookie pairs committedRestartLSN with advertisedOffset and is cached until
     * handleGetMetadata drops it after either changes.
     */
    @Override
    public byte[] getCookie() throws Exception {
        if(advertisedCookie == null) {
            advertisedCookie = finalizeCookie(committedRestartLSN, advertisedOffset);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GET-COOKIE lsn {} hash {}",
                    Arrays.hashCode(committedRestartLSN),
                    Arrays.hashCode(advertisedCookie));
        }
        return advertisedCookie;
    }

    /**
     * Any throwable is reported through exitWithError and then rethrown to the caller.
     */
    @Override
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        try {
            return handleGetData(bpi);
        } catch (Throwable e) {
            exitWithError(e.getMessage(), e);
            throw e;
        }
    }

    public InputStream handleGetData(PartitionInfo bpi) throws Exception {
        LOGGER.info("GET-DATA {} s:{} e:{}.", bpi.getFileName(), bpi.startOffset, bpi.endOffset);
        printMem();

        // True when this process receives a data call before any metadata call.
        final boolean restoreFromBpi = engine == null;
        lazyInit(bpi);
        if (restoreFromBpi) {
            // The cookie offset becomes the advertised offset and the request's start becomes
            // committed: cookie offset 6 with a request from 5 to 6 gives committed 5 and
            // advertised 6, so the offset check below passes.
            advertisedOffset = committedOffset;
            committedOffset = bpi.startOffset;
            LOGGER.info("GET-DATA adjust committedOffset {} advertisedOffset {}", committedOffset, advertisedOffset);
        }
        checkCorrectTable(bpi.getConnectionString());

        // Checked before the offsets: fake-data requests get a header-only file when no data batch
        // is queued or when the file name is not the ingest table.
        if (allowFakeData && (batchQueue.isEmpty() || !bpi.getFileName().equals(ingestTable))) {
            Schema inferOnlyAvroSchema = generateInferOnlyAvroSchema(bpi.getFileName());
            try (DataFileWriter<GenericRecord> avroFileWriter =
                    new DataFileWriter<>(new GenericDatumWriter<>(inferOnlyAvroSchema))) {
                ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
                avroFileWriter.create(inferOnlyAvroSchema, writeStream);
                avroFileWriter.flush();
                LOGGER.info("GET-DATA finished, sending fake");
                return new ByteArrayInputStream(writeStream.toByteArray());
            }
        } else if (bpi.startOffset != committedOffset || bpi.endOffset <= committedOffset) {
            throw new RuntimeException("Requested wrong offsets");
        } else if (uncommittedAvroFile != null) {
            LOGGER.info("GET-DATA finished, sending previous Avro file, {} bytes", uncommittedAvroFile.length);
            return new ByteArrayInputStream(uncommittedAvroFile);
        } else {
            // Waits in poll-interval steps, draining the meta queue between steps so sync acks and
            // restart positions apply while no data batch exists. Once the latch is released this
            // returns at once, and an empty data queue yields a file with no records.
            boolean ready = firstBatch.await(pollInterval, TimeUnit.MILLISECONDS);
            while (!ready) {
                int metaBatches = batchMetaQueue.size();
                for (int i = 0; i < metaBatches; i++) {
                    Batch b = batchMetaQueue.take();
                    updateFromBatch(b);
                }
                ready = firstBatch.await(pollInterval, TimeUnit.MILLISECONDS);
            }

            // avroSchema is set here, because the latch is only released after a data batch, whose
            // records required the schema first.
            try (DataFileWriter<GenericRecord> avroFileWriter =
                    new DataFileWriter<>(new GenericDatumWriter<>(avroSchema))) {
                ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
                avroFileWriter.create(avroSchema, writeStream);
                long counter = 0;

                // NB: actually may be many
                int batchesReady = batchQueue.size();
                LOGGER.info("GET-DATA sending {} batches", batchesReady);

                while(batchesReady > 0) {
                    Batch b = batchQueue.take();
                    for (GenericRecord r : b.data) {
                        avroFileWriter.append(r);
                        ++counter;
                    }
                    // Applied per batch, so uncommittedRestartLSN ends at the last drained batch.
                    updateFromBatch(b);
                    --batchesReady;
                }

                avroFileWriter.flush();
                byte[] writtenBytes = writeStream.toByteArray();

                // Kept for repeated requests; the new end offset stays uncommitted until the next
                // fetch-latest.
                uncommittedAvroFile = writtenBytes;
                uncommittedOffset = bpi.endOffset;
                LOGGER.info("GET-DATA finished, written: {} records, {} bytes, new lsn {}",
                        counter, writtenBytes.length, Arrays.hashCode(uncommittedRestartLSN));
                return new ByteArrayInputStream(writtenBytes);
            }
        }
    }

    /**
     * Acks are applied first; a later batch's restart position overwrites an earlier one, and a
     * null one leaves the current value.
     */
    void updateFromBatch(Batch batch) {
        for (String s : batch.syncIds) {
            syncState.onSyncSignalAck(s);
        }
        if (batch.cookieBase != null) {
            uncommittedRestartLSN = batch.cookieBase;
        }
    }

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) {
        // not used in new protocol
        return null;
    }

}
