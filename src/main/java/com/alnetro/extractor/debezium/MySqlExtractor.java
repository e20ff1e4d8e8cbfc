package com.alnetro.extractor.debezium;

import com.alnetro.config.PartitionInfo;

import io.confluent.connect.avro.AvroData;
import io.debezium.config.CommonConnectorConfig;
import io.debezium.config.Configuration;
import io.debezium.document.Array;
import io.debezium.document.Document;
import io.debezium.jdbc.JdbcConfiguration;
import io.debezium.jdbc.JdbcConnection;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Extractor for the Debezium MySQL connector. Each change becomes an Avro "change" record holding
 * an "__operation" flag and a "payload" row. The table definition from the schema history is
 * attached to that record's schema as properties.
 */
public class MySqlExtractor extends DebeziumExtractor {
    protected final AvroDebeziumData avroConverter;

    public MySqlExtractor() throws Exception {
        avroConverter = new AvroDebeziumData(100);
    }

    private JdbcConnection getConnection() throws SQLException {
        // Connects to the "singlestore" database on the configured host and port. database.port
        // must parse as a long.
        JdbcConnection conn = new JdbcConnection(
            JdbcConfiguration.create()
            .with("characterEncoding", "utf8")
            .with(JdbcConfiguration.HOSTNAME, debeziumConfig.getProperty("database.hostname"))
            .with(JdbcConfiguration.PORT, Long.parseLong(debeziumConfig.getProperty("database.port")))
            .with(JdbcConfiguration.USER,     debeziumConfig.getProperty("database.user"))
            .with(JdbcConfiguration.PASSWORD, debeziumConfig.getProperty("database.password"))
            .with(JdbcConfiguration.DATABASE, "singlestore")
            .build(),
            JdbcConnection.patternBasedFactory("jdbc:mysql://${hostname}:${port}/${dbname}"),
            null,
            null
        );
        conn.connect();
        return conn;
    }

    /**
     * The signal row is inserted and then every row is deleted, so the table holds no rows between
     * signals. Only the change events for the insert carry the signal on to handleSignal.
     */
    private void sendSignal(String signalType, String signalId, String signalPayload, boolean doCleanup) throws Exception {
        try (JdbcConnection conn = getConnection()) {
            String signalTable = debeziumConfig.getProperty(CommonConnectorConfig.SIGNAL_DATA_COLLECTION.name());
            // The id column is varchar(42). A random UUID string is 36 characters, so it fits.
            assert UUID.randomUUID().toString().length() < 42;
            conn.execute(String.format("create table if not exists %s(id varchar(42) primary key, type text not null, data text)", signalTable));
            if (doCleanup) {
                // doCleanup clears any leftover rows before the new signal is written.
                conn.execute(String.format("truncate table %s", signalTable));
            }
            assert signalId.length() < 42;
            // Values go into the statement text as given, so callers must double single quotes
            // first, as sendSyncSignalImpl does for the table name.
            String query = String.format("replace into %s values ('%s', '%s', '%s')", signalTable, signalId, signalType, signalPayload);
            System.err.println("Sending signal: " + query);
            conn.execute(query);
            conn.execute(String.format("delete from %s", signalTable));
        }
    }

    @Override
    protected void serializeAdditionalCookieData(ByteArrayOutputStream stream) {
        SerializableMemoryDatabaseHistory.instance.serialize(stream);
    }

    @Override
    protected void sendSyncSignalImpl(String syncId, String tableName, boolean doCleanup) throws Exception {
        // The table name is the payload, e.g. o'k is written as o''k. handleSignal compares the
        // stored name against ingestTable.
        sendSignal("singlestore-sync", syncId, tableName.replaceAll("'", "''"), doCleanup);
    }

    @Override
    protected void prepareSignalTable() throws Exception {
        try (JdbcConnection conn = getConnection()) {
            String signalTable = debeziumConfig.getProperty(CommonConnectorConfig.SIGNAL_DATA_COLLECTION.name());
            // This is the same table definition as in sendSignal, so the table is compatible
            // whichever method creates it first.
            conn.execute(String.format("create table if not exists %s(id varchar(42) primary key, type text not null, data text)", signalTable));
        }
    }

    @Override
    protected String getIncrementalSnapshotSubstitution() {
        return "schema_only";
    }


