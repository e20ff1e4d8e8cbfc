/*
 * Keeps Debezium schema history records in an in-memory list and can write them to, or read them
 * from, a stream as GZIP-compressed JSON. Debezium hands it records through storeRecord and
 * replays them through recoverRecords in stored order. configure makes this object the shared
 * static instance and, when DebeziumExtractor.initialRestartLSNStream is set, first loads saved
 * records from it. getLatestTableDef scans the same list to find a table's latest definition. All
 * access to the list goes through one reentrant read/write lock.
 */
package com.alnetro.extractor.debezium;

import io.debezium.annotation.ThreadSafe;
import io.debezium.config.Configuration;
import io.debezium.document.Array;
import io.debezium.document.Document;
import io.debezium.document.DocumentReader;
import io.debezium.document.DocumentWriter;
import io.debezium.document.Value;
import io.debezium.relational.history.AbstractSchemaHistory;
import io.debezium.relational.history.HistoryRecord;
import io.debezium.relational.history.HistoryRecordComparator;
import io.debezium.relational.history.SchemaHistoryListener;
import io.debezium.util.FunctionalReadWriteLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.kafka.connect.errors.ConnectException;

/*
In-memory schema history with an added ability to serialize/deserialize to OutputStream/InputStream.

Serialization format is GZIP + JSON.
 */
@ThreadSafe
public final class SerializableMemoryDatabaseHistory extends AbstractSchemaHistory {
    /**
     * Kept in append order; getLatestTableDef relies on this so that later records win.
     */
    private List<HistoryRecord> records = new ArrayList<>();
    private final FunctionalReadWriteLock lock = FunctionalReadWriteLock.reentrant();

    /**
     * Set by both the constructor and configure; other code reaches the history through this field
     * instead of holding its own reference.
     */
    public static SerializableMemoryDatabaseHistory instance;
    private final DocumentWriter writer = DocumentWriter.defaultWriter();
    private final DocumentReader reader = DocumentReader.defaultReader();

    public SerializableMemoryDatabaseHistory() {
        // Checked only when assertions are enabled; otherwise a second instance simply replaces
        // the first.
        assert instance == null;
        instance = this;
    }

    @Override
    public void configure(Configuration config, HistoryRecordComparator comparator, SchemaHistoryListener listener, boolean useCatalogBeforeSchema) {
        super.configure(config, comparator, listener, useCatalogBeforeSchema);
        // Set again here so the instance being configured is the one exposed, even if another was
        // constructed after it.
        instance = this;
        InputStream in = DebeziumExtractor.initialRestartLSNStream;
        // With no saved stream the history starts empty.
        if (in == null) {
            return;
        }
        // Appends the saved records, so they are what recoverRecords later replays.
        deserialize(in);
    }

    @Override
    protected void storeRecord(HistoryRecord record) {
        this.lock.write(() -> {
            records.add(record);
        });
    }

    @Override
    protected void recoverRecords(Consumer<HistoryRecord> records) {
        this.lock.write(() -> {
            this.records.forEach(records);
        });
    }

    @Override
    public boolean storageExists() {
        // Reports storage as always present, since there is no external store to create.
        return true;
    }

    @Override
    public boolean exists() {
        // Becomes true once any record has been stored or restored.
        return !records.isEmpty();
    }

    @Override
    public String toString() {
        return "memory";
    }

    /**
     * Returns the last table change whose id matches once quotes are removed, e.g. "\"db\".\"t\""
     * matches db.t, with the "ddl" of that change's record added to a copy. The table must be
     * present.
     */
    public Document getLatestTableDef(String tableName) {
        Document ret = lock.read(() -> {
            // Example: if record 1 creates db.t and record 3 alters it, the loop overwrites these
            // locals at record 3, so the table and ddl from record 3 are returned.
            Array.Entry retLocal = null;
            String ddl = "";
            for (HistoryRecord h : records) {
                Array tableChanges = h.document().getArray("tableChanges");
                for (Array.Entry e : tableChanges) {
                    String entryId = e.getValue().asDocument().getString("id").replace("\"", "");
                    if (!Objects.equals(entryId, tableName)) {
                        continue;
                    }
                    retLocal = e;
                    ddl = h.document().getString("ddl");
                }
            }

            // Works on a clone so that adding "ddl" leaves the stored record's document unchanged.
            Document res = retLocal.getValue().asDocument().getDocument("table").clone();
            res = res.setString("ddl", ddl);
            
            return res;
        });
        assert ret != null;
        
        return ret;
    }


    public void serialize(OutputStream out) {
        this.lock.write(() -> {
            try {
                Array historyArray = Array.create();
                for (HistoryRecord r: records) {
                    historyArray.add(r.document());
                }
                // Writes one document of the form {"history": [records in order]}, which is the
                // shape deserialize expects.
                GZIPOutputStream gzipOut = new GZIPOutputStream(out);
                writer.write(Document.create("history", historyArray), gzipOut);
            } catch (IOException ex) {
                throw new ConnectException(ex);
            }
        });
    }


    public void deserialize(InputStream in) {
        this.lock.write(() -> {
            try {
                // An input with no bytes available is treated as empty, and the records are left
                // as they are.
                if (in.available() == 0) {
                    return;
                }
                GZIPInputStream gzipIn = new GZIPInputStream(in);
                Document d = reader.read(gzipIn);
                Array historyArray = d.get("history").asArray();
                for (Value v: historyArray.values()) {
                    HistoryRecord r = new HistoryRecord(v.asDocument());
                    // Appends to any records already held rather than replacing them.
                    records.add(r);
                }
            } catch (IOException ex) {
                throw new ConnectException(ex);
            }
        });
    }
}
