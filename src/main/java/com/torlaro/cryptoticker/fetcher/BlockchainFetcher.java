package com.torlaro.cryptoticker.fetcher;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public final class BlockchainFetcher extends PriceFetcher {

	private final String getUrl() {
		return "https://blockchain.info/ticker";
	}
	
	@Override
	public void fetch() {
		try {
			String result = download(getUrl());
		  	Log.d("CryptoTicker", "Blockchain => " + result);
		  	JSONObject master = new JSONObject(result);
		  	// Only the last price in the chosen fiat's object is read. The ticker lists bitcoin
		  	// alone, so the coin field is not used here.
		  	price = master.getJSONObject(fiat).getDouble("last");
			lastUpdated = new Date();
		} catch (Exception ex) {
			// On failure, price and lastUpdated stay unchanged.
			ex.printStackTrace();
		}
	}
	
	public BlockchainFetcher() {
		supportedFiats = new String[] {"EUR", "USD", "INR"};
		supportedCoins = new String[] {"BTC", "BCH", "ETH", "LTC"};
	}
}
