package com.talbera.basic.data.http.helper;

import java.util.ArrayDeque;
import java.util.TreeMap;

/**
 * Reuses the sorted maps the interceptors build each request's parameters in.
 */
public class TreeMapPool {
    private static final TreeMapPool INSTANCE = new TreeMapPool();

    private final ArrayDeque<TreeMap<String, String>> pool = new ArrayDeque<>();

    public static TreeMapPool instance() {
        return INSTANCE;
    }

    /**
     * An empty map, from the pool when it has one.
     */
    public synchronized TreeMap<String, String> retrieveTreeMap() {
        TreeMap<String, String> map = pool.poll();
        return map == null ? new TreeMap<>() : map;
    }

    /**
     * Empties the map and returns it to the pool.
     */
    public synchronized void revertTreeMap(TreeMap<String, String> map) {
        map.clear();
        pool.push(map);
    }
}
