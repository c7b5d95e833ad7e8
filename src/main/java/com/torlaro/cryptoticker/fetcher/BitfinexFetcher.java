/*
 * Fetches a coin's price in a fiat from Bitfinex's v2 ticker and records when the update happened.
 */
package com.torlaro.cryptoticker.fetcher;

import java.util.Date;

import org.json.JSONArray;

public final class BitfinexFetcher extends PriceFetcher {
	
	private final String buildUrl() {
		// For example, coin BTC and fiat USD give the path /v2/ticker/tBTCUSD.
		return String.format("https://api.bitfinex.com/v2/ticker/t%s%s", coin, fiat);
	}
	
	@Override
	public void fetch() {
		try {
			String result = download(buildUrl());
			JSONArray jsonArray = new JSONArray(result);
			// Element 0 of the returned array is taken as the price. On any failure the stack
			// trace is printed, and price and lastUpdated keep their previous values.
			price = jsonArray.getDouble(0);
			lastUpdated = new Date();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public BitfinexFetcher() {
		supportedFiats = new String[] { "EUR", "GBP", "JPY", "USD"};
		supportedCoins = new String[] {"BTC", "XRP", "LTC", "ETH", "NEO", "EOS"};
	}
	
}
