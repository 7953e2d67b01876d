/*
 * Answers requests for the config, HAFAS ReST timetable, news feed and DB single sign-on hosts
 * from fixed data files instead of live services. The timetable repeats the same trains every day,
 * and delays and cancellations in delays.json apply to every date alike.
 */
package de.caldetix.lokin.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for the config, timetable, realtime, news feed, station shopping and DB SSO hosts, served by {@link StubServer}
 * from the files in {@code stubs/data/<host>/}:
 * <ul>
 * <li>{@value #CONFIG_HOST}: the files under {@code api/} as they are (config, faq, imprint, privacy, tac, topics,
 * stations, regions, lounges, the station-shopping list and each station's shops), and the realtime service
 * {@code realtime/api/bahn/departures?city&start&end} and {@code info?id&date}, computed from the timetable and
 * {@code realtime/delays.json} (delays and cancellations that hold every day);</li>
 * <li>{@value #TIMETABLE_HOST} (HAFAS ReST): {@code departureBoard?id&date&time&duration} and
 * {@code journeyDetail?id=<ref>}, computed from {@code timetable.json} (trains running every day) and the stations of
 * the config host;</li>
 * <li>{@value #NEWS_HOST}: the items of {@code feed.json}, newest first, and {@code media.jpg} for each image the feed
 * names;</li>
 * <li>{@value #SSO_HOST}: {@code kundendaten} answers the request's token with a customer number made from that token.
 * DB single sign-on is not rebuilt.</li>
 * </ul>
 */
final class ContentHosts {

    static final String CONFIG_HOST = "config.app.example";
    static final String TIMETABLE_HOST = "dbrest.hafas.de";
    static final String NEWS_HOST = "news.feed.example";
    static final String SSO_HOST = "fahrkarten.bahn.de";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String XML = "application/xml; charset=utf-8";

    private static final DateTimeFormatter HAFAS_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HAFAS_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter REF_DATE = DateTimeFormatter.ofPattern("ddMMyyyy");
    private static final DateTimeFormatter LIVE = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");
    private static final DateTimeFormatter[] LIVE_DATES = {HAFAS_DATE, DateTimeFormatter.ofPattern("dd.MM.yy"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy")};
    private static final DateTimeFormatter SSO_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final int DAY = 24 * 60;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static void register(StubServer server) {
        server.host(CONFIG_HOST, ContentHosts::config);
        server.host(TIMETABLE_HOST, ContentHosts::timetable);
        server.host(NEWS_HOST, ContentHosts::news);
        server.host(SSO_HOST, ContentHosts::sso);
    }

    // ------------------------------------------------------------------------------------------------------------
    // config host

    private static void config(HttpExchange exchange, String path) throws IOException {
        String route = route(path);
        Map<String, String> query = StubServer.params(query(path));
        if (route.startsWith("/api/")) {
            File file = dataFile(CONFIG_HOST, route);
            if (file == null || !file.isFile()) {
                StubServer.send(exchange, 404, "text/plain", "no file " + route);
            } else {
                StubServer.send(exchange, 200, route.endsWith(".json") ? JSON : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            }
        } else if (route.equals("/realtime/api/bahn/departures")) {
            liveDepartures(exchange, query);
        } else if (route.equals("/realtime/api/bahn/info")) {
            liveJourney(exchange, query);
        } else {
            StubServer.send(exchange, 404, "text/plain", "unknown path " + route);
        }
    }

    /** The trains leaving the station (by name) between start and end ("dd.MM.yy HH:mm"), with live data. */
    private static void liveDepartures(HttpExchange exchange, Map<String, String> query) throws IOException {
        Timetable timetable = Timetable.load();
        Station station = timetable.stationByName(query.get("city"));
        LocalDateTime start = parse(query.get("start"), LIVE);
        LocalDateTime end = parse(query.get("end"), LIVE);
        if (station == null || start == null || end == null) {
            StubServer.send(exchange, 404, JSON, "{\"error\":\"unknown station or time\"}");
            return;
        }
        JsonArray trains = new JsonArray();
        for (Call call : timetable.departures(station.id, start, end)) {
            JsonObject train = new JsonObject();
            train.addProperty("TrainId", call.run.name());
            train.addProperty("To", timetable.direction(call.run));
            train.addProperty("Ok", !timetable.isCancelled(call.run));
            train.addProperty("Departure", LIVE.format(call.departure()));
            train.addProperty("Platform", call.stop.track);
            train.addProperty("Diff", timetable.delay(call.run));
            trains.add(train);
        }
        JsonObject result = new JsonObject();
        result.addProperty("From", station.name);
        result.addProperty("Current", LIVE.format(LocalDateTime.now()));
        result.add("Trains", trains);
        StubServer.send(exchange, 200, JSON, GSON.toJson(result));
    }

    /** The stops of the train (by name) that starts on the date, with live data. */
    private static void liveJourney(HttpExchange exchange, Map<String, String> query) throws IOException {
        Timetable timetable = Timetable.load();
        Run run = timetable.runByName(query.get("id"));
        LocalDate date = null;
        for (DateTimeFormatter format : LIVE_DATES) {
            if (date == null && query.get("date") != null) {
                date = parseDate(query.get("date"), format);
            }
        }
        if (run == null || date == null) {
            StubServer.send(exchange, 404, JSON, "{\"error\":\"unknown train or date\"}");
            return;
        }
        int delay = timetable.delay(run);
        JsonArray stops = new JsonArray();
        for (TrainStop stop : run.train.stops) {
            JsonObject json = new JsonObject();
            json.addProperty("City", timetable.station(stop.id).name);
            if (stop.arr != null) {
                json.addProperty("Arrival", LIVE.format(run.at(date, stop.arr)));
                json.addProperty("ArrivalDiff", delay);
            }
            if (stop.dep != null) {
                json.addProperty("Departure", LIVE.format(run.at(date, stop.dep)));
                json.addProperty("DepartureDiff", delay);
            }
            stops.add(json);
        }
        JsonObject result = new JsonObject();
        result.addProperty("Id", run.name());
        result.addProperty("Date", query.get("date"));
        result.add("Stops", stops);
        StubServer.send(exchange, 200, JSON, GSON.toJson(result));
    }

    // ------------------------------------------------------------------------------------------------------------
    // timetable host (HAFAS ReST)

    private static void timetable(HttpExchange exchange, String path) throws IOException {
        String route = route(path);
        Map<String, String> query = StubServer.params(query(path));
        if (route.endsWith("/departureBoard")) {
            departureBoard(exchange, query);
        } else if (route.endsWith("/journeyDetail")) {
            journeyDetail(exchange, query);
        } else {
            hafasError(exchange, 404, "SVC_NO_SERVICE", "unknown service " + route);
        }
    }

    /** The departures of the station (extId) from date and time for duration minutes (default 60). */
    private static void departureBoard(HttpExchange exchange, Map<String, String> query) throws IOException {
        Timetable timetable = Timetable.load();
        Station station = null;
        try {
            station = timetable.station(Integer.parseInt(query.get("id")));
        } catch (NumberFormatException e) {
            // no station
        }
        LocalDate date = parseDate(query.get("date"), HAFAS_DATE);
        LocalDateTime from = null;
        if (date != null && query.get("time") != null) {
            String[] time = query.get("time").split(":");
            try {
                from = date.atStartOfDay().plusHours(Integer.parseInt(time[0])).plusMinutes(Integer.parseInt(time[1]));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // no time
            }
        }
        if (station == null) {
            hafasError(exchange, 400, "SVC_LOC", "location missing or invalid");
            return;
        }
        if (from == null) {
            hafasError(exchange, 400, "SVC_DATATIME", "date or time missing or invalid");
            return;
        }
        // A duration that is not a number throws NumberFormatException here instead of being
        // answered with a HAFAS error object like the other bad parameters.
        int duration = query.containsKey("duration") ? Integer.parseInt(query.get("duration")) : 60;

        JsonArray departures = new JsonArray();
        for (Call call : timetable.departures(station.id, from, from.plusMinutes(duration))) {
            LocalDateTime at = call.departure();
            JsonObject ref = new JsonObject();
            ref.addProperty("ref", call.run.ref());
            JsonObject departure = new JsonObject();
            departure.add("JourneyDetailRef", ref);
            departure.addProperty("name", call.run.name());
            // Each departure gets the fixed type "ST" whatever the station data holds.
            departure.addProperty("type", "ST");
            departure.addProperty("stop", station.name);
            departure.addProperty("stopid", station.hafasId());
            departure.addProperty("stopExtId", String.valueOf(station.id));
            departure.addProperty("time", HAFAS_TIME.format(at));
            departure.addProperty("date", HAFAS_DATE.format(at));
            departure.addProperty("track", call.stop.track);
            // Every departure is reported as reachable, and no realtime fields such as rtTime or
            // rtDate are ever added, so a client sees only planned times from this stub.
            departure.addProperty("reachable", true);
            departure.addProperty("direction", timetable.direction(call.run));
            departure.addProperty("trainNumber", String.valueOf(call.run.number()));
            departure.addProperty("trainCategory", call.run.train.category);
            departures.add(departure);
        }
        JsonObject board = new JsonObject();
        board.add("Departure", departures);
        StubServer.send(exchange, 200, JSON, GSON.toJson(board));
    }

    /** The stops of the train run that the reference names. */
    private static void journeyDetail(HttpExchange exchange, Map<String, String> query) throws IOException {
        Timetable timetable = Timetable.load();
        Run run = timetable.runByRef(query.get("id"));
        if (run == null) {
            // Any reference not made by this stub's departureBoard, including a HAFAS reference
            // with "|" separators, ends here with SVC_PARAM.
            hafasError(exchange, 400, "SVC_PARAM", "journey reference missing or invalid");
            return;
        }
        JsonArray stops = new JsonArray();
        for (int i = 0; i < run.train.stops.size(); i++) {
            TrainStop stop = run.train.stops.get(i);
            Station station = timetable.station(stop.id);
            JsonObject json = new JsonObject();
            json.addProperty("name", station.name);
            json.addProperty("id", station.hafasId());
            json.addProperty("extId", String.valueOf(station.id));
            json.addProperty("routeIdx", i);
            json.addProperty("lon", station.lon);
            json.addProperty("lat", station.lat);
            if (stop.arr != null) {
                // Arrival and departure times come from the start date in the reference, so a stop
                // after midnight gets the next date through the minute offset: 1450 minutes is
                // 00:10 on the following day.
                LocalDateTime at = run.at(run.start, stop.arr);
                json.addProperty("arrTime", HAFAS_TIME.format(at));
                json.addProperty("arrDate", HAFAS_DATE.format(at));
                json.addProperty("arrTrack", stop.track);
            }
            if (stop.dep != null) {
                LocalDateTime at = run.at(run.start, stop.dep);
                json.addProperty("depTime", HAFAS_TIME.format(at));
                json.addProperty("depDate", HAFAS_DATE.format(at));
                json.addProperty("depTrack", stop.track);
            }
            stops.add(json);
        }
        JsonObject stopList = new JsonObject();
        stopList.add("Stop", stops);
        JsonObject name = new JsonObject();
        name.addProperty("name", run.name());
        name.addProperty("number", String.valueOf(run.number()));
        name.addProperty("category", run.train.category);
        JsonArray nameList = new JsonArray();
        nameList.add(name);
        JsonObject names = new JsonObject();
        names.add("Name", nameList);
        JsonObject journey = new JsonObject();
        journey.add("Stops", stopList);
        journey.add("Names", names);
        // The day of operation is simply the date taken from the reference; any date is accepted,
        // because every train runs daily in this stub.
        journey.addProperty("dayOfOperation", HAFAS_DATE.format(run.start));
        StubServer.send(exchange, 200, JSON, GSON.toJson(journey));
    }

    private static void hafasError(HttpExchange exchange, int status, String code, String text) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorText", text);
        StubServer.send(exchange, status, JSON, GSON.toJson(error));
    }

    // ------------------------------------------------------------------------------------------------------------
    // news feed host

    private static void news(HttpExchange exchange, String path) throws IOException {
        JsonObject feed = readJson(new File(StubServer.dataDir(), NEWS_HOST + "/feed.json")).getAsJsonObject();
        if (feedImage(feed, route(path))) {
            StubServer.send(exchange, 200, "image/jpeg",
                    Files.readAllBytes(new File(StubServer.dataDir(), NEWS_HOST + "/media.jpg").toPath()));
        } else if (!route(path).equals("/")) {
            StubServer.send(exchange, 404, "text/plain", "unknown path " + route(path));
        } else {
            sendFeed(exchange, feed);
        }
    }

    /** The feed's items, newest first. */
    private static void sendFeed(HttpExchange exchange, JsonObject feed) throws IOException {
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement item : feed.getAsJsonArray("items")) {
            items.add(item);
        }
        items.sort(Comparator.comparing(
                (JsonElement item) -> item.getAsJsonObject().getAsJsonObject("_source").get("pubdate").getAsString())
                .reversed());
        JsonArray sorted = new JsonArray();
        items.forEach(sorted::add);
        JsonObject result = new JsonObject();
        result.add("items", sorted);
        StubServer.send(exchange, 200, JSON, GSON.toJson(result));
    }

    /** Whether the feed names the image of this path, at any size: "-w<width>-h<height>/" stands for "-w1-h1/". */
    private static boolean feedImage(JsonObject feed, String route) {
        String named = "https://" + NEWS_HOST + route.replaceFirst("-w\\d+-h\\d+/", "-w1-h1/");
        for (JsonElement item : feed.getAsJsonArray("items")) {
            JsonObject source = item.getAsJsonObject().getAsJsonObject("_source");
            for (JsonElement media : source.has("media") ? source.getAsJsonArray("media") : new JsonArray()) {
                if (media.getAsJsonObject().get("url").getAsString().equals(named)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------------------
    // DB single sign-on

    private static void sso(HttpExchange exchange, String path) throws IOException {
        if (!route(path).equals("/webservices/singlesignon/kundendaten") || !"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 404, "text/plain", "unknown path " + route(path));
            return;
        }
        Element cdhead;
        Element cdcontent;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(StubServer.body(exchange)));
            cdhead = (Element) request.getDocumentElement().getElementsByTagName("cdhead").item(0);
            cdcontent = (Element) request.getDocumentElement().getElementsByTagName("cdcontent").item(0);
        } catch (ParserConfigurationException | SAXException e) {
            StubServer.send(exchange, 400, "text/plain", "no cdReq: " + e.getMessage());
            return;
        }
        // No session or login is checked: any non-empty token is accepted and answered with a
        // customer number made from it, and pnr and tnr are only echoed back.
        String token = cdcontent == null ? "" : cdcontent.getAttribute("token");
        if (token.isEmpty()) {
            StubServer.send(exchange, 400, "text/plain", "no token");
            return;
        }
        // only the elements and attributes the app's CdResp model maps
        String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cdResp version=\"1.0\">"
                + "<cdhead ts=\"" + SSO_TS.format(LocalDateTime.now()) + "\" tnr=\"" + xml(cdhead == null ? "" : cdhead.getAttribute("tnr")) + "\"/>"
                + "<cdcontent pnr=\"" + xml(cdcontent.getAttribute("pnr")) + "\"><cd kundennr=\"" + customerNumber(token) + "\"/></cdcontent>"
                + "</cdResp>";
        StubServer.send(exchange, 200, XML, response);
    }

    /** The customer number of a token: ten digits of its SHA-256, the same for the same token. */
    static String customerNumber(String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return String.format("%010d", new BigInteger(1, hash).mod(BigInteger.TEN.pow(10)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // ------------------------------------------------------------------------------------------------------------
    // timetable model

    /** A station of the config host's stations.json. */
    static final class Station {
        int id;
        String name;
        double lat;
        double lon;

        /** The station's id in HAFAS's long form. */
        String hafasId() {
            return "A=1@O=" + name + "@X=" + Math.round(lon * 1e6) + "@Y=" + Math.round(lat * 1e6) + "@L=" + id + "@";
        }
    }

    /** A stop of a train: minutes after midnight of the first run's day (null at the first and last stop). */
    static final class TrainStop {
        int id;
        Integer arr;
        Integer dep;
        String track;
    }

    /** A train of timetable.json, with the runs it makes every day. */
    static final class Train {
        int index;
        String category;
        int number;
        int numberStep;
        int every;
        int runs;
        final List<TrainStop> stops = new ArrayList<>();
    }

    /** One run of a train, on the day it starts (null when not bound to a day). */
    static final class Run {
        final Train train;
        final int k;
        final LocalDate start;

        Run(Train train, int k, LocalDate start) {
            this.train = train;
            this.k = k;
            this.start = start;
        }

        int number() {
            return train.number + k * train.numberStep;
        }

        String name() {
            return train.category + " " + number();
        }

        /** Minutes after midnight of the start day at which this run passes the stop time of the first run. */
        int minutes(int firstRunMinutes) {
            return firstRunMinutes + k * train.every;
        }

        LocalDateTime at(LocalDate start, int firstRunMinutes) {
            return start.atStartOfDay().plusMinutes(minutes(firstRunMinutes));
        }

        /** Like HAFAS's "1|...|..." references, but with "_": the JDK's server turns away a request with "|" in it. */
        String ref() {
            return "1_" + train.index + "_" + k + "_" + REF_DATE.format(start);
        }
    }

    /** A run leaving a station. */
    static final class Call {
        final Run run;
        final TrainStop stop;

        Call(Run run, TrainStop stop) {
            this.run = run;
            this.stop = stop;
        }

        LocalDateTime departure() {
            return run.at(run.start, stop.dep);
        }
    }

    /** The timetable, its stations and the live data, read from the data files on every request. */
    static final class Timetable {
        final Map<Integer, Station> stations = new HashMap<>();
        final List<Train> trains = new ArrayList<>();
        final Map<String, Integer> delays = new HashMap<>();
        final Set<String> cancelled = new HashSet<>();

        static Timetable load() throws IOException {
            Timetable timetable = new Timetable();
            File data = StubServer.dataDir();
            for (JsonElement s : readJson(new File(data, CONFIG_HOST + "/api/stations.json")).getAsJsonObject()
                    .getAsJsonArray("stations")) {
                Station station = GSON.fromJson(s, Station.class);
                timetable.stations.put(station.id, station);
            }
            JsonArray trains = readJson(new File(data, TIMETABLE_HOST + "/timetable.json")).getAsJsonObject()
                    .getAsJsonArray("trains");
            for (int i = 0; i < trains.size(); i++) {
                JsonObject t = trains.get(i).getAsJsonObject();
                Train train = new Train();
                train.index = i;
                train.category = t.get("category").getAsString();
                train.number = t.get("number").getAsInt();
                train.numberStep = t.get("numberStep").getAsInt();
                train.every = t.get("every").getAsInt();
                train.runs = t.get("runs").getAsInt();
                for (JsonElement s : t.getAsJsonArray("stops")) {
                    JsonObject json = s.getAsJsonObject();
                    TrainStop stop = new TrainStop();
                    stop.id = json.get("id").getAsInt();
                    stop.arr = json.has("arr") ? minutes(json.get("arr").getAsString()) : null;
                    stop.dep = json.has("dep") ? minutes(json.get("dep").getAsString()) : null;
                    stop.track = json.has("track") ? json.get("track").getAsString() : null;
                    train.stops.add(stop);
                }
                timetable.trains.add(train);
            }
            JsonObject live = readJson(new File(data, CONFIG_HOST + "/realtime/delays.json")).getAsJsonObject();
            for (JsonElement d : live.getAsJsonArray("delays")) {
                timetable.delays.put(d.getAsJsonObject().get("train").getAsString(), d.getAsJsonObject().get("minutes").getAsInt());
            }
            for (JsonElement c : live.getAsJsonArray("cancelled")) {
                timetable.cancelled.add(c.getAsString());
            }
            return timetable;
        }

        Station station(int id) {
            return stations.get(id);
        }

        Station stationByName(String name) {
            for (Station station : stations.values()) {
                if (station.name.equals(name)) {
                    return station;
                }
            }
            return null;
        }

        /** The runs leaving the station from..to (both included), in time order. */
        List<Call> departures(int stationId, LocalDateTime from, LocalDateTime to) {
            List<Call> calls = new ArrayList<>();
            LocalDate day = from.toLocalDate();
            long fromMinute = java.time.Duration.between(day.atStartOfDay(), from).toMinutes();
            long toMinute = java.time.Duration.between(day.atStartOfDay(), to).toMinutes();
            for (Train train : trains) {
                // the last stop has no departure
                for (TrainStop stop : train.stops) {
                    if (stop.id != stationId || stop.dep == null) {
                        continue;
                    }
                    for (int k = 0; k < train.runs; k++) {
                        int minute = stop.dep + k * train.every;
                        // the runs starting j days after 'day' that leave in the window
                        for (long j = Math.floorDiv(fromMinute - minute + DAY - 1, (long) DAY); j * DAY + minute <= toMinute; j++) {
                            calls.add(new Call(new Run(train, k, day.plusDays(j)), stop));
                        }
                    }
                }
            }
            calls.sort(Comparator.comparing(Call::departure).thenComparing(call -> call.run.name()));
            return calls;
        }

        /** The run with the reference journeyDetail got from departureBoard, or null. */
        Run runByRef(String ref) {
            // The reference must have exactly four "_" parts: "1", the train's index in
            // timetable.json, the run number k and the start date as ddMMyyyy. The leading "1" is
            // never checked. An index or k out of range, or a bad date, gives null.
            String[] parts = ref == null ? new String[0] : ref.split("_");
            if (parts.length != 4) {
                return null;
            }
            try {
                Train train = trains.get(Integer.parseInt(parts[1]));
                int k = Integer.parseInt(parts[2]);
                LocalDate start = LocalDate.parse(parts[3], REF_DATE);
                return k >= 0 && k < train.runs ? new Run(train, k, start) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The run of the train name (e.g. "ICE 573"; spaces don't count), not bound to a day, or null. */
        Run runByName(String name) {
            if (name == null) {
                return null;
            }
            String wanted = name.replaceAll("\\s+", "");
            for (Train train : trains) {
                for (int k = 0; k < train.runs; k++) {
                    Run run = new Run(train, k, null);
                    if (run.name().replaceAll("\\s+", "").equalsIgnoreCase(wanted)) {
                        return run;
                    }
                }
            }
            return null;
        }

        /** The name of the run's last stop. */
        String direction(Run run) {
            return station(run.train.stops.get(run.train.stops.size() - 1).id).name;
        }

        /**
         * One delay per train name applies to every date and is reported unchanged for every
         * arrival and departure of the run.
         */
        int delay(Run run) {
            Integer delay = delays.get(run.name());
            return delay == null ? 0 : delay;
        }

        /**
         * A cancelled name cancels that run on every date.
         */
        boolean isCancelled(Run run) {
            return cancelled.contains(run.name());
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // helpers

    /** "HH:mm" as minutes after midnight; hours from 24 on lie on the next day. */
    static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String route(String path) {
        int q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    private static String query(String path) {
        int q = path.indexOf('?');
        return q < 0 ? null : path.substring(q + 1);
    }

    /** The data file of the host at the path, or null when the path leaves the host's folder. */
    private static File dataFile(String host, String path) {
        if (path.contains("..")) {
            return null;
        }
        return new File(StubServer.dataDir(), host + path);
    }

    private static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static LocalDateTime parse(String value, DateTimeFormatter format) {
        try {
            return value == null ? null : LocalDateTime.parse(value, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static LocalDate parseDate(String value, DateTimeFormatter format) {
        try {
            return value == null ? null : LocalDate.parse(value, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
