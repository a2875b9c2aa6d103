/*
 * Weather stand-in: a small local HTTP server standing in for the two retired weather
 * web services the app calls (weather.yahooapis.com/forecastrss and
 * api.openweathermap.org/data/2.5/forecast). It serves answers made from the places
 * data file (stubs/weather/places.txt), for tests and for the app's start.
 * It is NOT the real services; the data is invented.
 */
package weatherstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {

    private record Day(String cond, int high, int low) { }

    private record Place(String id, String name, String cond, int temp, int humidity, int visibility,
                         int pressure, int wind, int direction, String sunrise, String sunset,
                         List<Day> days, double hourlyBase) { }

    private static final double[] HOURLY_OFFSETS = {0.0, 1.3, 2.1, 1.0, -0.6, -1.4, -1.9, -0.8};
    /** Head of the forecast RSS answer, up to the forecast rows (the app scans it with indexOf). */
    private static final String RSS_HEAD = """
            <?xml version="1.0" encoding="UTF-8"?>
            <rss version="2.0" xmlns:yweather="http://xml.weather.yahoo.com/ns/rss/1.0"><channel>
            <title>Weather - %1$s</title>
            <yweather:location city="%1$s" />
            <yweather:units temperature="C" distance="km" pressure="mb" speed="km/h" />
            <yweather:wind chill="%2$d" direction="%3$d" speed="%4$d" />
            <yweather:atmosphere humidity="%5$d" visibility="%6$d" pressure="%7$d" rising="0" />
            <yweather:astronomy sunrise="%8$s" sunset="%9$s" />
            <item><title>Conditions for %1$s</title>
            <yweather:condition text="%10$s" code="%11$s" temp="%2$d" date="%12$s" />
            <description><![CDATA[<b>Current Conditions:</b><br />%10$s, %2$d C<BR /><BR /><b>Forecast:</b><BR />
            """;
    /** Condition text, Yahoo condition code, OpenWeatherMap symbol name. */
    private static final String[][] CONDITIONS = {
            {"Sunny", "32", "clear sky"}, {"Clear", "31", "clear sky"}, {"Rain", "12", "moderate rain"},
            {"Showers", "11", "shower rain"}, {"Cloudy", "26", "overcast clouds"},
            {"Partly Cloudy", "30", "scattered clouds"}, {"Thunderstorms", "4", "thunderstorm"},
            {"Snow", "16", "snow"}, {"Windy", "24", "broken clouds"}, {"Fog", "20", "fog"},
            {"Mixed Rain And Snow", "5", "light rain and snow"}};

    private final HttpServer server;
    /** Places by "w=" + id (Yahoo) and by "q=" + lower-case name (OpenWeatherMap). */
    private final Map<String, Place> places = new HashMap<>();

    private WeatherServer(int port, Path placesFile) throws IOException {
        for (Place p : load(placesFile != null ? placesFile : Path.of("stubs", "weather", "places.txt"))) {
            places.put("w=" + p.id(), p);
            places.put("q=" + p.name().toLowerCase(Locale.ROOT), p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WeatherServer start(int port, Path placesFile) throws IOException {
        return new WeatherServer(port, placesFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("weather stand-in on 127.0.0.1:" + ws.port());
    }

    private static List<Place> load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        ArrayList<Place> list = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                String[] f = Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new);
                if (f.length != 13) throw new IllegalArgumentException("expected 13 fields, got " + f.length);
                List<Day> days = Arrays.stream(f[11].split(";")).map(d -> d.split(","))
                        .map(c -> new Day(c[0].trim(), num(c[1]), num(c[2]))).toList();
                if (days.size() != 5) throw new IllegalArgumentException("expected 5 days");
                list.add(new Place(f[0], f[1], f[2], num(f[3]), num(f[4]), num(f[5]), num(f[6]), num(f[7]),
                        num(f[8]), f[9], f[10], days, Double.parseDouble(f[12])));
            } catch (RuntimeException e) {
                throw new IOException(file + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = null;
            try {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String path = ex.getRequestURI().getPath();
                Place rss = places.get("w=" + q.get("w"));
                Place owm = places.get("q=" + q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT));
                // Only w, q and mode are read here. Any API key (appid, without which
                // OpenWeatherMap answers 401) and any units parameter are ignored, so temperatures
                // are always Celsius, whereas OpenWeatherMap gives Kelvin and Yahoo's forecastrss
                // gives Fahrenheit unless told otherwise. A missing mode counts as xml here, while
                // OpenWeatherMap answers in JSON unless mode=xml is sent.
                if ("/forecastrss".equals(path) && rss != null) body = rss(rss);
                else if ("/data/2.5/forecast".equals(path) && owm != null && "xml".equals(q.getOrDefault("mode", "xml")))
                    body = hourly(owm);
            } catch (IllegalArgumentException malformedQuery) { // bad %-escape: answer 404
            }
            byte[] out = (body != null ? body : "not found\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (body != null ? "text/xml" : "text/plain") + "; charset=UTF-8");
            ex.sendResponseHeaders(body != null ? 200 : 404, out.length);
            ex.getResponseBody().write(out);
        }
    }

    /** Decoded query parameters, first value wins; throws IllegalArgumentException on bad escapes. */
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String rss(Place p) {
        String date = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy h:mm a z", Locale.ENGLISH));
        StringBuilder s = new StringBuilder(String.format(Locale.ROOT, RSS_HEAD, esc(p.name()), p.temp(), p.direction(),
                p.wind(), p.humidity(), p.visibility(), p.pressure(), esc(p.sunrise()), esc(p.sunset()),
                esc(p.cond()), condition(p.cond())[1], date));
        LocalDate day = LocalDate.now();
        // The days appear only as lines of description text, whereas Yahoo's feed also carried
        // each day as a yweather:forecast element.
        for (Day d : p.days()) {
            s.append(String.format(Locale.ROOT, "%s - %s. High: %d Low: %d<br />\n",
                    day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), esc(d.cond()), d.high(), d.low()));
            day = day.plusDays(1);
        }
        return s.append("]]></description>\n</item></channel></rss>\n").toString();
    }

    /**
     * This always gives eight three-hour steps, starting at the local hour rounded up to a
     * multiple of three, and ignores cnt. OpenWeatherMap's forecast gives up to forty steps over
     * five days, stamped in UTC, and honours cnt.
     */
    private static String hourly(Place p) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime t = now.toLocalDate().atStartOfDay().plusHours((now.getHour() + 2) / 3 * 3L);
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata><location><name>")
                .append(esc(p.name())).append("</name></location><forecast>\n");
        for (double off : HOURLY_OFFSETS) {
            double v = p.hourlyBase() + off;
            s.append(String.format(Locale.ROOT, "<time from=\"%s\" to=\"%s\"><symbol name=\"%s\"/>"
                    + "<temperature unit=\"celsius\" value=\"%.1f\" min=\"%.1f\" max=\"%.1f\"/></time>\n",
                    t.format(f), t.plusHours(3).format(f), condition(p.cond())[2], v, v - 1.3, v));
            t = t.plusHours(3);
        }
        return s.append("</forecast></weatherdata>\n").toString();
    }

    private static String[] condition(String text) {
        for (String[] c : CONDITIONS) if (c[0].equalsIgnoreCase(text)) return c;
        return new String[] {text, "3200", "few clouds"};
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
