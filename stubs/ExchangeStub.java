/*
 * Stand-in for the six exchanges' price servers, which can't be reached from here. It holds a price
 * for each COIN-FIAT pair, given at start and changed while it runs, and answers each fetcher's
 * path with the fields that fetcher reads; a pair it holds no price for gets 404.
 *
 * Run:  java stubs/ExchangeStub.java PORT [COIN-FIAT=PRICE ...]   (listens on 127.0.0.1 only)
 * Set:  GET /set?COIN-FIAT=PRICE[&...]
 * Point the app at it with the system property exchange.url=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExchangeStub {
    private static final Map<String, Double> prices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) set(args[i]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ExchangeStub::handle);
        server.start();
        System.out.println("Exchange stand-in on 127.0.0.1:" + args[0] + " with " + prices);
    }

    private static void set(String pairAndPrice) {
        String[] parts = pairAndPrice.split("=");
        prices.put(parts[0].toUpperCase(), Double.valueOf(parts[1]));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.equals("/set")) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) set(pair);
            body = prices.toString();
        } else {
            body = answer(path);
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String path) {
        Matcher m;
        // Bitfinex's real ticker answers with a longer array of figures; this stub sends a
        // one-element array.
        if ((m = Pattern.compile("/v2/ticker/t(\\w+)(\\w{3})").matcher(path)).matches()) return priced("[%s]", m); // Bitfinex
        // Coinbase's real spot price gives amount as a JSON string; this stub writes a bare
        // number.
        if ((m = Pattern.compile("/v2/prices/(\\w+)-(\\w+)/spot").matcher(path)).matches()) return priced("{\"data\":{\"amount\":%s}}", m); // Coinbase
        if ((m = Pattern.compile("/api/v1/market/ticker-new/(\\w+)/(\\w+)").matcher(path)).matches()) return priced("{\"market\":%s}", m); // Zebpay
        // Bitstamp's real ticker also gives "last" as a string among other fields; this stub sends
        // a bare number alone.
        if ((m = Pattern.compile("/api/v2/ticker/(\\w+)(\\w{3})/").matcher(path)).matches()) return priced("{\"last\":%s}", m); // Bitstamp
        if (path.equals("/ticker")) { // Blockchain: bitcoin's price in each fiat
            StringJoiner fiats = new StringJoiner(",", "{", "}");
            prices.forEach((pair, price) -> {
                if (pair.startsWith("BTC-")) fiats.add(String.format("\"%s\":{\"last\":%s}", pair.substring(4), price));
            });
            return fiats.toString();
        }
        if (path.equals("/api/ticker")) { // Koinex: every coin's price in INR
            StringJoiner coins = new StringJoiner(",", "{\"prices\":{", "}}");
            prices.forEach((pair, price) -> {
                if (pair.endsWith("-INR")) coins.add(String.format("\"%s\":%s", pair.substring(0, pair.length() - 4), price));
            });
            return coins.toString();
        }
        return null;
    }

    private static String priced(String format, Matcher coinAndFiat) {
        Double price = prices.get((coinAndFiat.group(1) + "-" + coinAndFiat.group(2)).toUpperCase());
        return price == null ? null : String.format(format, price);
    }
}
