/*
 * Stand-in for Confluent's AvroData, which no registry here serves. It keeps the import of the
 * project's code and hands all of the work on to Apicurio's AvroData, a served package with the
 * same members (the constructor with a cache size, nonOptional, fromConnectSchema and
 * fromConnectData).
 */
package io.confluent.connect.avro;

public class AvroData extends io.apicurio.registry.utils.converter.avro.AvroData {
    public AvroData(int cacheSize) {
        super(cacheSize);
    }
}
