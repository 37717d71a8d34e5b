/*
 * Stand-in for the quiz game's web server (not part of the app). The real server can't be had, so
 * this small HTTP server, JDK only (com.sun.net.httpserver), answers every endpoint
 * app.core.RemoteQuizClient calls, under the same paths (/remote/quiz/*.php, /remote/feedback.php),
 * with the reply shapes the client parses. It keeps what it is sent in memory, so answers follow
 * from requests: highscore ranks among the scores sent, a user id counter, matches and answers
 * relayed between users, question ratings moved by the rating uploads, uploaded questions served.
 * Questions come from small data files, served per language (the request's language field): the
 * INSERT rows of src/main/sql/data_eng.sql (English) and stubs/server/questions_ger.sql (German), and
 * the week's own questions, stubs/server/questions_weekly.sql.
 * It also stands in for the media server of the image questions (Question's image addresses, the
 * system property quiz.media): /media/NAME.png is a placeholder drawn from the name.
 * Every request is logged on stdout.
 *
 * Start alone:  java stubs/server/QuizServerStandIn.java [port, 0 = free port] [questions .sql ...]
 * then run the app with -Dquiz.server=http://127.0.0.1:PORT (the client's base address).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class QuizServerStandIn {

    static final List<Map<String, String>> questions = new ArrayList<>();
    static final Map<Long, Map<String, String>> users = new HashMap<>();
    static final Map<String, Long> inviteCodes = new HashMap<>();
    static final Map<Long, List<Long>> inviteAccepts = new HashMap<>();
    static final List<Integer> highscores = new ArrayList<>();
    static final List<Double> userRatings = new ArrayList<>();
    static final List<Integer> progScores = new ArrayList<>();
    static final Map<Long, String> ratingsChanged = new TreeMap<>();
    static final List<Map<String, String>> weekly = new ArrayList<>();
    static final Map<Long, Map<String, String>> friendMatches = new LinkedHashMap<>();
    static final Map<Long, Map<String, String>> seeks = new LinkedHashMap<>();
    static long nextUserId = 1, nextMatchId = 1;
    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        for (String sql : args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                : new String[] {"src/main/sql/data_eng.sql", "stubs/server/questions_ger.sql", "stubs/server/questions_weekly.sql"}) {
            loadQuestions(Path.of(sql));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/remote/", QuizServerStandIn::handle);
        server.createContext("/media/", QuizServerStandIn::media);
        server.start();
        System.out.println("QuizServerStandIn listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (" + questions.size() + " questions)");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "Error";
        }
        System.out.println("stand-in " + path + " <- " + cut(body) + " -> " + cut(reply));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An image file of a question (/media/NAME.png): a placeholder, one solid circle in the colour
     * that NAME names (a java.awt.Color constant, such as blue) or else in a hue taken from NAME.
     */
    static void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll(".*/|\\.\\w+$", "");
        Color colour;
        try {
            colour = (Color) Color.class.getField(name.toUpperCase(Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException e) {
            colour = Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.7f, 0.9f);
        }
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillOval(70, 10, 180, 180);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        System.out.println("stand-in " + ex.getRequestURI().getPath() + " -> image/png, " + png.size() + " bytes");
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    static String answer(String endpoint, String body) {
        if (endpoint.equals("rating_update.php")) {
            return ratingUpdate(body);
        }
        Map<String, String> f = form(body);
        switch (endpoint) {
            case "fetch_questions.php": return f.containsKey("fetchAttributes") ? attributes() : fetchQuestions(f);
            case "fetch_fresh_ratings.php": return freshRatings(f);
            case "highscore.php": return highscore(f);
            case "rating_stats.php": return ratingStats(f);
            case "create.php": return create(f);
            case "feedback.php": return "OK";
            case "weeklychallenge.php": return weekly(f);
            case "friends.php": return friends(f);
            case "multiplayer.php": return multiplayer(f);
            default: return "Error";
        }
    }

    // ---- questions ----

    static String fetchQuestions(Map<String, String> f) {
        if (f.containsKey("weekly")) {
            weekQuestions(f.getOrDefault("language", "eng"));
        }
        long after = num(f.get("lastMaxId"));
        int max = (int) Math.max(1, num(f.getOrDefault("nrQuestions", "500")));
        StringBuilder out = new StringBuilder("{\"questions\":[");
        int n = 0;
        for (Map<String, String> q : questions) {
            if (n >= max || num(q.get("_id")) <= after || !q.get("Language").equals(f.getOrDefault("language", "eng"))
                    || (f.containsKey("since") && q.get("dateGT").compareTo(f.get("since")) <= 0)
                    || (f.containsKey("region") && !q.get("region").equals(f.get("region")))
                    || (f.containsKey("imagesOnly") && !q.get("flags").startsWith("img"))
                    || f.containsKey("weekly") != q.get("flags").startsWith("weekly")) {
                continue;
            }
            out.append(n++ > 0 ? "," : "").append(json(q));
        }
        return out.append("],\"timestamp\":\"").append(now()).append("\"}").toString();
    }

    static String attributes() {
        StringJoiner out = new StringJoiner("/");
        for (Map<String, String> q : questions) {
            if (num(q.get("attribute")) != 0) {
                out.add(q.get("_id") + "-" + q.get("attribute"));
            }
        }
        return out.toString();
    }

    static String create(Map<String, String> f) {
        Map<String, String> q = f.containsKey("cloudID") ? question(num(f.get("cloudID"))) : null;
        if (q == null) {
            q = new LinkedHashMap<>(questions.get(0));
            q.put("_id", String.valueOf(num(questions.get(questions.size() - 1).get("_id")) + 1));
            q.put("parentLangID", q.get("_id"));
            questions.add(q);
        }
        String[][] keys = {{"question", "Question"}, {"answer", "CorrectAnswer"}, {"WA1", "WA1"}, {"WA2", "WA2"},
                {"WA3", "WA3"}, {"category", "Category"}, {"region", "region"}, {"lang", "Language"},
                {"wikiLink", "wikiLink"}, {"searchTerm", "searchTerm"}, {"rating", "rating"}, {"flags", "flags"},
                {"SET_BAD", "flags"}, {"imgTitleQ", "imgTitleQ"}};
        for (String[] k : keys) {
            if (f.get(k[0]) != null) {
                q.put(k[1], f.get(k[0]));
            }
        }
        q.put("dateGT", now());
        return "OK";
    }

    // ---- ratings ----

    static String ratingUpdate(String body) {
        Matcher item = Pattern.compile("\\{\"question_id\":\"?(\\d+)\"?,\"ratingChange\":\"?(-?\\d+)").matcher(body);
        int n = 0;
        while (item.find()) {
            Map<String, String> q = question(Long.parseLong(item.group(1)));
            if (q != null) {
                q.put("rating", String.valueOf(num(q.get("rating")) + Long.parseLong(item.group(2))));
                q.put("timesUpdated", String.valueOf(num(q.get("timesUpdated")) + 1));
                ratingsChanged.put(num(q.get("_id")), now());
            }
            n++;
        }
        Matcher rating = Pattern.compile("\"userRating\":\"?(-?[\\d.]+)").matcher(body);
        if (!body.contains("\"list\"") || !rating.find()) {
            return "Error";
        }
        userRatings.add(Double.parseDouble(rating.group(1)));
        Matcher prog = Pattern.compile("\"progScore\":\"?(-?\\d+)").matcher(body);
        if (prog.find()) {
            progScores.add(Integer.parseInt(prog.group(1)));
        }
        System.out.println("stand-in received rating upload: " + n + " answers, userRating " + rating.group(1));
        return "OK";
    }

    static String freshRatings(Map<String, String> f) {
        StringJoiner out = new StringJoiner(",", "{\"freshRatings\":[", "]}");
        for (Map<String, String> q : questions) {
            if (q.get("Language").equals(f.getOrDefault("language", "eng"))
                    && (f.containsKey("fetchAll") || ratingsChanged.containsKey(num(q.get("_id"))))) {
                out.add("{\"_id\":" + q.get("_id") + ",\"rating\":" + q.get("rating") + ",\"percentCorrect\":"
                        + q.get("percentCorrect") + ",\"timesUpdated\":" + q.get("timesUpdated") + "}");
            }
        }
        return out.toString();
    }

    static String ratingStats(Map<String, String> f) {
        if (f.containsKey("fetchDistribution")) {
            return distribution(userRatings);
        }
        if (f.containsKey("fetchProgScoreDistribution") || f.containsKey("fetchIntraLevelScoreDistribution")) {
            return distribution(new ArrayList<Number>(progScores));
        }
        List<Double> sorted = new ArrayList<>(userRatings);
        Collections.sort(sorted);
        return sorted.isEmpty() ? "0" : String.valueOf(Math.round(sorted.get(sorted.size() / 2)));
    }

    static String distribution(List<? extends Number> values) {
        Map<Long, Integer> tiers = new TreeMap<>();
        for (Number v : values) {
            tiers.merge(Math.floorDiv(v.longValue(), 100) * 100, 1, Integer::sum);
        }
        StringJoiner out = new StringJoiner(",", "[", "]");
        tiers.forEach((tier, count) -> out.add("{\"tier\":" + tier + ",\"count\":" + count + "}"));
        return out.toString();
    }

    static String highscore(Map<String, String> f) {
        int score = (int) num(f.get("hscore"));
        highscores.add(score);
        int rank = 1;
        for (int s : highscores) {
            rank += s > score ? 1 : 0;
        }
        return highscores.size() + "§" + rank;
    }

    // ---- weekly challenge ----

    /**
     * This week's questions in the language asked for (the week's date is its Sunday, as the app's
     * formatWeekDate gives it): the stand-in's own questions flagged "weekly"
     * (stubs/server/questions_weekly.sql), dated with the week asked for. Only the weekly download
     * serves them, and matches don't draw them. weeklychallenge.php below ranks the results sent
     * for a week.
     */
    static void weekQuestions(String language) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        for (Map<String, String> q : questions) {
            if (q.get("Language").equals(language) && q.get("flags").startsWith("weekly")
                    && !q.get("weeklyChallengeDate").equals(date)) {
                q.put("weeklyChallengeDate", date);
                q.put("dateGT", now());
            }
        }
    }

    static String weekly(Map<String, String> f) {
        String date = f.get("weeklyChallengeDate");
        if (f.containsKey("rCountSuccess")) {
            weekly.removeIf(r -> r.get("weeklyChallengeDate").equals(date) && r.get("userID").equals(f.get("userID")));
            weekly.add(f);
        }
        List<Map<String, String>> week = new ArrayList<>();
        for (Map<String, String> r : weekly) {
            if (r.get("weeklyChallengeDate").equals(date)) {
                week.add(r);
            }
        }
        week.sort(Comparator.comparingLong((Map<String, String> r) -> -num(r.get("rCountSuccess")))
                .thenComparingLong(r -> num(r.get("rTotalMillis"))));
        int rank = 0;
        StringJoiner results = new StringJoiner(",", "[", "]");
        for (int i = 0; i < week.size(); i++) {
            Map<String, String> r = new LinkedHashMap<>(week.get(i));
            r.put("rank", String.valueOf(i + 1));
            results.add(json(r));
            rank = r.get("userID").equals(f.get("userID")) ? i + 1 : rank;
        }
        return "{" + (f.containsKey("fetchResults") && !f.containsKey("onlyRankAndTotal") ? "\"results\":" + results + "," : "")
                + "\"totalPlayers\":" + week.size() + ",\"rank\":" + rank + "}";
    }

    // ---- friends and matches with friends ----

    static String friends(Map<String, String> f) {
        long me = num(f.get("userId"));
        if (f.containsKey("initOfflineMatch")) {
            Map<String, String> m = new LinkedHashMap<>();
            long id = nextMatchId++;
            m.put("_id", String.valueOf(id));
            m.put("status", "open");
            m.put("idPlayer1", String.valueOf(me));
            m.put("namePlayer1", f.get("userName"));
            m.put("idPlayer2", f.get("friendUserId"));
            m.put("namePlayer2", f.get("friendName"));
            m.put("answersPlayer1", "");
            m.put("answersPlayer2", "");
            m.put("timeSpentPlayer1", "0");
            m.put("timeSpentPlayer2", "0");
            m.put("selected_questions", questionIds((int) num(f.get("nrQ")), num(f.get("maxCloudId")), f.get("category"), f.get("lang"),
                    f.get("difficulty")));
            m.put("category", f.getOrDefault("category", ""));
            m.put("date", now());
            friendMatches.put(id, m);
            return "{\"seekID\":" + id + ",\"selected_questions\":\"" + m.get("selected_questions") + "\"}";
        }
        if (f.containsKey("friendsWithoutUserId")) {
            return friendsWithoutUserId(f.get("friendsWithoutUserId"));
        }
        if (f.containsKey("registerInviteCode")) {
            register(me, f.get("userName"), f.get("userGoogleID"));
            inviteCodes.put(f.get("registerInviteCode"), me);
            return "OK";
        }
        if (f.containsKey("acceptInvite")) {
            Long inviter = inviteCodes.get(f.get("acceptInvite"));
            if (inviter == null) {
                return "Error";
            }
            register(me, f.get("userName"), f.get("userGoogleID"));
            inviteAccepts.computeIfAbsent(inviter, k -> new ArrayList<>()).add(me);
            Map<String, String> u = users.get(inviter);
            return "{\"inviterName\":\"" + esc(u.get("name")) + "\",\"inviterGoogleID\":\"" + esc(u.get("googleId"))
                    + "\",\"inviterUserID\":" + inviter + "}";
        }
        if (f.containsKey("sendOfflineResults")) {
            Map<String, String> m = friendMatches.get(num(f.get("seekID")));
            if (m != null) {
                String side = m.get("idPlayer1").equals(String.valueOf(me)) ? "1" : "2";
                m.put("answersPlayer" + side, f.getOrDefault("answersString", ""));
                m.put("status", m.get("answersPlayer1").isEmpty() || m.get("answersPlayer2").isEmpty() ? "open" : "finished");
                m.put("date", now());
            }
            return sync(me, f.get("lastSyncDate"), f.containsKey("hasSentInvites"));
        }
        if (f.containsKey("fetchUnsyncedOfflineMatches")) {
            return sync(me, f.get("lastSyncDate"), f.containsKey("hasSentInvites"));
        }
        // the plain sync: registers the user, hands out an id to one that has none
        boolean newId = me <= 0;
        if (newId) {
            me = nextUserId++;
        }
        register(me, f.get("userName"), f.get("userGoogleID"));
        if (!"1".equals(f.get("isonl"))) {
            return "OK";
        }
        String reply = sync(me, f.get("lastSyncDate"), true);
        String wo = f.containsKey("alsoSyncFriendsWithoutUserId") ? friendsWithoutUserId(f.get("alsoSyncFriendsWithoutUserId")) : "{}";
        return reply.substring(0, reply.length() - 1) + (wo.length() > 2 ? "," + wo.substring(1, wo.length() - 1) : "")
                + (newId ? ",\"newUserId\":" + me : "") + "}";
    }

    static String sync(long me, String since, boolean withInvites) {
        StringJoiner matches = new StringJoiner(",", "[", "]");
        for (Map<String, String> m : friendMatches.values()) {
            boolean mine = m.get("idPlayer1").equals(String.valueOf(me)) || m.get("idPlayer2").equals(String.valueOf(me));
            // dates are to the second: a match changed in the second of the last sync is sent again
            if (mine && m.get("date").compareTo(since == null ? "" : since) >= 0) {
                matches.add(json(m));
            }
        }
        StringJoiner accepts = new StringJoiner(",", "[", "]");
        for (long id : withInvites ? inviteAccepts.getOrDefault(me, List.of()) : List.<Long>of()) {
            Map<String, String> u = users.get(id);
            accepts.add("{\"acceptorName\":\"" + esc(u.get("name")) + "\",\"acceptorGoogleID\":\"" + esc(u.get("googleId"))
                    + "\",\"acceptorUserID\":" + id + "}");
        }
        inviteAccepts.remove(withInvites ? me : -1);
        return "{\"matches\":" + matches + ",\"timestamp\":\"" + now() + "\",\"inviteAccepts\":" + accepts + "}";
    }

    static String friendsWithoutUserId(String googleIds) {
        StringJoiner out = new StringJoiner(",", "{\"friendsWO\":[", "]}");
        for (String g : googleIds.split(",")) {
            users.forEach((id, u) -> {
                if (!g.isBlank() && g.trim().equals(u.get("googleId"))) {
                    out.add("{\"googleID\":\"" + esc(g.trim()) + "\",\"user_id\":" + id + "}");
                }
            });
        }
        return out.toString();
    }

    // ---- live matches ----

    static String multiplayer(Map<String, String> f) {
        String what = f.getOrDefault("what", "");
        if (what.equals("getNextUserId")) {
            return String.valueOf(nextUserId++);
        }
        Map<String, String> s = seeks.get(num(f.get("seekID")));
        String me = f.getOrDefault("user_id", f.getOrDefault("userID", ""));
        switch (what) {
            case "seek":
            case "snf":
                if (s == null) {
                    Map<String, String> pick = null;
                    for (Map<String, String> open : seeks.values()) {
                        // a seek whose player stopped polling (left, cancelled) is stale and not paired
                        if (open.get("opponent") == null && open.get("friend") == null && !open.get("user_id").equals(me)
                                && System.currentTimeMillis() - num(open.get("polled")) < 5000
                                && open.get("language").equals(f.getOrDefault("language", "eng")) && what.equals("seek")
                                && (pick == null || friends(open, f, me))) {
                            pick = open;
                        }
                    }
                    if (pick != null) {
                        seekUsers.put(me, f);
                        if (!friends(pick, f, me)) {
                            pick.put("opponent", me);
                            return seekReply("found", pick, pick.get("user_id"));
                        }
                        // two friends seeking (each lists the other in "friends") are told of each other
                        pick.put("friend", me);
                        return friendOnline(pick, pick.get("user_id"));
                    }
                    s = newSeek(f, me);
                }
                s.put("polled", String.valueOf(System.currentTimeMillis()));
                if (s.get("friend") != null && s.get("opponent") == null) {
                    // a friend's match and a rematch start once both players have confirmed it by a poll
                    String friend = s.get("user_id").equals(me) ? s.get("friend") : s.get("user_id");
                    if (s.get("rematchOf") == null && !f.containsKey("friendOnline")) {
                        return friendOnline(s, friend);
                    }
                    s.put("confirmed_" + me, "1");
                    if (!s.containsKey("confirmed_" + friend)) {
                        return "{\"status\":\"friendNotAcceptedYet\"}";
                    }
                    s.put("opponent", s.get("friend"));
                }
                if (what.equals("snf") && s.get("opponent") == null) {
                    // "seek, no friend": nobody else seeks, so the app plays a simulated opponent
                    s.put("opponent", "snf");
                    seekUsers.put("snf", Map.of("user_name", "Sam", "user_type", "local",
                            "user_elo", f.getOrDefault("user_elo", "1200")));
                }
                return s.get("opponent") == null ? "{\"status\":\"not found\",\"seekID\":" + s.get("seekID") + "}"
                        : seekReply(s.get("rematchOf") != null ? "rematchFound" : s.get("friend") != null ? "OKstartChall" : "found",
                                s, other(s, me));
            case "acceptFriendChallengeOrSeek":
                if (s == null) {
                    return "{\"error\":1}";
                }
                s.put("opponent", me);
                return seekReply("challAcceptSuccess", s, s.get("user_id"));
            case "confirmationSeekFriendRematch":
                return s == null ? "{\"error\":1}" : s.get("opponent") == null ? "{\"status\":\"friendNotAcceptedYet\"}"
                        : seekReply("friendChallAccepted", s, s.get("opponent"));
            case "rematchWithFriend":
                // Signed-out players have no Google id, so the request doesn't tell which player of the old match
                // sent it: both are asked into one new match, and each confirms it by a seek poll, which names them.
                Map<String, String> old = seeks.get(num(f.get("oldSeekID")));
                if (old == null || old.get("opponent") == null) {
                    return "{\"error\":1}";
                }
                Map<String, String> again = null;
                for (Map<String, String> r : seeks.values()) {
                    again = old.get("seekID").equals(r.get("rematchOf")) ? r : again;
                }
                if (again == null) {
                    again = newSeek(old, old.get("user_id"));
                    again.put("friend", old.get("opponent"));
                    again.put("rematchOf", old.get("seekID"));
                }
                return "{\"status\":\"pendingRematch\",\"seekID\":" + again.get("seekID") + "}";
            case "checkOpponentAnswers":
                if (s == null) {
                    return "{\"error\":1}";
                }
                if (f.containsKey("user_answers")) {
                    s.put("answers_" + me, f.get("user_answers"));
                }
                return "{\"opponent_answers\":\"" + esc(s.getOrDefault("answers_" + other(s, me), "")) + "\"}";
            default:
                return "Error";
        }
    }

    static final Map<String, Map<String, String>> seekUsers = new HashMap<>();

    static Map<String, String> newSeek(Map<String, String> f, String me) {
        Map<String, String> s = new HashMap<>();
        s.put("seekID", String.valueOf(nextMatchId++));
        s.put("user_id", me);
        s.put("language", f.getOrDefault("language", "eng"));
        s.put("maxCloudId", f.getOrDefault("maxCloudId", "0"));
        s.put("friends", f.getOrDefault("friends", ""));
        s.put("question_ids", questionIds(10, num(s.get("maxCloudId")), null, s.get("language"), null));
        seeks.put(num(s.get("seekID")), s);
        seekUsers.putIfAbsent(me, f);
        return s;
    }

    static boolean friends(Map<String, String> seek, Map<String, String> f, String me) {
        return ("," + seek.get("friends")).contains("," + me + ",")
                && ("," + f.getOrDefault("friends", "")).contains("," + seek.get("user_id") + ",");
    }

    /** The friend is online and seeking too: the seek, and who the friend is. */
    static String friendOnline(Map<String, String> s, String friend) {
        Map<String, String> u = seekUsers.getOrDefault(friend, Map.of());
        return "{\"status\":\"friendOnlinePendingAccept\",\"seekID\":" + s.get("seekID") + ",\"friendGoogleID\":\""
                + esc(u.getOrDefault("user_googleID", "")) + "\",\"friendUserID\":" + num(friend) + ",\"friendName\":\""
                + esc(u.getOrDefault("user_name", "")) + "\"}";
    }

    static String other(Map<String, String> s, String me) {
        return s.get("user_id").equals(me) ? s.get("opponent") : s.get("user_id");
    }

    static String seekReply(String status, Map<String, String> s, String opponentId) {
        Map<String, String> o = seekUsers.getOrDefault(opponentId, Map.of());
        return "{\"status\":\"" + status + "\",\"seekID\":" + s.get("seekID") + ",\"question_ids\":\"" + s.get("question_ids")
                + "\",\"opponent\":\"" + esc(o.getOrDefault("user_name", "P" + opponentId)) + "\",\"opponent_type\":\""
                + esc(o.getOrDefault("user_type", "")) + "\",\"opponent_country\":\"" + esc(o.getOrDefault("user_country", ""))
                + "\",\"opponent_province\":\"" + esc(o.getOrDefault("user_province", "")) + "\",\"opponent_googleID\":\""
                + esc(o.getOrDefault("user_googleID", "")) + "\",\"opponent_elo\":" + num(o.getOrDefault("user_elo", "0")) + "}";
    }

    // ---- helpers ----

    static void register(long id, String name, String googleId) {
        if (id > 0) {
            Map<String, String> u = users.computeIfAbsent(id, k -> new HashMap<>());
            u.put("name", name == null ? "" : name);
            u.put("googleId", googleId == null ? "" : googleId);
        }
    }

    /**
     * The question categories of each broad category the app offers (Category.CategoryUtils.belongsTo);
     * a broad category not listed here is the question category of its own name, Any (or none) is every one.
     */
    static final Map<String, List<String>> BROAD = Map.of("Art", List.of("Art", "Architecture"), "FilmHistory", List.of("Movies"),
            "Biology", List.of("Biology", "Animals", "Plants"), "Medicine", List.of("Medicine", "HumanAnatomy"),
            "Technology", List.of("Technology", "Engineering", "ComputerScience"),
            "SocialSciences", List.of("SocialScience", "Politics", "Law", "Culture"),
            "BusinessFinance", List.of("Business", "Finance", "Economics"), "FoodDrink", List.of("Food"));

    /** Up to count question ids of the broad category; easy takes those rated at or below their median, hard at or above. */
    static String questionIds(int count, long maxCloudId, String category, String language, String difficulty) {
        boolean any = category == null || category.isEmpty() || category.equals("Any");
        List<Map<String, String>> matching = new ArrayList<>();
        for (Map<String, String> q : questions) {
            // text questions only, as for the weekly set
            if ((maxCloudId <= 0 || num(q.get("_id")) <= maxCloudId) && (language == null || q.get("Language").equals(language))
                    && !q.get("flags").startsWith("weekly")
                    && !q.get("flags").startsWith("img")
                    && (any || BROAD.getOrDefault(category, List.of(category)).contains(q.get("Category")))) {
                matching.add(q);
            }
        }
        long[] ratings = matching.stream().mapToLong(q -> num(q.get("rating"))).sorted().toArray();
        double median = ratings.length == 0 ? 0 : (ratings[(ratings.length - 1) / 2] + ratings[ratings.length / 2]) / 2.0;
        List<String> ids = new ArrayList<>();
        for (Map<String, String> q : matching) {
            long rating = num(q.get("rating"));
            if ("easy".equals(difficulty) ? rating <= median : !"hard".equals(difficulty) || rating >= median) {
                ids.add(q.get("_id"));
            }
        }
        Collections.shuffle(ids, random);
        return String.join("-", ids.subList(0, Math.min(Math.max(count, 1), ids.size())));
    }

    static Map<String, String> question(long id) {
        for (Map<String, String> q : questions) {
            if (num(q.get("_id")) == id) {
                return q;
            }
        }
        return null;
    }

    /** The rows of the app's question table (INSERT INTO MC_Questions ...), in Question.fromJson's keys. */
    static void loadQuestions(Path sql) throws IOException {
        Map<String, String> keys = Map.of("cloud_id", "_id", "searchText", "searchTerm", "parent_lang_id", "parentLangID",
                "percent", "percentCorrect");
        for (String line : Files.readAllLines(sql, StandardCharsets.UTF_8)) {
            if (!line.startsWith("INSERT INTO MC_Questions")) {
                continue;
            }
            String[] cols = line.substring(line.indexOf('(') + 1, line.indexOf(')')).split(",\\s*");
            List<String> values = new ArrayList<>();
            Matcher v = Pattern.compile("'((?:[^']|'')*)'|(-?[\\d.]+)|NULL").matcher(line.substring(line.indexOf("VALUES")));
            while (v.find()) {
                values.add(v.group(1) != null ? v.group(1).replace("''", "'") : v.group(2) != null ? v.group(2) : "");
            }
            Map<String, String> q = new LinkedHashMap<>();
            for (int i = 0; i < cols.length && i < values.size(); i++) {
                q.put(keys.getOrDefault(cols[i], cols[i]), values.get(i));
            }
            questions.add(q);
        }
        questions.sort(Comparator.comparingLong(q -> num(q.get("_id"))));
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    static String json(Map<String, String> m) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        m.forEach((k, v) -> out.add("\"" + esc(k) + "\":" + (v != null && v.matches("-?\\d{1,18}") ? v : "\"" + esc(v) + "\"")));
        return out.toString();
    }

    static String esc(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    static long num(String s) {
        try {
            return s == null ? 0 : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String cut(String s) {
        return s.length() > 160 ? s.substring(0, 160) + "…(" + s.length() + ")" : s;
    }
}
