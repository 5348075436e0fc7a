// Test-side stand-in for the VK API: computes each method's answer from the shared JSON data (see StandIns).
package standin;

import java.util.*;
import org.json.*;

final class VkApi {
    /** A VK error answer: {"error": {"error_code", "error_msg", "request_params"}}. */
    static final class VkError extends Exception {
        final int code;
        VkError(int code, String msg) { super(msg); this.code = code; }
    }

    static final String INVALID = "One of the parameters specified was missing or invalid";
    /** Keys of a user in the data that are not VK user fields. */
    private static final Set<String> INTERNAL = Set.of("friends", "followers", "subscriptions", "bookmarks",
            "photos", "posts", "notifications", "friends_closed");

    private final JSONObject data;
    private final List<String> calls;

    VkApi(JSONObject data, List<String> calls) { this.data = data; this.calls = calls; }

    /** The JSON text answered to one request of `method` with these parameters. */
    String answer(String method, Map<String, String> p) {
        synchronized (data) {
            try {
                try {
                    return o("response", call(method, p)).toString();
                } catch (VkError e) {
                    return error(e.code, e.getMessage(), method, p);
                } catch (Exception e) { // e.g. an id that is not a number
                    return error(100, INVALID + ": " + e.getMessage(), method, p);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** As VK does, the error lists the request's parameters (the token left out) as {"key", "value"}. */
    private static String error(int code, String msg, String method, Map<String, String> p) throws JSONException {
        JSONArray params = new JSONArray().put(o("key", "method", "value", method));
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("access_token")) params.put(o("key", e.getKey(), "value", e.getValue()));
        return o("error", o("error_code", code, "error_msg", msg, "request_params", params)).toString();
    }

    private Object call(String method, Map<String, String> p) throws Exception {
        calls.add(method);
        JSONObject tokens = data.optJSONObject("tokens");
        String token = p.get("access_token");
        if (token == null || tokens == null || !tokens.has(token)) throw new VkError(5, "User authorization failed");
        long me = tokens.getLong(token);
        switch (method) {
            case "users.get": {
                JSONArray out = new JSONArray();
                for (long id : ids(str(p, "user_ids", String.valueOf(me)))) {
                    JSONObject u = user(id);
                    if (u != null) out.put(userObject(u, p.get("fields")));
                }
                if (out.length() == 0) throw new VkError(113, "Invalid user id");
                return out;
            }
            case "friends.get": {
                JSONObject u = need(num(p, "user_id", me));
                if (u.has("deactivated")) throw new VkError(15, "Access denied: user deactivated");
                if (u.optBoolean("friends_closed") && u.optLong("id") != me) throw new VkError(30, "This profile is private");
                String fields = str(p, "fields", null);
                JSONArray items = new JSONArray();
                // Every friend is returned at once: count, offset and order are not read here,
                // while VK's friends.get pages the list and can order it by them.
                for (long id : list(u, "friends")) {
                    if (fields == null) items.put(id);
                    else if (user(id) != null) items.put(userObject(user(id), fields));
                }
                return countItems(items);
            }
            case "friends.getMutual": {
                List<Long> source = list(need(num(p, "source_uid", me)), "friends");
                JSONArray out = new JSONArray();
                for (long target : ids(str(p, "target_uids", str(p, "target_uid", "")))) {
                    List<Long> theirs = user(target) == null ? List.of() : list(user(target), "friends");
                    List<Long> common = new ArrayList<>(source);
                    common.retainAll(theirs);
                    out.put(o("id", target, "common_friends", new JSONArray(common), "common_count", common.size()));
                }
                return out;
            }
            case "users.getFollowers":
                return countItems(new JSONArray(list(need(num(p, "user_id", me)), "followers")));
            case "users.getSubscriptions":
                // The groups part is always empty here, while VK's users.getSubscriptions also
                // lists the communities the user follows.
                return o("users", countItems(new JSONArray(list(need(num(p, "user_id", me)), "subscriptions"))),
                        "groups", countItems(new JSONArray()));
            case "fave.getUsers": {
                JSONArray items = new JSONArray();
                for (long id : list(need(me), "bookmarks")) if (user(id) != null) items.put(userObject(user(id), null));
                return countItems(items);
            }
            case "notifications.get": {
                List<JSONObject> all = objects(need(me).optJSONArray("notifications"));
                all.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("date")).reversed());
                JSONArray items = new JSONArray(), profiles = new JSONArray();
                Set<Long> named = new LinkedHashSet<>();
                int offset = (int) Math.max(0, num(p, "offset", 0)), count = (int) Math.min(num(p, "count", 30), 100);
                for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
                    items.put(all.get(i));
                    fromIds(all.get(i).opt("feedback"), named);
                }
                for (long id : named) if (user(id) != null) profiles.put(userObject(user(id), "photo_50,online"));
                return o("count", all.size(), "items", items, "profiles", profiles);
            }
            case "photos.getAll":
                return page(p, me, "photos", 200);
            case "wall.get":
                return page(p, me, "posts", 100);
            case "likes.getList": {
                String type = p.get("type");
                JSONObject owner = user(num(p, "owner_id", me)), item = null;
                // Only photo and post likes are looked up, and offset, count and filter are not
                // read, while VK's likes.getList also takes types such as comment or video and
                // pages its answer.
                if (owner != null && ("photo".equals(type) || "post".equals(type)))
                    item = find(owner.optJSONArray(type + "s"), num(p, "item_id", Long.MIN_VALUE));
                if (item == null) throw new VkError(100, INVALID);
                return countItems(new JSONArray(list(item, "likes")));
            }
            case "groups.join": {
                String group = String.valueOf(num(p, "group_id", Long.MIN_VALUE));
                if (group.equals(String.valueOf(Long.MIN_VALUE))) throw new VkError(100, INVALID + ": group_id is undefined");
                JSONArray members = array(child(data, "groups"), group);
                if (!longs(members).contains(me)) members.put(me);
                return 1;
            }
            case "wall.post": {
                // The post always goes on the caller's own wall, since owner_id is not read here,
                // while VK's wall.post puts it on the wall that owner_id names.
                JSONArray posts = array(need(me), "posts");
                long id = 1;
                for (JSONObject post : objects(posts)) id = Math.max(id, post.optLong("id") + 1);
                JSONObject post = o("id", id, "text", p.getOrDefault("message", ""),
                        "date", System.currentTimeMillis() / 1000, "likes", new JSONArray());
                if (p.containsKey("attachments")) post.put("attachments", p.get("attachments"));
                posts.put(post);
                return o("post_id", id);
            }
            case "wall.pin": {
                if (num(p, "owner_id", me) != me) throw new VkError(15, "Access denied");
                JSONObject post = find(need(me).optJSONArray("posts"), num(p, "post_id", Long.MIN_VALUE));
                if (post == null) throw new VkError(100, INVALID);
                for (JSONObject other : objects(need(me).optJSONArray("posts"))) other.remove("is_pinned");
                post.put("is_pinned", true);
                return 1;
            }
            case "status.set":
                need(me).put("status", p.getOrDefault("text", ""));
                return 1;
            // Nothing is recorded here, while VK's stats.trackVisitor adds the visit to the app's
            // statistics; both answer 1.
            case "stats.trackVisitor":
                return 1;
            case "execute":
                return VkScript.toJson(VkScript.run(p.getOrDefault("code", ""), (m, q) -> {
                    q.put("access_token", token);
                    return call(m, q);
                }));
            default:
                throw new VkError(3, "Unknown method passed");
        }
    }