    /**
     * Turns each "_u" plus four hex digits back into one char, e.g. "a_u0041b" gives "aAb". Every
     * "_u" must be followed by four hex digits.
     */
    public static String decode(String encoded) {
        String decoded = "";

        // Iterate over the encoded string
        int i = 0;
        while (i < encoded.length()) {
            // Check if the current substring is '_u'
            if (encoded.startsWith("_u", i)) {
                // Extract the next 4 characters
                String hex = encoded.substring(i + 2, i + 6);
                // Parse the 4-character hex value as an integer and convert it to a character
                int value = Integer.parseInt(hex, 16);
                // Append the character to the decoded string
                decoded += (char) value;
                // Move the index past the 6 characters (_u and 4 hex digits)
                i += 6;
            } else {
                // Append the current character as it is
                decoded += encoded.charAt(i);
                i++;
            }
        }

        return decoded;
    }
    
    @Override
    protected Schema generateAvroSchema(SourceRecord record) {
        org.apache.kafka.connect.data.Schema s = record.valueSchema();
        org.apache.kafka.connect.data.Schema rowSchema = s.field("after").schema();

        // Topics are "singlestore." plus the encoded table name. The name is stripped and decoded
        // so it matches the table id in the schema history.
        String tableName = record.topic().substring("singlestore.".length());
        tableName = decode(tableName);

        Schema avroValueSchema = avroConverter.fromConnectSchema(AvroData.nonOptional(rowSchema));

        Document ddl = SerializableMemoryDatabaseHistory.instance.getLatestTableDef(tableName);
        return finishSchema(avroValueSchema, ddl);
    }

    @Override
    protected Schema generateInferOnlyAvroSchema(String tableName) throws InterruptedException {
        // Without this wait the history may not yet hold the table, and the lookup below depends
        // on finding it.
        getEventListener().readyToSendSignal.await(); // wait until the table DDL is available in the schema history
        Document ddl = SerializableMemoryDatabaseHistory.instance.getLatestTableDef(tableName);
        ArrayList<Schema.Field> fields = new ArrayList<>();
        Array columns = ddl.getArray("columns");
        for (Array.Entry e : columns) {
            String fieldName = e.getValue().asDocument().getString("name");
            fieldName = AvroDebeziumData.adjustAvroUnicodeField(fieldName);
            // all fields will be NULLs in this schema
            fields.add(new Schema.Field(fieldName, Schema.create(Schema.Type.NULL), null, null));
        }
        // Every field is NULL-typed, so this schema carries only the column names plus the table
        // metadata added by finishSchema.
        Schema valueSchema = Schema.createRecord("payload", null, null, false, fields);
        return finishSchema(valueSchema, ddl);
    }

    private Schema finishSchema(Schema avroValueSchema, Document ddl) {
        ArrayList<Schema.Field> fields = new ArrayList<>();

        // The default is 0 (insert or update). generateAvroRecord sets 1 for deletes.
        fields.add(new Schema.Field("__operation", Schema.create(Schema.Type.INT), null, 0));
        fields.add(new Schema.Field("payload", avroValueSchema, null, null));

        Schema wrapperSchema = Schema.createRecord("change", null, null, false, fields);
        addOrigColumnMetadata(wrapperSchema, ddl);
        return wrapperSchema;
    }

    private void addOrigColumnMetadata(Schema wrapperSchema, Document ddl) {
        wrapperSchema.addProp("singlestore_column_types", getTableColDef(ddl));
        wrapperSchema.addProp("singlestore_primary_key", getTablePkCols(ddl));
        wrapperSchema.addProp("singlestore_table_options", getTableOptions(ddl));
        wrapperSchema.addProp("fieldname_encoder", "unicode_codepoint");
    }

    /**
     * Keeps the order of primaryKeyColumnNames.
     */
    private List<String> getTablePkCols(Document ddl) {
        Array pkCols = ddl.getArray("primaryKeyColumnNames");
        List<String> keyCols = new ArrayList<>();
        for (Array.Entry e : pkCols) {
            keyCols.add(e.getValue().asString());
        }

        return keyCols;
    }

