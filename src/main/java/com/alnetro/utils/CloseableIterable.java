/*
 * An Iterable whose consumer calls close after iterating; ExtractorDriver does this after writing
 * a listing.
 */
package com.alnetro.utils;

/**
 * An Iterable holding resources that the consumer releases with close() once it is done.
 */
public interface CloseableIterable<T> extends Iterable<T> {
    void close();
}
