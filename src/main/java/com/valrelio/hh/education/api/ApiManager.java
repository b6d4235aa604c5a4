package com.valrelio.hh.education.api;

import com.valrelio.hh.education.EduApplication;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.UserPrefs;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gives out the one Retrofit ApiService. The base URL is the string resource base_url; every
 * request carries the login token, when there is one, as the header "token".
 */
public final class ApiManager {

    public static final ApiManager instance = new ApiManager();

    private ApiService apiService;

    private ApiManager() {
    }

    /**
     * Built on first use, once the application (and so the base_url resource) is there.
     * Requests run on the subscribing thread; callers choose the schedulers.
     */
    public synchronized ApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        UserPrefs prefs = UserPrefs.Companion.getInstance();
                        String token = prefs == null ? null : prefs.getUserToken();
                        Request request = chain.request();
                        if (token != null && !token.isEmpty()) {
                            request = request.newBuilder().header("token", token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            apiService = new Retrofit.Builder()
                    .baseUrl(EduApplication.Companion.getInstance().getString(R.string.base_url))
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    // Gson's defaults: untyped payment data stays a Map with Double numbers.
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
