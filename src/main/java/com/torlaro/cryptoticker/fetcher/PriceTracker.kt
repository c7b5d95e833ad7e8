/*
 * Polls one exchange fetcher on a timer and keeps the latest and previous price for a listener.
 * The constructor picks the fetcher by name, sets its coin and currency and converts the interval
 * to milliseconds. start refreshes at once and then each interval, stop cancels the timer, and
 * onUpdate runs on the timer thread.
 */
package com.torlaro.cryptoticker.fetcher

import java.util.Timer
import java.util.TimerTask

class PriceTracker(provider: String, private val coin: String, private val currency: String, refreshInterval: Long,
                   private val listener: UpdateListener?) {

    var price: Double = 0.0; private set
    var previousPrice: Double = 0.0; private set

    private var provider: PriceFetcher? = null
    private var timer: Timer? = null
    private var refreshIntervalMillis: Long = refreshInterval

    init {
        setProvider(provider)
        setRefreshInterval(refreshIntervalMillis)
    }

    private fun setRefreshInterval(value: Long) {
        // Seconds become milliseconds, 30 giving 30000; Timer rejects a period of 0, so start
        // would throw.
        refreshIntervalMillis = value * 1000
    }

    private fun setProvider(provider: String) {
        val name = provider.toLowerCase()
        // Matched case-insensitively; an unknown name throws.
        this.provider = when (name) {
            "koinex" -> KoinexFetcher()
            "coinbase" -> CoinbaseProvider()
            "zebpay" -> ZebpayProvider()
            "bitfinex" -> BitfinexFetcher()
            "bitstamp" -> BitstampProvider()
            "blockchain" -> BlockchainFetcher()
            else -> throw IllegalArgumentException(String.format("%s not supported.", provider))
        }
        setCoin(coin)
        setCurrency(currency)
        price = 0.0
    }

    private fun setCoin(coin: String?) {
        val p = this.provider ?: return
        if (p.coin === coin) return
        p.coin = coin
        price = 0.0
    }

    private fun setCurrency(currency: String?) {
        val p = this.provider ?: return
        if (p.fiat === currency) return
        p.fiat = currency
        price = 0.0
    }

    private fun refresh() {
        val p = this.provider ?: return
        // A run after stop sees no timer and skips.
        if (this.timer == null) return
        p.fetch()
        // When price is still 0.0, previous takes the new price so no change shows; with price 100
        // and a fetch of 105, previous becomes 100.
        previousPrice = if (price == 0.0) p.price else price
        price = p.price
        listener?.onUpdate()
    }

    fun start() {
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                refresh()
            }
        }, 0, refreshIntervalMillis)
    }

    fun stop() {
        timer?.let {
            it.cancel()
            it.purge()
        }
        timer = null
    }

    interface UpdateListener {
        fun onUpdate()
    }
}
