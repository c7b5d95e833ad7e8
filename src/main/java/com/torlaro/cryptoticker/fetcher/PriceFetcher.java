package com.torlaro.cryptoticker.fetcher;

import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class PriceFetcher {

	protected abstract void fetch();
	
	/**
	 * Runs the request synchronously and returns the body text, so it has to be called off the
	 * main thread. When the system property exchange.url is set, the request goes to its scheme,
	 * host and port instead, with the same path and query.
	 */
	protected String download(String url) throws IOException {
		OkHttpClient client = new OkHttpClient();
		HttpUrl target = HttpUrl.get(url);
		String exchange = System.getProperty("exchange.url");
		if (exchange != null) {
			HttpUrl base = HttpUrl.get(exchange);
			target = target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
		}
		Request request = new Request.Builder().url(target).build();
		return client.newCall(request).execute().body().string();
	}

	protected double price;
	protected String coin;
	protected String fiat;
	protected Date lastUpdated;

	protected String[] supportedCoins;

	protected String[] supportedFiats;
}
