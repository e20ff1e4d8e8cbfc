/*
 * Runs the Iceberg extractor end to end as a child process through HostProcess, sending it one
 * JSON request per call and checking the answer fields it prints. The tests build tables under a
 * per-test temporary directory with Hadoop tables or a Hadoop catalog, and fill them with Parquet
 * files written by the static helpers. Between requests they commit appends, position deletes,
 * rewrites, overwrites and schema changes, so the snapshot id carried in each cookie decides what
 * a later fetch returns. Command 2 infers the schema and gives the first cookie, 4 lists a
 * snapshot's files, 0 fetches what is new since the cookie, and 1 extracts one file's data. The
 * last two tests need outside services: an S3-compatible endpoint and MySQL from environment
 * variables, or closed local ports.
 */
package com.alnetro.extractor.iceberg;

import static com.alnetro.extractor.HostProcess.value;
import static com.alnetro.extractor.HostProcess.values;
import static org.apache.iceberg.types.Types.NestedField.optional;
import static org.apache.iceberg.types.Types.NestedField.required;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.extractor.HostProcess;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.Files;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.deletes.PositionDelete;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IcebergExtractorTest {
    /**
     * Main class that host() starts in the child process.
     */
    static final String EXTRACTOR = "com.alnetro.extractor.iceberg.IcebergExtractor";
    /**
     * Field ids 1 and 2 matter: the name-mapping test maps by them, and readIds projects field
     * "id" out of files written with this schema.
     */
    static final Schema SCHEMA = new Schema(required(1, "id", Types.LongType.get()), optional(2, "name", Types.StringType.get()));

    /**
     * JUnit gives each test a fresh directory. Tables, the Hadoop catalog warehouse, extracted
     * outputs and schema files all go under it.
     */
    @TempDir
    Path m_dir;

    /**
     * Makes an unpartitioned table at m_dir/name. Tests that add position delete files pass format
     * version 2, since Iceberg format 1 has no delete files.
     */
    Table createTable(String name, int formatVersion) {
        return new HadoopTables(new Configuration()).create(SCHEMA, PartitionSpec.unpartitioned(),
                Map.of("format-version", String.valueOf(formatVersion)), m_dir.resolve(name).toString());
    }

    /**
     * Writes one Parquet data file under the table's data folder without committing it. Row i
     * holds ids[i] and the name "n"+id, so a file written with 1, 2, 3 has id 2 at position 1.
     */
    static DataFile writeFile(Table table, long... ids) throws Exception {
        DataWriter<Record> writer = Parquet.writeData(table.io().newOutputFile(table.location() + "/data/" + UUID.randomUUID() + ".parquet"))
                .schema(table.schema()).createWriterFunc(GenericParquetWriter::buildWriter)
                .withSpec(table.spec()).overwrite().build();
        for (long id : ids) {
            GenericRecord record = GenericRecord.create(table.schema());
            record.setField("id", id);
            record.setField("name", "n" + id);
            writer.write(record);
        }
        // The writer must be closed before toDataFile can describe the finished file.
        writer.close();
        return writer.toDataFile();
    }

    /**
     * Each call commits a separate append snapshot holding just this file, so every append moves
     * the table head by one.
     */
    static DataFile append(Table table, long... ids) throws Exception {
        DataFile file = writeFile(table, ids);
        table.newAppend().appendFile(file).commit();
        return file;
    }

    /**
     * Commits a row delta whose position delete file marks the given 0-based row positions of one
     * data file as deleted. The row argument is null, so the deleted rows' contents are not
     * stored.
     */
    static void deletePositions(Table table, DataFile file, long... positions) throws Exception {
        PositionDeleteWriter<Record> writer = Parquet.writeDeletes(table.io().newOutputFile(table.location() + "/data/del-" + UUID.randomUUID() + ".parquet"))
                .createWriterFunc(GenericParquetWriter::buildWriter).withSpec(table.spec()).overwrite().buildPositionWriter();
        for (long pos : positions) {
            writer.write(PositionDelete.<Record>create().set(file.path(), pos, null));
        }
        writer.close();
        DeleteFile deletes = writer.toDeleteFile();
        table.newRowDelta().addDeletes(deletes).commit();
    }

    /**
     * Reads a local Parquet file back, keeping only the id column, in file order. The tests use it
     * to check the extractor's output after deletes are applied.
     */
    static List<Long> readIds(String parquetPath) throws Exception {
        Schema ids = SCHEMA.select("id");
        List<Long> result = new ArrayList<>();
        try (CloseableIterable<Record> records = Parquet.read(Files.localInput(parquetPath)).project(ids)
                .createReaderFunc(s -> GenericParquetReaders.buildReader(ids, s)).build()) {
            records.forEach(r -> result.add((Long) r.getField("id")));
        }
        return result;
    }

    /**
     * Builds one request line. The connection is quoted, but config is inserted raw, so callers
     * pass JSON such as "\"\"" or an object. A null cookie leaves the key out, and the host then
     * resends the cookie from its last answer. For example, request(0, "L", "\"\"", null) gives
     * {"command":0,"connection":"L","config":""}.
     */
    static String request(int command, String connection, String config, String cookie) {
        return "{\"command\":" + command + ",\"connection\":\"" + connection + "\",\"config\":" + config
                + (cookie == null ? "" : ",\"cookie\":\"" + cookie + "\"") + "}";
    }

    /**
     * A HADOOP catalog config whose warehouse is m_dir. Any extra keys in "more" must start with a
     * comma, because they go in before the closing brace.
     */
    String hadoopConfig(String tableId, String more) {
        return "{\"catalog_type\":\"HADOOP\",\"table_id\":\"" + tableId + "\",\"catalog.warehouse\":\"" + m_dir + "\"" + more + "}";
    }

    /**
     * Callers close the returned process in try-with-resources, and most call finish() first to
     * check its exit code.
     */
    static HostProcess host() throws Exception {
        return new HostProcess(EXTRACTOR);
    }

    @Test
    public void inferListAndFetchLatest() throws Exception {
        Table table = createTable("t", 1);
        DataFile first = append(table, 1, 2);
        String location = table.location();
        String catalogConfig = hadoopConfig("db.t", "");
        // A second table, reached through a catalog config with an empty connection, so both ways
        // of naming a table are covered.
        Table catalogTable = new org.apache.iceberg.hadoop.HadoopCatalog(new Configuration(), m_dir.toString())
                .createTable(org.apache.iceberg.catalog.TableIdentifier.parse("db.t"), SCHEMA);
        append(catalogTable, 5);
        try (HostProcess host = host()) {
            // Infer reports the schema with its names escaped inside the payload text. Its cookie
            // decodes to the current snapshot id.
            List<String> infer = host.request(request(2, location, "\"\"", ""));
            assertTrue(String.valueOf(value(infer, "payload")).contains("\\\"name\\\""), infer.toString() + host.err());
            assertEquals("{\"snap_id\":" + table.currentSnapshot().snapshotId() + "}", value(infer, "cookie-text"));

            // Listing returns only the data files of the current snapshot, which here is the
            // single first append.
            assertEquals(List.of(first.path().toString()), values(host.request(request(4, location, "\"\"", "")), "file"));
            List<String> catalogList = host.request(request(4, "", catalogConfig, ""));
            assertEquals(List.of(catalogTable.currentSnapshot().addedDataFiles(catalogTable.io()).iterator().next().path().toString()),
                    values(catalogList, "file"));

            DataFile second = append(table, 3);
            DataFile third = append(table, 4);
            // Fetching from the infer cookie returns the two later appends in commit order and
            // moves the cookie to the new head.
            List<String> fetch = host.request(request(0, location, "\"\"", value(infer, "cookie")));
            assertEquals(List.of(second.path().toString(), third.path().toString()), values(fetch, "file"));
            assertEquals("{\"snap_id\":" + table.currentSnapshot().snapshotId() + "}", value(fetch, "cookie-text"));
            // With no cookie key, the host resends the head cookie from the last answer, so
            // nothing is new.
            assertEquals(List.of(), values(host.request(request(0, location, "\"\"", null)), "file"));
            // a compaction rewrites files already listed: only the later append is new
            table.newRewrite().rewriteFiles(Set.of(second, third), Set.of(writeFile(table, 3, 4))).commit();
            DataFile fourth = append(table, 6);
            // Only the append after the rewrite is returned, so files a compaction merely rewrote
            // are not listed again.
            assertEquals(List.of(fourth.path().toString()), values(host.request(request(0, location, "\"\"", null)), "file"));
            // Exit code 0 means the extractor ended without error.
            assertEquals(0, host.finish());
        }
    }

    @Test
    public void deleteFilesGiveTasksAndExtractedFilesApplyThem() throws Exception {
        // Format 2 table. partlyDeleted loses position 1 (id 2); allDeleted loses its only row (id
        // 4).
        Table table = createTable("v2", 2);
        DataFile partlyDeleted = append(table, 1, 2, 3);
        DataFile allDeleted = append(table, 4);
        deletePositions(table, partlyDeleted, 1);
        deletePositions(table, allDeleted, 0);
        try (HostProcess host = host()) {
            String schema = value(host.request(request(2, table.location(), "\"\"", "")), "payload");
            // Each data file that has deletes comes back as a partition entry with a payload, so
            // two files give two payloads.
            List<String> tasks = host.request(request(4, table.location(), "\"\"", ""));
            List<String> payloads = values(tasks, "payload");
            assertEquals(2, payloads.size(), tasks.toString());
            for (int i = 0; i < 2; i++) {
                String out = m_dir.resolve("out" + i + ".parquet").toString();
                // A data request combines the task payload from the list, the schema from infer,
                // and json_paths naming the single column id.
                String file = "{\"extra_payload\":" + payloads.get(i) + ",\"schema_metadata\":" + schema + ",\"json_paths\":[[\"id\"]]}";
                List<String> data = host.request("{\"command\":1,\"connection\":\"" + table.location() + "\",\"file\":" + file + ",\"out\":\"" + out + "\"}");
                assertTrue(value(data, "data").startsWith(out), data.toString());
                // The partition text starts with the data file path plus ":task". That picks the
                // expected ids: 1 and 3 for the partly deleted file, none for the other.
                boolean partly = values(tasks, "partition").get(i).startsWith(partlyDeleted.path() + ":task");
                assertEquals(partly ? List.of(1L, 3L) : List.of(), readIds(out));
            }
            assertEquals(0, host.finish());
        }
    }

    /**
     * Sends the requests in one process, expects exit code 1, and returns the process's stderr for
     * matching.
     */
    static String errorOf(String... requests) throws Exception {
        try (HostProcess host = host()) {
            for (String r : requests) {
                host.request(r);
            }
            assertEquals(1, host.finish());
            return host.err();
        }
    }

    @Test
    public void missingSnapshotOrCookieEndsWithError() throws Exception {
        Table table = createTable("empty", 1);
        // A table without snapshots can't be inferred.
        assertTrue(errorOf(request(2, table.location(), "\"\"", "")).contains("No snapshots in the table"));
        // A fetch with an empty cookie fails while loading table metadata.
        assertTrue(errorOf(request(0, table.location(), "\"\"", "")).contains("Failed to load table metadata"));
    }

    @Test
    public void fetchLatestFollowsIngestMode() throws Exception {
        Table table = createTable("modes", 1);
        DataFile start = append(table, 0);
        // Builds by hand the same base64 cookie the extractor sends, pointing at the snapshot of
        // the first append.
        String cookie = Base64.getEncoder().encodeToString(("{\"snap_id\":" + table.currentSnapshot().snapshotId() + "}").getBytes());
        DataFile a1 = append(table, 1);
        DataFile a2 = append(table, 2);
        DataFile o3 = writeFile(table, 3);
        // Commits an overwrite snapshot between the appends: start is replaced by o3, then a4
        // follows.
        table.newOverwrite().deleteFile(start).addFile(o3).commit();
        DataFile a4 = append(table, 4);
        String loc = table.location();
        try (HostProcess host = host()) {
            // upsert: the appends right after the cookie, then the overwrite alone, then the rest
            String upsert = hadoopConfig("modes", ",\"ingest_mode\":\"upsert\"");
            List<String> fetch = host.request(request(0, "", upsert, cookie));
            assertEquals(List.of(a1.path().toString(), a2.path().toString()), values(fetch, "file"));
            // The null cookie resumes from the previous answer, so each upsert fetch advances one
            // step: first a1 and a2, then o3, then a4.
            assertEquals(List.of(o3.path().toString()), values(host.request(request(0, "", upsert, null)), "file"));
            assertEquals(List.of(a4.path().toString()), values(host.request(request(0, "", upsert, null)), "file"));
            // append, ignoring the overwrite: every append in one list, and the cookie at the head
            fetch = host.request(request(0, "", hadoopConfig("modes", ",\"ignore_unsupported_modifications\":true"), cookie));
            assertEquals(List.of(a1.path().toString(), a2.path().toString(), a4.path().toString()), values(fetch, "file"));
            assertEquals("{\"snap_id\":" + table.currentSnapshot().snapshotId() + "}", value(fetch, "cookie-text"));
            // one_time: nothing new, and the cookie stays
            fetch = host.request(request(0, "", hadoopConfig("modes", ",\"ingest_mode\":\"one_time\""), cookie));
            assertEquals(List.of(), values(fetch, "file"));
            assertEquals(cookie, value(fetch, "cookie"));
            assertEquals(0, host.finish());
        }
        // With the default config, the overwrite snapshot stops the fetch with an error and exit
        // code 1.
        assertTrue(errorOf(request(0, loc, "\"\"", cookie)).contains("Unsupported snapshot with operation overwrite"));
    }

    @Test
    public void configurationErrorsEndTheProcess() throws Exception {
        // Each bad config is paired with a fragment of its expected error. Every pair runs in its
        // own process, so the Map's iteration order does not matter.
        Map<String, String> errors = Map.of(
                "{\"catalog_type\":\"NESSIE\"}", "unsupported catalog_type(NESSIE)",
                "{\"catalog_type\":\"HADOOP\",\"ignore_unsupported_modifications\":\"yes\"}", "invalid value for ignore_unsupported_modifications",
                "{\"catalog_type\":\"HADOOP\",\"ingest_mode\":\"merge\"}", "unsupported ingest_mode(merge)",
                "{\"catalog_type\":\"GLUE\",\"catalog.warehouse\":\"/w\"}", "warehouse path should start with s3://");
        for (Map.Entry<String, String> e : errors.entrySet()) {
            assertTrue(errorOf(request(2, "db.t", e.getKey(), "")).contains(e.getValue()), e.getKey());
        }
    }

    /**
     * Infers the schema in one process and saves the payload to a file. It then starts a second
     * process in schema-projection mode with that file, the wanted columns and a Parquet file, and
     * returns the "columns" answer.
     */
    String projection(Table table, String columns, String parquetFile) throws Exception {
        Path schemaFile = m_dir.resolve(UUID.randomUUID() + ".json");
        try (HostProcess host = host()) {
            java.nio.file.Files.writeString(schemaFile, value(host.request(request(2, table.location(), "\"\"", "")), "payload"));
            assertEquals(0, host.finish());
        }
        try (HostProcess host = new HostProcess("--get-schema-projection", schemaFile.toString(), columns, parquetFile)) {
            List<String> answer = host.request("");
            assertEquals(0, host.finish());
            return value(answer, "columns");
        }
    }

    @Test
    public void schemaProjectionFollowsFieldIds() throws Exception {
        Table renamed = createTable("renamed", 1);
        DataFile file = append(renamed, 1);
        // The file was written before these changes, so it holds field 1 as "id" and field 2 as
        // "name". Added field 3 does not exist in it.
        renamed.updateSchema().renameColumn("name", "label").addColumn("added", Types.IntegerType.get()).commit();
        // Columns are matched by field id: label resolves to the file's "name", and added gives an
        // empty slot after the last comma.
        assertEquals("id,name,", projection(renamed, "id,label,added", file.path().toString()));

        Table mapped = createTable("mapped", 1);
        append(mapped, 1);
        // Name mapping that lets field 2 be found under "name" or "old_name" in files without
        // field ids.
        mapped.updateProperties().set(org.apache.iceberg.TableProperties.DEFAULT_NAME_MAPPING,
                "[{\"field-id\":1,\"names\":[\"id\"]},{\"field-id\":2,\"names\":[\"name\",\"old_name\"]}]").commit();
        String noIds = m_dir.resolve("noids.parquet").toString();
        // Written with the plain Parquet writer, so the columns carry no field ids, and old_name
        // comes before id.
        org.apache.parquet.schema.MessageType schema = org.apache.parquet.schema.MessageTypeParser.parseMessageType(
                "message m { optional binary old_name (UTF8); required int64 id; }");
        try (org.apache.parquet.hadoop.ParquetWriter<org.apache.parquet.example.data.Group> writer =
                org.apache.parquet.hadoop.example.ExampleParquetWriter.builder(new org.apache.hadoop.fs.Path(noIds)).withType(schema).build()) {
            writer.write(new org.apache.parquet.example.data.simple.SimpleGroupFactory(schema).newGroup().append("old_name", "x").append("id", 1L));
        }
        // Through the mapping, the answer follows the requested order (id, then name) and names
        // the file's columns: id,old_name.
        assertEquals("id,old_name", projection(mapped, "id,name", noIds));
    }

    /**
     * Counts the server's process list rows visible to this user with a fresh connection. That
     * connection is counted in every call alike, so two counts can be compared.
     */
    static int connections(String jdbc, String user, String password) throws Exception {
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(jdbc, user, password);
             java.sql.ResultSet count = conn.createStatement().executeQuery("select count(*) from information_schema.processlist")) {
            count.next();
            return count.getInt(1);
        }
    }

    @Test
    public void jdbcCatalogOnS3() throws Exception {
        // Endpoint, database and credentials come from the environment, with local defaults. The
        // S3 service and MySQL must be reachable.
        String endpoint = System.getenv().getOrDefault("S3_ENDPOINT", "http://127.0.0.1:9090");
        String jdbc = "jdbc:mysql://" + System.getenv().getOrDefault("MYSQL_HOST", "127.0.0.1") + ":"
                + System.getenv().getOrDefault("MYSQL_PORT", "3306") + "/extractor_test";
        String user = System.getenv().getOrDefault("MYSQL_USER", "extractor");
        String password = System.getenv().getOrDefault("MYSQL_PASSWORD", "extractor");
        // A random table name keeps reruns against the same catalog from clashing.
        String tableId = "db.s3_" + UUID.randomUUID().toString().substring(0, 8);
        org.apache.iceberg.jdbc.JdbcCatalog catalog = new org.apache.iceberg.jdbc.JdbcCatalog();
        // Catalog set up to match the extractor config below: same JDBC URI, warehouse, endpoint,
        // path-style access and region. Format 2 allows the position delete later.
        catalog.initialize("ss_catalog", Map.of("uri", jdbc, "jdbc.user", user, "jdbc.password", password,
                "warehouse", "s3://warehouse/", "io-impl", "org.apache.iceberg.aws.s3.S3FileIO", "s3.endpoint", endpoint,
                "s3.path-style-access", "true", "s3.access-key-id", "access-key", "s3.secret-access-key", "secret-key", "client.region", "us-east-1"));
        Table table = catalog.createTable(org.apache.iceberg.catalog.TableIdentifier.parse(tableId), SCHEMA, PartitionSpec.unpartitioned(),
                Map.of("format-version", "2"));
        DataFile first = append(table, 1, 2);
        String config = "{\"catalog_type\":\"JDBC\",\"table_id\":\"" + tableId + "\",\"catalog.uri\":\"" + jdbc
                + "\",\"catalog.jdbc.user\":\"" + user + "\",\"catalog.jdbc.password\":\"" + password
                + "\",\"catalog.warehouse\":\"s3://warehouse/\",\"endpoint_url\":\"" + endpoint
                + "\",\"region\":\"us-east-1\",\"catalog.s3.path-style-access\":\"true\"}";
        // Ends with "}}" so it can replace the request's final brace. For example,
        // {...,"cookie":""} becomes {...,"cookie":"","credentials":{...}}.
        String keys = ",\"credentials\":{\"aws_access_key_id\":\"access-key\",\"aws_secret_access_key\":\"secret-key\"}}";
        try (HostProcess host = host()) {
            List<String> infer = host.request(request(2, "", config, "").replaceAll("}$", keys));
            String schema = value(infer, "payload");
            assertEquals(List.of(first.path().toString()), values(host.request(request(4, "", config, "").replaceAll("}$", keys)), "file"));
            DataFile second = append(table, 3);
            List<String> fetch = host.request(request(0, "", config, value(infer, "cookie")).replaceAll("}$", keys));
            assertEquals(List.of(second.path().toString()), values(fetch, "file"));
            // each fetch closes its catalog, and with it the catalog's database connections
            int open = connections(jdbc, user, password);
            for (int i = 0; i < 3; i++) {
                host.request(request(0, "", config, null).replaceAll("}$", keys));
            }
            // Three more fetches may add at most one open connection in total. Each fetch opening
            // and keeping its own would raise the count by three.
            assertTrue(connections(jdbc, user, password) < open + 2);
            // Deletes position 0 of second, its only row (id 3).
            deletePositions(table, second, 0);

            List<String> tasks = host.request(request(4, "", config, "").replaceAll("}$", keys));
            // Two files have deletes, so there are two tasks. The one whose partition starts with
            // second's path is taken, otherwise the other index.
            String task = values(tasks, "payload").get(values(tasks, "partition").get(0).startsWith(second.path().toString()) ? 0 : 1);
            String out = m_dir.resolve("s3.parquet").toString();
            String file = "{\"extra_payload\":" + task + ",\"schema_metadata\":" + schema + ",\"json_paths\":[[\"id\"]]}";
            // The data request names the table through config instead of connection. keys closes
            // the object.
            host.request("{\"command\":1,\"config\":" + config + ",\"file\":" + file + ",\"out\":\"" + out + "\"" + keys);
            // The only row of second was deleted, so the extracted file has no ids.
            assertEquals(List.of(), readIds(out));
            assertEquals(0, host.finish());
        }
    }

    @Test
    public void otherCatalogsReachTheirService() throws Exception {
        // Every catalog points at a closed port on localhost, so a run that loads all needed
        // classes ends in Connection refused.
        String keys = ",\"credentials\":{\"aws_access_key_id\":\"a\",\"aws_secret_access_key\":\"b\"}}";
        for (String config : List.of(
                "{\"catalog_type\":\"GLUE\",\"table_id\":\"db.t\",\"region\":\"us-east-1\",\"catalog.glue.endpoint\":\"http://127.0.0.1:1\"}",
                "{\"catalog_type\":\"REST\",\"table_id\":\"db.t\",\"catalog.uri\":\"http://127.0.0.1:1\"}",
                "{\"catalog_type\":\"HIVE\",\"table_id\":\"db.t\",\"catalog.uri\":\"thrift://127.0.0.1:1\"}",
                "{\"catalog_type\":\"SNOWFLAKE\",\"table_id\":\"db.s.t\",\"catalog.uri\":\"jdbc:snowflake://127.0.0.1:1\","
                        + "\"catalog.jdbc.user\":\"u\",\"catalog.jdbc.password\":\"p\",\"catalog.jdbc.loginTimeout\":\"5\"}")) {
            String err = errorOf(request(2, "", config, "").replaceAll("}$", keys));
            // Ruling out NoClassDefFoundError and NoSuchFieldError shows that each catalog's
            // classes loaded before the connection was tried.
            assertTrue(err.contains("Connection refused") && !err.contains("NoClassDefFoundError") && !err.contains("NoSuchFieldError"), err);
        }
    }
}