    // Returns, e.g.:
    // `id` char(16) CHARACTER SET utf8 COLLATE `utf8_general_ci` NOT NULL, `json_doc` json NOT NULL, `date_col` date NOT NULL
    // `float_col` float(23, 0) NOT NULL
    // `bin_col` binary(64) NOT NULL, `varbin_col` varbinary(128) NOT NULL
    private String getTableColDef(Document ddl) {
        StringBuilder output = new StringBuilder();

        Array columns = ddl.getArray("columns");
        int i = 0;
        for (Array.Entry e : columns) {
            Document colDoc = e.getValue().asDocument();
            String typeName = colDoc.getString("typeName");

            boolean unsigned = false;
            if (typeName.contains("UNSIGNED")) {
                // MySQL server returns UNSIGNED as part of the type name. Need to remove it
                typeName = typeName.replace("UNSIGNED", "");
                unsigned = true;
            }

            if (i++ > 0) {
                output.append(',');
            }
            output.append("`" + colDoc.getString("name") + "`");

            output.append(" ");
            output.append(typeName);

            if (colDoc.has("length") && !typeName.equals("SET") && !typeName.equals("ENUM")) {
                // Length doesn't make sense for enums/sets so we skip it for them.
                // Temporal types only get a fractional precision of 0 or 6.
                int length = colDoc.getInteger("length");

                // For example, DATETIME with length 3 is written as DATETIME(6).
                if ((typeName.equals("DATETIME") || typeName.equals("TIMESTAMP") || typeName.equals("TIME")) && length != 0 && length != 6) {
                    length = 6;
                }
                output.append("(");
                output.append(length);
                if (colDoc.has("scale")) {
                    // Scale is only appended if it exists (e.g. for decimals)
                    int scale = colDoc.getInteger("scale");
                    output.append(", ");
                    output.append(scale);
                }
                output.append(")");
            }

            /*
            Use-case: Enum
            Input: enum('one', 'two')
            Output: enum with possible values enum('one', 'two')

            Use-case: Set
            Input: set('one', 'two')
            Output: set with possible values set('one', 'two')
            */
            Array enumValues = colDoc.getArray("enumValues");
            // Values are appended as stored, with no quoting added here.
            if (enumValues != null && !enumValues.isEmpty()) {
                output.append("(");
                boolean empty = true;
                 for (Array.Entry val : colDoc.getArray("enumValues")) {
                    if (!empty) {
                        output.append(", ");
                    }
                    output.append(val.getValue().asString());
                    empty = false;
                }
                output.append(")");
            }

            if (unsigned) {
                output.append(" UNSIGNED");
            }

            if (colDoc.getString("charsetName") != null) {
                // Only set CHARACTER SET if it's set on the column level (this also includes column types
                // like binary which don't have collations)
                output.append(" CHARACTER SET " + colDoc.getString("charsetName"));
            }

            if (colDoc.getString("collationName") != null) {
                // NOTE: Using backticks because collation name contains characters that break it
                // NOTE: Collation might not always be available for different column types
                output.append(" COLLATE `" + colDoc.getString("collationName") + "`");
            }

            if (!colDoc.getBoolean("optional")) {
                output.append(" NOT NULL");
            }
        }

        return output.toString();
    }

    // There is no specific field for table options in the table document
    // this information comes from, so we have to pull the DDL and parse it.
    private String getTableOptions(Document ddl) {
        StringBuilder output = new StringBuilder();

        // Set default charset if present
        if (ddl.getString("defaultCharsetName") != null) {
            output.append(" CHARACTER SET ");
            output.append(ddl.getString("defaultCharsetName"));
        }

        // Pull and parse collation since it seems to be specified only as part of the DDL
        for (String s : ddl.getString("ddl").split(" ", 0)) {
            if (s.startsWith("COLLATE=")) {
                output.append(" ");
                output.append(s.replace("=", " `") + "`");
            }
        }

        return output.toString();
    }

    @Override
    protected GenericRecord generateAvroRecord(Schema avroSchema, SourceRecord r) {
        Struct v = (Struct)r.value();
        org.apache.kafka.connect.data.Schema s = r.valueSchema();
        org.apache.kafka.connect.data.Schema rowSchema = s.field("after").schema();

        // Only op "d" counts as a delete. Every other op is sent as 0. A delete has no "after"
        // row, so the old row is taken from "before".
        boolean isDelete = v.getString("op").charAt(0) == 'd';

        Struct rowVal = isDelete ? v.getStruct("before") : v.getStruct("after");
        GenericRecord avroRecord = new GenericData.Record(avroSchema);
        // The "before" and "after" rows share one row schema in the Debezium envelope, so
        // rowSchema fits either.
        avroRecord.put("payload", avroConverter.fromConnectData(rowSchema, rowVal));
        avroRecord.put("__operation", isDelete ? 1 : 0);
        return avroRecord;
    }

