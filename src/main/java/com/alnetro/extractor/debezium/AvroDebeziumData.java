/*
 * Rewrites Kafka Connect struct schemas and values before AvroData converts them, so that every
 * field name goes through Debezium's Avro unicode namer. adjust(Schema) rebuilds a struct schema
 * recursively and caches the result, and adjust(Schema, Object) copies a Struct into that cached
 * schema. The two overrides run both steps before handing over to AvroData.
 */
package com.alnetro.extractor.debezium;

import io.confluent.connect.avro.AvroData;
import io.debezium.schema.SchemaNameAdjuster;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * AvroData whose record field names are valid Avro names: a column name that isn't one is written
 * with the unicode code point encoding ("_u" and four hex digits) that the schema's
 * fieldname_encoder property announces.
 */
public class AvroDebeziumData extends AvroData {
    /**
     * Maps each original struct schema to its rebuilt one, and each rebuilt one to itself, so a
     * schema is rebuilt once and repeated calls return the same instance. Entries are never
     * removed.
     */
    private final Map<Schema, Schema> m_adjustedSchemas = new HashMap<>();

    public AvroDebeziumData(int cacheSize) {
        super(cacheSize);
    }

    /**
     * Example: the column name "my-col" becomes "my_u002dcol", the name the MySQL tests expect in
     * the Avro schema.
     */
    public static String adjustAvroUnicodeField(String name) {
        return SchemaNameAdjuster.AVRO_UNICODE_FIELD_NAMER.adjust(name);
    }

    private Schema adjust(Schema schema) {
        // Only STRUCT schemas are rebuilt; every other type, arrays and maps included, comes back
        // unchanged.
        if (schema.type() != Schema.Type.STRUCT) {
            return schema;
        }
        Schema adjusted = m_adjustedSchemas.get(schema);
        if (adjusted == null) {
            // Name, version, doc and optionality are copied; each field keeps its order but takes
            // the encoded name and a recursively adjusted schema.
            SchemaBuilder builder = SchemaBuilder.struct().name(schema.name()).version(schema.version()).doc(schema.doc());
            if (schema.isOptional()) {
                builder.optional();
            }
            for (Field f : schema.fields()) {
                builder.field(adjustAvroUnicodeField(f.name()), adjust(f.schema()));
            }
            adjusted = builder.build();
            m_adjustedSchemas.put(schema, adjusted);
            // AvroData converts a schema again on its own, and an adjusted name must stay as it is.
            m_adjustedSchemas.put(adjusted, adjusted);
        }
        return adjusted;
    }

    private Object adjust(Schema schema, Object value) {
        if (schema.type() != Schema.Type.STRUCT || value == null) {
            return value;
        }
        Struct struct = (Struct) value;
        // Uses the cached schema, so this Struct's schema is the same object that fromConnectData
        // passes to AvroData.
        Struct adjusted = new Struct(adjust(schema));
        for (Field f : schema.fields()) {
            // Reads by the original field and writes under the encoded name, recursing into nested
            // struct values; a null nested value stays null.
            adjusted.put(adjustAvroUnicodeField(f.name()), adjust(f.schema(), struct.get(f)));
        }
        return adjusted;
    }

    @Override
    public org.apache.avro.Schema fromConnectSchema(Schema schema) {
        return super.fromConnectSchema(adjust(schema));
    }

    @Override
    public Object fromConnectData(Schema schema, Object value) {
        // Schema and value are adjusted together so that the Struct built for the value matches
        // the schema handed to AvroData.
        return super.fromConnectData(adjust(schema), adjust(schema, value));
    }
}
