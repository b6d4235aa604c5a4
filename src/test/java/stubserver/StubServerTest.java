// Test of the stand-in for the app's back end (stubs/server): plain JUnit 4 over HTTP on loopback.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class StubServerTest {
    private static StubServer server;

    @BeforeClass public static void up() throws Exception { server = StubServer.start(0); }

    @AfterClass public static void down() { server.stop(); }

    /** Calls path with form fields k1, v1, ...; GET puts them in the query. Returns the HttpResult. */
    private static JsonObject call(String method, String path, String token, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        String url = "http://127.0.0.1:" + server.port() + "/" + path + ("GET".equals(method) && form.length() > 0 ? "?" + form : "");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("token", token);
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n); }
        return JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonElement ok(JsonObject result) {
        assertEquals(result.toString(), "0", result.get("code").getAsString());
        return result.get("data");
    }

    private static String token(String mobile, String password) throws Exception {
        return ok(call("POST", "app/User/Login", null, "mobile", mobile, "password", password)).getAsJsonObject().get("token").getAsString();
    }

    @Test public void registerWithCodeThenLogIn() throws Exception {
        String phone = "13912340001";
        ok(call("POST", "app/User/GetCode", null, "mobile", phone));
        String code = server.lastSmsCode(phone);
        assertTrue(code, code.matches("\\d{4,6}"));
        String bad = code.equals("0000") ? "1111" : "0000";
        assertNotEquals("0", call("POST", "app/User/Register", null, "mobile", phone, "password", "secret1", "code", bad).get("code").getAsString());
        ok(call("POST", "app/User/Register", null, "mobile", phone, "password", "secret1", "code", code));
        JsonObject user = ok(call("POST", "app/User/Login", null, "mobile", phone, "password", "secret1")).getAsJsonObject();
        assertFalse(user.get("token").getAsString().isEmpty());
        String userId = user.get("userId").getAsString();
        assertEquals(userId, user.get("huanxinId").getAsString());
        JsonObject me = ok(call("GET", "app/User/GetUserInfo", user.get("token").getAsString())).getAsJsonObject();
        assertEquals(phone, me.get("mobile").getAsString());
        assertTrue(me.get("offer").getAsInt() > 0);
        assertEquals(userId, server.checkPassword(phone, "secret1"));
        assertNotEquals("0", call("GET", "app/User/GetUserInfo", null).get("code").getAsString());
    }

    @Test public void wrongPasswordIsRefused() throws Exception {
        JsonObject r = call("POST", "app/User/Login", null, "mobile", "13800000003", "password", "wrong-password");
        assertNotEquals("0", r.get("code").getAsString());
        assertFalse(r.get("msg").getAsString().isEmpty());
        assertNull(server.checkPassword("13800000003", "wrong-password"));
    }

    @Test public void pagePastTheEndIsEmpty() throws Exception {
        JsonObject first = ok(call("GET", "app/Bulletin/ListBulletin", null, "page", "1")).getAsJsonObject();
        assertTrue(first.getAsJsonArray("list").size() > 0);
        JsonObject past = ok(call("GET", "app/Bulletin/ListBulletin", null, "page", "99")).getAsJsonObject();
        assertEquals(99, past.get("currPage").getAsInt());
        assertEquals(0, past.getAsJsonArray("list").size());
    }

    @Test public void followTogglesLike() throws Exception {
        String t = token("13800000004", "123456");
        assertFalse(ok(call("GET", "app/Agency/GetAgencyById", t, "agencyId", "2")).getAsJsonObject().get("like").getAsBoolean());
        ok(call("POST", "app/Agency/LikeAgency", t, "agencyId", "2"));
        assertTrue(ok(call("GET", "app/Agency/GetAgencyById", t, "agencyId", "2")).getAsJsonObject().get("like").getAsBoolean());
        assertEquals(1, ok(call("GET", "app/Agency/ListAgencyByUser", t, "page", "1")).getAsJsonObject().getAsJsonArray("list").size());
        ok(call("POST", "app/Agency/canceAgency", t, "agencyId", "2"));
        assertFalse(ok(call("GET", "app/Agency/GetAgencyById", t, "agencyId", "2")).getAsJsonObject().get("like").getAsBoolean());
    }

    @Test public void newOrderStaysUnpaidUntilNotified() throws Exception {
        String t = token("13800000005", "123456");
        JsonElement pay = ok(call("POST", "app/AppPay", t, "subjectId", "5", "payType", "1", "offsetId", "0", "offerId", "0", "specId", "7"));
        String info = pay.getAsString();
        String orderNo = info.replaceAll(".*[?&]?out_trade_no=([^&]+).*", "$1");
        assertEquals("unpaid", server.orderStatus(orderNo));
        Thread.sleep(300);
        assertEquals("unpaid", ok(call("GET", "stub/order", null, "orderNo", orderNo)).getAsJsonObject().get("status").getAsString());
        assertFalse(ok(call("GET", "app/Subject/GetSubjectInfo", t, "subjectId", "5")).getAsJsonObject().get("isBuy").getAsBoolean());
        assertEquals(0, ok(call("GET", "app/Subject/ListSubjectBuy", t, "page", "1")).getAsJsonObject().getAsJsonArray("list").size());
        assertNotEquals("0", call("POST", "stub/pay/notify", null, "orderNo", orderNo, "channel", "wechat").get("code").getAsString());
        ok(call("POST", "stub/pay/notify", null, "orderNo", orderNo, "channel", "alipay"));
        assertTrue(ok(call("GET", "app/Subject/GetSubjectInfo", t, "subjectId", "5")).getAsJsonObject().get("isBuy").getAsBoolean());
    }
}
