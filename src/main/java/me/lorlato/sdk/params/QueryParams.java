/*
 * Holds query parameters as a sorted map from key to a sorted, duplicate-free set of values,
 * exposed through the raw Map interface. Values enter through add or addValue, optionally passed
 * through ParamEncoder, or in bulk through loadEntries, which can encode them on the way in.
 * buildQuery encodes its key before lookup, so it finds entries stored with encoding on, while
 * toQuotedPair looks the key up as given.
 */
package me.lorlato.sdk.params;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import me.lorlato.sdk.util.ParamEncoder;

public final class QueryParams implements Serializable, Map {

    /**
     * TreeMap and TreeSet keep keys and values in natural order, which fixes the order that
     * buildQuery emits.
     */
    private TreeMap<String, SortedSet<String>> entries;

    public QueryParams() {
        entries = new TreeMap<String, SortedSet<String>>();
    }

    @Override
    public final Object get(Object key) {
        return getValues(key);
    }

    @Override
    public final Object put(Object key, Object value) {
        // The key must be a String and the value a SortedSet, or the cast throws
        // ClassCastException.
        return entries.put((String) key, (SortedSet<String>) value);
    }

    public final String add(String key, String value) {
        return addValue(key, value, false);
    }

    /**
     * With encode on, the set is looked up and stored under the encoded key.
     */
    public final String addValue(String key, String value, boolean encode) {
        String storedKey = encode ? ParamEncoder.encode(key) : key;
        SortedSet<String> values = getValues(storedKey);
        // A null value still creates an empty set for the key; a repeated value is kept only once.
        if (values == null) {
            values = new TreeSet<String>();
            entries.put(storedKey, values);
        }
        if (value != null) {
            if (encode) {
                value = ParamEncoder.encode(value);
            }
            values.add(value);
        }
        return value;
    }

    @Override
    public final void putAll(Map m) {
        entries.putAll(m);
    }

    @SuppressWarnings("unchecked")
    public final void loadEntries(Map<? extends String, ? extends SortedSet<String>> map,
                                  boolean isUnEncoded) {
        if (isUnEncoded) {
            for (String key : map.keySet()) {
                SortedSet<String> values = map.get(key);
                // Removing the raw key drops its unencoded set; the values then merge into any set
                // already held under the encoded key.
                remove(key);
                for (String v : values) {
                    addValue(key, v, true);
                }
            }
        } else {
            entries.putAll(map);
        }
    }

    @Override
    public final SortedSet<String> remove(Object key) {
        return entries.remove(key);
    }

    private SortedSet<String> getValues(Object key) {
        return entries.get(key);
    }

    @Override
    public final boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        for (SortedSet<String> values : entries.values()) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int size() {
        // Counts individual values across all keys, so k with {1,2} and j with {3} gives 3.
        int size = 0;
        for (String key : entries.keySet()) {
            size += entries.get(key).size();
        }
        return size;
    }

    @Override
    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public final void clear() {
        entries.clear();
    }

    @Override
    public final Set<String> keySet() {
        return entries.keySet();
    }

    @Override
    public final Collection<SortedSet<String>> values() {
        return entries.values();
    }

    @Override
    public final Set<Map.Entry<String, SortedSet<String>>> entrySet() {
        return entries.entrySet();
    }

    public final String buildQuery(Object key) {
        StringBuilder result = new StringBuilder();
        String encodedKey = ParamEncoder.encode((String) key);
        Set<String> values = entries.get(encodedKey);
        // A missing key yields k=; an existing but empty set yields an empty string because the
        // loop never runs.
        if (values == null) {
            return encodedKey + "=";
        } else {
            Iterator<String> iterator = values.iterator();
            while(iterator.hasNext()) {
                // Values are emitted as stored and are not encoded here; {1,2} under k gives
                // k=1&k=2.
                result.append(encodedKey + "=" + iterator.next());
                if (iterator.hasNext()) {
                    result.append("&");
                }
            }
            return result.toString();
        }
    }

    public final String toQuotedPair(String key) {
        SortedSet<String> set = this.entries.get(key);
        // Takes the smallest value in sort order, so {b,a} under k gives k="a".
        String value = (set != null && !set.isEmpty()) ? set.first() : null;
        return value == null ? null : key + "=\"" + value + "\"";
    }

}
