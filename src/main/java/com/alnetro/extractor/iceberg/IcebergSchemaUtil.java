/*
 * Lines up table columns with Parquet file columns by Iceberg field id. addColumnIdsIfNeeded gives
 * a file schema ids when it has none. getSchemaMapping collects every file field's id with its
 * dotted path and looks up each requested table column's id in that map, so renames are followed
 * by id rather than by name.
 */
package com.alnetro.extractor.iceberg;

import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.Schema;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.types.Types;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Matches the columns of a table's schema with those of a Parquet file through Iceberg field ids.
 */
class IcebergSchemaUtil {
  // A file written without field ids gets them from the table's name mapping or, without one,
  // by position, as Iceberg reads such files; a file with ids is returned as it is.
  static MessageType addColumnIdsIfNeeded(MessageType fileSchema, String nameMappingJson) {
    if (ParquetSchemaUtil.hasIds(fileSchema)) {
      return fileSchema;
    }
    if (nameMappingJson != null) {
      return ParquetSchemaUtil.applyNameMapping(fileSchema, NameMappingParser.fromJson(nameMappingJson));
    }
    return ParquetSchemaUtil.addFallbackIds(fileSchema);
  }

  /**
   * Records every field that carries an id, groups as well as leaves, under its dotted path.
   * Example: a group "addr" with id 3 holding "zip" with id 4 gives 3 → "addr" and 4 → "addr.zip".
   */
  private static void collectPaths(GroupType group, String prefix, Map<Integer, String> paths) {
    for (Type field : group.getFields()) {
      String path = prefix + field.getName();
      if (field.getId() != null) {
        paths.put(field.getId().intValue(), path);
      }
      if (!field.isPrimitive()) {
        collectPaths(field.asGroupType(), path + ".", paths);
      }
    }
  }

  // For each table column path (dot notation), the path of the column with the same field id in
  // the file, so a renamed column is found in older files. A column that the file doesn't have,
  // such as one added after the file was written, gives an empty path.
  static String[] getSchemaMapping(Schema tableSchema, String[] colPaths, MessageType fileSchema) {
    Map<Integer, String> filePaths = new HashMap<>();
    collectPaths(fileSchema, "", filePaths);
    String[] result = new String[colPaths.length];
    for (int i = 0; i < colPaths.length; i++) {
      Types.NestedField field = tableSchema.findField(colPaths[i]);
      // A path the table schema doesn't know also gives an empty string, and the result keeps the
      // order of colPaths. Example: a table column "name" with id 2, read from a file whose id-2
      // column is "old_name", maps to "old_name".
      result[i] = field == null ? "" : filePaths.getOrDefault(field.fieldId(), "");
    }
    return result;
  }
}
