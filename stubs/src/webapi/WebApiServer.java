// Stand-in for the game's HTTP web API (leaderboards under /leaders/, tournaments under /tournaments/,
// pictures under /media/): a JDK HttpServer on 127.0.0.1 that keeps everything in memory. start() points
// the system properties ratings.root_url and tournaments.root_url at it.
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an in-memory web API on a random loopback port, sending every request through one
 * path-matching handler that reads and updates static maps: leaderboard cards by board id and
 * google_api, one map of entries per tournament, gamer names, and uploaded pictures. start() must
 * run before any request, since it creates the server, calls reset() and publishes the root URLs.
 * Every state change and every request holds the class lock, so tests can call reset() or
 * endTournament() between requests without racing the handler. Rankings are never stored: each
 * read copies the cards, sorts them by score and numbers their places.
 */
public class WebApiServer {
    /**
     * Starting score of a gamer's first entry in a tournament.
     */
    static final int DEFAULT_SCORE = 1000;
    /**
     * Length of a tournament in seconds, seven days; the reward answer's end_in counts down from
     * it since tournamentStart.
     */
    static final long TOURNAMENT_SECONDS = 7 * 24 * 3600;

    /** Every request handled, as "METHOD path". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When not 0, every request is answered with this status and no body. */
    public static volatile int failWith = 0;

    /**
     * Stays null until the first start(), which is what makes later calls only republish the
     * properties.
     */
    private static HttpServer server;
    /**
     * Leaderboard id, then google_api, then that player's card.
     */
    private static final Map<Integer, Map<String, JSONObject>> leaders = new HashMap<>();
    private static final Map<String, String> gamers = new HashMap<>();
    /**
     * The map at index i holds tournament id i + 1, and the last one is the current tournament;
     * reset() leaves exactly one.
     */
    private static final List<Map<String, JSONObject>> tournaments = new ArrayList<>();
    private static final Map<String, byte[]> media = new HashMap<>();
    private static long tournamentStart;

    /** Starts the server once and points the clients' system properties at it; returns its root URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is why the URL is read back from
            // getAddress().
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", WebApiServer::handle);
            server.start();
            reset();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The ratings root ends with a slash and the tournaments root does not, so each client can
        // append its paths its own way.
        System.setProperty("ratings.root_url", url + "/");
        System.setProperty("tournaments.root_url", url);
        return url;
    }

    public static synchronized void reset() {
        requests.clear();
        failWith = 0;
        leaders.clear();
        gamers.clear();
        tournaments.clear();
        media.clear();
        // Starting tournament 1 here means tournaments is never empty, which entry() and the
        // current-tournament paths rely on.
        endTournament();
    }

    /** Ends the current tournament (it becomes the previous one) and begins the next. */
    public static synchronized void endTournament() {
        tournaments.add(new HashMap<String, JSONObject>());
        tournamentStart = System.currentTimeMillis();
    }