    /** A page of the owner's photos or posts, newest (highest id) first, the pinned post before all. */
    private JSONObject page(Map<String, String> p, long me, String key, int max) throws Exception {
        long owner = num(p, "owner_id", me);
        List<JSONObject> all = objects(need(owner).optJSONArray(key));
        all.sort(Comparator.comparing((JSONObject x) -> !x.optBoolean("is_pinned")).thenComparing(x -> -x.optLong("id")));
        int offset = (int) Math.max(0, num(p, "offset", 0)), count = (int) Math.min(num(p, "count", 20), max);
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
            JSONObject x = all.get(i), item = o("id", x.optLong("id"), "owner_id", owner);
            if (key.equals("posts")) {
                item.put("date", x.optLong("date")).put("text", x.optString("text"));
                if (x.optBoolean("is_pinned")) item.put("is_pinned", 1);
            }
            // Likes carry only count here, while VK's likes object also has fields such as
            // user_likes and can_like.
            items.put(item.put("likes", o("count", list(x, "likes").size())));
        }
        return o("count", all.size(), "items", items);
    }

    /** {"id","first_name","last_name"} plus the asked fields the user has; a deactivated user only gets "deactivated". */
    private static JSONObject userObject(JSONObject u, String fields) throws JSONException {
        JSONObject r = o("id", u.optLong("id"), "first_name", u.optString("first_name"), "last_name", u.optString("last_name"));
        if (u.has("deactivated")) return r.put("deactivated", u.opt("deactivated"));
        if (fields != null)
            for (String f : fields.split(",")) if (!INTERNAL.contains(f.trim()) && u.has(f.trim())) r.put(f.trim(), u.opt(f.trim()));
        return r;
    }

    /** Collects every "from_id" found anywhere inside a notification's feedback. */
    private static void fromIds(Object x, Set<Long> out) {
        if (x instanceof JSONObject o) {
            if (o.has("from_id")) out.add(o.optLong("from_id"));
            for (var keys = o.keys(); keys.hasNext(); ) fromIds(o.opt(keys.next()), out);
        } else if (x instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) fromIds(a.opt(i), out);
        }
    }

    private JSONObject user(long id) { return find(data.optJSONArray("users"), id); }

    private JSONObject need(long id) throws VkError {
        JSONObject u = user(id);
        if (u == null) throw new VkError(113, "Invalid user id");
        return u;
    }

    private static JSONObject find(JSONArray items, long id) {
        for (JSONObject x : objects(items)) if (x.optLong("id") == id) return x;
        return null;
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<Long> longs(JSONArray a) {
        List<Long> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(id(String.valueOf(a.opt(i))));
        return out;
    }

    private static List<Long> list(JSONObject o, String key) { return longs(o.optJSONArray(key)); }

    static JSONObject child(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONObject(key) == null) parent.put(key, new JSONObject());
        return parent.optJSONObject(key);
    }

    private static JSONArray array(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONArray(key) == null) parent.put(key, new JSONArray());
        return parent.optJSONArray(key);
    }

    private static JSONObject countItems(JSONArray items) throws JSONException { return o("count", items.length(), "items", items); }

    static JSONObject o(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** An id as sent: "123" or "123.0". */
    static long id(String s) { return (long) Double.parseDouble(s.trim()); }

    /** Comma-separated ids (empty parts and brackets ignored). */
    private static List<Long> ids(String s) {
        List<Long> out = new ArrayList<>();
        for (String part : s.split("[,\\s\\[\\]]+")) if (!part.isEmpty()) out.add(id(part));
        return out;
    }

    private static String str(Map<String, String> p, String key, String fallback) {
        String v = p.get(key);
        return v == null || v.isBlank() ? fallback : v;
    }

    private static long num(Map<String, String> p, String key, long fallback) {
        String v = str(p, key, null);
        return v == null ? fallback : id(v);
    }
}
