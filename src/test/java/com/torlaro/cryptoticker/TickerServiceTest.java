/*
 * Runs TickerService in Robolectric against a MockWebServer that answers every request with the
 * current value of price, and checks the overlay view the service adds to the window manager. Each
 * test starts the service and then drives it by changing price or preferences. It polls the main
 * looper until the ticker's text changes. Fetches run over real sockets, so waits are bounded by
 * wall-clock time rather than by the looper's clock. The exchange.url property, the shadowed
 * overlay permission and the refresh interval are set before every start.
 */
package com.torlaro.cryptoticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torlaro.cryptoticker.activities.SettingsActivity;

import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating ticker as the system runs it, with a local exchange whose price the tests move. */
@RunWith(RobolectricTestRunner.class)
public class TickerServiceTest {
    private final MockWebServer exchange = new MockWebServer();
    /**
     * Written by the test thread and read by the server's dispatcher thread, hence volatile.
     */
    private volatile double price = 100;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    /**
     * Filled in setUp with the display's real size; the position preferences are percentages of
     * it.
     */
    private final Point screen = new Point();

    @Before
    public void setUp() throws Exception {
        exchange.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets the same one-element JSON array, so even a changed pair still
                // returns the current price.
                return new MockResponse().setBody("[" + price + "]");
            }
        });
        exchange.start();
        // Must be set before the service starts, since the fetches it makes go to this URL.
        System.setProperty("exchange.url", exchange.url("/").toString());
        ShadowSettings.setCanDrawOverlays(true);
        // A refresh interval of 1 keeps updates frequent enough for awaitUpdate's ten-second
        // limit.
        preferences.edit().putString("refresh_interval", "1").commit();
        windowManager.getDefaultDisplay().getRealSize(screen);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that later tests are not pointed at a server that has been shut down.
        System.clearProperty("exchange.url");
        exchange.shutdown();
    }

    private View startTicker() {
        // Starts the service as the system would, with flags 0 and start id 1; the first non-empty
        // text marks the first price.
        Robolectric.buildService(TickerService.class).create().startCommand(0, 1);
        return awaitUpdate(null);
    }

    /** Runs the main looper until the ticker shows a text other than the one given. */
    private View awaitUpdate(String previousText) {
        // The deadline uses wall-clock time because the fetch runs on another thread over a real
        // socket, which idling the looper alone cannot bring in.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever the fetch posted back to the main thread, such as the text update.
            shadowOf(Looper.getMainLooper()).idle();
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
            if (!views.isEmpty()) {
                String text = text(views.get(0)).getText().toString();
                // An empty text means no price has arrived yet. When previousText is null, any
                // non-empty text counts.
                if (!text.isEmpty() && !text.equals(previousText)) return views.get(0);
            }
            SystemClock.sleep(20);
        }
        throw new AssertionError("no update after " + previousText);
    }

    private static TextView text(View ticker) {
        return ticker.findViewById(R.id.textView);
    }

    /**
     * Waits for the text to change, so a new price that renders the same as the old text would
     * time out.
     */
    private View moveTo(double newPrice, View ticker) {
        price = newPrice;
        return awaitUpdate(text(ticker).getText().toString());
    }

    private static WindowManager.LayoutParams params(View ticker) {
        return (WindowManager.LayoutParams) ticker.getLayoutParams();
    }

    @Test
    public void tickerShowsThePriceWithItsChange() {
        preferences.edit().putString("ticker_x_position", "50").putString("ticker_y_position", "20")
                .putString("ticker_layout", "round").putString("ticker_text_size", "18")
                .putString("ticker_text_style", "italic").putBoolean("show_lockscreen_ticker", true).commit();
        View ticker = startTicker();

        // The stored 50 is a percentage: on a screen 1080 wide, x is 1080 * 50 / 100 = 540.
        assertEquals(screen.x * 50 / 100, params(ticker).x);
        assertEquals(screen.y * 20 / 100, params(ticker).y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params(ticker).type);
        assertTrue(((GradientDrawable) ticker.getBackground()).getCornerRadius() > 0);
        TextView text = text(ticker);
        // The first update has no earlier price to compare with, so the change mark is a space and
        // the colour is white.
        assertEquals("BITFINEX BTC/USD: 100.0 ", text.getText().toString());
        assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
        // getTextSize is in pixels; dividing by scaledDensity gives back the stored sp value, 18.
        assertEquals(18, text.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(Typeface.ITALIC, text.getTypeface().getStyle());

        // Going up from 100 to 120 gives the up mark and green; going down to 90 gives the down
        // mark and red.
        assertEquals("BITFINEX BTC/USD: 120.0▲", text(moveTo(120, ticker)).getText().toString());
        assertEquals(0xFF00C853, text.getCurrentTextColor());
        assertEquals("BITFINEX BTC/USD: 90.0▼", text(moveTo(90, ticker)).getText().toString());
        assertEquals(0xFFFF1744, text.getCurrentTextColor());
    }

    @Test
    public void displaySettingsShowAtTheNextUpdate() {
        preferences.edit().putBoolean("show_multiline_ticker", true).commit();
        View ticker = startTicker();
        // Multiline puts a line break where the single-line form has ": " between pair and price.
        assertEquals("BITFINEX BTC/USD\n100.0 ", text(ticker).getText().toString());

        // Display settings committed here only take effect with the next fetched price, hence
        // moveTo before each check.
        preferences.edit().putBoolean("show_exchange_name", false).putString("separator", "-")
                .putString("price_up_symbol", "+").putString("ticker_text_size", "30").commit();
        // With the exchange name hidden, "-" replaces "/" between coin and fiat, and "+" replaces
        // the up mark.
        assertEquals("BTC-USD\n101.0+", text(moveTo(101, ticker)).getText().toString());
        assertEquals(30, text(ticker).getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        preferences.edit().putBoolean("show_multiline_ticker", false).commit();
        assertEquals("BTC-USD: 102.0+", text(moveTo(102, ticker)).getText().toString());
    }

    @Test
    public void pairAndPositionSettingsApplyAtOnce() throws Exception {
        View ticker = startTicker();
        // takeRequest gives the oldest request, which is for the default pair, Bitcoin in US
        // dollars on Bitfinex.
        assertEquals("/v2/ticker/tBTCUSD", exchange.takeRequest().getPath());

        preferences.edit().putString("ticker_x_position", "10").commit();
        // Checked straight after the commit with no looper run, so the position change must apply
        // synchronously.
        assertEquals(screen.x * 10 / 100, params(ticker).x);
        preferences.edit().putString("coin", "ETH").commit();
        // The price stays 100 because the dispatcher ignores the path; only the pair name changes
        // the text.
        assertEquals("BITFINEX ETH/USD: 100.0 ", text(awaitUpdate(text(ticker).getText().toString())).getText().toString());
        String path;
        // Requests for the old pair may still be recorded ahead of the new one, so they are
        // skipped.
        do {
            path = exchange.takeRequest().getPath();
        } while (path.equals("/v2/ticker/tBTCUSD"));
        assertEquals("/v2/ticker/tETHUSD", path);
    }

    @Test
    public void dragMovesTheTickerAndLongPressOpensSettings() {
        View ticker = startTicker();
        // The drag goes from (10,10) to (60,40), so the ticker must move by 50 and 30.
        int x = params(ticker).x, y = params(ticker).y;
        long down = SystemClock.uptimeMillis();
        ticker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ticker.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ticker.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 60, 40, 0));
        assertEquals(x + 50, params(ticker).x);
        assertEquals(y + 30, params(ticker).y);

        // A down with no up, followed by one second of looper time, counts as a long press.
        down = SystemClock.uptimeMillis();
        ticker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 40, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The long press opens settings in a new task, bringing an open settings screen to the
        // front instead of stacking another.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                settings.getFlags());

        // After the next update, the ticker sits at the full screen width and a quarter of the
        // screen height, not where the drag left it.
        ticker = moveTo(110, ticker);
        assertEquals(screen.x, params(ticker).x);
        assertEquals(screen.y / 4, params(ticker).y);
    }
}
