/*
 * Runs a background service that draws a floating price ticker over other apps and keeps its text
 * in step with a price tracker. onCreate reads the settings, inflates the ticker layout and starts
 * a PriceTracker. The tracker's update callback posts a message to ServiceHandler, which calls
 * updateTickerText on the thread that created the handler. Each update first attaches or
 * repositions the overlay window, then rewrites the text, color, size and style from the cached
 * settings fields. A SharedPreferences listener refreshes those fields as settings change, and it
 * restarts the tracker only for exchange, coin, currency or refresh interval. Touches drag the
 * window, a long press opens the settings screen, and onDestroy stops the tracker and detaches the
 * windows.
 */
package com.torlaro.cryptoticker

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Typeface
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.torlaro.cryptoticker.ContextExtensionsKt.getBooleanPreference
import com.torlaro.cryptoticker.ContextExtensionsKt.getIntPreference
import com.torlaro.cryptoticker.ContextExtensionsKt.getStringPreference
import com.torlaro.cryptoticker.activities.SettingsActivity
import com.torlaro.cryptoticker.fetcher.PriceTracker
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The service is also its own preference-change listener; it is registered in onCreate and
 * unregistered in onDestroy.
 */
class TickerService : Service(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created in onCreate before restartFeed, because the tracker callback dereferences it with
     * !!.
     */
    private var handler: ServiceHandler? = null

    private var overlayView: LinearLayout? = null
    /**
     * Inflated once in onCreate. It is only attached to the window manager on the first price
     * update, through repositionOverlay and addOverlayView.
     */
    private var tickerView: LinearLayout? = null
    /**
     * Set by hideWhenCovered and by a long press, and cleared by repositionOverlay on the next
     * price update after it moves the window.
     */
    private var hidden: Boolean = false

    private var gestureDetector: GestureDetector? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Real display size in pixels, filled by getRealSize in onCreate. It turns the percentage
     * positions into pixel offsets.
     */
    private var screenSize: Point? = null
    private var windowManager: WindowManager? = null

    private var priceFeed: PriceTracker? = null
    private var preferences: SharedPreferences? = null

    // Settings
    private var exchange: String = "BITFINEX"
    /**
     * These defaults are overwritten by loadPreferences at the start of onCreate, before anything
     * reads them.
     */
    private var currency: String = "USD"
    private var coin: String = "BTC"
    private var refreshInterval: Long = 15
    private var separator: String = "/"
    private var textSize: Int = 10
    private var textStyle: String = "bold"
    /**
     * Stays null until loadPreferences runs. updateTickerText unwraps the chosen color with !!, so
     * it depends on onCreate having run first.
     */
    private var upColor: Int? = null
    private var downColor: Int? = null
    private var normalColor: Int? = null
    /**
     * Percent of screen width and height, not pixels. For example, 25 on a 1080-pixel-wide screen
     * gives x = 270.
     */
    private var xPosition: Int = 25
    private var yPosition: Int = 0
    private var showExchangeName: Boolean = true
    private var showMultiline: Boolean = false
    private var showLockscreen: Boolean = false
    private var upSymbol: String = "\u25b2"
    private var downSymbol: String = "\u25bc"
    private var normalSymbol: String = " "
    private var theme: String = ""
    private var layoutStyle: String = ""

    private fun createLayoutParams(): WindowManager.LayoutParams {
        // From Oreo on, app overlays must use TYPE_APPLICATION_OVERLAY; earlier releases use
        // TYPE_PHONE. The lock-screen type TYPE_SYSTEM_ERROR is refused from Oreo on too.
        val viewPlacement = if (DeviceUtils.isOreoOrNewer()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        // showLockscreen is only read here, and this runs once from onCreate, so a changed
        // lock-screen setting applies only when the service is created again.
        val layoutType = if (showLockscreen && !DeviceUtils.isOreoOrNewer()) WindowManager.LayoutParams.TYPE_SYSTEM_ERROR else viewPlacement
        // The window wraps its content. FLAG_NOT_FOCUSABLE keeps key input with the app
        // underneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the ticker to the windows
        // behind it.
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
    }

    private fun loadPreferences() {
        // Inside apply, this is the SharedPreferences instance, so the helper calls read from it.
        // Bare getInt calls are also on it.
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            exchange = getStringPreference(this, baseContext, R.string.key_exchange, R.string.default_exchange)
            showExchangeName = getBooleanPreference(this, baseContext, R.string.key_show_exchange_name, R.bool.default_show_exchange_name)
            currency = getStringPreference(this, baseContext, R.string.key_currency, R.string.default_currency)
            coin = getStringPreference(this, baseContext, R.string.key_coin, R.string.default_coin)
            refreshInterval = getIntPreference(this, baseContext, R.string.key_refresh_interval, R.string.default_refresh_interval).toLong()
            separator = getStringPreference(this, baseContext, R.string.key_separator, R.string.default_separator)
            textSize = getIntPreference(this, baseContext, R.string.key_ticker_text_size, R.string.default_ticker_text_size)
            textStyle = getStringPreference(this, baseContext, R.string.key_ticker_text_style, R.string.default_ticker_text_style)
            // Colors are read straight from the preferences with an integer resource as default.
            // The other values go through the helper functions, which take resource ids for both
            // the key and the default.
            upColor = getInt(getStringById(R.string.key_ticker_text_up_color), resources.getInteger(R.integer.default_ticker_text_up_color))
            downColor = getInt(getStringById(R.string.key_ticker_text_down_color), resources.getInteger(R.integer.default_ticker_text_down_color))
            normalColor = getInt(getStringById(R.string.key_ticker_text_normal_color), resources.getInteger(R.integer.default_ticker_text_normal_color))
            xPosition = getIntPreference(this, baseContext, R.string.key_ticker_x_position, R.string.default_ticker_x_position)
            yPosition = getIntPreference(this, baseContext, R.string.key_ticker_y_position, R.string.default_ticker_y_position)
            showMultiline = getBooleanPreference(this, baseContext, R.string.key_show_multiline_ticker, R.bool.default_show_multiline_ticker)
            showLockscreen = getBooleanPreference(this, baseContext, R.string.key_show_lockscreen_ticker, R.bool.default_show_lockscreen_ticker)
            normalSymbol = getStringPreference(this, baseContext, R.string.key_price_normal_symbol, R.string.default_price_normal_symbol)
            upSymbol = getStringPreference(this, baseContext, R.string.key_price_up_symbol, R.string.default_price_up_symbol)
            downSymbol = getStringPreference(this, baseContext, R.string.key_price_down_symbol, R.string.default_price_down_symbol)
            theme = getStringPreference(this, baseContext, R.string.key_ticker_theme, R.string.default_ticker_theme)
            layoutStyle = getStringPreference(this, baseContext, R.string.key_ticker_layout, R.string.default_ticker_layout)
        }
    }

    /**
     * Builds a new tracker from the current exchange, coin, currency and interval. Call it after
     * those fields are updated.
     */
    private fun restartFeed() {
        // Stops the old tracker first, so two trackers never post updates at the same time.
        priceFeed?.stop()
        priceFeed = PriceTracker(exchange, coin, currency, refreshInterval, object : PriceTracker.UpdateListener {
            override fun onUpdate() {
                // Sends an empty message with what = 0. ServiceHandler ignores the content and
                // redraws, so bursts of updates just cause repeated redraws.
                handler!!.sendEmptyMessage(0)
            }
        })
        priceFeed!!.start()
    }

    /**
     * Runs on each handler message and reads the latest price and previous price from the tracker.
     */
    private fun updateTickerText() {
        // Repositions before the null checks, so the window is attached or moved even when there
        // is no tracker.
        repositionOverlay()
        if (priceFeed == null) return
        if (tickerView == null) return
        val tickerTextView = tickerView!!.findViewById<TextView>(R.id.textView)
        val price = priceFeed!!.price
        val prevPrice = priceFeed!!.previousPrice
        var color = normalColor
        var changeSymbol = normalSymbol
        // A price of zero or below keeps the normal color and symbol.
        if (price > 0) {
            // Change as a percentage of the current price, e.g. price 100 and previous 95 give
            // 5.0, so up. Only the sign is used, and a zero change keeps the normal color and
            // symbol. The price > 0 guard keeps the division off zero.
            val diff = (price - prevPrice) / price * 100
            if (diff != 0.0) {
                if (diff >= 0) {
                    color = upColor
                    changeSymbol = upSymbol
                } else {
                    color = downColor
                    changeSymbol = downSymbol
                }
            }
        }
        // For example, coin BTC, separator / and currency USD give BTC/USD.
        val coinCurrency = String.format("%s%s%s", coin, separator, currency)
        // The four formats combine the exchange-name and multiline flags. With both on, an example
        // is BITFINEX BTC/USD, then a line break, then the price and its symbol. Price goes
        // through %s, so it prints the number's default string form.
        val newText = if (showExchangeName) {
            if (showMultiline)
                String.format("%s %s\n%s%s", exchange.uppercase(Locale.getDefault()), coinCurrency, price, changeSymbol)
            else
                String.format("%s %s: %s%s", exchange.uppercase(Locale.getDefault()), coinCurrency, price, changeSymbol)
        } else {
            if (showMultiline)
                String.format("%s\n%s%s", coinCurrency, price, changeSymbol)
            else
                String.format("%s: %s%s", coinCurrency, price, changeSymbol)
        }
        // Text, color, size and style are all reapplied on every update, so settings changes
        // appear at the next price tick.
        tickerTextView.text = newText
        tickerTextView.setTextColor(color!!)
        tickerTextView.textSize = textSize.toFloat()
        // Any other style string leaves the current typeface unchanged.
        when(textStyle) {
            "normal" -> tickerTextView.setTypeface(null, Typeface.NORMAL)
            "bold" -> tickerTextView.setTypeface(null, Typeface.BOLD)
            "italic" -> tickerTextView.setTypeface(null, Typeface.ITALIC)
            "bold_italic" -> tickerTextView.setTypeface(null, Typeface.BOLD_ITALIC)
        }
    }

    /**
     * Detaches overlayView if one is set. The field is cleared even when removeView throws, so a
     * failed removal is not retried.
     */
    private fun removeDetachedView() {
        if (overlayView != null) {
            try {
                windowManager!!.removeView(overlayView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            overlayView = null
        }
    }

    /**
     * Adds the ticker only when it has neither a window token nor a parent. This keeps the call
     * harmless on every update once the ticker is attached.
     */
    private fun addOverlayView() {
        if (tickerView == null) return
        if (tickerView!!.windowToken == null && tickerView!!.parent == null) {
            // Without overlay permission nothing is added, and later updates keep trying.
            if (DeviceUtils.canDrawOverlay(baseContext)) {
                try {
                    // Percent to pixels, using integer arithmetic. For example, screen height 2000
                    // and yPosition 10 give y = 200.
                    layoutParams!!.x = screenSize!!.x * xPosition / 100
                    layoutParams!!.y = screenSize!!.y * yPosition / 100
                    windowManager!!.addView(tickerView, layoutParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Measures from the window's top offset down to the screen bottom, minus the ticker height. If
     * that gap is no more than twice overlayView's height, it hides the ticker. For example,
     * screen 2000, y 1800 and ticker height 50 leave 150; with overlayView height 100, 150 <= 200,
     * so the ticker hides.
     */
    private fun hideWhenCovered() {
        if (overlayView == null) return
        val actualViewPosition = screenSize!!.y - layoutParams!!.y
        if ((actualViewPosition - tickerView!!.height).toFloat() <= 2 * overlayView!!.height) {
            tickerView!!.visibility = View.GONE
            hidden = true
            // Vibrates for 100 so the user feels the hide.
            DeviceUtils.vibrate(this, 100)
        }
    }

    /**
     * While hidden is set, the next update moves the window to x equal to the full screen width
     * and y at a quarter of the height, then clears the flag. The visibility is not changed here.
     */
    private fun repositionOverlay() {
        addOverlayView()
        if (hidden) {
            try {
                layoutParams!!.gravity = Gravity.START or Gravity.TOP
                layoutParams!!.x = screenSize!!.x
                layoutParams!!.y = screenSize!!.y / 4
                windowManager!!.updateViewLayout(tickerView, layoutParams)
            } catch (e: Exception) {
            }
            hidden = false
        }
    }

    /**
     * Pushes the current layoutParams to the window. It needs overlay permission and an inflated
     * ticker; errors such as a view that is not attached are swallowed.
     */
    private fun updateLayout() {
        if (DeviceUtils.canDrawOverlay(baseContext) && tickerView != null) {
            try {
                windowManager!!.updateViewLayout(tickerView, layoutParams)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Triggered by a long press. It sets hidden, so the next price update moves the ticker to the
     * right edge.
     */
    private fun openSettings() {
        try {
            hidden = true
            DeviceUtils.vibrate(this, 100)
            val intent = Intent(baseContext, SettingsActivity::class.java)
            // A service has no activity task, so NEW_TASK is needed to start the activity.
            // REORDER_TO_FRONT and SINGLE_TOP reuse an existing settings screen instead of
            // stacking copies.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP)
            baseContext.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drags the window by adding the finger's raw screen movement to the window position captured
     * at touch-down.
     */
    private val touchListener = object : View.OnTouchListener {
        private var startParamX: Int = 0
        private var startParamY: Int = 0
        private var startRawX = 0f
        private var startRawY = 0f
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // When the gesture detector reports the event as handled, the drag logic is skipped
            // for that event.
            if (gestureDetector!!.onTouchEvent(motionEvent)) return true
            when (motionEvent.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Records the starting window offset and raw finger position. MOVE computes
                    // offsets from these, not from the last event.
                    startParamX = layoutParams!!.x
                    startParamY = layoutParams!!.y
                    startRawX = motionEvent.rawX
                    startRawY = motionEvent.rawY
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // performClick keeps accessibility click handling working for the touched
                    // view.
                    view.performClick()
                    // The dragged position is not written back to the preferences. A later
                    // position setting change or restart replaces it.
                    hideWhenCovered()
                    removeDetachedView()
                    updateLayout()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // For example, start x 270 and a finger moved from raw x 500 to 560 give x =
                    // 330.
                    layoutParams!!.x = startParamX + (motionEvent.rawX - startRawX).toInt()
                    layoutParams!!.y = startParamY + (motionEvent.rawY - startRawY).toInt()
                    updateLayout()
                    return true
                }
            }
            return false
        }
    }

    private val gestureListener: GestureDetector.OnGestureListener =
            object : GestureDetector.SimpleOnGestureListener() {
        // Returns true so a double tap counts as handled.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            super.onDoubleTap(e)
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            // The long press opens settings, which also hides the ticker through openSettings.
            openSettings()
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            super.onSingleTapConfirmed(e)
            // A confirmed single tap only detaches overlayView.
            removeDetachedView()
            return true
        }
    }

    /**
     * Resolves a string resource. It is used to turn key resource ids into the preference key
     * strings.
     */
    fun getStringById(i:Int):String = resources.getString(i)

    /**
     * Returns null, so the service cannot be bound and runs only as a started service.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Preferences must load first, because layoutStyle and showLockscreen choose the layout
        // and window type below.
        loadPreferences()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        gestureDetector = GestureDetector(this, gestureListener)
        screenSize = Point()
        windowManager!!.defaultDisplay.getRealSize(screenSize)
        // Any layout value other than the three named ones uses the first layout. layoutStyle is
        // only read here, so a change applies when the service is created again.
        val layoutId = when(layoutStyle) {
            "rect" -> R.layout.layout_popup_dark_2
            "round" -> R.layout.layout_popup_dark_3
            "notch" -> R.layout.layout_popup_dark_4
            else -> R.layout.layout_popup_dark_1
        }
        // Inflated with no parent. It stays detached until addOverlayView adds it to the window
        // manager.
        tickerView = LayoutInflater.from(baseContext).inflate(layoutId, null) as LinearLayout
        tickerView!!.setOnTouchListener(touchListener)
        tickerView!!.visibility = View.VISIBLE
        layoutParams = createLayoutParams()
        // Top-left gravity makes the x and y offsets count from the top-left corner of the screen.
        layoutParams!!.gravity = Gravity.START or Gravity.TOP
        handler = ServiceHandler(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences?.registerOnSharedPreferenceChangeListener(this)
        restartFeed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // priceFeed is non-null here, because onCreate always calls restartFeed.
        priceFeed!!.stop()
        if (tickerView != null) {
            try {
                windowManager!!.removeView(tickerView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared so that later handler messages find no ticker and return early.
            tickerView = null
        }
        removeDetachedView()
        preferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Runs for every preference change while registered. Each branch rereads only the changed key
     * into its field.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null)
            return
        var shouldUpdateFeed = true
        // Keys are compared against the resource strings. Only exchange, currency, coin and the
        // refresh interval keep shouldUpdateFeed true and restart the feed; every other key only
        // updates its field.
        when(key) {
            getStringById(R.string.key_exchange) -> exchange = getStringPreference(sharedPreferences, baseContext, R.string.key_exchange, R.string.default_exchange)
            getStringById(R.string.key_currency) -> currency = getStringPreference(sharedPreferences, baseContext, R.string.key_currency, R.string.default_currency)
            getStringById(R.string.key_coin) -> coin = getStringPreference(sharedPreferences, baseContext, R.string.key_coin, R.string.default_coin)
            // Only the stored interval changes here; the shared restart below applies it to a new
            // tracker.
            getStringById(R.string.key_refresh_interval) -> {
                refreshInterval = getIntPreference(sharedPreferences, baseContext, R.string.key_refresh_interval, R.string.default_refresh_interval).toLong()
            }
            getStringById(R.string.key_separator) -> {
                shouldUpdateFeed = false
                separator = getStringPreference(sharedPreferences, baseContext, R.string.key_separator, R.string.default_separator)
            }
            getStringById(R.string.key_ticker_text_size) -> {
                shouldUpdateFeed = false
                textSize = getIntPreference(sharedPreferences, baseContext, R.string.key_ticker_text_size, R.string.default_ticker_text_size)
            }
            getStringById(R.string.key_ticker_text_style) -> {
                shouldUpdateFeed = false
                textStyle = getStringPreference(sharedPreferences, baseContext, R.string.key_ticker_text_style, R.string.default_ticker_text_style)
            }
            getStringById(R.string.key_ticker_text_normal_color) -> {
                shouldUpdateFeed = false
                normalColor = sharedPreferences.getInt(getStringById(R.string.key_ticker_text_normal_color), resources.getInteger(R.integer.default_ticker_text_normal_color))
            }
            getStringById(R.string.key_ticker_text_up_color) -> {
                shouldUpdateFeed = false
                upColor = sharedPreferences.getInt(getStringById(R.string.key_ticker_text_up_color), resources.getInteger(R.integer.default_ticker_text_up_color))
            }
            getStringById(R.string.key_ticker_text_down_color) -> {
                shouldUpdateFeed = false
                downColor = sharedPreferences.getInt(getStringById(R.string.key_ticker_text_down_color), resources.getInteger(R.integer.default_ticker_text_down_color))
            }
            getStringById(R.string.key_ticker_x_position) -> {
                shouldUpdateFeed = false
                xPosition = getIntPreference(sharedPreferences, baseContext, R.string.key_ticker_x_position, R.string.default_ticker_x_position)
                // Converts the new percentage to pixels and pushes it to the window right away,
                // without waiting for a price update.
                layoutParams!!.x = screenSize!!.x * xPosition / 100
                updateLayout()
            }
            getStringById(R.string.key_ticker_y_position) -> {
                shouldUpdateFeed = false
                yPosition = getIntPreference(sharedPreferences, baseContext, R.string.key_ticker_y_position, R.string.default_ticker_y_position)
                layoutParams!!.y = screenSize!!.y * yPosition / 100
                updateLayout()
            }
            getStringById(R.string.key_show_exchange_name) -> {
                shouldUpdateFeed = false
                showExchangeName = getBooleanPreference(sharedPreferences, baseContext, R.string.key_show_exchange_name, R.bool.default_show_exchange_name)
            }
            getStringById(R.string.key_show_multiline_ticker) -> {
                shouldUpdateFeed = false
                showMultiline = getBooleanPreference(sharedPreferences, baseContext, R.string.key_show_multiline_ticker, R.bool.default_show_multiline_ticker)
            }
            getStringById(R.string.key_show_lockscreen_ticker) -> {
                shouldUpdateFeed = false
                // Stored only; the window type built in onCreate is not rebuilt here.
                showLockscreen = getBooleanPreference(sharedPreferences, baseContext, R.string.key_show_lockscreen_ticker, R.bool.default_show_lockscreen_ticker)
            }
            getStringById(R.string.key_price_normal_symbol) -> {
                shouldUpdateFeed = false
                normalSymbol = getStringPreference(sharedPreferences, baseContext, R.string.key_price_normal_symbol, R.string.default_price_normal_symbol)
            }
            getStringById(R.string.key_price_up_symbol) -> {
                shouldUpdateFeed = false
                upSymbol = getStringPreference(sharedPreferences, baseContext, R.string.key_price_up_symbol, R.string.default_price_up_symbol)
            }
            getStringById(R.string.key_price_down_symbol) -> {
                shouldUpdateFeed = false
                downSymbol = getStringPreference(sharedPreferences, baseContext, R.string.key_price_down_symbol, R.string.default_price_down_symbol)
            }
            getStringById(R.string.key_ticker_theme) -> {
                shouldUpdateFeed = false
                theme = getStringPreference(sharedPreferences, baseContext, R.string.key_ticker_theme, R.string.default_ticker_theme)
            }
            getStringById(R.string.key_ticker_layout) -> {
                shouldUpdateFeed = false
                // Stored only; the ticker layout is not inflated again here.
                layoutStyle = getStringPreference(sharedPreferences, baseContext, R.string.key_ticker_layout, R.string.default_ticker_layout)
            }
            else -> shouldUpdateFeed = false
        }
        if (shouldUpdateFeed)
            restartFeed()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onCreate again, which reloads settings and restarts the feed.
        return START_STICKY
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. Here that is
     * onCreate's thread, so tracker callbacks from any thread redraw there.
     */
    class ServiceHandler(service: TickerService) : Handler() {
        /**
         * The weak reference keeps queued messages from holding the service in memory. When the
         * service is gone, the message is dropped.
         */
        private val serviceRef = WeakReference(service)

        override fun handleMessage(msg: Message) {
            serviceRef.get()?.updateTickerText()
        }
    }
}
