/*
 * Reads Zebpay's market price for the set coin and fiat, with INR the only listed fiat, and
 * timestamps each successful read.
 */
package com.torlaro.cryptoticker.fetcher

import android.util.Log
import org.json.JSONObject
import java.util.Date

class ZebpayProvider: PriceFetcher() {

    init {
        supportedFiats = arrayOf("INR")
        supportedCoins = arrayOf("BTC", "ETH", "BCH", "LTC", "XRP")
    }

    // https://www.zebapi.com/api/v1/market/ticker-new/btc/inr

    private fun buildUrl(): String {
        val fmt = "https://www.zebapi.com/api/v1/market/ticker-new/%s/%s"
        // Coin and fiat are separate lowercase path parts: ETH and INR give eth/inr.
        return String.format(fmt, coin.toLowerCase(), fiat.toLowerCase())
    }

    override fun fetch() {
        try {
            val content = download(buildUrl())
            Log.d("CryptoTicker", "Zebpay => $content")
            val obj = JSONObject(content)
            // A missing market field throws JSONException and is caught, leaving the old price.
            price = obj.getDouble("market")
            lastUpdated = Date()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
