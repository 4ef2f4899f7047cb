/*
 * Starts one AssistantService before each test, as the host would, and stops it afterwards. The
 * service gets the test's encrypted model, the calibrated table from ServiceHarness.profile saved
 * in slot_1, and an AdvisorStub as its advice endpoint. Subclasses read the service's validity key
 * through key().
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;

import app.support.CoreUtils;
import app.support.MemberStatus;

import com.daldelix.majiang3.ServiceHarness.TestService;
import com.daldelix.majiang3.service.AssistantService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import stubs.AdvisorStub;

/** A recognition service started with the test's model and the calibrated test table, advised by the stand-in. */
public abstract class RunningService {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected ServiceController<TestService> controller;
    protected AdvisorStub advisor;
    protected TestService service;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The advisor stub is started first, so its URL and key can go into the preferences the
        // service reads when it starts.
        advisor = AdvisorStub.start(0, "k1");
        MemberStatus.prefs(app()).edit().putString("api_url", advisor.url()).putString("api_key", "k1").commit();
        // Saving the profile to slot_1 before START lets the service begin calibrated instead of
        // showing its uncalibrated state.
        CoreUtils.saveToSlot(app(), "slot_1", ServiceHarness.profile(), "测试桌");
        // installModel sets the static TestService.assets, which must be in place before the
        // service is created and reads its model.
        String key = ServiceHarness.installModel(tmp.getRoot());
        controller = Robolectric.buildService(TestService.class).create();
        controller.withIntent(ServiceHarness.startIntent(key)).startCommand(0, 1);
        waitFor(() -> true);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        advisor.stop();
        // assets is static, so it is cleared here to keep one test's asset file from reaching the
        // next test's service.
        ServiceHarness.TestService.assets = null;
    }

    String key() {
        // The key has the form STATE|sorted hand|melds, as the assertions in PipelineTest show.
        return AssistantService.getCurrentValidityKey(service);
    }

}
