package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside AI advice server. It answers from the request alone: in a discard
 * phase it names a tile of the sent hand, with ukeire rows ranking the hand's tiles (the fewer
 * equal or neighbouring tiles a tile has, the higher its metric); in the reaction phase it answers
 * pon when the hand holds two of the offered tile, else "No reaction". A request without the key
 * it was started with is refused with 401.
 */
public final class AdvisorStub {
    public static final String PATH = "/api/bot/full_effeciency";

    private final HttpServer server;
    private final String apiKey;

    private AdvisorStub(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static AdvisorStub start(int port, String apiKey) throws IOException {
        return new AdvisorStub(port, apiKey);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = new JSONObject().put("error", "invalid api key").toString();
            } else {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = advise(req).toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":\"bad request\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static JSONObject advise(JSONObject req) throws JSONException {
        List<String> hand = new ArrayList<>();
        JSONArray arr = req.getJSONArray("hand");
        for (int i = 0; i < arr.length(); i++) hand.add(arr.getString(i));
        if ("reaction".equals(req.optString("phase"))) {
            String tile = req.optString("react_tile", "");
            long same = hand.stream().filter(tile::equals).count();
            return same >= 2
                    ? new JSONObject().put("type", "pon").put("pai", tile).put("consumed", new JSONArray().put(tile).put(tile))
                    : new JSONObject().put("error", "No reaction");
        }
        JSONArray rows = new JSONArray();
        String best = null;
        int bestLinks = Integer.MAX_VALUE;
        for (String tile : hand.stream().distinct().sorted().toArray(String[]::new)) {
            int links = -1; // the tile itself is not its own neighbour
            for (String other : hand) if (related(tile, other)) links++;
            rows.put(new JSONObject().put("action_name", tile).put("metric", -links));
            if (links < bestLinks) {
                bestLinks = links;
                best = tile;
            }
        }
        return new JSONObject().put("type", "dahai").put("pai", best)
                .put("info", new JSONObject().put("ukeire", new JSONObject().put("rows", rows)));
    }

    /** Equal, or a suited tile one apart in the same suit (m, p, s). */
    private static boolean related(String a, String b) {
        if (a.equals(b)) return true;
        return a.length() == 2 && b.length() == 2 && a.charAt(1) == b.charAt(1)
                && "mps".indexOf(a.charAt(1)) >= 0 && Math.abs(a.charAt(0) - b.charAt(0)) == 1;
    }
}
