/*
 * Turns Debezium's snapshot notifications into state that the extractor can wait on. Debezium
 * calls send on its own instances, and each forwards to the shared INSTANCE. Its onNotification
 * sets snapshotRunning, fills knownTables and releases the two latches. The extractor reads that
 * state through getInstance, blocking in waitKnownTableList or on readyToSendSignal until the
 * matching notification has arrived.
 */
package com.alnetro.extractor.debezium;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.pipeline.notification.IncrementalSnapshotNotificationService;
import io.debezium.pipeline.notification.InitialSnapshotNotificationService;
import io.debezium.pipeline.notification.Notification;
import io.debezium.pipeline.notification.channels.NotificationChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "s2listener" notification channel. Debezium creates its own instances of it through
 * META-INF/services; each hands its notifications to the one shared instance that the extractor
 * reads, so it makes no difference which side asks first.
 */
public class DebeziumEventListener implements NotificationChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(DebeziumEventListener.class);
    private static final DebeziumEventListener INSTANCE = new DebeziumEventListener();

    // released once the captured tables' DDL is in the schema history
    public final CountDownLatch readyToSendSignal = new CountDownLatch(1);
    /**
     * True between a STARTED notification and a COMPLETED, ABORTED or SKIPPED one, for initial and
     * incremental snapshots alike.
     */
    public final AtomicBoolean snapshotRunning = new AtomicBoolean(false);
    /**
     * Released by the first IN_PROGRESS of an initial snapshot or by any end of a snapshot, so
     * waitKnownTableList can't block past a snapshot that never reports its tables.
     */
    private final CountDownLatch knownTablesReady = new CountDownLatch(1);
    /**
     * Replaced as a whole and never changed in place; it stays empty when a snapshot ends before
     * reporting its tables.
     */
    private volatile List<String> knownTables = new ArrayList<>();

    public static DebeziumEventListener getInstance() {
        return INSTANCE;
    }

    public void waitKnownTableList() throws InterruptedException {
        knownTablesReady.await();
    }

    public List<String> getKnownTables() {
        return knownTables;
    }

    @Override
    public String name() {
        return "s2listener";
    }

    @Override
    public void init(CommonConnectorConfig config) {
    }

    @Override
    public void send(Notification notification) {
        // Forwards to INSTANCE instead of handling the notification here, since the instance
        // Debezium calls isn't the one the extractor reads.
        INSTANCE.onNotification(notification);
    }

    private void onNotification(Notification notification) {
        LOGGER.info("NOTIFICATION {} {} {}", notification.getAggregateType(), notification.getType(),
                notification.getAdditionalData());
        boolean initial = notification.getAggregateType().equals(InitialSnapshotNotificationService.INITIAL_SNAPSHOT);
        // Notifications of any other aggregate type are logged and then ignored.
        if (!initial && !notification.getAggregateType().equals(IncrementalSnapshotNotificationService.INCREMENTAL_SNAPSHOT)) {
            return;
        }
        // SKIPPED is sent on a restart from saved offsets, when no snapshot runs.
        switch (notification.getType()) {
            case "STARTED":
                snapshotRunning.set(true);
                break;
            case "IN_PROGRESS":
                // The schema of every captured table is read before the first table scan starts.
                if (initial && knownTablesReady.getCount() > 0) {
                    String tables = notification.getAdditionalData().get(InitialSnapshotNotificationService.DATA_COLLECTIONS);
                    knownTables = new ArrayList<>(Arrays.asList(tables.split(",")));
                    knownTablesReady.countDown();
                }
                // Incremental snapshots also release this latch on IN_PROGRESS; a latch already at
                // zero stays there.
                readyToSendSignal.countDown();
                break;
            case "COMPLETED":
            case "ABORTED":
            case "SKIPPED":
                // Every end releases both latches, so no waiter blocks forever, whether or not a
                // snapshot ran.
                snapshotRunning.set(false);
                readyToSendSignal.countDown();
                knownTablesReady.countDown();
                break;
            default:
                break;
        }
    }

    @Override
    public void close() {
    }
}
