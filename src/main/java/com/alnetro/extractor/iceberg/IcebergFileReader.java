/*
 * Turns a serialized file scan task into a stream of Parquet bytes. read parses the input JSON
 * (task, schema, optional name mapping, column paths) and builds the column projection. It then
 * starts a thread that opens the task's data file, applies its delete files and residual filter,
 * and rewrites the rows as Parquet into a StreamingOutputFile. That file's bytes are pushed into a
 * pipe after each record. The caller reads the returned end of the pipe, and closing it waits for
 * the writer thread to finish. createS3FileIO builds an S3 FileIO from a property map.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.FileScanTaskParser;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.data.DeleteFilter;
import org.apache.iceberg.data.GenericDeleteFilter;
import org.apache.iceberg.data.IdentityPartitionConverters;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.mapping.NameMapping;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.util.PartitionUtil;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.schema.MessageType;

public class IcebergFileReader {
    /**
     * 8 * 1024 * 1024 = 8388608 bytes per row group and 1048576 bytes per page, kept as strings
     * because they are passed as writer properties.
     */
    private static final String ROW_GROUP_SIZE_BYTES_STR = Integer.toString(8 * 1024 * 1024);
    private static final String PAGE_SIZE_BYTES_STR = Integer.toString(1 * 1024 * 1024);

    /**
     * Copies only keys beginning "s3." or "client.": for example "s3.endpoint" is kept and
     * "warehouse" is dropped. The returned FileIO is initialized and belongs to the caller.
     */
    public static S3FileIO createS3FileIO(Map<String, String> extraProperties)
    {
        S3FileIO s3FileIO = new S3FileIO();

        Map<String, String> ioProperties = new HashMap<>();
        assert extraProperties != null;
        for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
            if (entry.getKey().startsWith("s3.") || entry.getKey().startsWith("client.")) {
                ioProperties.put(entry.getKey(), entry.getValue());
            }
        }
        s3FileIO.initialize(ioProperties);

        return s3FileIO;
    }

    /**
     * Given a real residual, it wraps the records in a filter. The evaluator tests each record
     * (with case sensitivity off) after InternalRecordWrapper presents its values in Iceberg's
     * internal form. A null or alwaysTrue residual returns the records unchanged.
     */
    private static CloseableIterable<Record> applyResidual(
            CloseableIterable<Record> records, Schema recordSchema, Expression residual) {
        assert residual == null || residual == Expressions.alwaysTrue();
        if (residual != null && residual != Expressions.alwaysTrue()) {
            InternalRecordWrapper wrapper = new InternalRecordWrapper(recordSchema.asStruct());
            Evaluator filter = new Evaluator(recordSchema.asStruct(), residual, false);
            return CloseableIterable.filter(records, record -> filter.eval(wrapper.wrap(record)));
        } else {
            return records;
        }
    }

    private static CloseableIterable<Record> openFile(FileIO io, FileScanTask task, Schema fileProjection, NameMapping nameMapping) {
        // Only Parquet data files can be read; any other format exits.
        if (task.file().format() != FileFormat.PARQUET) {
            ExtractorDriver.exitOnError("Unsupported Iceberg data type %s, use PARQUET", task.file().format());
        }
        InputFile input = io.newInputFile(task.file().path().toString());

        // map of constants for identity partition columns. this map is used for resolving
        // identity-partition valued columns in the parquet reader, when the parquets do not
        // have the identity partition columns.
        Map<Integer, ?> partition = PartitionUtil.constantsMap(
                task,
                IdentityPartitionConverters::convertConstant);

        // split limits reading to the task's byte range. reuseContainers lets one Record object be
        // reused for each row, so each record must be consumed before the next is fetched. The
        // name mapping resolves columns in files that lack field IDs. The residual filter lets the
        // reader skip row groups that cannot match.
        Parquet.ReadBuilder parquet = Parquet.read(input)
                .project(fileProjection)
                .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(
                        fileProjection, fileSchema, partition))
                .split(task.start(), task.length())
                .reuseContainers()
                .withNameMapping(nameMapping)
                .caseSensitive(false)
                .filter(task.residual());

        return parquet.build();
    }

    /**
     * A pipe input whose close also joins the writer thread, so closing the reader returns only
     * after the writer has finished. writingThread must be set before close is called.
     */
    private static class JoinablePipedInputStream extends PipedInputStream {
      public Thread writingThread;

      public JoinablePipedInputStream(int size) {
        super(size);
      }

      @Override
      public void close() throws IOException {
        super.close();

        try {
          writingThread.join();
        } catch (Exception e) {
          ExtractorDriver.exitOnException("closing write thread", e);
        }
      }
    }

    // Take the json array of array json paths and
    // convert them into a list of strings a la dot notation
    private static List<String> parsePaths(JsonArray jsonPaths) {
      // Example: [["a","b"],["c"]] becomes ["a.b","c"].
      List<String> pathsList = new ArrayList<>();
      for (var path : jsonPaths) {
        StringBuilder joinedPath = new StringBuilder();
        boolean first = true;
        for (var subPath : path.getAsJsonArray()) {
          if (!first) {
            joinedPath.append('.');
          }
          first = false;
          joinedPath.append(subPath.getAsString());
        }
        pathsList.add(joinedPath.toString());
      }
      return pathsList;
    }

    // Returns a stream of parquet data for the task's records, projected on the requested columns
    public static InputStream read(String inputJsonStr, FileIO fileIO) throws IOException {
        // Expects extra_payload.task, schema_metadata.schema, an optional
        // schema_metadata.name_mapping and json_paths.
        JsonObject inputJson = JsonParser.parseString(inputJsonStr).getAsJsonObject();

        String taskString = inputJson.get("extra_payload").getAsJsonObject().get("task").getAsString();
        // The second argument makes the task's expressions case-sensitive.
        FileScanTask task = FileScanTaskParser.fromJson(taskString, true);

        JsonObject schemaJson = inputJson.get("schema_metadata").getAsJsonObject();
        // Null when the schema metadata has no name_mapping, so the reader relies on field IDs
        // alone.
        NameMapping nameMapping = schemaJson.has("name_mapping") ? NameMappingParser.fromJson(schemaJson.get("name_mapping").getAsString()) : null;
        Schema originalSchema = SchemaParser.fromJson(schemaJson.get("schema").getAsString());

        // This is the set of fully qualified columns that will need to be read from the file.
        List<String> pathsList = parsePaths(inputJson.get("json_paths").getAsJsonArray());

        // Select the set of columns from the original schema that we need to read.
        Schema projectedSchema = originalSchema.select(pathsList);
        // An empty paths list selects no columns; use the entire schema in that case.
        if (projectedSchema.columns().isEmpty()) {
          projectedSchema = originalSchema;
        }
        final Schema projection = projectedSchema;
        // With an 8192-byte buffer, the writer thread blocks once the buffer is full until the
        // caller reads.
        JoinablePipedInputStream pipeInputStream = new JoinablePipedInputStream(8192);
        PipedOutputStream pipeOutput = new PipedOutputStream(pipeInputStream);
        Thread dataWriterThread = new Thread(() -> {
            // Try-with-resources closes the passed-in FileIO when the thread ends, so read takes
            // ownership of fileIO.
            try (FileIO theFileIO = fileIO) {
                // DeleteFilter applies the task's delete files to the records of the data file
                DeleteFilter<Record> deletes = new GenericDeleteFilter(theFileIO, task, task.schema(), projection);

                // requiredSchema is the projection plus any columns needed to match rows against
                // the delete files.
                Schema readSchema = deletes.requiredSchema();

                // Resources close in reverse order: residual filter, delete filter, then the file
                // reader.
                try (CloseableIterable<Record> unfilteredRecords = openFile(theFileIO, task, readSchema, nameMapping);
                     CloseableIterable<Record> filteredRecords = deletes.filter(unfilteredRecords);
                     CloseableIterable<Record> records = applyResidual(filteredRecords, readSchema, task.residual())) {

                    // When there are no records, an empty parquet file is still written.
                    boolean isEmpty = true;
                    StreamingOutputFile pipedFile = new StreamingOutputFile();
                    // The written data is forwarded to the pipe after each record
                    try (DataWriter<Record> dataWriter =
                         Parquet.writeData(pipedFile)
                                 .schema(projection)
                                 .createWriterFunc(GenericParquetWriter::buildWriter)
                                 .withSpec(task.spec())
                                 .withPartition(task.partition())
                                 .overwrite(false)
                                 .set("write.parquet.row-group-size-bytes", ROW_GROUP_SIZE_BYTES_STR)
                                 .set("write.parquet.page-size-bytes", PAGE_SIZE_BYTES_STR)
                                 .build()) {
                        // A flush after a record sends only the bytes the Parquet writer has
                        // emitted so far; until a page or row group is written, there may be none.
                        Iterator<Record> iterator = records.iterator();
                        while (iterator.hasNext()) {
                            Record record = iterator.next();
                            dataWriter.write(record);
                            flush(pipedFile, pipeOutput);
                            isEmpty = false;
                        }
                    }
                    // Closing the DataWriter writes the remaining row data and the footer, and
                    // this flush sends them to the pipe.
                    flush(pipedFile, pipeOutput);
                    if (isEmpty) {
                        // Write out an empty parquet file to signify no results.
                        MessageType parquetSchema = ParquetSchemaUtil.convert(projection, "table");
                        ParquetFileWriter writer =
                            new ParquetFileWriter(
                                  IcebergParquetIO.file(pipedFile),
                                  parquetSchema,
                                  ParquetFileWriter.Mode.CREATE,
                                  ParquetWriter.DEFAULT_BLOCK_SIZE,
                                  ParquetWriter.MAX_PADDING_SIZE_DEFAULT,
                                  ParquetProperties.DEFAULT_COLUMN_INDEX_TRUNCATE_LENGTH,
                                  ParquetProperties.DEFAULT_STATISTICS_TRUNCATE_LENGTH,
                                  ParquetProperties.DEFAULT_PAGE_WRITE_CHECKSUM_ENABLED);
                        // start writes the file header and end writes a footer with no row groups
                        // and an empty key-value metadata map.
                        writer.start();
                        writer.end(Collections.emptyMap());
                        flush(pipedFile, pipeOutput);
                    }
                }
            } catch (OutOfMemoryError e) {
                // Out-of-memory errors get their own message before the general Throwable handler.
                String format = "Hit Out of memory error when processing FileScanTask: %s. Increase 'pipelines_iceberg_data_workers_heap_size' global or reduce parquet row group size to avoid this.";
                ExtractorDriver.exitOnError(format, e.getMessage());
            } catch (Throwable t) {
                ExtractorDriver.exitOnException("processing FileScanTask", t);
            }

            try {
                // Closing the output end gives the reader end-of-stream after its last bytes.
                pipeOutput.close();
            } catch (IOException e) {
                ExtractorDriver.exitOnException("closing PipedOutputStream", e);
            }
        });

        // Set before the thread starts and before the stream is returned, so any close by the
        // caller can join it.
        pipeInputStream.writingThread = dataWriterThread;
        dataWriterThread.start();

        return pipeInputStream;
    }

    /**
     * Writes whatever the file currently holds into the stream and then calls reset on it, so the
     * next flush forwards only what is written after this one.
     */
    public static void flush(StreamingOutputFile file, OutputStream ostream) throws Exception {
        if (file.hasContents()) {
            ostream.write(file.toByteArray());
            ostream.flush();
            file.reset();
        }
    }
}
