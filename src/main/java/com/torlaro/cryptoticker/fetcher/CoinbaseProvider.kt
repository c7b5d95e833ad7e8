/*
 * Reads the spot price for the set coin and fiat from Coinbase, taking the amount inside the data
 * object, and timestamps each successful read.
 */
package com.torlaro.cryptoticker.fetcher

import android.util.Log
import org.json.JSONObject
import java.util.Date

class CoinbaseProvider: PriceFetcher() {

    init {
        supportedFiats = arrayOf("EUR", "USD", "INR")
        supportedCoins = arrayOf("BTC", "BCH", "ETH", "LTC")
    }

    private fun buildUrl(): String {
        val fmt = "https://api.coinbase.com/v2/prices/%s-%s/spot"
        // Lowercase and dash-joined: BTC and USD give btc-usd.
        return String.format(fmt, coin.toLowerCase(), fiat.toLowerCase())
    }

    override fun fetch() {
        try {
            val jsonText = download(buildUrl())
            Log.d("CryptoTicker", "Coinbase => $jsonText")
            val json = JSONObject(jsonText)
            price = json.getJSONObject("data").getDouble("amount")

            lastUpdated = Date()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
