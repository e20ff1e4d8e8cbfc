/*
 * Builds the extractor's settings from the pipeline connection string and the JSON config text. An
 * empty config means a HADOOP catalog whose warehouse is the connection string. Otherwise each
 * JSON key is mapped onto a field or a catalog property. After that, the table identifier is taken
 * from the connection string when the JSON has none, and a default catalog name is filled in.
 * Invalid or missing values are reported through ExtractorDriver.exitOnError.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;

class IcebergExtractorConfig {
  private final static String CATALOG_TYPE = "catalog_type";
  private final static String CATALOG_NAME = "catalog_name";
  private final static String TABLE_ID = "table_id";
  enum CatalogType {
    HADOOP,
    GLUE,
    REST,
    JDBC,
    SNOWFLAKE,
    HIVE;
  };
  CatalogType catalogType;
  String catalogName;
  TableIdentifier tableId;
  String region;
  /**
   * Set only from a JSON boolean under ignore_unsupported_modifications.
   */
  boolean ignoreUnsupportedModifications = false;

  enum IngestMode
  {
    append,
    one_time, // load all data currently in the table
    upsert
  };
  /**
   * Stays append when the config is empty or has no ingest_mode key.
   */
  IngestMode ingestMode = IngestMode.append;

  /**
   * Holds keys given as "catalog.<name>" with the prefix stripped, endpoint_url stored as
   * "s3.endpoint", and "warehouse". The warehouse comes either from an empty config or from a
   * non-empty connection string paired with a table_id.
   */
  Map<String, String> catalogProperties;

  /**
   * Returns null when no warehouse entry was stored, for example when table_id is in the JSON, the
   * connection string is empty and no catalog.warehouse key was given.
   */
  public String getWarehouseLocation() {
    return catalogProperties.get("warehouse");
  }

  IcebergExtractorConfig()
  {
    catalogType = null;
    catalogName = null;
    tableId = null;
    region = null;
    ignoreUnsupportedModifications = false;
    catalogProperties = new HashMap<>();
  }

  /**
   * The only check rejects SNOWFLAKE configs whose JSON set "catalog.jdbc.application", since that
   * key is stored here without its prefix.
   */
  private static void validateConfigParams(Map<String, String> properties, CatalogType catalogType)
  {
    if (catalogType == CatalogType.SNOWFLAKE && properties.containsKey("jdbc.application")) {
      ExtractorDriver.exitOnError("For SNOWFLAKE catalog jdbc.application is a restricted config param");
    }
  }

  // importConnection is the "CONNECTION" string passed to CREATE PIPELINE or import table connection.
  // importConfig is part of the CONFIG clause passed to the CREATE PIPELINE or import table connection.
  static IcebergExtractorConfig from(String importConnection, String importConfig)
  {
    IcebergExtractorConfig extractorConfig = new IcebergExtractorConfig();

    // Example: connection "/data/wh" with an empty config gives catalogType HADOOP and warehouse
    // "/data/wh". tableId and catalogName stay null because this path returns before the defaults
    // further down.
    if (importConfig.isEmpty()) {
      extractorConfig.catalogType = CatalogType.HADOOP;
      extractorConfig.catalogProperties.put("warehouse", importConnection);

      return extractorConfig;
    }

    JsonElement config = null;
    try {
      config = JsonParser.parseString(importConfig);
    } catch (Exception e) {
      ExtractorDriver.exitOnException("parsing config JSON", e);
    }

    Set<Map.Entry<String, JsonElement>> entrySet = config.getAsJsonObject().entrySet();
    for (Map.Entry<String, JsonElement> entry : entrySet) {
      String key = entry.getKey();
      JsonElement rawValue = entry.getValue();
      // Handled before the string conversion below because the value must be a JSON boolean; the
      // string "true" is rejected.
      if (key.equals("ignore_unsupported_modifications")) {
        if (!(rawValue.isJsonPrimitive() && rawValue.getAsJsonPrimitive().isBoolean())) {
          ExtractorDriver.exitOnError("invalid value for ignore_unsupported_modifications in config JSON");
        } else {
          extractorConfig.ignoreUnsupportedModifications = entry.getValue().getAsBoolean();
        }
        continue;
      }
      // Every other key is read as a string, so a JSON number such as 5 arrives as "5".
      String value = rawValue.getAsString();
      if (key.equals(CATALOG_TYPE)) {
        try {
          // valueOf is case-sensitive: "GLUE" is accepted and "glue" is rejected.
          extractorConfig.catalogType = CatalogType.valueOf(value);
        } catch (IllegalArgumentException e) {
          ExtractorDriver.exitOnError("unsupported catalog_type(%s) in config JSON", value);
        }
      } else if (key.equals(CATALOG_NAME)) {
        extractorConfig.catalogName = value;
      } else if (key.equals(TABLE_ID)) {
        // Dots separate the namespace from the name: "db.events" gives namespace db and table
        // events.
        extractorConfig.tableId = TableIdentifier.parse(value);
      } else if (key.equals("region")) {
        extractorConfig.region = value;
      } else if (key.startsWith("catalog.")) {
        // Example: "catalog.uri" is stored under "uri".
        extractorConfig.catalogProperties.put(key.substring("catalog.".length()), value);
      } else if (key.equals("endpoint_url")) {
        extractorConfig.catalogProperties.put("s3.endpoint", value);
      } else if (key.equals("ingest_mode")) {
        try {
          // The names must match exactly in lower case, for example "one_time".
          extractorConfig.ingestMode = IngestMode.valueOf(value);
        } catch (IllegalArgumentException e) {
          ExtractorDriver.exitOnError("unsupported ingest_mode(%s) in config JSON, expected one of {append, one_time, upsert}", value);
        }
      } else {
        assert false;
      }
    }

    // catalog_type is required whenever a JSON config is given, and the table must come from
    // either table_id or the connection string.
    if (extractorConfig.catalogType == null) {
      ExtractorDriver.exitOnError("missing %s in config JSON", CATALOG_TYPE);
    } else if (extractorConfig.tableId == null && importConnection.isEmpty()) {
      ExtractorDriver.exitOnError("missing table identifier in the connection string");
    }

    // Example: connection "db.events" and no table_id makes the connection the table identifier,
    // and no warehouse is set. When table_id is present, a non-empty connection replaces any
    // warehouse set through catalog.warehouse.
    if (extractorConfig.tableId == null) {
      extractorConfig.tableId = TableIdentifier.parse(importConnection);
    } else if (!importConnection.isEmpty()) {
      // A warehouse has been passed in along with a table identifier
      extractorConfig.catalogProperties.put("warehouse", importConnection);
    }

    if (extractorConfig.catalogName == null) {
      // Used only when the JSON gave no catalog_name.
      extractorConfig.catalogName = "ss_catalog";
    }

    // Runs after every property, including warehouse, has been stored.
    validateConfigParams(extractorConfig.catalogProperties, extractorConfig.catalogType);

    return extractorConfig;
  }
}
