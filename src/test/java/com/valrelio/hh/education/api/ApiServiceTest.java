package com.valrelio.hh.education.api;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.valrelio.hh.education.UserPrefs;
import com.valrelio.hh.education.http.HttpClient;
import com.valrelio.hh.education.model.HttpResult;
import com.valrelio.hh.education.model.InstituteListEntity;
import com.valrelio.hh.education.model.MultiPageEntity;
import com.valrelio.hh.education.model.UserInfoEntity;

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
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApiService as ApiManager builds it (base_url, token header) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private static StubServer server;
    private ApiService api;

    @BeforeClass
    public static void startServer() throws Exception {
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

    private static <T> T ok(HttpResult<T> result) {
        assertTrue(result.getMsg(), result.isSuccess());
        return result.getData();
    }

    /** Registers phone with the SMS code the server sent, logs in and keeps the token as LoginActivity does. */
    private UserInfoEntity registerAndLogIn(String phone) {
        ok(api.getCode(phone).blockingFirst());
        String code = server.lastSmsCode(phone);
        assertNotNull(code);
        ok(api.register(phone, "secret1", code).blockingFirst());
        UserInfoEntity user = ok(api.login(phone, "secret1").blockingFirst());
        UserPrefs.Companion.getInstance().setUserToken(user.getToken());
        return user;
    }

    @Test
    public void registerWithCodeThenLogInAndWrongPasswordRefused() {
        assertFalse(api.register("13912340101", "secret1", "000000").blockingFirst().isSuccess());
        UserInfoEntity user = registerAndLogIn("13912340101");
        assertEquals("13912340101", user.getPhone());
        assertNotNull(user.getToken());
        // The token goes out as the header: the server now knows who asks.
        assertEquals("13912340101", ok(api.getUserInfo().blockingFirst()).getPhone());

        HttpResult<UserInfoEntity> wrong = api.login("13912340101", "secret2").blockingFirst();
        assertFalse(wrong.isSuccess());
        assertEquals(null, wrong.getData());
    }

    @Test
    public void pagePastTheEndIsEmpty() {
        MultiPageEntity<InstituteListEntity> first = ok(api.listAgency(116.4, 39.9, 1).blockingFirst());
        assertFalse(first.getList().isEmpty());
        MultiPageEntity<InstituteListEntity> past = ok(api.listAgency(116.4, 39.9, first.getTotalPage() + 1).blockingFirst());
        assertTrue(past.getList().isEmpty());
        assertEquals(first.getTotalCount(), past.getTotalCount());
    }

    @Test
    public void followTogglesLike() {
        registerAndLogIn("13912340102");
        assertFalse(ok(api.getAgencyById(1).blockingFirst()).getLike());
        ok(api.likeAgency(1).blockingFirst());
        assertTrue(ok(api.getAgencyById(1).blockingFirst()).getLike());
        assertEquals(1, ok(api.listFollowedAgencies(1).blockingFirst()).getList().size());
        ok(api.cancelAgency(1).blockingFirst());
        assertFalse(ok(api.getAgencyById(1).blockingFirst()).getLike());
    }

    @Test
    public void newOrderStaysUnpaid() {
        registerAndLogIn("13912340103");
        // payType 2: WeChat pay data, whose prepayid is the order number.
        Object data = ok(api.pay(1, 2, 0, 0, 1).blockingFirst());
        String orderNo = (String) ((Map<?, ?>) data).get("prepayid");
        assertEquals("unpaid", server.orderStatus(orderNo));
        assertTrue(ok(api.listBoughtSubjects(1).blockingFirst()).getList().isEmpty());
    }

    @Test
    public void secondRequestGetsTheCachedPageFirstOnTheMainThread() throws Exception {
        Type type = new TypeToken<HttpResult<MultiPageEntity<InstituteListEntity>>>() {}.getType();
        List<String> got = new ArrayList<>();
        for (int round = 1; round <= 2; round++) {
            HttpClient.request("ApiServiceTest?pageNO=1", type, api.listAgency(116.4, 39.9, 1))
                    .subscribeWith(new HttpSubscriber<MultiPageEntity<InstituteListEntity>>(true, "ApiServiceTest?pageNO=1") {
                        @Override
                        public void onSuccess(MultiPageEntity<InstituteListEntity> data, boolean isCache) {
                            got.add((isCache ? "cache" : "net") + (data.getList().isEmpty() ? " empty" : "") + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
                        }

                        @Override
                        public void onError(String msg) {
                            got.add(msg);
                        }
                    });
            for (int i = 0; i < 100 && got.size() < 2 * round - 1; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(Arrays.asList("net", "cache", "net"), got);
    }
}
