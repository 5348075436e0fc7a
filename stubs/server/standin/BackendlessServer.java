// Test-side stand-in for Backendless: the persistence service's find over the "backendless" tables of the
// shared JSON data, in the SDK's own AMF (weborb's reader and writer from the backendless jar).
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.*;
import org.json.*;
import weborb.message.*;
import weborb.reader.MessageDataReader;
import weborb.types.IAdaptingType;
import weborb.types.TypedObject;
import weborb.util.io.ISerializer;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.ReqMessage;

final class BackendlessServer {
    private final JSONObject data;

    BackendlessServer(JSONObject data) { this.data = data; }

    /** One remoting request: find(appId, version, table, query) gets the page of rows that match the
     *  query's where clause ("column = value"); a table that isn't there gives an empty page. */
    void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            Message request = new MessageDataReader().readMessage(ex.getRequestBody());
            ReqMessage call = (ReqMessage) ((IAdaptingType) ((Object[]) request.getRequestBodyData())[0]).defaultAdapt();
            Object[] args = (Object[]) ((Object[]) call.body.body)[0];
            // Only find is answered here; any other operation the Backendless persistence service
            // offers fails with an IOException.
            if (!"find".equals(call.operation)) throw new IllegalArgumentException("unknown operation " + call.operation);
            String table = (String) ((IAdaptingType) args[2]).defaultAdapt();
            Map<?, ?> query = (Map<?, ?>) ((IAdaptingType) args[3]).adapt(HashMap.class);
            List<HashMap<String, Object>> page = find(table, (String) query.get("whereClause"));
            HashMap<String, Object> collection = new HashMap<>();
            collection.put("data", page);
            collection.put("totalObjects", page.size());
            Message response = new Message(3f, new Header[0], new Body[] {new Body("null", "null", -1, null)});
            response.setRequestBodyData(new Object[] {new AckMessage(call.messageId, call.clientId,
                    new TypedObject("com.backendless.services.persistence.BackendlessCollection", collection), new Hashtable<>())});
            reply = Serializer.toBytes(response, ISerializer.AMF3);
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-amf");
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.getResponseBody().close();
    }

    private List<HashMap<String, Object>> find(String table, String where) throws JSONException {
        String[] clause = where == null ? new String[0] : where.split("=", 2);
        List<HashMap<String, Object>> page = new ArrayList<>();
        synchronized (data) {
            JSONObject tables = data.optJSONObject("backendless");
            JSONArray rows = tables == null ? null : tables.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Only a single "column = value" condition is understood, compared as text with
                // surrounding single quotes removed, where Backendless accepts full SQL-style
                // where clauses. Any page size or offset in the query is ignored, so every
                // matching row comes back in one page, where Backendless applies paging.
                if (clause.length == 2 && !row.optString(clause[0].trim()).equals(clause[1].trim().replaceAll("^'(.*)'$", "$1"))) continue;
                HashMap<String, Object> columns = new HashMap<>();
                for (Iterator<String> k = row.keys(); k.hasNext(); ) {
                    String key = k.next();
                    columns.put(key, row.get(key));
                }
                page.add(columns);
            }
        }
        return page;
    }
}
