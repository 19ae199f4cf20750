/*
 * Parses JSON text into objects and lists through fastjson.
 */
package com.bravolor.sdk.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * JSON text to beans; text that does not parse gives an IOException.
 */
public class JsonUtil {

    public static <T> T getBean(Class<T> clazz, String json) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            // Wraps fastjson's runtime parse errors so callers deal with a single checked
            // exception.
            throw new IOException(e);
        }
    }

    public static <T> ArrayList<T> getList(Class<T[]> clazz, String json) throws IOException {
        T[] array = getBean(clazz, json);
        // A null parse result gives an empty list. The array is copied into an ArrayList so
        // callers can add to it.
        return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
    }
}
