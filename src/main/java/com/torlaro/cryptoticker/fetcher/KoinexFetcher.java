package com.torlaro.cryptoticker.fetcher;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public final class KoinexFetcher extends PriceFetcher {
	
	private final String getUrl() {
		return "https://koinex.in/api/ticker";
	}
	
	@Override
	public void fetch() {
		try {
			String result = download(getUrl());
		  	Log.d("CryptoTicker", "Koinex => " + result);
		  	JSONObject master = new JSONObject(result);
		  	JSONObject prices = master.getJSONObject("prices");
		  	// Only the chosen coin's entry of prices is read. The coin and fiat fields do not affect
		  	// the request.
		  	price = prices.getDouble(coin);
			lastUpdated = new Date();
		} catch (Exception ex) {
			// Errors leave the previous price and timestamp in place.
			ex.printStackTrace();
		}
	}
	
	public KoinexFetcher() {
		supportedFiats = new String[] {"INR"};
		supportedCoins = new String[] {"BTC", "ETH", "XRP", "BCH", "LTC", "OMG", "REQ", "MIOTA", "ZRX", "GNT", "BAT", "AE", "TRX", "XLM", "NEO", "GAS", "NANO", "NCASH", "AION", "EOS"};
	}
	
}
