package com.jaltatec.library.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private HttpUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * POSTs json to url and returns the reply body. Blocks, so call it off the main thread.
     *
     * @throws IOException on a network failure or a reply status other than 2xx
     */
    public static String postJson(String url, String json) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response.code() + " from " + url);
            }
            return response.body().string();
        }
    }

    /**
     * A GET call for url, not yet started; the caller executes or enqueues it.
     */
    public static Call getCall(String url) {
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request);
    }
}