    /**
     * Chooses a status and an optional answer (a JSON value or raw bytes), then writes the
     * response once at the end; a null answer sends no body.
     */
    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        Object answer = null;
        Matcher m;
        try {
            // Checked first, so a forced failure skips every path and all body parsing.
            if (failWith != 0) {
                status = failWith;
            } else if ((m = match("/leaders/score/extended/leaderboard=(\\d+)/user=([^/]+)/", path)) != null) {
                JSONObject card = ranked(board(m.group(1)).values(), m.group(2));
                status = card == null ? 404 : 200;
                answer = card;
            } else if ((m = match("/leaders/partial/leaderboard=(\\d+)/(\\d+)/", path)) != null) {
                // Returns the top N cards of the board, with N taken from the path; for example
                // leaderboard=3/5/ gives places 1 to 5.
                answer = page(ranked(board(m.group(1)).values()), 0, Integer.parseInt(m.group(2)));
            } else if (path.equals("/leaders/score/extended/set/")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject card = new JSONObject();
                // A missing key throws and becomes a 400 response, so no partial card is stored.
                for (String key : new String[] {"google_api", "name", "score", "win", "loss"}) {
                    card.put(key, in.get(key));
                }
                // Posting the same google_api again replaces that player's card.
                board(in.getString("leaderboard")).put(in.getString("google_api"), card);
                status = 201;
            } else if ((m = match("/leaders/image/set/leaderboard=\\d+/user=([^/]+)/", path)) != null) {
                // Stored under the same key that ranked() looks up for leaderboard cards, so the
                // card's image field picks it up.
                media.put("mini/u_" + m.group(1) + ".png", part(ex, body));
                status = 201;
            } else if (path.equals("/tournaments/gamer/update/")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String uuid = in.getString("uuid");
                gamers.put(uuid, in.getString("name"));
                // Creates the gamer's entry in the current tournament at the default score, so the
                // gamer is ranked before any score is posted.
                entry(uuid);
                if (in.has("image")) {
                    // The MIME decoder accepts base64 that contains line breaks; this path answers
                    // 200 with no body.
                    media.put("tournaments/" + uuid + ".png", Base64.getMimeDecoder().decode(in.getString("image")));
                }
            } else if ((m = match("/tournaments/gamer/picture/([^/]+)/", path)) != null) {
                media.put("tournaments/" + m.group(1) + ".png", part(ex, body));
                status = 201;
            } else if (path.equals("/tournaments/gamer/reward/")) {
                String uuid = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("uuid");
                // The previous tournament's id equals size - 1. For example, after one
                // endTournament() the size is 2, so tournament 1 is the previous one; with a size
                // of 1 there is none, and the reward is 0.
                int previous = tournaments.size() - 1;
                JSONObject card = previous > 0 ? ranked(tournament(previous), uuid) : null;
                // The reward is the gamer's place in the previous tournament. end_in is the number
                // of seconds left in the current one and goes below zero once the week has passed.
                answer = new JSONObject().put("reward", card == null ? 0 : card.getInt("place"))
                        .put("tournament_id", card == null ? 0 : previous)
                        .put("end_in", TOURNAMENT_SECONDS - (System.currentTimeMillis() - tournamentStart) / 1000);
            } else if (path.equals("/tournaments/score/set/")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject entry = entry(in.getString("uuid"));
                // The score is replaced, while wins and losses add up: a stored win of 2 plus a
                // posted win of 1 gives 3.
                entry.put("score", in.getInt("score"));
                entry.put("win", entry.getInt("win") + in.getInt("win"));
                entry.put("loss", entry.getInt("loss") + in.getInt("loss"));
            } else if ((m = match("/tournaments/current/item/([^/]+)/", path)) != null) {
                // tournaments.size() is the current tournament's id.
                JSONObject card = ranked(tournament(tournaments.size()), m.group(1));
                status = card == null ? 404 : 200;
                answer = card;
            } else if ((m = match("/tournaments/current/get/(near|before|after)/([^/]+)/", path)) != null) {
                List<JSONObject> cards = ranked(tournament(tournaments.size()));
                // For near, the place is the gamer's own (0 if absent); before and after take it
                // as a number from the path.
                int place = m.group(1).equals("near") ? placeOf(cards, m.group(2)) : Integer.parseInt(m.group(2));
                // Worked for place 20 (page then takes indices from to to - 1, places from + 1 to
                // to): near gives indices 14 to 23, so places 15 to 24; after gives places 21 to
                // 30; before gives places 10 to 19.
                int from = m.group(1).equals("after") ? place : Math.max(0, m.group(1).equals("near") ? place - 6 : place - 11);
                answer = page(cards, from, m.group(1).equals("before") ? place - 1 : from + 10);
            } else if (path.equals("/tournaments/current/get/")) {
                // Keeps only the digits of the query, so page=2 gives page 2, which is indices 20
                // to 29; a query without digits fails to parse and becomes a 400.
                int number = query == null ? 0 : Integer.parseInt(query.replaceAll("\\D", ""));
                answer = page(ranked(tournament(tournaments.size())), number * 10, number * 10 + 10);
            } else if ((m = match("/tournaments/previous/(get|\\d+)/", path)) != null) {
                int id = m.group(1).equals("get") ? tournaments.size() - 1 : Integer.parseInt(m.group(1));
                // An id below 1 (no ended tournament yet) gives 204. An id of the current
                // tournament or beyond gives 404. Only ended tournaments answer 200 with all their
                // cards.
                status = id < 1 ? 204 : id < tournaments.size() ? 200 : 404;
                answer = status == 200 ? page(ranked(tournament(id)), 0, Integer.MAX_VALUE) : null;
            } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
                // substring(7) drops the leading "/media/", leaving the key used when the picture
                // was stored.
                answer = media.get(path.substring(7));
            } else {
                status = 404;
            }
        } catch (Exception e) {
            // Any parse, lookup or range failure in the branches above ends here as a 400 with no
            // body.
            status = 400;
            answer = null;
        }
        // Recorded for every request, including forced failures and errors.
        requests.add(ex.getRequestMethod() + " " + path);
        byte[] out = answer == null ? null
                : answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer to send no body at all.
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static Matcher match(String regex, String path) {
        // matches() requires the whole path to fit, so a trailing extra segment falls through to
        // the next branch.
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, JSONObject> board(String id) {
        // Ids are parsed to Integer, so "07" and "7" name the same board; a non-numeric id throws
        // and becomes a 400.
        return leaders.computeIfAbsent(Integer.valueOf(id), k -> new HashMap<String, JSONObject>());
    }

    /** The current tournament's entry of a gamer, made with the default score on first use. */
    private static JSONObject entry(String uuid) throws Exception {
        // Always writes to the current tournament, the last map in the list.
        Map<String, JSONObject> current = tournaments.get(tournaments.size() - 1);
        if (!current.containsKey(uuid)) {
            current.put(uuid, new JSONObject().put("uuid", uuid).put("score", DEFAULT_SCORE).put("win", 0).put("loss", 0));
        }
        return current.get(uuid);
    }

    /** The cards of tournament id (from 1), with names and the tournament id. */
    private static List<JSONObject> tournament(int id) throws Exception {
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject entry : tournaments.get(id - 1).values()) {
            String uuid = entry.getString("uuid");
            // Builds a new JSON object, so the added name and tournament_id never reach the stored
            // entry.
            cards.add(new JSONObject(entry.toString()).put("name", gamers.get(uuid)).put("tournament_id", id));
        }
        return cards;
    }

    /** Copies of the cards, best score first, each with its place and picture path ("" without one). */
    private static List<JSONObject> ranked(Iterable<JSONObject> cards) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject card : cards) {
            // Tournament cards carry a uuid and leaderboard cards do not, so this check chooses
            // the picture key for each kind.
            String picture = card.has("uuid") ? "tournaments/" + card.getString("uuid") + ".png"
                    : "mini/u_" + card.getString("google_api") + ".png";
            list.add(new JSONObject(card.toString()).put("image", media.containsKey(picture) ? picture : ""));
        }
        // Highest score first, with a missing score counted as 0; the order among equal scores
        // follows the map's iteration order.
        list.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        for (int i = 0; i < list.size(); i++) {
            // Places start at 1, matching placeOf() returning 0 for "not found".
            list.get(i).put("place", i + 1);
        }
        return list;
    }

    private static JSONObject ranked(Iterable<JSONObject> cards, String id) throws Exception {
        List<JSONObject> list = ranked(cards);
        int place = placeOf(list, id);
        return place > 0 ? list.get(place - 1) : null;
    }

    private static int placeOf(List<JSONObject> cards, String id) {
        for (JSONObject card : cards) {
            // The id is compared with the uuid on tournament cards and with the google_api on
            // leaderboard cards.
            if (id.equals(card.optString("uuid", card.optString("google_api")))) {
                return card.optInt("place");
            }
        }
        return 0;
    }

    /** The cards from index from to index to, as far as there are. */
    private static JSONArray page(List<JSONObject> cards, int from, int to) {
        // Clamps to into the list and from to at most to, so a page past the end gives an empty
        // array instead of an exception.
        to = Math.max(0, Math.min(to, cards.size()));
        return new JSONArray(cards.subList(Math.min(from, to), to));
    }

    /** The first part of a multipart/form-data body. */
    private static byte[] part(HttpExchange ex, byte[] body) {
        // Takes the boundary from the Content-Type header; a request without that header throws
        // and becomes a 400.
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=([^;]+).*", "$1");
        // ISO-8859-1 maps each byte to one char, so text positions equal byte offsets and the byte
        // array can be cut at them.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The part's content starts after the first blank line, which ends its headers.
        int from = text.indexOf("\r\n\r\n") + 4;
        // The content ends just before the CRLF and "--boundary" that open the next delimiter.
        return Arrays.copyOfRange(body, from, text.indexOf("\r\n--" + boundary, from));
    }
}
