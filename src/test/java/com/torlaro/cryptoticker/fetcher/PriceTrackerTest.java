/*
 * Runs PriceTracker against a MockWebServer for each supported exchange. Each test queues that
 * exchange's response body and checks both the parsed price and the requested path. A semaphore
 * released by the update listener lets each test wait for a set number of fetches before stopping
 * the tracker. Further tests check that an unknown exchange is refused, that the previous price
 * trails the current one, and that failed fetches leave the price unchanged.
 */
package com.torlaro.cryptoticker.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prices through PriceTracker as TickerService runs it, with exchange.url pointing at a local server. */
@RunWith(RobolectricTestRunner.class)
public class PriceTrackerTest {
    private final MockWebServer exchange = new MockWebServer();
    /**
     * Starts at zero; each listener call adds one permit.
     */
    private final Semaphore updates = new Semaphore(0);

    @Before
    public void pointAtLocalExchange() throws Exception {
        exchange.start();
        // Set before any tracker is built, so its requests go to this server.
        System.setProperty("exchange.url", exchange.url("/").toString());
    }

    @After
    public void stopExchange() throws Exception {
        System.clearProperty("exchange.url");
        exchange.shutdown();
    }

    /** Starts a tracker, waits for the given number of updates, and stops it. */
    private PriceTracker track(String exchangeName, String coin, String fiat, int updateCount, String... bodies) throws Exception {
        // Responses are served in queue order, one per fetch.
        for (String body : bodies) exchange.enqueue(new MockResponse().setBody(body));
        PriceTracker tracker = new PriceTracker(exchangeName, coin, fiat, 1, updates::release);
        tracker.start();
        // Waits for all updateCount permits at once and fails after ten seconds.
        assertTrue(updates.tryAcquire(updateCount, 10, TimeUnit.SECONDS));
        tracker.stop();
        return tracker;
    }

    private void assertPrice(double expected, PriceTracker tracker, String expectedPath) throws Exception {
        assertEquals(expected, tracker.getPrice(), 0);
        // takeRequest gives the oldest unread request, so the path checked is that of the
        // tracker's first fetch.
        assertEquals(expectedPath, exchange.takeRequest().getPath());
    }

    @Test
    public void bitfinex() throws Exception {
        // The price is the array's first element; the rest is ignored.
        assertPrice(100.5, track("BITFINEX", "BTC", "USD", 1, "[100.5,1,2]"), "/v2/ticker/tBTCUSD");
    }

    @Test
    public void coinbase() throws Exception {
        // The path uses lower-case coin and fiat joined by "-", and the amount arrives as a JSON
        // string.
        assertPrice(2000, track("COINBASE", "ETH", "EUR", 1, "{\"data\":{\"amount\":\"2000\"}}"), "/v2/prices/eth-eur/spot");
    }

    @Test
    public void zebpay() throws Exception {
        assertPrice(5000000, track("ZEBPAY", "BTC", "INR", 1, "{\"market\":5000000}"), "/api/v1/market/ticker-new/btc/inr");
    }

    @Test
    public void bitstamp() throws Exception {
        // The path joins coin and fiat in lower case with a trailing slash, and "last" arrives as
        // a string.
        assertPrice(0.5, track("BITSTAMP", "XRP", "USD", 1, "{\"last\":\"0.5\"}"), "/api/v2/ticker/xrpusd/");
    }

    @Test
    public void blockchain() throws Exception {
        // One /ticker answer holds every fiat, and the tracker picks the entry for its own fiat:
        // USD gives 99, EUR gives 90.
        assertPrice(99, track("BLOCKCHAIN", "BTC", "USD", 1, "{\"EUR\":{\"last\":90},\"USD\":{\"last\":99}}"), "/ticker");
        assertPrice(90, track("BLOCKCHAIN", "BTC", "EUR", 1, "{\"EUR\":{\"last\":90},\"USD\":{\"last\":99}}"), "/ticker");
    }

    @Test
    public void koinex() throws Exception {
        // One map holds every coin's price, and the tracker picks its own coin; the fiat does not
        // appear in the path.
        assertPrice(4000000, track("KOINEX", "BTC", "INR", 1, "{\"prices\":{\"ETH\":1,\"BTC\":4000000}}"), "/api/ticker");
        assertPrice(1, track("KOINEX", "ETH", "INR", 1, "{\"prices\":{\"ETH\":1,\"BTC\":4000000}}"), "/api/ticker");
    }

    @Test
    public void unknownExchangeIsRefused() {
        // Refused in the constructor, before any request, so the null listener is never called.
        assertThrows(IllegalArgumentException.class, () -> new PriceTracker("nowhere", "BTC", "USD", 1, null));
    }

    @Test
    public void firstUpdateHasNoChangeAndLaterOnesKeepThePrevious() throws Exception {
        PriceTracker tracker = track("BITFINEX", "BTC", "USD", 2, "[100]", "[110]");
        assertEquals(110, tracker.getPrice(), 0);
        assertEquals(100, tracker.getPreviousPrice(), 0);

        PriceTracker first = track("BITFINEX", "BTC", "USD", 1, "[100]");
        // With a single update, the previous price equals the current one, so the first change is
        // zero.
        assertEquals(first.getPrice(), first.getPreviousPrice(), 0);
    }

    @Test
    public void failedFetchKeepsTheLastPrice() throws Exception {
        exchange.enqueue(new MockResponse().setBody("[100]"));
        exchange.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        exchange.enqueue(new MockResponse().setBody("{\"other\":1}"));
        // The server error and the body without the expected field still count as updates, but the
        // price stays 100.
        assertEquals(100, track("BITFINEX", "BTC", "USD", 3).getPrice(), 0);
    }
}
