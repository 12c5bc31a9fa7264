/*
 * Predicate that tests JSONObject entries against one fixed key, with kind choosing how each entry
 * is compared.
 */
package tech.bellevo.syncwave;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class JsonRoomFilter implements Predicate {
    public final int kind;
    public final String key;

    public JsonRoomFilter(String key, int kind) { this.kind = kind; this.key = key; }

    @Override
    public final boolean test(Object rr) {
        switch (kind) {
            // optString does not throw when "id" is missing, so entries with no id are compared
            // instead of failing the test.
            case 0: return key.equals(((JSONObject) rr).optString("id"));
            case 1: return RemoteActivity.matchesDevice(key, (JSONObject) rr);
            default: return RemoteActivity.matchesRecentKey(key, (JSONObject) rr);
        }
    }
}
