// Test-side stand-in for the app's own server (guest traps, coin purchases, face search) over the shared JSON data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.json.*;

/**
 * Answers the app server's endpoints over the shared JSON data: handle reads multipart or form
 * parameters, then runs answer while holding the lock on the data, so requests never change it
 * concurrently. Each call needs a token whose vk id in "tokens" matches vk_id, where "123.0"
 * counts as "123"; otherwise the reply is 403. getGuests returns the caller's trap guests as
 * "id&date" strings, setTrap stores post_id (as a number when it is all digits) and url_insta, and
 * buyCoins appends the purchase. findFace sorts the stored faces by squared RGB distance to the
 * upload's average colour and returns their ids as "[[a b]]". A Fail becomes its code with
 * {"error": message}.
 */
final class AppServer {
    /** Ends a request with an HTTP error code and {"error": message}. */
    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private static final Pattern PART_NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
    private final JSONObject data;

    AppServer(JSONObject data) { this.data = data; }

    void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) multipart(type, ex.getRequestBody().readAllBytes(), p, files);
        else p = StandIns.form(ex);
        String body;
        int code = 200;
        synchronized (data) {
            try {
                body = answer(ex.getRequestURI().getPath(), p, files).toString();
            } catch (Fail f) {
                code = f.code;
                body = new JSONObject(Map.of("error", f.getMessage())).toString();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        StandIns.reply(ex, code, body);
    }

    private JSONObject answer(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        JSONObject tokens = data.optJSONObject("tokens");
        String token = p.get("token"), vkId = p.getOrDefault("vk_id", "").trim().replaceAll("\\.0+$", ""); // "123" or "123.0"
        if (token == null || tokens == null || !tokens.has(token) || !vkId.equals(String.valueOf(tokens.optLong(token))))
            throw new Fail(403, "unknown token");
        JSONObject app = VkApi.child(data, "app"), traps = VkApi.child(app, "traps");
        switch (path) {
            case "/getGuests": {
                JSONObject trap = traps.optJSONObject(vkId), r = new JSONObject();
                JSONArray guests = trap == null ? null : trap.optJSONArray("guests"), out = new JSONArray();
                for (int i = 0; guests != null && i < guests.length(); i++)
                    out.put(guests.getJSONObject(i).optLong("id") + "&" + guests.getJSONObject(i).optLong("date"));
                if (out.length() > 0) r.put("guests", out);
                if (trap != null && !trap.optString("url_insta", "").isEmpty()) r.put("url_insta", trap.optString("url_insta"));
                return r;
            }
            case "/setTrap": {
                JSONObject trap = VkApi.child(traps, vkId);
                String postId = p.getOrDefault("post_id", "");
                Object post = postId.matches("-?\\d+") ? (Object) Long.parseLong(postId) : postId;
                trap.put("post_id", post);
                if (p.containsKey("url_insta")) trap.put("url_insta", p.get("url_insta"));
                return new JSONObject().put("result", "ok").put("post_id", post);
            }
            case "/buyCoins": {
                JSONObject purchase;
                try {
                    purchase = new JSONObject(p.get("responseData"));
                } catch (Exception e) {
                    throw new Fail(400, "bad purchase");
                }
                if (app.optJSONArray("purchases") == null) app.put("purchases", new JSONArray());
                app.optJSONArray("purchases").put(new JSONObject().put("vk_id", Long.parseLong(vkId)).put("responseData", purchase));
                return new JSONObject().put("result", "ok");
            }
            case "/findFace": {
                int[] rgb = averageColour(files.get("image"));
                List<JSONObject> faces = new ArrayList<>();
                JSONArray all = app.optJSONArray("faces");
                for (int i = 0; all != null && i < all.length(); i++) faces.add(all.getJSONObject(i));
                if (faces.isEmpty()) return new JSONObject().put("result", "no matches");
                faces.sort(Comparator.comparingDouble(f -> distance(rgb, f.optJSONArray("color"))));
                return new JSONObject().put("ids", faces.stream().map(f -> String.valueOf(f.optLong("id")))
                        .collect(Collectors.joining(" ", "[[", "]]")));
            }
            default:
                throw new Fail(404, "unknown method");
        }
    }

    private static int[] averageColour(byte[] jpeg) throws Fail {
        BufferedImage img;
        try {
            img = jpeg == null ? null : ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) throw new Fail(400, "bad image");
        long r = 0, g = 0, b = 0, n = (long) img.getWidth() * img.getHeight();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                r += (c >> 16) & 255;
                g += (c >> 8) & 255;
                b += c & 255;
            }
        return new int[] {(int) (r / n), (int) (g / n), (int) (b / n)};
    }

    private static double distance(int[] rgb, JSONArray color) {
        double d = 0;
        for (int i = 0; i < 3; i++) d += Math.pow(rgb[i] - (color == null ? 0 : color.optDouble(i, 0)), 2);
        return d;
    }

    /** Text parts into p, parts with a filename into files (bytes kept as sent). */
    private static void multipart(String type, byte[] body, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = type.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1").trim();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd), content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = PART_NAME.matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.put(name.group(1), bytes);
            else p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
