package com.valrelio.hh.education;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valrelio.hh.education.model.WXPayEntity;
import com.valrelio.hh.education.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments stay unpaid unless a test sets the provider to paid; then the order is settled by a notice to the back end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentTest {
    private HttpServer backEnd;
    private final List<String> notices = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        backEnd.createContext("/stub/pay/notify", ex -> {
            notices.add(ex.getRequestMethod() + " " + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] body = "{\"code\":\"0\",\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        backEnd.start();
    }

    @After
    public void tearDown() {
        backEnd.stop(0);
        PayTask.setPaidForTest(false);
        WXAPIFactory.setPaidForTest(false);
    }

    @Test
    public void alipaySettlesOnlyWhenSetPaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String orderInfo = "app_id=2021000000000000&method=alipay.trade.app.pay&out_trade_no=E42&total_amount=9.90&sign=x";
        assertEquals("6001", new PayResult(new PayTask(activity).payV2(orderInfo, true)).getResultStatus());
        assertTrue(notices.isEmpty());

        PayTask.setPaidForTest(true);
        assertEquals("9000", new PayResult(new PayTask(activity).payV2(orderInfo, true)).getResultStatus());
        assertEquals(Collections.singletonList("POST orderNo=E42&channel=alipay"), notices);
    }

    @Test
    public void wechatSettlesOnlyWhenSetPaid() throws Exception {
        assertEquals("cancel", payWithWechat("E43"));
        assertTrue(notices.isEmpty());

        WXAPIFactory.setPaidForTest(true);
        assertEquals("success", payWithWechat("E44"));
        assertEquals(Collections.singletonList("POST orderNo=E44&channel=wechat"), notices);
    }

    /** Sends a PayReq through WXPayManager and lets WeChat's answer reach WXPayEntryActivity; returns the callback called. */
    private String payWithWechat(String orderNo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] outcome = {null};
        WXPayManager manager = WXPayManager.Companion.getInstance();
        manager.init(new WXPayEntity("Sign=WXPay", "wxstub", "sign", "1900000000", orderNo, "nonce", "1700000000"),
                new PayReq(), WXAPIFactory.createWXAPI(app, "wxstub", true));
        manager.sendPayRequest(new WXPayManager.WXPayCallback() {
            @Override public void onSuccess() { outcome[0] = "success"; }
            @Override public void onError(int errorCode) { outcome[0] = "error"; }
            @Override public void onDenied() { outcome[0] = "denied"; }
            @Override public void onCancel() { outcome[0] = "cancel"; }
            @Override public void onUnknown() { outcome[0] = "unknown"; }
        });
        Intent answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            answer = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        return outcome[0];
    }
}
