/*
 * Kafka Connect offset store that keeps source offsets in an in-memory map of raw key and value
 * byte buffers, and can write the map to a stream, or read it back, in Avro binary form. configure
 * restores the map from DebeziumExtractor.initialRestartLSNStream when it is set. get and set read
 * and write the map under its lock. serialize copies the entries into a helper object whose Avro
 * schema is derived from that class by reflection, and deserialize reverses this. The static
 * instance lets other code serialize the store or inspect it through getData.
 */
package com.alnetro.extractor.debezium;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.storage.OffsetBackingStore;
import org.apache.kafka.connect.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableMemoryOffsetBackingStore implements OffsetBackingStore {

    private static final Logger log = LoggerFactory.getLogger(SerializableMemoryOffsetBackingStore.class);

    /**
     * get, set, serialize and getData synchronize on this map.
     */
    protected Map<ByteBuffer, ByteBuffer> data = new HashMap<>();

    /**
     * Set by the constructor.
     */
    public static SerializableMemoryOffsetBackingStore instance = null;

    public SerializableMemoryOffsetBackingStore() {
        // Checked only when assertions are enabled.
        assert instance == null;
        instance = this;
    }

    @Override
    public void configure(WorkerConfig config) {
        // A null stream means there are no saved offsets, and the map stays empty.
        InputStream in = DebeziumExtractor.initialRestartLSNStream;
        try {
            if (in == null) {
                return;
            }
            deserialize(in);
        } catch (IOException ex) {
            throw new ConnectException(ex);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public Future<Map<ByteBuffer, ByteBuffer>> get(final Collection<ByteBuffer> keys) {
        // Keys that are not stored still appear in the result, mapped to null; for example, asking
        // for {a, b} with only a stored gives {a: value, b: null}.
        Map<ByteBuffer, ByteBuffer> result = new HashMap<>();
        synchronized (data) {
            for (ByteBuffer key : keys) {
                result.put(key, data.get(key));
            }
        }
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public Future<Void> set(final Map<ByteBuffer, ByteBuffer> values,
        final Callback<Void> callback) {
        synchronized (data) {
            for (Map.Entry<ByteBuffer, ByteBuffer> entry : values.entrySet()) {
                // ByteBuffer equality compares remaining content, so different buffers with equal
                // bytes are the same key, and a later put overwrites the earlier value.
                data.put(entry.getKey(), entry.getValue());
            }
        }

        // The callback runs on the caller's thread, with no error and no result, before set
        // returns.
        if (callback != null) {
            callback.onCompletion(null, null);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Set<Map<String, Object>> connectorPartitions(String connectorName) {
        return null;
    }

    /**
     * The shape of this class defines the Avro format: an array of records with two bytes fields.
     * Its public fields are read and written by reflection.
     */
    static private class SerializationHelper {
        static public class Record {
            public ByteBuffer k;
            public ByteBuffer v;
        }
        public ArrayList<Record> data;

        SerializationHelper() {
            data = new ArrayList<>();
        }
    }

    // Functional interface that processes the current offset data
    public interface DataAccessor {
        /**
         * getData calls this while holding the map's lock.
         */
        List<String> process(Map<ByteBuffer, ByteBuffer> data);
    }

    /**
     * Computed once from SerializationHelper; changing its fields changes the format, and streams
     * written before the change no longer decode.
     */
    static final Schema avroSchema = ReflectData.get().getSchema(SerializationHelper.class);
    final DatumWriter<SerializationHelper> writer = new ReflectDatumWriter<>(avroSchema);
    final DatumReader<SerializationHelper> reader = new ReflectDatumReader<>(avroSchema);

    public void serialize(OutputStream out) throws IOException {
        // The direct encoder is unbuffered, so bytes reach out without a flush.
        BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);

        SerializationHelper tmp = new SerializationHelper();
        // Entries are copied under the lock and encoded after it is released; the helper records
        // share the same ByteBuffer objects.
        synchronized (data) {
            for (Map.Entry<ByteBuffer, ByteBuffer> e: data.entrySet()) {
                SerializationHelper.Record r = new SerializationHelper.Record();
                r.k = e.getKey();
                r.v = e.getValue();
                tmp.data.add(r);
            }
        }
        writer.write(tmp, encoder);
    }

    public void deserialize(InputStream in) throws IOException {
        // The direct decoder does not read ahead, so bytes after the Avro data stay in the stream.
        BinaryDecoder decoder = DecoderFactory.get().directBinaryDecoder(in, null);
        SerializationHelper tmp = reader.read(null, decoder);
        // Replaces the current contents rather than merging with them.
        data.clear();
        for (SerializationHelper.Record r: tmp.data) {
            data.put(r.k, r.v);
        }
    }

    // Returns the result of processing the offset data
    public List<String> getData(DataAccessor accessor) {
        synchronized (data) {
            // The accessor sees the live map, not a copy, and only while the lock is held.
            return accessor.process(data);
        }
    }

    // Round-trips the data through serialize/deserialize and checks that it's unchanged.
    // It's O(n) (roughly) for both serialization and deserialisation, so don't over-use it.
    public void test() {
        // Shallow copy of the map, kept for the final comparison.
        Map<ByteBuffer, ByteBuffer> oldData = new HashMap<>(data);
        try {
            PipedOutputStream out = new PipedOutputStream();
            // The 1 MiB pipe buffer holds the serialized bytes until deserialize reads them.
            PipedInputStream in = new PipedInputStream(out, 1024 * 1024);
            serialize(out);
            deserialize(in);
        } catch (Exception e) {
            // Any exception becomes an assertion failure, which is checked only with assertions
            // enabled.
            assert(false);
        }

        // Compares keys and values by buffer content.
        assert(oldData.equals(data));
    }
}
