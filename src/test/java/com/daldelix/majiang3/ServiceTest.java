package com.daldelix.majiang3;

import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.TextView;

import app.support.CoreUtils;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.ServiceHarness.TestService;
import com.daldelix.majiang3.service.AssistantService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.AdvisorStub;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String key;
    private ServiceController<TestService> controller;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        key = ServiceHarness.installModel(tmp.getRoot());
        controller = Robolectric.buildService(TestService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        ServiceHarness.TestService.assets = null;
    }

    TestService start(String modelKey) {
        controller.withIntent(ServiceHarness.startIntent(modelKey)).startCommand(0, 1);
        waitFor(() -> true);
        return controller.get();
    }

    static String adviceText() {
        return ((TextView) TestSupport.window(R.id.advice_text)).getText().toString();
    }

    @Test
    public void startWithWrongKeyShowsModelErrorAndStops() {
        TestService s = start("00".repeat(32));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("模型加载失败：模型解密失败"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(TestSupport.window(R.id.card_laizi));
    }

    @Test
    public void startShowsFloatingWindowAndStopTearsDown() {
        start(key);
        assertNotNull(TestSupport.window(R.id.card_laizi));
        assertEquals("未校准", adviceText());
        controller.withIntent(new android.content.Intent("com.daldelix.majiang3.STOP")).startCommand(0, 2);
        assertNull(TestSupport.window(R.id.card_laizi));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** The frame loop's own step after a capture: the service processes one frame. */
    static void frame(AssistantService s, List<float[]> dets) throws Exception {
        Method m = AssistantService.class.getDeclaredMethod("processFrame", Bitmap.class);
        m.setAccessible(true);
        m.invoke(s, ServiceHarness.frame(dets));
    }

    static List<float[]> discardHand() {
        List<float[]> d = new ArrayList<>();
        String[] tiles = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "5t", "5t", "5t", "ef", "ef"};
        for (int i = 0; i < tiles.length; i++) d.add(ServiceHarness.hand(tiles[i], i));
        d.add(ServiceHarness.det("2w", 800, 800, 60, 90, 0.9f));   // on the laizi point
        return d;
    }

    @Test
    public void frameAtDiscardSizeAsksAdvisorAndShowsAdvice() throws Exception {
        AdvisorStub advisor = AdvisorStub.start(0, "k1");
        try {
            CoreUtils.saveToSlot(app(), "slot_1", ServiceHarness.profile(), "测试桌");
            app.support.MemberStatus.prefs(app()).edit().putString("api_url", advisor.url())
                    .putString("api_key", "k1").commit();
            TestService s = start(key);
            assertEquals(app().getString(R.string.advice_waiting), adviceText());
            frame(s, discardHand());
            assertEquals("二万", ((TextView) TestSupport.window(R.id.advice_meta)).getText().toString());
            assertTrue(AssistantService.getCurrentValidityKey(s).startsWith("READY_TO_DISCARD|"));
            waitFor(() -> adviceText().equals("东"));
            JSONObject sent = new JSONObject(AssistantService.getAdviceClient(s).pendingTag);
            assertEquals("2m", sent.getString("laizi"));
            assertEquals(14, sent.getJSONArray("hand").length());
        } finally {
            advisor.stop();
        }
    }
}
