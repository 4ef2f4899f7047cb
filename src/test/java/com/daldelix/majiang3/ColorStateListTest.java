/*
 * Checks the selector inflater against a test colour resource. It covers state matching, including
 * an item that requires a state to be false, both alpha attributes, and a lightness change that
 * keeps the hue. Lightness is measured with the local CIE L* helper, and a resource whose root is
 * not a selector must be rejected.
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;

import app.resources.ColorStateListInflater;
import app.resources.CamColor;
import app.resources.CamUtils;

import cn.daldelix.mahjongai.third.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListTest {
    static final int PRESSED = android.R.attr.state_pressed;
    static final int ENABLED = android.R.attr.state_enabled;

    /**
     * Computes CIE lightness from sRGB: the Y row of SRGB_TO_XYZ weights the linearized channels,
     * and dividing by 100 brings Y to 0..1. The standard cube-root curve then applies, with the
     * linear branch below 0.008856.
     */
    static double lstar(int color) {
        float[] row = CamUtils.SRGB_TO_XYZ[1];
        double y = (row[0] * CamUtils.linearized(Color.red(color))
                + row[1] * CamUtils.linearized(Color.green(color))
                + row[2] * CamUtils.linearized(Color.blue(color))) / 100.0;
        return y <= 0.008856 ? y * 903.2963 : Math.cbrt(y) * 116 - 16;
    }

    @Test
    public void selectorItemsKeepStatesAlphaAndLightness() throws Exception {
        Resources r = app().getResources();
        ColorStateList list = ColorStateListInflater.createFromXml(r, r.getXml(R.color.tint_test), null);

        // item 1: pressed and *not* enabled, app:alpha 0.5
        assertEquals(0x802196F3, list.getColorForState(new int[]{PRESSED}, 0));
        // enabled fails the first item's false state; nothing else matches but the default item
        assertEquals(0xFFE91E63, list.getColorForState(new int[]{PRESSED, ENABLED}, 0));
        assertEquals(0xFFE91E63, list.getDefaultColor());

        // item 2: android:alpha 0.25, lightness moved to L* 80 at about the same hue
        int checked = list.getColorForState(new int[]{android.R.attr.state_checked}, 0);
        // 0.25 of 255 is 63.75, which rounds to 64; the first item's 0.5 likewise gives alpha
        // 0x80.
        assertEquals(64, Color.alpha(checked));
        assertEquals(80.0, lstar(checked), 1.0);
        assertEquals(CamColor.fromColor(0xFF2196F3).hue, CamColor.fromColor(checked).hue, 5.0);

        // item 3: gray input stays gray at L* 30
        int selected = list.getColorForState(new int[]{android.R.attr.state_selected}, 0);
        // Equal channels mean the lightness change added no colour to the gray input.
        assertEquals(Color.red(selected), Color.blue(selected));
        assertEquals(Color.red(selected), Color.green(selected));
        assertEquals(30.0, lstar(selected), 1.0);
    }

    @Test
    public void rootOtherThanSelectorThrows() {
        Resources r = app().getResources();
        // A layout resource parses as XML, but its root tag is not a selector.
        assertThrows(XmlPullParserException.class,
                () -> ColorStateListInflater.createFromXml(r, r.getXml(R.layout.activity_settings), null));
    }
}
