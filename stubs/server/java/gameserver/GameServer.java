// STAND-IN: a game's server is not rebuilt. This is a plain stand-in for the app's game server, for
// tests and local runs: one loopback port for the HTTP endpoints and socket.io ("/" and "/exiting"),
// users kept in memory and made by registering, every answer computed from what was sent and stored.
package gameserver;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in game server: HTTP form POSTs answered with one JSON object each, and socket.io events
 * for pairing two players, the relays between them and the finish signals. All state lives in memory
 * and is guarded by this object's lock; socket messages are sent after the lock is released.
 *
 * <p>The game number given to a pair is random, unless the system property {@code server.game}
 * holds 1..8 (read at each pairing, so a test may set it at any time).
 */
public final class GameServer {
    /** Number of logos in the app's CONSTANT.LOGO_BOOK: indices 0..9. */
    static final int LOGO_COUNT = 10;
    /** Cells of game 3's grid: the numbers 1..25 (five columns). */
    static final int G3_CELLS = 25;
    static final int[] AUTO_GAMES = {1, 2, 4, 5, 6, 8};

    static final class User {
        int id, win, totalPlay, score, logo;
        String name, email, pass, country, status = "Hello there";
    }

    /** One socket on "/". */
    static final class Player {
        final SocketIoSocket socket;
        int userId = -1;
        String name = "";
        Match match;
        String room;

        Player(SocketIoSocket socket) {
            this.socket = socket;
        }
    }

    /** A pairing; b is null against the simulated opponent. */
    static final class Match {
        Player a, b;
        int[] grid;
        int sought = 1;
        final Map<Player, Integer> finished = new HashMap<>();
        final Map<Player, Integer> g3Score = new HashMap<>();

        Player other(Player p) {
            return p == a ? b : a;
        }
    }

    /** A message to send once the lock is released. */
    static final class Out {
        final SocketIoSocket to;
        final String event;
        final Object[] args;