    @Override
    protected boolean isIgnored(SourceRecord r) {
        return false;
    }

    @Override
    protected void populateEmptyLSN(OutputStream out) {
        // Constructing a history also replaces the static instance.
        new SerializableMemoryDatabaseHistory().serialize(out);
    }

    private int genRandomServerId() {
        // choose a random id from the range [5400, 6400)
        Random random = new Random();
        int min = 5400; // inclusive
        int max = 6400; // exclusive
        // Yields 5400 to 6399.
        return random.nextInt(max - min) + min;
    }

    private long genServerId(PartitionInfo pi) {
        // Use the partition handle if it's within [2, 2**32 - 1], otherwise pick a random id
        long minID = 2;
        long maxID = 4294967295L;
        // The handle is read as hex, e.g. "1f" gives 31. The values 0, 1 and anything above
        // 4294967295 fall back to a random id. A non-hex handle throws NumberFormatException.
        long res = Long.parseLong(pi.getHandle(), 16);
        if (minID > res || res > maxID) {
            res = genRandomServerId();
        }
        return res;
    }

    @Override
    protected Configuration.Builder addConnectorConfig(Configuration.Builder builder, PartitionInfo pi) {
        // The .with settings always override user values. schema.history.internal points at
        // SerializableMemoryDatabaseHistory, which fills the static instance used for table
        // lookups.
        return builder
            // main config
            .with("connector.class", "io.debezium.connector.mysql.MySqlConnector")
            .with("schema.history.internal", "com.alnetro.extractor.debezium.SerializableMemoryDatabaseHistory")
            .with("schema.history.internal.store.only.captured.tables.ddl", "true")
            .with("database.history.store.only.monitored.tables.ddl", "true") // backwards compatible
            .with("snapshot.locking.mode", "none")
            .with("database.connectionTimeZone", "LOCAL")
            .with("database.enableEscapeProcessing", "false")
            .with("database.processEscapeCodesForPrepStmts", "false")

            // withDefault - if user doesn't override, use the default. If the user does set it, use the user value.

            .withDefault("database.server.id", genServerId(pi))


            // general type handling
            .with("bigint.unsigned.handling.mode", "precise")
            .with("decimal.handling.mode", "precise")

            // ssl and snapshot
            .withDefault("database.ssl.mode", "disabled")
            .withDefault("snapshot.mode", "initial")
            ;
    }

    @Override
    protected void handleSignal(Struct recordValue, Batch batch) {
        // Signal rows have the id, type and data columns created by sendSignal.
        Struct row = recordValue.getStruct("after");
        String type = row.getString("type");
        if (type.equals("singlestore-sync")) {
            String table = row.getString("data");
            String syncId = row.getString("id");
            // Only sync signals for this extractor's ingestTable are recorded. Others are logged
            // and dropped.
            if (table.equals(ingestTable)) {
                batch.syncIds.add(syncId);
            } else {
                LOGGER.warn("Sync signal for wrong table: {}", table);
            }
        } else {
            LOGGER.warn("Unknown signal: {}", recordValue);
        }
    }

    static HashSet<String> allowedConfigs = new HashSet<>(Arrays.asList(
        CommonConnectorConfig.SIGNAL_DATA_COLLECTION.name(),
        "database.hostname",
        "database.port",
        "database.user",
        "database.password",
        "database.ssl.mode",
        "database.include.list",
        "database.exclude.list",
        "database.server.id",
        "table.include.list",
        "table.exclude.list",
        "max.queue.size",
        "max.batch.size",
        "poll.interval.ms",
        "snapshot.mode",
        "heartbeat.interval.ms",
        "connector.adapter"
    ));
    
    @Override
    protected String keyCollectionIncludeList() {
        return "table.include.list";
    }


    @Override
    protected HashSet<String> getNonInferIgnoreList() {
        // Adds the table filters to the set returned by the base class.
        HashSet<String> common = super.getNonInferIgnoreList();
        common.add("table.include.list");
        common.add("table.exclude.list");
        return common;
    }

    @Override
    protected HashSet<String> allowedConfigNames() {
        return allowedConfigs;
    }
}
