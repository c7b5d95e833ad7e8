package com.torlaro.cryptoticker.fetcher;

import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class PriceFetcher {

	protected abstract void fetch();
	
	/**
	 * Runs the request synchronously and returns the body text, so it has to be called off the
	 * main thread.
	 */
	protected String download(String url) throws IOException {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		return client.newCall(request).execute().body().string();
	}

	protected double price;
	protected String coin;
	protected String fiat;
	protected Date lastUpdated;

	protected String[] supportedCoins;

	protected String[] supportedFiats;
}