        Out(Player to, String event, Object... args) {
            this.to = to.socket;
            this.event = event;
            this.args = args;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<Player> queue = new ArrayList<>();
    private final Map<String, Player> rooms = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private volatile Server jetty;

    // ---------------------------------------------------------------- start and stop

    /** Starts on 127.0.0.1:port (0: any free port) and returns the port it listens on. Call it once. */
    public int start(int port) throws Exception {
        if (System.getProperty("org.eclipse.jetty.LEVEL") == null)
            System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        EngineIoServer engine = new EngineIoServer();
        SocketIoServer io = new SocketIoServer(engine);
        io.namespace("/").on("connection", args -> onMainSocket((SocketIoSocket) args[0]));
        io.namespace("/exiting"); // the app's "/exiting" socket connects here; its SET_ID needs no answer

        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setDaemon(true);
        pool.setName("gameserver");
        pool.setStopTimeout(1000);
        jetty = new Server(pool);
        jetty.setStopTimeout(1000);
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder engineServlet = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                synchronized (engine) {
                    engine.handleRequest(req, res);
                }
            }
        });
        engineServlet.setAsyncSupported(true);
        context.addServlet(engineServlet, "/socket.io/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                onHttp(req, res);
            }
        }), "/");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, config) ->
                config.addMapping("/socket.io/*", (req, res) -> new SerialWebSocket(engine)));
        WebSocketUpgradeFilter.configure(context);
        jetty.setHandler(context);
        jetty.start();
        return connector.getLocalPort();
    }

    /**
     * engine.io-server 1.3.5 is not safe when one connection's poll, posts and websocket run on
     * several threads at once: two threads answer one poll (one of them failing), and a client's
     * move from polling to its websocket is lost, its connection dying a few seconds later. So every
     * engine.io request and websocket event is handled under the engine's lock.
     */
    static final class SerialWebSocket implements WebSocketListener {
        private final EngineIoServer engine;
        private final JettyWebSocketHandler handler;

        SerialWebSocket(EngineIoServer engine) {
            this.engine = engine;
            handler = new JettyWebSocketHandler(engine);
        }

        @Override
        public void onWebSocketConnect(Session session) {
            synchronized (engine) {
                handler.onWebSocketConnect(session);
            }
        }

        @Override
        public void onWebSocketText(String message) {
            synchronized (engine) {
                handler.onWebSocketText(message);
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int length) {
            synchronized (engine) {
                handler.onWebSocketBinary(payload, offset, length);
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            synchronized (engine) {
                handler.onWebSocketClose(status, reason);
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (engine) {
                handler.onWebSocketError(cause);
            }
        }
    }

    /** Stops it. Not under the state's lock: the handlers of closing sockets still need that. */
    public void stop() throws Exception {
        jetty.stop();
    }

    // ---------------------------------------------------------------- HTTP

    private void onHttp(HttpServletRequest req, HttpServletResponse res) throws IOException {
        JSONObject answer;
        try {
            synchronized (this) {
                answer = answer(req.getPathInfo() == null ? req.getServletPath() : req.getServletPath() + req.getPathInfo(), req);
            }
        } catch (RuntimeException e) {
            answer = fail("Bad request: " + e.getMessage());
        }
        if (answer == null) {
            res.setStatus(404);
            answer = fail("Unknown path");
        }
        res.setContentType("application/json; charset=utf-8");
        res.getWriter().write(answer.toString());
    }

    /** The answer to one request, or null for an unknown path. Holds the lock. */
    private JSONObject answer(String path, HttpServletRequest req) {
        switch (path) {
            case "/ping":
                return ok();
            case "/register": {
                String email = param(req, "email");
                if (email.isEmpty() || param(req, "name").isEmpty() || param(req, "pass").isEmpty())
                    return fail("Name, email and password are needed");
                if (byEmail(email) != null)
                    return fail("This email is already used");
                User u = new User();
                u.id = nextId++;
                u.name = param(req, "name");
                u.pass = param(req, "pass");
                u.email = email;
                u.country = param(req, "country");
                users.put(u.id, u);
                return ok().put("id", u.id);
            }
            case "/login": {
                User u = byEmail(param(req, "email"));
                if (u == null || !u.pass.equals(param(req, "pass")))
                    return fail("Wrong email or password");
                return ok().put("id", u.id).put("name", u.name).put("email", u.email).put("country", u.country)
                        .put("status", u.status).put("rank", rank(u)).put("logo", u.logo);
            }
            case "/forgotpass": {
                User u = byEmail(param(req, "email"));
                if (u == null)
                    return fail("No account uses this email");
                u.pass = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                return ok().put("message", "A new password has been sent to " + u.email);
            }
            case "/checkcode": {
                User u = user(req);
                if (u == null)
                    return fail("Unknown user");
                Player waiting = rooms.get(code(param(req, "code")));
                if ("1".equals(param(req, "mode")))
                    return waiting == null ? ok() : fail("This code is already taken");
                if ("2".equals(param(req, "mode")))
                    return waiting != null && waiting.userId != u.id ? ok() : fail("No room is waiting on this code");
                return fail("Unknown mode");
            }
            case "/rankboard": {
                User u = user(req);
                if (u == null)
                    return fail("Unknown user");
                List<User> all = new ArrayList<>(users.values());
                all.sort((x, y) -> y.score != x.score ? Integer.compare(y.score, x.score) : Integer.compare(x.id, y.id));
                JSONArray board = new JSONArray();
                for (User o : all)
                    board.put(new JSONObject().put("id", o.id).put("name", o.name).put("score", o.score).put("country", o.country));
                return new JSONObject().put("success", true).put("totalPlay", u.totalPlay).put("win", u.win)
                        .put("score", u.score).put("rankboard", board);
            }
        }
        // The rest all need a known user.
        if (!path.matches("/(changepass|feedback|updatestatus|updatelogo|getrank|userinfo)"))
            return null;
        User u = user(req);
        if (u == null)
            return fail("Unknown user");
        switch (path) {
            case "/changepass":
                if (!u.pass.equals(param(req, "oldpass")))
                    return fail("Old password is wrong");
                if (param(req, "newpass").isEmpty())
                    return fail("The new password is empty");
                u.pass = param(req, "newpass");
                return ok().put("message", "Password changed");
            case "/feedback":
                feedback.add(u.id + ": " + param(req, "content"));
                return ok().put("message", "Thank you for your feedback!");
            case "/updatestatus":
                u.status = param(req, "status");
                return ok();
            case "/updatelogo": {
                int logo = toInt(param(req, "logo"));
                if (logo < 0 || logo > unlocked(u))
                    return fail("This logo is locked");
                u.logo = logo;
                return ok();
            }
            case "/getrank":
                return ok().put("rank", rank(u));
            default: { // /userinfo
                JSONArray logos = new JSONArray();
                for (int i = 0; i <= unlocked(u); i++)
                    logos.put(i);
                return ok().put("rank", rank(u)).put("status", u.status).put("logo", u.logo).put("logos", logos);
            }
        }
    }

    private static String param(HttpServletRequest req, String name) {
        String v = req.getParameter(name);
        return v == null ? "" : v.trim();
    }

    private User user(HttpServletRequest req) {
        return users.get(toInt(param(req, "id")));
    }

    private User byEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    private static JSONObject ok() {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String message) {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** 1 + the number of users with a strictly higher score. */
    private int rank(User u) {
        int higher = 0;
        for (User o : users.values())
            if (o.score > u.score)
                higher++;
        return 1 + higher;
    }

    /** The highest unlocked logo index: one more per win, from index 0. */
    private static int unlocked(User u) {
        return Math.min(u.win, LOGO_COUNT - 1);
    }

    /** An int from an Integer, a number-like String or anything else (-1). */
    static int toInt(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String code(Object o) {
        int n = toInt(o);
        return n >= 0 ? Integer.toString(n) : String.valueOf(o).trim();
    }

    // ---------------------------------------------------------------- socket.io

    private void onMainSocket(SocketIoSocket socket) {
        Player p = new Player(socket);
        on(p, "FINDING_RANDOM_MATCH", (args, out) -> {
            leave(p, out);
            identify(p, args);
            for (Player w : queue) {
                if (w.userId != p.userId) {
                    queue.remove(w);
                    pair(w, p, out);
                    return;
                }
            }
            queue.removeIf(w -> w.userId == p.userId);
            queue.add(p);
        });
        on(p, "PRIVATE_MATCH", (args, out) -> {
            leave(p, out);
            identify(p, args);
            String room = code(arg(args).opt("code"));
            Player w = rooms.get(room);
            if (w != null && w.userId != p.userId) {
                rooms.remove(room);
                w.room = null;
                pair(w, p, out);
            } else {
                rooms.put(room, p);
                p.room = room;
            }
        });
        on(p, "AUTO_START", (args, out) -> {
            leave(p, out);
            identify(p, args);
            List<User> others = new ArrayList<>();
            for (User u : users.values())
                if (u.id != p.userId)
                    others.add(u);
            JSONObject profile;
            if (others.isEmpty()) { // nobody else registered: a nameless robot from the player's own country
                User self = users.get(p.userId);
                User robot = new User();
                robot.name = "Robot";
                robot.country = self == null ? "" : self.country;
                profile = profile(robot, p.name);
            } else {
                profile = profile(others.get(random.nextInt(others.size())), p.name);
            }
            Match m = new Match();
            m.a = p;
            p.match = m;
            out.add(new Out(p, "AUTO_START_DONE", profile.put("gameNo", gameNo(true)).put("auto", "auto")));
        });
        on(p, "SEND_CHAT", (args, out) -> {
            User me = users.get(p.userId);
            relay(p, out, "SEND_CHAT_DONE", new JSONObject().put("position", args.length > 0 ? toInt(args[0]) : 0)
                    .put("buffer", me == null ? 0 : me.logo));
        });
        on(p, "SET_AIM_SCORE", (args, out) ->
                relay(p, out, "GET_AIM_SCORE", new JSONObject().put("aimScore", arg(args).optInt("myScore"))));
        on(p, "DANH_BAI", (args, out) ->
                relay(p, out, "BENKIA_DANHBAI", new JSONObject().put("labai", arg(args).optInt("labai"))));
        on(p, "BO_WA", (args, out) -> relay(p, out, "BENKIA_BOWA"));
        on(p, "FINISH_G7", (args, out) -> {
            relay(p, out, "FINISH_G7_SIGNAL");
            end(p.match); // the game is over: neither side sends finishPlayingGame after it
        });
        on(p, "FINISH_G1", (args, out) -> {
            Match m = p.match;
            if (m == null)
                return;
            Player o = m.other(p);
            if (o == null) { // simulated opponent: answers at once
                out.add(new Out(p, "FINISH_G1_SIGNAL", new JSONObject().put("score", 0)));
                return;
            }
            m.finished.put(p, arg(args).optInt("score"));
            if (!m.finished.containsKey(o)) {
                out.add(new Out(p, "WAITING_SIGNAL"));
            } else {
                out.add(new Out(p, "FINISH_G1_SIGNAL", new JSONObject().put("score", (int) m.finished.get(o))));
                out.add(new Out(o, "FINISH_G1_SIGNAL", new JSONObject().put("score", (int) m.finished.get(p))));
            }
        });
        on(p, "PLAYING_G3", (args, out) -> {
            Match m = p.match;
            JSONObject d = arg(args);
            int position = d.optInt("position", -1), point = d.optInt("point", -1), score = d.optInt("score");
            if (m == null || m.grid == null || point != m.sought || position < 0 || position >= m.grid.length
                    || m.grid[position] != point)
                return;
            m.grid[position] = 0;
            m.sought = point + 1;
            m.g3Score.put(p, score);
            Player o = m.other(p);
            out.add(new Out(p, "POINT_CHANGE", new JSONObject().put("position", position).put("next", m.sought).put("score", 0)));
            if (o != null)
                out.add(new Out(o, "POINT_CHANGE", new JSONObject().put("position", position).put("next", m.sought).put("score", score)));
            if (point == m.grid.length) {
                for (Player x : new Player[]{m.a, m.b})
                    if (x != null) {
                        Integer other = m.g3Score.get(m.other(x));
                        out.add(new Out(x, "FINISH_G3", new JSONObject().put("score", other == null ? 0 : (int) other)));
                    }
            }
        });
        on(p, "WIN", (args, out) -> {
            User u = args.length > 0 ? users.get(toInt(args[0])) : null;
            if (u != null) {
                u.win++;
                u.score++;
            }
        });
        on(p, "AFTER_GAME", (args, out) -> {
            User u = args.length > 0 ? users.get(toInt(args[0])) : null;
            if (u != null)
                u.totalPlay++;
        });
        on(p, "exitPlaying", (args, out) -> leave(p, out));
        on(p, "finishPlayingGame", (args, out) -> end(p.match));
        on(p, "disconnect", (args, out) -> leave(p, out));
    }

    interface Handler {
        void handle(Object[] args, List<Out> out);
    }

    /** Runs the handler under the lock, then sends what it queued. */
    private void on(Player p, String event, Handler h) {
        p.socket.on(event, args -> {
            List<Out> out = new ArrayList<>();
            synchronized (this) {
                h.handle(args, out);
            }
            for (Out o : out) {
                try {
                    o.to.send(o.event, o.args);
                } catch (RuntimeException e) {
                    System.err.println("gameserver: could not send " + o.event + ": " + e);
                }
            }
        });
    }

    /** The event's JSON payload, or an empty object. */
    private static JSONObject arg(Object[] args) {
        return args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
    }

    private void identify(Player p, Object[] args) {
        JSONObject d = arg(args);
        p.userId = toInt(d.opt("id"));
        p.name = d.optString("username", "");
    }

    /** Leaves the queue, a room and a pairing; a real opponent gets YOUR_AIM_DISCONNECT. */
    private void leave(Player p, List<Out> out) {
        queue.remove(p);
        if (p.room != null && rooms.get(p.room) == p)
            rooms.remove(p.room);
        p.room = null;
        Match m = p.match;
        if (m != null) {
            Player o = m.other(p);
            if (o != null)
                out.add(new Out(o, "YOUR_AIM_DISCONNECT"));
            end(m);
        }
    }

    private static void end(Match m) {
        if (m == null)
            return;
        if (m.a != null && m.a.match == m)
            m.a.match = null;
        if (m.b != null && m.b.match == m)
            m.b.match = null;
    }

    private void relay(Player p, List<Out> out, String event, Object... args) {
        Player o = p.match == null ? null : p.match.other(p);
        if (o != null)
            out.add(new Out(o, event, args));
    }

    private void pair(Player a, Player b, List<Out> out) {
        Match m = new Match();
        m.a = a;
        m.b = b;
        a.match = m;
        b.match = m;
        int game = gameNo(false);
        JSONObject toA = profile(users.get(b.userId), b.name).put("gameNo", game);
        JSONObject toB = profile(users.get(a.userId), a.name).put("gameNo", game);
        if (game == 3) {
            m.grid = new int[G3_CELLS];
            for (int i = 0; i < G3_CELLS; i++)
                m.grid[i] = i + 1;
            for (int i = G3_CELLS - 1; i > 0; i--) {
                int j = random.nextInt(i + 1), t = m.grid[i];
                m.grid[i] = m.grid[j];
                m.grid[j] = t;
            }
            toA.put("mang", array(m.grid));
            toB.put("mang", array(m.grid));
        } else if (game == 7) {
            boolean aFirst = random.nextBoolean();
            toA.put("mang", array(cards())).put("goFirst", aFirst);
            toB.put("mang", array(cards())).put("goFirst", !aFirst);
        }
        out.add(new Out(a, "CONNECTED_DONE", toA));
        out.add(new Out(b, "CONNECTED_DONE", toB));
    }

    private int[] cards() {
        int[] c = new int[5];
        for (int i = 0; i < c.length; i++)
            c[i] = 1 + random.nextInt(6);
        return c;
    }

    private static JSONArray array(int[] values) {
        JSONArray a = new JSONArray();
        for (int v : values)
            a.put(v);
        return a;
    }

    /** What the opponent of a player sees of user u (or, for an unknown id, of the name it sent). */
    private JSONObject profile(User u, String name) {
        if (u == null) {
            u = new User();
            u.name = name;
            u.country = "";
        }
        return new JSONObject().put("aimUsername", u.name).put("status", u.status).put("win", u.win)
                .put("totalPlay", u.totalPlay).put("rank", rank(u)).put("country", u.country);
    }

    /** The fixed game (system property server.game, 1..8) or a random one; auto games avoid 3 and 7. */
    private int gameNo(boolean auto) {
        int fixed = toInt(System.getProperty("server.game", ""));
        if (fixed >= 1 && fixed <= 8)
            return auto && (fixed == 3 || fixed == 7) ? 1 : fixed;
        return auto ? AUTO_GAMES[random.nextInt(AUTO_GAMES.length)] : 1 + random.nextInt(8);
    }
}
