/*
 * Reads the last traded price for one coin and fiat pair from Bitstamp's ticker and timestamps
 * each successful read.
 */
package com.torlaro.cryptoticker.fetcher

import android.util.Log
import org.json.JSONObject
import java.util.Date

class BitstampProvider: PriceFetcher() {

    init {
        supportedFiats = arrayOf("EUR", "USD")
        supportedCoins = arrayOf("BTC", "XRP", "LTC", "ETH")
    }

    // https://www.bitstamp.net/api/v2/ticker/[market_pair]/

    private fun buildUrl(): String {
        val fmt = "https://www.bitstamp.net/api/v2/ticker/%s%s/"
        // Lowercase coin then fiat with no separator: BTC and EUR give btceur.
        return String.format(fmt, coin.toLowerCase(), fiat.toLowerCase())
    }

    override fun fetch() {
        try {
            val content = download(buildUrl())
            Log.d("CryptoTicker", "Bitstamp => $content")
            val obj = JSONObject(content)
            price = obj.getDouble("last")
            lastUpdated = Date()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
