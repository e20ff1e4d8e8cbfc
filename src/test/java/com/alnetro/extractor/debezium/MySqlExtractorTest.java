/*
 * Tests MySqlExtractor end to end. Each test sets up tables over JDBC, runs the host with the
 * extractor as a child process through HostProcess, and sends JSON request lines built by request
 * and data. It then checks the answer lines, the Avro files written for data requests, the exit
 * code and stderr. Requests that wait on the database go through poll, which repeats one request
 * until its answer matches.
 */
package com.alnetro.extractor.debezium;

import static com.alnetro.extractor.HostProcess.value;
import static com.alnetro.extractor.HostProcess.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.extractor.HostProcess;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/**
 * Runs MySqlExtractor against the server that .ci/run starts; MYSQL_HOST, MYSQL_PORT, MYSQL_USER
 * and MYSQL_PASSWORD name it, and the user may create tables in the database extractor_test.
 */
public class MySqlExtractorTest {
    static final String EXTRACTOR = "com.alnetro.extractor.debezium.MySqlExtractor";
    static final String HOST = System.getenv().getOrDefault("MYSQL_HOST", "127.0.0.1");
    static final String PORT = System.getenv().getOrDefault("MYSQL_PORT", "3306");
    static final String USER = System.getenv().getOrDefault("MYSQL_USER", "extractor");
    static final String PASSWORD = System.getenv().getOrDefault("MYSQL_PASSWORD", "extractor");
    /**
     * Left without its closing brace, because request appends extra config entries and then closes
     * the object; this lets tests add entries such as snapshot.mode.
     */
    static final String CONFIG = "{\"database.hostname\":\"" + HOST + "\",\"database.port\":\"" + PORT
            + "\",\"connector.adapter\":\"mariadb\"";
    static final String CREDENTIALS = "{\"database.user\":\"" + USER + "\",\"database.password\":\"" + PASSWORD + "\"}";

