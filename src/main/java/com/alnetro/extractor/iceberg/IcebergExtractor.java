/*
 * Lists the data files of an Iceberg table for an ingestion pipeline, working off the table's
 * snapshot history and a numeric commandId in PartitionInfo. Command 2 loads the table and returns
 * its schema and name mapping as JSON inside one dummy partition. Command 0 walks the snapshot
 * chain from the current snapshot back to the one saved in the cookie and returns the files added
 * since then. Command 4 lists every file of one snapshot; when delete files exist it stores a
 * partition iterable in m_partitionsResult, so makeListPartitionsIterator must be called after
 * makeListFilesIterator. m_snapshotId is the shared state: it is loaded from the cookie or the
 * schema load, advanced by listing, and written back by getCookie.
 */
package com.alnetro.extractor.iceberg;

import static com.alnetro.extractor.impl.ExtractorDriver.exitOnError;
import static com.alnetro.extractor.impl.ExtractorDriver.exitOnException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.AwsCredentials;
import com.alnetro.config.AwsCredentials.Type;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.iceberg.IcebergExtractorConfig.CatalogType;
import com.alnetro.extractor.iceberg.IcebergExtractorConfig.IngestMode;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;
import com.alnetro.utils.GlobalConfig;
import com.alnetro.utils.StdHelper;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf.ConfVars;
import org.apache.iceberg.CatalogProperties;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataOperations;
import org.apache.iceberg.RowLevelOperationMode;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.SnapshotSummary;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.aws.glue.GlueCatalog;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.hive.HiveCatalog;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.jdbc.JdbcCatalog;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.snowflake.SnowflakeCatalog;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergExtractor implements Extractor {

  /**
   * Caps how many append snapshots one incremental pass keeps, and stops collection from starting
   * a new snapshot once this many files are gathered; the file count can still exceed it, because
   * each snapshot adds all of its files.
   */
  private static final int APPEND_FILES_CHUNK_SIZE = 1000;

  // State of iceberg extractor - id of the last processed snapshot
  private Long m_snapshotId = null;

  /**
   * Set by the private makeListFilesIterator when the snapshot carries delete files;
   * makeListPartitionsIterator hands it out once and clears it.
   */
  private CloseableIterable<Partition> m_partitionsResult = null;

  protected static final Logger LOGGER = LoggerFactory.getLogger(IcebergExtractor.class);

  private static final String S3_ROOT = "s3://";

  public static final String NAME_MAPPING = "name_mapping";

  private static void parseSetS3ExtractorCreds(IcebergExtractorConfig config, String credentialsStr) {
    String warehouse = config.getWarehouseLocation();
    if (warehouse != null && (config.catalogType != CatalogType.REST) && !warehouse.startsWith(S3_ROOT)) {
      exitOnError("warehouse path should start with %s, got %s", S3_ROOT, warehouse);
    }

    // These system properties are JVM-wide, so they are cleared first; without this, keys from an
    // earlier call would stay active.
    for (String property : AwsCredentials.SYSTEM_PROPERTIES) {
      System.clearProperty(property);
    }
    if (config.region != null) {
      System.setProperty("aws.region", config.region);
    }

    AwsCredentials creds = null;
    try {
      creds = AwsCredentials.createAwsCredentials(credentialsStr);
    } catch (Exception e) {
      exitOnException("Failed to create AwsCredentials", e);
    }
    if (creds != null) {
      if (creds.getType() == Type.ACCESS_KEY) {
        System.setProperty("aws.accessKeyId", creds.getAccessKeyId());
        System.setProperty("aws.secretAccessKey", creds.getSecretAccessKey());

        String sessionToken = creds.getSessionToken();
        if (sessionToken != null) {
          System.setProperty("aws.sessionToken", sessionToken);
        }
      } else {
        String roleArn = creds.getRoleArn();
        if (roleArn != null) {
          // putIfAbsent lets client settings given explicitly in catalogProperties take precedence
          // over the role-derived defaults.
          config.catalogProperties.putIfAbsent("client.factory",
              "org.apache.iceberg.aws.AssumeRoleAwsClientFactory");
          config.catalogProperties.putIfAbsent("client.assume-role.arn", roleArn);
          if (config.region != null) {
            config.catalogProperties.putIfAbsent("client.assume-role.region", config.region);
          }
        }
      }
    }
  }

  /**
   * Called at the start of every listing, so a call without a cookie starts with no saved snapshot
   * rather than the previous call's value.
   */
  private void resetState() {
    m_snapshotId = null;
  }

  @Override
  public InputStream extractFile(PartitionInfo ebpi)
      throws Exception {
    String warehousePath = ebpi.getConnectionString();
    IcebergExtractorConfig config = IcebergExtractorConfig.from(warehousePath, ebpi.getConfig());
    String filePath = ebpi.getFileName();
    // Only file names that are JSON objects, meaning serialized scan tasks, are read through
    // IcebergFileReader.
    boolean isSerializedTask = filePath.startsWith("{") && filePath.endsWith("}");
    LOGGER.info("Extracting file: {}", filePath);
    FileIO fileIO = null;
    // HADOOP catalogs read through a default Hadoop configuration; every other catalog type gets
    // S3 credentials set first and then an S3-backed FileIO.
    if (config.catalogType == CatalogType.HADOOP) {
      Configuration conf = new Configuration();
      fileIO = new HadoopFileIO(conf);
    } else {
      IcebergExtractor.parseSetS3ExtractorCreds(config, ebpi.getCredentials());
      fileIO = IcebergFileReader.createS3FileIO(config.catalogProperties);
    }

    if (isSerializedTask) {
      return IcebergFileReader.read(filePath, fileIO);
    } else {
      assert false;
      exitOnError("Unexpected Iceberg data file input for extractor");
      return fileIO.newInputFile(filePath).newStream();
    }
  }

  @Override
  public byte[] getCookie()
      throws Exception {
    StringBuilder sb = new StringBuilder();
    // Produces {"snap_id":N}, the same shape that makeListFilesIterator parses back. m_snapshotId
    // must already be set by getSchema or a listing, since unboxing a null Long throws.
    sb.append("{\"snap_id\":").append(m_snapshotId.longValue()).append("}");
    return sb.toString().getBytes();
  }

  @Override
  public Iterable<Partition> makeListPartitionsIterator(PartitionInfo ebpi)
      throws Exception {
    // Schema request: getSchema also records the current snapshot in m_snapshotId, so the cookie
    // taken afterwards marks the pipeline's starting point.
    if (ebpi.commandId == 2) {
      // add dummy partition carrying the table schema
      return Collections.singletonList(new Partition("", 0, 0, 0, getSchema(ebpi)));
    } else {
      assert ebpi.commandId == 4;
      assert m_partitionsResult != null;
      // The stored iterable is cleared once returned so it is never handed out twice; it exists
      // only after a command-4 listing of a snapshot with delete files.
      CloseableIterable<Partition> partitions = m_partitionsResult;
      m_partitionsResult = null;
      return partitions;
    }
  }

  @Override
  public Iterable<String> makeListFilesIterator(PartitionInfo partitionInfo)
      throws Exception {
    resetState();

    // The schema travels through makeListPartitionsIterator, so there are no files for this
    // command.
    if (partitionInfo.commandId == 2) { // get schema
      return null;
    }

    byte[] cookie = partitionInfo.getCookie();
    // An empty cookie means no saved snapshot: command 0 treats that as fatal, while command 4
    // falls back to the current snapshot.
    if (cookie.length != 0) {
      try {
        m_snapshotId = JsonParser.parseString(new String(cookie)).getAsJsonObject().get("snap_id").getAsLong();
      } catch (Exception e) {
        exitOnException("parsing pipeline state(cookie) JSON", e);
      }
    }

    // Incremental pass: returns the files added after the saved snapshot and advances
    // m_snapshotId.
    if (partitionInfo.commandId == 0) {
      if (m_snapshotId == null) {
        exitOnError("Failed to load table metadata, please recreate the pipeline.");
      }

      String warehousePath = partitionInfo.getConnectionString();
      IcebergExtractorConfig config = IcebergExtractorConfig.from(warehousePath, partitionInfo.getConfig());
      // Returns before loading the catalog, so m_snapshotId keeps the cookie value and the cookie
      // does not change.
      if (config.ingestMode == IngestMode.one_time) {
        // one-time ingestion never picks up new snapshots
        return Collections.emptyList();
      }
      Catalog catalog = loadCatalog(config, partitionInfo.getCredentials());
      Table table = loadTableForCatalog(catalog, config);
      ArrayList<String> addedFiles = buildAddedSnapshots(table, config.ignoreUnsupportedModifications, config.ingestMode);
      // The catalog is closed only on this path; command 4 keeps it open because the returned
      // iterables are given the catalog.
      if (catalog instanceof Closeable) {
        ((Closeable) catalog).close();
      }
      return addedFiles;
    }
    assert partitionInfo.commandId == 4;

    // lists all files of the snapshot that should be processed
    String warehousePath = partitionInfo.getConnectionString();
    IcebergExtractorConfig config = IcebergExtractorConfig.from(warehousePath, partitionInfo.getConfig());
    Catalog catalog = loadCatalog(config, partitionInfo.getCredentials());
    Table table = loadTableForCatalog(catalog, config);
    // First full listing with no cookie: the table's current snapshot becomes the one to list and
    // the cookie value.
    if (m_snapshotId == null) {
      Snapshot snapshot = table.currentSnapshot();
      if (snapshot == null) {
        exitOnError("No snapshots in the table %s", table.name());
      }
      m_snapshotId = snapshot.snapshotId();
    }

    Iterable<String> resultFiles = null;
    try {
      resultFiles = makeListFilesIterator(catalog, table);
    } catch (Exception e) {
      exitOnException("listing data files", e);
    }
    return resultFiles;
  }

  /**
   * Decides whether a snapshot's added files should be ingested. REPLACE is always skipped.
   * DELETE, OVERWRITE outside upsert mode, and snapshots adding delete files outside upsert mode
   * are either skipped (ignoreUnsupported) or fatal. For example, in upsert mode an OVERWRITE that
   * adds delete files returns true.
   */
  private boolean needToProcessSnapshot(Table table, Snapshot snapshot, boolean ignoreUnsupported,
                                        IngestMode ingestMode) {

    String op = snapshot.operation();
    // overwrite snapshots can contain retraction of some rows, they are only handled in upsert mode
    boolean processOverwrite = (ingestMode == IngestMode.upsert);
    // A REPLACE snapshot (compaction) only rewrites data that was already loaded, so it is skipped.
    if (op.equals(DataOperations.REPLACE)) {
      return false;
    }
    boolean needToProcess = true;
    if (op.equals(DataOperations.DELETE) || (!processOverwrite && op.equals(DataOperations.OVERWRITE))) {
      if (ignoreUnsupported) {
        needToProcess = false;
      } else {
        exitOnError("Unsupported snapshot with operation %s for Table %s(snapshot=%d)", op, table.name(),
                    snapshot.snapshotId());
      }
    }

    // delete manifests are only supported in upsert mode
    Map<String, String> summary = snapshot.summary();
    // A missing summary or missing property counts as no added delete files; the value is compared
    // as the string "0".
    boolean hasNewDeletedFiles = summary != null && !(summary.getOrDefault(SnapshotSummary.ADDED_DELETE_FILES_PROP, "0")
        .equals("0"));
    if (hasNewDeletedFiles && ingestMode != IngestMode.upsert) {
      if (ignoreUnsupported) {
        needToProcess = false;
      } else {
        exitOnError(
            "Unsupported Iceberg V2 delete manifests for Table %s(snapshot=%d). " + "Please change table write " +
                "merge/update/delete properties to be %s or use Iceberg V1.", table.name(), snapshot.snapshotId(),
            RowLevelOperationMode.COPY_ON_WRITE.modeName());
      }
    }
    return needToProcess;
  }

  // collect data files added by the snapshots after the last processed one
  private ArrayList<String> buildAddedSnapshots(Table table, boolean ignoreUnsupported, IngestMode ingestMode) {
    // The first walk skips the newest snapshots that need no processing, so lastToProcessSnapshot
    // is the newest one that does, or the saved snapshot itself.
    Snapshot lastTableSnapshot = table.currentSnapshot();
    Snapshot lastToProcessSnapshot = lastTableSnapshot;
    // m_snapshotId is a Long here and is unboxed for the comparison; it is non-null on this path,
    // which is reached only from command 0.
    while (lastToProcessSnapshot != null && lastToProcessSnapshot.snapshotId() != m_snapshotId &&
        !needToProcessSnapshot(table, lastToProcessSnapshot, ignoreUnsupported, ingestMode)) {
      Long parentId = lastToProcessSnapshot.parentId();
      lastToProcessSnapshot = parentId == null ? null : table.snapshot(parentId);
    }

    Snapshot currSnapshot = lastToProcessSnapshot;
    Deque<Snapshot> addedSnapshots = new ArrayDeque<>();
    String prevProcessSnapshotOperation = null;
    // Walks parents from newest to oldest down to the saved snapshot. A change of operation, or
    // any OVERWRITE, clears the deque, so only the oldest run of same-operation snapshots
    // survives. Example: saved S0 <- A1 append <- A2 append <- O3 overwrite <- A4 append leaves
    // [A2, A1].
    while (currSnapshot != null && currSnapshot.snapshotId() != m_snapshotId) {

      if (needToProcessSnapshot(table, currSnapshot, ignoreUnsupported, ingestMode)) {
        String op = currSnapshot.operation();
        if (!op.equals(prevProcessSnapshotOperation) || op.equals(DataOperations.OVERWRITE)) {
          addedSnapshots.clear();
        }
        addedSnapshots.add(currSnapshot);
        // add puts older snapshots at the tail, so removeFirst drops the newest append and keeps
        // the 1000 oldest.
        if (op.equals(DataOperations.APPEND) && addedSnapshots.size() > APPEND_FILES_CHUNK_SIZE) {
          addedSnapshots.removeFirst();
        }
        prevProcessSnapshotOperation = currSnapshot.operation();
      }

      Long parentId = currSnapshot.parentId();
      currSnapshot = parentId == null ? null : table.snapshot(parentId);
    }

    // Null means the walk passed the root of the chain without meeting the saved snapshot id.
    if (currSnapshot == null) {
      exitOnError(
          "Cannot load data - current snapshot %d in unreachable from last %d. Probably some snapshots between them" +
              " were deleted.", m_snapshotId, lastTableSnapshot.snapshotId());
    }
    assert (m_snapshotId == currSnapshot.snapshotId());

    FileIO fileIO = table.io();
    ArrayList<String> resultFiles = new ArrayList<>();
    // The descending iterator yields the oldest snapshot first, so files are ingested in commit
    // order, for example A1 then A2.
    Iterator<Snapshot> reverseIterator = addedSnapshots.descendingIterator();
    while (reverseIterator.hasNext() && resultFiles.size() < APPEND_FILES_CHUNK_SIZE) {
      currSnapshot = reverseIterator.next();
      for (DataFile f : currSnapshot.addedDataFiles(fileIO)) {
        String filePath = f.path().toString();
        resultFiles.add(filePath);
      }
    }
    // currSnapshot is now the last snapshot whose files were taken. If it is
    // lastToProcessSnapshot, everything is done, and the state jumps to the table's current
    // snapshot, past any skipped trailing ones. Otherwise the state stops there and the next pass
    // resumes after it (A2 in the example). With nothing collected, currSnapshot is still the
    // saved snapshot.
    long currSnapshotId = currSnapshot.snapshotId();
    if (currSnapshotId == lastToProcessSnapshot.snapshotId()) {
      m_snapshotId = lastTableSnapshot.snapshotId();
    } else {
      m_snapshotId = currSnapshotId;
    }
    return resultFiles;
  }

  /**
   * A null catalog means a path-based Hadoop table loaded directly from the warehouse location.
   */
  private static Table loadTableForCatalog(Catalog catalog, IcebergExtractorConfig config) {
    Table table = null;
    try {
      if (catalog == null) {
        HadoopTables tables = new HadoopTables(new Configuration());
        table = tables.load(config.getWarehouseLocation());
      } else {
        table = catalog.loadTable(config.tableId);
      }
    } catch (Exception e) {
      exitOnException("loading table", e);
    }
    return table;
  }

  /**
   * Builds and initializes the catalog for the configured type, and returns null for HADOOP
   * without a table identifier. For non-HADOOP types this mutates config.catalogProperties: it
   * sets credentials and forces S3FileIO as the file IO.
   */
  private static Catalog loadCatalog(IcebergExtractorConfig config, String credentialsStr) {
    LOGGER.info(
        "Catalog configuration: " + "catalogType = {}, catalogName = {}, " + "tableIdentifier = {}, " +
            "additionalProperties = {}\n", config.catalogType.name(), config.catalogName, config.tableId,
        config.catalogProperties.keySet());

    Catalog catalog = null;
    try {
      Map<String, String> properties = config.catalogProperties;
      if (config.catalogType == CatalogType.HADOOP) {
        if (config.tableId == null) {
          assert config.catalogName == null;
          LOGGER.info("Fall back to local HADOOP without using catalog");
          return null;
        }
        HadoopCatalog hadoopCatalog = new HadoopCatalog();
        hadoopCatalog.setConf(new Configuration());
        catalog = hadoopCatalog;
      } else {
        IcebergExtractor.parseSetS3ExtractorCreds(config, credentialsStr);
        properties.put(CatalogProperties.FILE_IO_IMPL, S3FileIO.class.getName());
        if (config.catalogType == CatalogType.GLUE) {
          catalog = new GlueCatalog();
        } else if (config.catalogType == CatalogType.JDBC) {
          catalog = new JdbcCatalog(null, null, false);
        } else if (config.catalogType == CatalogType.SNOWFLAKE) {
          properties.put("jdbc.application", "singlestore");
          catalog = new SnowflakeCatalog();
        } else if (config.catalogType == CatalogType.HIVE) {
          HiveCatalog hiveCatalog = new HiveCatalog();

          // move Hive/metastore related properties into the Hadoop configuration
          Configuration hiveConf = new Configuration();
          // Hive, JDO, metastore and DataNucleus keys are moved into the Hadoop configuration and
          // removed through the iterator, which avoids a ConcurrentModificationException and keeps
          // them out of initialize.
          for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            if (key.startsWith("hive.") || key.startsWith("javax.") || key.startsWith("metastore.") ||
                key.startsWith("datanucleus.")) {
              hiveConf.set(key, entry.getValue());
              it.remove();
            }
          }
          // The plain password entry is removed and its value is stored under a key equal to the
          // configured metastore user name, when one is set.
          String metaPasswd = hiveConf.get("hive.metastore.client.plain.password", null);
          if (metaPasswd != null) {
            hiveConf.unset("hive.metastore.client.plain.password");
            String userName = hiveConf.get(ConfVars.METASTORE_CLIENT_PLAIN_USERNAME.getHiveName(), null);
            if (userName != null) {
              hiveConf.set(userName, metaPasswd);
            }
          }
          hiveCatalog.setConf(hiveConf);
          catalog = hiveCatalog;
        } else {
          assert config.catalogType == CatalogType.REST;
          catalog = new RESTCatalog();
        }
      }

      // initialize receives the possibly trimmed property map; catalogName may be null for some
      // configurations.
      catalog.initialize(config.catalogName, properties);
    } catch (Exception e) {
      exitOnException("initializing catalog", e);
    }
    return catalog;
  }

  /**
   * Snapshots with any delete files (a total, not just newly added) are exposed as file-scan-task
   * partitions through m_partitionsResult, and null is returned. Otherwise a plain file list of
   * the snapshot is returned.
   */
  private Iterable<String> makeListFilesIterator(Catalog catalog, Table table)
      throws Exception {

    Snapshot snapshot = table.snapshot(m_snapshotId);
    if (snapshot == null) {
      exitOnError("Snapshot %d missing in the table(%s) metadata, probably deleted", m_snapshotId, table.name());
    }

    Map<String, String> summary = snapshot.summary();
    if (GlobalConfig.s_forTestIcebergForceV2 || (summary != null && !summary.getOrDefault(
        SnapshotSummary.TOTAL_DELETE_FILES_PROP, "0").equals("0"))) {
      // snapshots with delete files are processed as file scan tasks, exposed as partitions
      m_partitionsResult = new IcebergFileScanTaskToPartitionIterable(catalog, snapshot, table);
      return null;
    }
    return new IcebergFileListIterable(catalog, snapshot, table);
  }

  /**
   * Returns {"schema":"...","name_mapping":"..."}, with each JSON document Java-escaped so it can
   * sit inside a string value; the name mapping appears only when the table property is set.
   * getSchemaMapping parses this shape.
   */
  private String getSchema(PartitionInfo ebpi)
      throws Exception {
    String warehousePath = ebpi.getConnectionString();
    IcebergExtractorConfig config = IcebergExtractorConfig.from(warehousePath, ebpi.getConfig());
    Catalog catalog = loadCatalog(config, ebpi.getCredentials());
    Table table = loadTableForCatalog(catalog, config);
    Snapshot snapshot = table.currentSnapshot();
    if (snapshot == null) {
      exitOnError("No snapshots in the table %s", table.name());
    }
    m_snapshotId = snapshot.snapshotId();

    Schema schema = table.schema();
    String nameMappingStr = table.properties().get(TableProperties.DEFAULT_NAME_MAPPING);
    if (catalog instanceof Closeable) {
      ((Closeable) catalog).close();
    }

    StringBuilder sb = new StringBuilder();
    sb.append("{\"schema\":\"").append(StringEscapeUtils.escapeJava(SchemaParser.toJson(schema))).append("\"");
    if (nameMappingStr != null) {
      sb.append(",\"").append(NAME_MAPPING).append("\":\"");
      sb.append(StringEscapeUtils.escapeJava(nameMappingStr)).append("\"");
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Reads three inputs from stdin in a fixed order: the schema JSON produced by getSchema,
   * comma-separated column paths, and raw Parquet footer bytes. It returns the comma-joined paths
   * of the table columns mapped onto the file schema.
   */
  public static byte[] getSchemaMapping()
      throws Exception {
    Schema tableSchema = null;
    String nameMappingStr = null;
    String tableSchemaMappingStr = StdHelper.readString(System.in);
    if (GlobalConfig.getDebugLogging()) {
      LOGGER.info("Table schema mapping str: {}\n", tableSchemaMappingStr);
    }
    // input: schema JSON, column paths, binary parquet footer
    JsonObject rootNode = JsonParser.parseString(tableSchemaMappingStr).getAsJsonObject();
    tableSchema = SchemaParser.fromJson(rootNode.get("schema").getAsString());
    if (rootNode.has(NAME_MAPPING)) {
      nameMappingStr = rootNode.get(NAME_MAPPING).getAsString();
    }

    String colPathsStr = StdHelper.readString(System.in);
    // Paths are split on commas, so a path that itself contains a comma would be split apart.
    String[] colPaths = colPathsStr.split(",");

    byte[] fileFooter = StdHelper.readBytes(System.in);
    InputStream fileFooterStream = new ByteArrayInputStream(fileFooter);
    MessageType fileSchema = new ParquetMetadataConverter().readParquetMetadata(fileFooterStream,
        ParquetMetadataConverter.SKIP_ROW_GROUPS).getFileMetaData().getSchema();

    // A name mapping, when present, lets the mapping assign Iceberg field ids to file columns that
    // lack them.
    fileSchema = IcebergSchemaUtil.addColumnIdsIfNeeded(fileSchema, nameMappingStr);
    String[] resPaths = IcebergSchemaUtil.getSchemaMapping(tableSchema, colPaths, fileSchema);
    if (GlobalConfig.getDebugLogging()) {
      LOGGER.info("Result paths: {}\n", String.join(",", resPaths));
    }

    String resultPathsString = String.join(",", resPaths);
    return resultPathsString.getBytes();
  }

  /**
   * --get-schema-projection is accepted but changes nothing, since schema projection is the only
   * action; --debug-logging enables verbose logs.
   */
  public static void main(String[] args) {
    boolean debugLogging = false;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--get-schema-projection")) {
        continue;
      } else if (args[i].equals("--debug-logging")) {
        debugLogging = true;
      } else {
        exitOnError("Usage: IcebergExtractor --get-schema-projection, received %s", String.join(" ", args));
      }
    }
    try {
      PrintStream realOut = System.out;
      // Logging is diverted to stderr so that only the binary result reaches the real stdout kept
      // in realOut.
      System.setOut(System.err);
      ExtractorDriver.setupLogging(debugLogging, null);
      StdHelper.outputBytes(IcebergExtractor.getSchemaMapping(), realOut);
    } catch (Exception e) {
      exitOnException("processing schema projection request", e);
    }
  }
}
