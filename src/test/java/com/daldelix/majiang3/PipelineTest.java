/*
 * Drives the recognition service frame by frame and checks what its pipeline makes of the
 * detections: tile votes across frames, duplicate suppression, meld locking and correction, the
 * reaction, draw and discard states, and the auto-tap gestures. Each test builds a list of
 * detection rows with the ServiceHarness helpers, and frames() paints them into bitmaps that
 * ServiceTest.frame hands to the service's processFrame. RunningService starts the service before
 * each test, with the calibrated profile and the encrypted test model. The tests then read back
 * the validity key, the advice window and the gestures dispatched through the Robolectric shadow.
 * Frame counts and sleeps matter, because the service votes over consecutive frames and
 * rate-limits its actions by wall-clock time.
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.ServiceHarness.det;
import static com.daldelix.majiang3.ServiceHarness.hand;
import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import app.support.MemberStatus;

import com.daldelix.majiang3.service.AssistantService;
import com.daldelix.majiang3.service.AutoTapService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;

/** Frames through the service's own pipeline: stabiliser, scene reading, meld registry, trigger, auto-tap. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest extends RunningService {
    /**
     * Feeds the same detections n times in a row, since most decisions need the same reading over
     * several frames before they take effect.
     */
    void frames(int n, List<float[]> dets) throws Exception {
        for (int i = 0; i < n; i++) ServiceTest.frame(service, dets);
    }

    /**
     * Slot i puts a tile at x = 200 + 70·i on the bottom row, so the list order is also the
     * left-to-right order on screen.
     */
    static List<float[]> handOf(String... tiles) {
        List<float[]> d = new ArrayList<>();
        for (int i = 0; i < tiles.length; i++) d.add(hand(tiles[i], i));
        return d;
    }

    /**
     * Eleven concealed tiles, which with a three-tile meld make fourteen, the size at which the
     * key reports READY_TO_DISCARD.
     */
    static final String[] ELEVEN = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "ef", "ef"};

    /** Eleven hand tiles and a call marker with three (or four) short tiles inside. */
    static List<float[]> withMeld(String marker, String tile, int count, String... hand) {
        List<float[]> d = handOf(hand);
        // For count 3 the short tiles sit at x 1250, 1312 and 1374 (each 60 wide, spanning 1220 to
        // 1404), and the marker is centred on 1312 and 206 wide (1209 to 1415), so it encloses all
        // three at the same height.
        d.add(det(marker, 1312, 1450, 62 * count + 20, 100, 0.9f));
        for (int i = 0; i < count; i++) d.add(det(tile, 1250 + 62 * i, 1450, 60, 55, 0.9f));
        return d;
    }

    static List<float[]> plus(List<float[]> a, float[]... more) {
        // Copies first, so the base list passed in stays unchanged and can be reused for later
        // frames.
        List<float[]> d = new ArrayList<>(a);
        d.addAll(List.of(more));
        return d;
    }

    @Test
    public void stabiliserVotesOverThreeFrames() throws Exception {
        // The key lists the hand sorted and renamed (1w as 1m, 2w as 2m, 5t as 5p, ef as E), so
        // these thirteen slots read as 1m×3, 2m×3, 3m×2, 5p×2, E×3.
        List<float[]> base = handOf("1w", "1w", "2w", "2w", "3w", "3w", "5t", "5t", "ef", "ef", "ef", "1w", "2w");
        frames(2, base);
        List<float[]> flicker = plus(base, hand("3w", 13));                 // seen in one frame only
        List<float[]> relabel = new ArrayList<>(base);
        relabel.set(12, hand("3w", 12));                                    // 2w read once as 3w
        ServiceTest.frame(service, flicker);
        // After two agreeing frames, one frame with an extra tile must not change the voted hand,
        // and neither must one frame with a relabelled tile that follows it.
        assertTrue(key().startsWith("NONE|1m,1m,1m,2m,2m,2m,3m,3m,5p,5p,E,E,E"));
        ServiceTest.frame(service, relabel);
        assertTrue(key().startsWith("NONE|1m,1m,1m,2m,2m,2m,3m,3m,5p,5p,E,E,E"));
        // same-class boxes overlapping more than 0.45 are suppressed to one
        frames(3, plus(base, det("ef", 200 + 8 * 70 + 5, 1452, 60, 90, 0.5f)));
        // The extra ef is centred at 765,1452 against slot 8 at 760,1450. That is an overlap of
        // 55×88 = 4840 over a union of 5960, about 0.81, so only one box survives. The hand
        // section ends right after the third E, with an empty meld section.
        assertTrue(key().startsWith("NONE|1m,1m,1m,2m,2m,2m,3m,3m,5p,5p,E,E,E|"));
    }

    @Test
    public void meldLocksAfterThreeFramesIsCorrectedAfterFiveAndUpgradesToKakan() throws Exception {
        List<float[]> pon5t = withMeld("peng", "5t", 3, ELEVEN);
        // Two frames of the pon are not enough: the meld shows up in the key only after the third
        // frame.
        frames(2, pon5t);
        assertFalse(key().contains("pon:"));
        frames(1, pon5t);
        assertEquals("READY_TO_DISCARD|1m,1m,1m,2m,2m,2m,3m,3m,3m,E,E|pon:5p,", key());

        List<float[]> ponEast = withMeld("peng", "ef", 3, ELEVEN);
        // Once locked, a conflicting reading needs more frames to replace the meld: five frames of
        // an East pon still leave 5p, and the sixth switches it.
        frames(5, ponEast);
        assertTrue(key().endsWith("|pon:5p,"));
        frames(1, ponEast);
        assertTrue(key().endsWith("|pon:E,"));

        // A gang marker over the same three East tiles turns the locked pon into kakan rather than
        // adding a new meld.
        frames(2, withMeld("gang", "ef", 3, ELEVEN));
        assertTrue(key().endsWith("|kakan:E,"));

        // a new round (own pond falls from 6 tiles to 1) clears the registry
        List<float[]> pond = withMeld("gang", "ef", 3, ELEVEN);
        // Six tiles at y 1150 fall inside the SELF_KAWA zone (centre 800,1150, 300 wide), so they
        // count as the player's own pond.
        for (int i = 0; i < 6; i++) pond.add(det("3w", 600 + 70 * i, 1150, 60, 90, 0.9f));
        frames(2, pond);
        List<float[]> onePond = plus(withMeld("gang", "ef", 3, ELEVEN), det("3w", 600, 1150, 60, 90, 0.9f));
        // Three frames of the single pond tile are enough for the drop from six to one to clear
        // the registry and reset the state to NONE.
        frames(3, onePond);
        assertTrue(key().startsWith("NONE|"));
        assertFalse(key().contains("kakan"));
    }

    @Test
    public void reactionFromBzRouteBeforeEnlargedTileThenDrawThenDiscard() throws Exception {
        String[] thirteen = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "5t", "5t", "ef", "ef"};
        // The bz marker and the 5t just below it both fall inside the LEFT_KAWA zone (centre
        // 400,700, 150×250), so the reaction reads the 5t as the discard on offer.
        float[] bz = det("bz", 400, 650, 60, 40, 0.9f);
        float[] below = det("5t", 400, 720, 60, 90, 0.9f);
        // A 120×160 tile near the RIGHT_HAND_MELD zone, larger than the 60×90 hand tiles, is the
        // source the reaction falls back on when no bz marker is seen.
        float[] enlarged = det("1w", 1480, 600, 120, 160, 0.9f);
        frames(1, plus(handOf(thirteen), bz, below, enlarged));
        // With bz present the key ends with 3:5p, and the advisor's answer shows as the pon
        // advice.
        assertTrue(key(), key().startsWith("REACTION|") && key().endsWith("|3:5p"));
        waitFor(() -> ServiceTest.adviceText().equals("碰五筒"));

        frames(3, plus(handOf(thirteen), below, enlarged));                  // bz gone: the enlarged tile decides
        assertTrue(key(), key().startsWith("REACTION|") && key().endsWith("|1:1m"));

        String[] fourteen = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "5t", "5t", "ef", "ef", "3w"};
        Thread.sleep(1000);                                                 // past the 4-a-second limit
        // A fourteenth hand tile outweighs the bz marker still on screen: two frames give DRAW.
        frames(2, plus(handOf(fourteen), bz, below));
        assertTrue(key(), key().startsWith("DRAW|"));
        waitFor(() -> AssistantService.getAdviceClient(service).pendingTag.contains("\"draw\""));
        // The payload sent to the advisor names the added tile (3w, reported as 3m) as the last
        // draw.
        assertEquals("3m", new JSONObject(AssistantService.getAdviceClient(service).pendingTag).getString("last_draw"));
        frames(1, plus(handOf(fourteen), bz, below));
        assertTrue(key(), key().startsWith("READY_TO_DISCARD|"));
    }

    @Test
    public void kanWaitsForTheReplacementDraw() throws Exception {
        String[] ten = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "ef"};
        // Ten concealed tiles and a four-tile gang give daiminkan 5p, but the state stays NONE
        // until the replacement tile arrives.
        frames(3, withMeld("gang", "5t", 4, ten));
        assertTrue(key(), key().startsWith("NONE|") && key().endsWith("|daiminkan:5p,"));
        String[] eleven = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "ef", "ef"};
        // Going from ten to eleven tiles is read as the replacement draw after the kan.
        frames(2, withMeld("gang", "5t", 4, eleven));
        assertTrue(key(), key().startsWith("AFTER_SELF_KAN|"));
    }

    @Test
    public void ponWhoseHandShrinksAsItLocksWaitsForTheDiscard() throws Exception {
        String[] thirteen = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "ef", "ef", "5t", "5t"};
        frames(3, handOf(thirteen));
        frames(2, withMeld("peng", "5t", 3, thirteen));                      // the call shows before the hand moves
        // Because the marker appeared while the hand still held thirteen tiles, the drop to eleven
        // is read as the player's own pon, not as a discard.
        frames(2, withMeld("peng", "5t", 3, ELEVEN));
        assertTrue(key(), key().startsWith("AFTER_SELF_PON|") && key().endsWith("|pon:5p,"));
        frames(1, withMeld("peng", "5t", 3, ELEVEN));
        assertTrue(key(), key().startsWith("AFTER_SELF_PON|"));
        String[] twelve = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "ef", "ef", "ef"};
        // A hand change to twelve tiles ends the AFTER_SELF_PON wait and returns the key to NONE.
        frames(2, withMeld("peng", "5t", 3, twelve));
        assertTrue(key(), key().startsWith("NONE|"));
    }

    static List<RectF> taps(AutoTapService tapper) {
        // Each dispatched gesture's first stroke is reduced to its path bounds, so a tap's
        // position can be checked through the rectangle's centre.
        List<RectF> out = new ArrayList<>();
        for (ShadowAccessibilityService.GestureDispatch g
                : ((ShadowAccessibilityService) Shadow.extract(tapper)).getGesturesDispatched()) {
            RectF b = new RectF();
            g.description().getStroke(0).getPath().computeBounds(b, true);
            out.add(b);
        }
        return out;
    }

    AutoTapService connectTapper() {
        // onServiceConnected is called by hand, since Robolectric's build, create and get does not
        // connect an accessibility service.
        AutoTapService tapper = Robolectric.buildService(AutoTapService.class).create().get();
        tapper.onServiceConnected();
        return tapper;
    }

    @Test
    public void autoDiscardTapsTheAdvisedTileTwice() throws Exception {
        MemberStatus.prefs(app()).edit().putBoolean("auto_discard", true).commit();
        AutoTapService tapper = connectTapper();
        try {
            List<float[]> scene = ServiceTest.discardHand();
            frames(1, scene);
            waitFor(() -> ServiceTest.adviceText().equals("东"));
            frames(1, scene);
            // The first frame only fetches the advice. The tap comes on a later frame, once the
            // advice is shown.
            waitFor(() -> taps(tapper).size() == 1);
            assertEquals(1110f, taps(tapper).get(0).centerX(), 12f);        // the rightmost 东
            Thread.sleep(500);
            frames(1, scene);
            waitFor(() -> taps(tapper).size() == 2);
            List<float[]> played = new ArrayList<>(scene);
            // Index 13 is the rightmost East (slot 13, x 1110), the tile that was tapped. Without
            // it the advice no longer applies, so three further frames add no tap.
            played.remove(13);
            frames(3, played);
            assertEquals(2, taps(tapper).size());
        } finally {
            tapper.onDestroy();
        }
    }

    @Test
    public void autoReactTapsTheCalibratedButtonAfterTheWindowHolds() throws Exception {
        MemberStatus.prefs(app()).edit().putBoolean("auto_react", true).commit();
        AutoTapService tapper = connectTapper();
        try {
            String[] thirteen = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "5t", "5t", "ef", "ef"};
            // The same bz and 5t in the left pond as in the reaction test, so the window offers a
            // pon of 5p.
            List<float[]> scene = plus(handOf(thirteen), det("bz", 400, 650, 60, 40, 0.9f), det("5t", 400, 720, 60, 90, 0.9f));
            frames(1, scene);
            waitFor(() -> ServiceTest.adviceText().equals("碰五筒"));
            frames(1, scene);
            assertTrue(taps(tapper).isEmpty());                               // the window must hold 600 ms first
            Thread.sleep(650);
            frames(1, scene);
            waitFor(() -> taps(tapper).size() == 1);
            // The tap lands on the PON button point (1000, 1250) that ServiceHarness.profile
            // calibrates.
            assertEquals(1000f, taps(tapper).get(0).centerX(), 12.5f);
            assertEquals(1250f, taps(tapper).get(0).centerY(), 12.5f);
            Thread.sleep(800);                                                // window still open: retry
            frames(1, scene);
            waitFor(() -> taps(tapper).size() == 2);
            Thread.sleep(2000);                                               // past 2.6 s: give up
            frames(1, scene);
            Thread.sleep(800);
            frames(1, scene);
            waitFor(() -> true);
            // Taps come at about 650 ms and 1450 ms after the window opened. The frames at about
            // 3450 ms and 4250 ms are past the 2.6 s limit, so the count stays at two.
            assertEquals(2, taps(tapper).size());
        } finally {
            tapper.onDestroy();
        }
    }

    @Test
    public void nothingIsTappedWithPreferenceOffOrServiceGone() throws Exception {
        AutoTapService tapper = connectTapper();
        List<float[]> scene = ServiceTest.discardHand();
        frames(1, scene);
        waitFor(() -> ServiceTest.adviceText().equals("东"));
        frames(2, scene);
        // With auto_discard unset, the tapper is connected but the shown advice produces no
        // gesture.
        assertTrue(taps(tapper).isEmpty());
        tapper.onDestroy();
        MemberStatus.prefs(app()).edit().putBoolean("auto_discard", true).commit();
        frames(2, scene);
        // After onDestroy the tapper reports not ready, so turning the preference on later still
        // produces no taps.
        assertFalse(AutoTapService.isReady());
        assertTrue(taps(tapper).isEmpty());
    }
}
