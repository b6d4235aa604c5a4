/*
 * Starts a stub HTTP server once for the class and takes the API service from the API manager. It
 * requests the same institute page twice under one cache key. The first round must yield only a
 * network result. The second must yield a cached result and then a network one, both non-empty and
 * both delivered on the main looper.
 */
package com.valrelio.hh.education.api;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.valrelio.hh.education.http.HttpClient;
import com.valrelio.hh.education.model.HttpResult;
import com.valrelio.hh.education.model.InstituteListEntity;
import com.valrelio.hh.education.model.MultiPageEntity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** HttpClient's rule (cached copy first, then the network's) on ApiService as ApiManager builds it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private static StubServer server;
    private ApiService api;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server is shared by every test in the class and stopped once after the last.
        server = StubServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        api = ApiManager.instance.getApiService();
    }

    @Test
    public void secondRequestGetsTheCachedPageFirstOnTheMainThread() throws Exception {
        Type type = new TypeToken<HttpResult<MultiPageEntity<InstituteListEntity>>>() {}.getType();
        List<String> got = new ArrayList<>();
        for (int round = 1; round <= 2; round++) {
            // Both rounds use the same cache key, so the second round can find the page stored by
            // the first.
            HttpClient.request("ApiServiceTest?pageNO=1", type, api.listAgency(116.4, 39.9, 1))
                    .subscribeWith(new HttpSubscriber<MultiPageEntity<InstituteListEntity>>(true, "ApiServiceTest?pageNO=1") {
                        @Override
                        public void onSuccess(MultiPageEntity<InstituteListEntity> data, boolean isCache) {
                            // Each callback records its source and adds a marker if the list is
                            // empty or the callback ran off the main looper. Any marker or error
                            // message makes the final assertion fail.
                            got.add((isCache ? "cache" : "net") + (data.getList().isEmpty() ? " empty" : "") + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
                        }

                        @Override
                        public void onError(String msg) {
                            got.add(msg);
                        }
                    });
            // Polls until round 1 has 1 result and round 2 has 3 in all (2 * round - 1), at most
            // 100 times 50 ms, about 5 s. Each pass idles the main looper so the callbacks posted
            // to it can run.
            for (int i = 0; i < 100 && got.size() < 2 * round - 1; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(Arrays.asList("net", "cache", "net"), got);
    }
}
