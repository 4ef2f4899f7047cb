/*
 * Tests CloudAdvisor as used by the running service. The tests cover skipping a repeated scene,
 * the per-second limit, back-off after server errors, a quiet scene refresh after other errors,
 * dropping stale advice, refusing impossible hands, the rules of parseReaction, and the record
 * kept for auto-tap. answering starts a local JDK HttpServer and points the advisor's api_url
 * preference at it. snap and tiles build minimal snapshots that contain only a hand.
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.ServiceHarness.hand;
import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import common.Pair;

import app.mahjong.assist.CallPhase;
import app.mahjong.assist.CloudAdvisor;
import app.mahjong.assist.GameSnapshot;
import app.support.MemberStatus;
import app.vision.Tile;

import com.daldelix.majiang3.service.AssistantService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudAdvisor as the running service joins it: throttling, errors, stale advice, the answer's rules. */
@RunWith(RobolectricTestRunner.class)
public class AdviceTest extends RunningService {

    /**
     * Every tile gets class 0, score 0.9 and a box one unit wide at x = i, so list order is left
     * to right; the label also serves as the shown name.
     */
    static List<Tile> tiles(String... labels) {
        List<Tile> out = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) out.add(new Tile(0, labels[i], labels[i], 0.9f, new RectF(i, 0, i + 1, 1)));
        return out;
    }

    /**
     * Only the hand list and its count are filled; every other argument is null, empty or -1.
     */
    static GameSnapshot snap(String... hand) {
        return new GameSnapshot(null, tiles(hand), null, null, null, null, null, null, null, null,
                hand.length, "", -1, "", -1, "");
    }

    /**
     * The service's own advisor, so its counters and fingerprint carry over between calls within a
     * test.
     */
    CloudAdvisor advisor() {
        return AssistantService.getAdviceClient(service);
    }

    /** A server that always answers with this status and body, counting requests. */
    static HttpServer answering(int status, String body, int[] hits, long delayMs) throws Exception {
        // Port 0 picks a free port, and the real port is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Runs on the server's thread; the one-element array is the shared counter the test
            // reads.
            hits[0]++;
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // An interrupted handler returns without sending a response.
                return;
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // commit() writes synchronously, so the very next request uses this server.
        MemberStatus.prefs(app()).edit().putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    @Test
    public void sameSceneOnceAndAtMostFourASecond() throws Exception {
        // A 3 s delay keeps every answer from arriving during the test, so only the sending logic
        // is measured.
        HttpServer slow = answering(200, "{\"error\":\"No reaction\"}", new int[1], 3000);
        CloudAdvisor a = advisor();
        a.requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "2w"), "");
        a.requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "2w"), "");
        // The identical second request was skipped as the same scene.
        assertEquals(1, a.requestTimes.size());
        for (String t : new String[]{"3w", "5t", "ef", "1w"}) {
            // Four new hands follow quickly, five distinct requests in all. The test relies on
            // them being sent within one second.
            a.requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", t), "");
        }
        assertEquals(4, a.requestTimes.size());
        // The last recorded fingerprint is for the hand with ef, the fourth request sent, so the
        // limit of four dropped the fifth.
        assertTrue(a.lastFingerprint.startsWith("READY_TO_DISCARD|1m,E|"));   // the fifth was skipped
        slow.stop(0);
    }

    @Test
    public void serverErrorsBackOffAndShowError() throws Exception {
        int[] hits = {0};
        // A 503 with no JSON body counts as a server error.
        HttpServer server = answering(503, "busy", hits, 0);
        try {
            CloudAdvisor a = advisor();
            a.requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "2w"), "");
            waitFor(() -> a.errorStreak == 1);
            // After the first failure the advisor waits about 1500 ms, with 300 ms allowed for
            // timing.
            assertEquals(1500, a.backoffUntil - System.currentTimeMillis(), 300);
            waitFor(() -> ServiceTest.adviceText().equals("出错"));
            a.requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "3w"), "");
            // Still one hit, so the new hand was not sent during the back-off.
            assertEquals(1, hits[0]);                                         // skipped while backing off
            // Forces a long error streak and clears the wait, so the next failure shows the
            // back-off for streak 7, which is 8000 ms.
            a.errorStreak = 6;
            a.backoffUntil = 0;
            a.requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "5t"), "");
            waitFor(() -> a.errorStreak == 7);
            assertEquals(8000, a.backoffUntil - System.currentTimeMillis(), 300);
            // Server errors never trigger the automatic scene refresh; its timestamp stays 0.
            assertEquals(0, AssistantService.getLastAutoRefreshMs(service));   // no auto-refresh for 5xx
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void otherErrorsRefreshTheSceneAtMostEveryFiveSeconds() throws Exception {
        int[] hits = {0};
        // Status 200 with a body that is not JSON counts as an error other than a server error,
        // which refreshes the scene.
        HttpServer server = answering(200, "not json", hits, 0);
        try {
            ServiceTest.frame(service, ServiceTest.discardHand());
            assertTrue(key().startsWith("READY_TO_DISCARD"));
            waitFor(() -> AssistantService.getLastAutoRefreshMs(service) > 0);
            long first = AssistantService.getLastAutoRefreshMs(service);
            // The refresh empties the scene key, while the error text stays shown.
            waitFor(() -> key().isEmpty());                                  // the scene was refreshed
            assertEquals("出错", ServiceTest.adviceText());
            advisor().requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "ef"), "");
            // A second failure within five seconds; the 200 ms sleep gives any refresh time to
            // happen before the timestamp is checked.
            waitFor(() -> hits[0] == 2);
            Thread.sleep(200);
            assertEquals(first, AssistantService.getLastAutoRefreshMs(service));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void staleOrOutdatedAdviceIsDropped() throws Exception {
        ServiceTest.frame(service, ServiceTest.discardHand());
        waitFor(() -> ServiceTest.adviceText().equals("东"));
        CloudAdvisor a = advisor();
        long now = System.currentTimeMillis();
        // The arguments are text, action, a time, scene key, request time, phase and a final
        // string. This one was requested 7000 ms earlier for the current scene and must be ignored
        // as outdated.
        a.dispatchAdvice("西", "dahai W", now, key(), now - 7000, CallPhase.READY_TO_DISCARD, "");
        // Current time but another scene's key, so it must be ignored as stale.
        a.dispatchAdvice("北", "dahai N", now, "another scene", now, CallPhase.READY_TO_DISCARD, "");
        waitFor(() -> true);
        assertEquals("东", ServiceTest.adviceText());
        // The drops leave the fingerprint empty.
        assertEquals("", a.lastFingerprint);
        // Matching key and current time, so this advice replaces the shown text.
        a.dispatchAdvice("南", "dahai S", now, key(), now, CallPhase.READY_TO_DISCARD, "");
        waitFor(() -> true);
        assertEquals("南", ServiceTest.adviceText());
    }

    @Test
    public void impossibleTableIsNotSent() {
        // Fifteen tiles in all, one more than a full hand.
        String[] fifteen = new String[15];
        java.util.Arrays.fill(fifteen, 0, 4, "1w");
        java.util.Arrays.fill(fifteen, 4, 8, "2w");
        java.util.Arrays.fill(fifteen, 8, 12, "3w");
        java.util.Arrays.fill(fifteen, 12, 15, "5t");
        advisor().requestAdvice(CallPhase.READY_TO_DISCARD, snap(fifteen), "");
        // Five copies of one tile, one more than a set holds, so neither hand is sent.
        advisor().requestAdvice(CallPhase.READY_TO_DISCARD, snap("1w", "1w", "1w", "1w", "1w"), "");
        assertTrue(advisor().requestTimes.isEmpty());
    }

    @Test
    public void parseReactionRules() throws Exception {
        // A no-reaction error reply becomes a pass action with its text.
        Pair<String, String> r = CloudAdvisor.parseReaction("{\"error\":\"No reaction\"}", CallPhase.REACTION, "", false, false);
        assertEquals("pass", r.first);
        assertEquals("过", r.second);
        assertEquals("暗杠五万", CloudAdvisor.parseReaction("{\"type\":\"ankan\",\"consumed\":[\"5m\"]}",
                CallPhase.READY_TO_DISCARD, "", false, false).second);
        assertEquals("补杠东", CloudAdvisor.parseReaction("{\"type\":\"kakan\",\"pai\":\"E\"}",
                CallPhase.READY_TO_DISCARD, "", false, false).second);
        assertEquals("杠中", CloudAdvisor.parseReaction("{\"action\":\"daiminkan\",\"pai\":\"C\"}",
                CallPhase.REACTION, "", true, false).second);

        // 1m and 9p tie on metric 2, and the hora row is not a discard choice. The loop allows
        // either tied tile, or dahai 1m from the reply's own pai, and never 5s or hora.
        String tied = "{\"type\":\"dahai\",\"pai\":\"1m\",\"info\":{\"ukeire\":{\"rows\":["
                + "{\"action_name\":\"1m\",\"metric\":2},{\"action_name\":\"9p\",\"metric\":2},"
                + "{\"action_name\":\"5s\",\"metric\":1},{\"action_name\":\"hora\",\"metric\":9}]}}}";
        for (int i = 0; i < 20; i++) {
            String a = CloudAdvisor.parseReaction(tied, CallPhase.READY_TO_DISCARD, "", false, false).first;
            assertTrue(a, Set.of("1m", "9p", "dahai 1m").contains(a));
        }

        String win = "{\"type\":\"hora\",\"info\":{\"ukeire\":{\"rows\":["
                + "{\"action_name\":\"hora\",\"metric\":9},{\"action_name\":\"pon\",\"metric\":5},"
                + "{\"action_name\":\"pass\",\"metric\":1}]}}}";
        // With the fourth argument false the win row is skipped and the pon row is chosen, using
        // the reacting tile 5m.
        assertEquals("pon 5m", CloudAdvisor.parseReaction(win, CallPhase.REACTION, "5m", false, false).first);
        assertEquals("胡", CloudAdvisor.parseReaction(win, CallPhase.REACTION, "5m", true, false).second);
        // After the player's own pon, the top discard row, 3s, gives a dahai action.
        Pair<String, String> afterPon = CloudAdvisor.parseReaction(win.replace("\"pon\"", "\"3s\""), CallPhase.AFTER_SELF_PON, "", true, false);
        assertEquals("dahai 3s", afterPon.first);
        assertEquals("三条", afterPon.second);
    }

    @Test
    public void shownAdviceIsRecordedForAutoTapWithItsKeys() throws Exception {
        List<float[]> scene = ServiceTest.discardHand();
        ServiceTest.frame(service, scene);
        waitFor(() -> ServiceTest.adviceText().equals("东"));
        // autoAdvice is read by reflection. Its public fields action, validityKey and handKey are
        // checked by name, so renaming them breaks this test at run time.
        Object advice = ServiceTest.field(service, "autoAdvice");
        assertEquals("dahai E", field(advice, "action"));
        assertEquals(key(), field(advice, "validityKey"));
        // The hand key lists all 14 tiles of the discard hand in sorted order.
        assertEquals("1m,1m,1m,2m,2m,2m,3m,3m,3m,5p,5p,5p,E,E", field(advice, "handKey"));
    }

    /**
     * getField finds only public fields, including inherited ones; anything else throws
     * NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }
}
