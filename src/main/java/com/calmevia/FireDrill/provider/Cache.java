/*
 * Contract for keyed byte-array storage whose lookups and writes also carry a generation number.
 */
package com.calmevia.FireDrill.provider;

public interface Cache {
    boolean isDataAvailable(String key, long generation);

    byte[] get(String key, long generation);

    void put(String key, long generation, byte[] data);

    void delete(String key);

    void deleteAll();
}