    static void sql(String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/extractor_test", USER, PASSWORD);
             Statement stmt = conn.createStatement()) {
            for (String s : statements) {
                stmt.execute(s);
            }
        }
    }

    static void createTable(String table) throws Exception {
        // Drops the table first so each run starts from the same two rows; the `my-col` column
        // tests field name encoding.
        sql("drop table if exists " + table, "create table " + table + " (id int primary key, name varchar(20), `my-col` int)",
                "insert into " + table + " values (1, 'a', 10), (2, 'b', 20)");
    }

    /**
     * Example: request(2, "db.t", "a1", "", "") gives
     * {"command":2,"connection":"db.t","handle":"a1","config":{...},"credentials":{...}}, where
     * more adds top-level keys such as cookie or sync_id.
     */
    static String request(int command, String table, String handle, String extraConfig, String more) {
        return "{\"command\":" + command + ",\"connection\":\"" + table + "\",\"handle\":\"" + handle + "\",\"config\":"
                + CONFIG + extraConfig + "},\"credentials\":" + CREDENTIALS + more + "}";
    }

    static String data(String table, String handle, long start, long end, File out) {
        // Command 1 is ExtractorDriver.CMD_GET_DATA; file, start, end and out go in as extra keys,
        // and out names the file that the test then reads as Avro.
        return request(1, table, handle, "", ",\"file\":\"" + table + "\",\"start\":" + start + ",\"end\":" + end + ",\"out\":\"" + out + "\"");
    }

    static List<String> poll(HostProcess host, String line, Predicate<List<String>> done) throws Exception {
        // Up to 120 tries 500 ms apart, about a minute in all; on failure the error includes the
        // host's stderr.
        for (int i = 0; i < 120; i++) {
            List<String> answer = host.request(line);
            if (done.test(answer)) {
                return answer;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no answer matched: " + line + host.err());
    }

    static Predicate<List<String>> offsets(String table, String range) {
        // Compares the first partition line after the table name as a string prefix, so "0:1:1"
        // must appear exactly in that form.
        return a -> value(a, "partition").startsWith(table + " " + range);
    }

    static List<GenericRecord> read(File avro) throws Exception {
        List<GenericRecord> records = new ArrayList<>();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(avro, new GenericDatumReader<>())) {
            reader.forEach(records::add);
        }
        return records;
    }

    static String rows(List<GenericRecord> records) {
        // Example: a record with __operation 0 and payload id 1 gives "0:1", so two snapshot rows
        // print as "[0:1, 0:2]".
        return records.stream().map(r -> r.get("__operation") + ":" + ((GenericRecord) r.get("payload")).get("id")).toList().toString();
    }

    @Test
    public void discoverTables() throws Exception {
        createTable("extractor_test.disc");
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            // Command 2 with connection "*" is expected to list every table as a partition line.
            List<String> tables = values(host.request(request(2, "*", "a1", "", "")), "partition");
            assertTrue(tables.contains("extractor_test.disc 0:1:1"), tables.toString());
            // Tables under the excluded database prefix must not be listed.
            assertTrue(tables.stream().noneMatch(t -> t.startsWith("singlestore.")), tables.toString());
            assertEquals(0, host.finish());
        }
    }

    @Test
    public void inferTableSchema() throws Exception {
        createTable("extractor_test.infer");
        File out = File.createTempFile("infer", ".avro");
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            host.request(request(2, "extractor_test.infer", "a2", "", ""));
            // The listing request goes first under the same handle, then data for offsets 0 to 1.
            host.request(data("extractor_test.infer", "a2", 0, 1, out));
            assertEquals(0, host.finish());
        }
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(out, new GenericDatumReader<>())) {
            org.apache.avro.Schema schema = reader.getSchema();
            assertEquals("change", schema.getName());
            assertEquals("__operation", schema.getFields().get(0).name());
            // The column `my-col` is expected under its encoded Avro name, as AvroDebeziumData
            // writes it.
            assertEquals(List.of("id", "name", "my_u002dcol"),
                    schema.getField("payload").schema().getFields().stream().map(f -> f.name()).toList());
            // The original column name survives in the DDL that is kept as a schema property.
            assertTrue(schema.getProp("singlestore_column_types").contains("`my-col` INT"), schema.toString());
            assertEquals(List.of("id"), schema.getObjectProp("singlestore_primary_key"));
            assertTrue(schema.getProp("singlestore_table_options").contains("CHARACTER SET"), schema.toString());
        }
    }

    @Test
    public void waitLoadChangesAndResume() throws Exception {
        String table = "extractor_test.load";
        createTable(table);
        // The non-default collation is checked after the resume, to show that the table's own DDL
        // is used.
        sql("alter table " + table + " collate latin1_bin");
        File out = File.createTempFile("load", ".avro");
        String cookie;
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            // wait for data answers once the snapshot's first batch is queued
            assertTrue(value(host.request(request(3, table, "a3", "", "")), "partition").startsWith(table + " 0:1:"));
            // Polls until the snapshot's batch is listed as 0:1:1 before reading it.
            poll(host, request(0, table, "a3", "", ""), offsets(table, "0:1:1"));
            host.request(data(table, "a3", 0, 1, out));
            assertEquals("[0:1, 0:2]", rows(read(out)));
            String snapshotCookie = value(host.request(request(0, table, "a3", "", "")), "cookie");

            // Three changes are made after the snapshot; the listing must then advance to 1:2:2
            // with a new cookie.
            sql("insert into " + table + " values (3, 'c', 30)", "update " + table + " set name = 'bb' where id = 2",
                    "delete from " + table + " where id = 1");
            assertNotEquals(snapshotCookie, value(poll(host, request(0, table, "a3", "", ""), offsets(table, "1:2:2")), "cookie"));
            host.request(data(table, "a3", 1, 2, out));
            List<GenericRecord> changes = read(out);
            // The insert and the update are expected as operation 0 and the delete as 1, in commit
            // order.
            assertEquals("[0:3, 0:2, 1:1]", rows(changes));
            // The delete record carries the row's values from before the deletion.
            assertEquals("a", ((GenericRecord) changes.get(2).get("payload")).get("name").toString());
            cookie = value(host.request(request(0, table, "a3", "", "")), "cookie");

            // Offsets outside the listed range end the process with exit code 1.
            host.request(data(table, "a3", 5, 6, out));
            assertEquals(1, host.finish());
            assertTrue(host.err().contains("Requested wrong offsets"), host.err());
        }
        // Inserted while no extractor runs, so the resumed one must pick it up from the saved
        // cookie.
        sql("insert into " + table + " values (4, 'd', 40)");
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            // The first process's cookie is passed back, and the listing continues at 2:3:3
            // instead of starting a new snapshot.
            poll(host, request(0, table, "a3", "", ",\"cookie\":\"" + cookie + "\""), offsets(table, "2:3:3"));
            host.request(data(table, "a3", 2, 3, out));
            assertEquals("[0:4]", rows(read(out)));
            // the table's own DDL, not the signal table's created since
            assertTrue(read(out).get(0).getSchema().getProp("singlestore_table_options").endsWith("COLLATE `latin1_bin`"));
            // A request naming another table under the same handle ends the process.
            host.request(request(0, "extractor_test.other", "a3", "", ""));
            assertEquals(1, host.finish());
            assertTrue(host.err().contains("Request for wrong table: extractor_test.other"), host.err());
        }
    }

    @Test
    public void syncIsAwaitedUntilAcked() throws Exception {
        createTable("extractor_test.sync");
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            host.request(request(3, "extractor_test.sync", "a4", "", ""));
            // With sync_id 7, the extra metadata starts at 2 and is polled until it reads 0.
            assertEquals("2", value(host.request(request(0, "extractor_test.sync", "a4", "", ",\"sync_id\":7")), "extra"));
            poll(host, request(0, "extractor_test.sync", "a4", "", ",\"sync_id\":7"), a -> value(a, "extra").equals("0"));
            assertEquals(0, host.finish());
        }
    }

    @Test
    public void incrementalSnapshotThroughSignalChannel() throws Exception {
        String table = "extractor_test.incr";
        createTable(table);
        File out = File.createTempFile("incr", ".avro");
        // Goes inside the config object, since CONFIG is left open.
        String incremental = ",\"snapshot.mode\":\"incremental\"";
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            poll(host, request(0, table, "a5", incremental, ""), offsets(table, "0:1:1"));
            host.request(data(table, "a5", 0, 1, out));
            assertEquals("[0:1, 0:2]", rows(read(out)));
            assertEquals(0, host.finish());
            // The completion notification is checked in the log on stderr.
            assertTrue(host.err().contains("Incremental Snapshot COMPLETED"), host.err());
        }
    }

    @Test
    public void unknownConfigEntryEndsTheProcess() throws Exception {
        try (HostProcess host = new HostProcess(EXTRACTOR)) {
            // An unknown config entry ends the process with exit code 1 rather than being ignored.
            host.request(request(0, "extractor_test.any", "a6", ",\"database.secret\":\"x\"", ""));
            assertEquals(1, host.finish());
            assertTrue(host.err().contains("Wrong config entry: database.secret"), host.err());
        }
    }
}
