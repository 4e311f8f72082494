/*
 * Wraps one JSON state read: parse fills keys missing from a partial read out of the previous
 * snapshot, then the constructor derives status, seq, a fingerprint and an action key. The
 * fingerprint is the whole content except seq, so two reads with equal content compare equal as
 * strings, and actionKey joins status with the pouch and action fields. The helpers return empty
 * objects or arrays for absent keys, and category index 1 presents bows and arrows as one list.
 */
package com.torvovik.totk.companion;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One parsed companion state read. */
public final class Snapshot {
    public final JSONObject root, player;
    public final String status;
    public final long seq;
    public final String fingerprint, actionKey;

    private Snapshot(JSONObject root) {
        this.root = root;
        player = object(root, "player");
        // An empty object, as from waiting or a null input, reads as status starting with seq 0.
        status = root.optString("status", "starting");
        seq = root.optLong("seq", 0);
        // seq changes on every read, so it is left out of the fingerprint.
        JSONObject contentOnly = new JSONObject();
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("seq")) put(contentOnly, key, root.opt(key));
        }
        fingerprint = contentOnly.toString();
        // Absent fields appear as the string null in the key.
        actionKey = status + "#" + root.opt("pouchGen") + "#" + root.opt("partition")
                + "#" + root.opt("actionState") + "#" + root.opt("pouch");
    }

    public static Snapshot parse(String json, Snapshot previous, boolean full) throws JSONException {
        // A null input is parsed as an empty object.
        JSONObject root = new JSONObject(json == null ? "{}" : json);
        // A missing schema counts as 1; any other value marks the read unsupported and skips
        // merging.
        if (root.optInt("schema", 1) != 1) put(root, "status", "unsupported");
        else if (!full && previous != null && "ready".equals(previous.status)
                && "ready".equals(root.optString("status"))) {
            // Merging happens only for a partial read when both this and the previous read are
            // ready; each listed key the new read omits is copied from the previous root.
            String[] deltas = {"pouch", "partition", "pouchGen", "actionState", "slots",
                    "abilities", "sages", "map"};
            for (String key : deltas) {
                if (!root.has(key) && previous.root.has(key)) put(root, key, previous.root.opt(key));
            }
        }
        return new Snapshot(root);
    }

    static void put(JSONObject object, String key, Object value) {
        // A value JSONObject refuses is skipped, leaving the key unset.
        try { object.put(key, value); } catch (JSONException ignored) {}
    }

    public static JSONObject object(JSONObject r, String k) {
        JSONObject v = r.optJSONObject(k);
        return v == null ? new JSONObject() : v;
    }

    public static JSONArray array(JSONObject r, String k) {
        JSONArray v = r.optJSONArray(k);
        return v == null ? new JSONArray() : v;
    }

    /** Returns an empty waiting state. */
    public static Snapshot waiting() {
        return new Snapshot(new JSONObject());
    }

    public double coordinate(int i) {
        JSONArray pos = player.optJSONArray("pos");
        // NaN when there is no pos array or index i is absent or not numeric.
        return pos == null ? Double.NaN : pos.optDouble(i, Double.NaN);
    }

    public static final String[] CATEGORIES =
            {"weapons", "bows", "shields", "armor", "materials", "food", "zonai", "keyItems"};

    /** Action category for bows, arrows, and ordinary items. */
    public String itemCategory(int category, int slot) {
        // For category 1, slots below the bow count are bows and later ones arrows, matching the
        // order items builds; with 2 bows, slot 3 is an arrow.
        if (category != 1) return CATEGORIES[category];
        int bows = array(object(root, "pouch"), "bows").length();
        return slot < bows ? "bows" : "arrows";
    }

    /** Item list displayed by a category; bows and arrows share one tab. */
    public JSONArray items(int category) {
        // Other categories return the pouch array itself, not a copy.
        JSONArray source = array(object(root, "pouch"), CATEGORIES[category]);
        if (category != 1) return source;
        JSONArray combined = new JSONArray();
        for (int i = 0; i < source.length(); i++) combined.put(source.opt(i));
        JSONArray arrows = array(object(root, "pouch"), "arrows");
        for (int i = 0; i < arrows.length(); i++) combined.put(arrows.opt(i));
        return combined;
    }
}
