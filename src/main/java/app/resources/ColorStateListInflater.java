/*
 * Builds a ColorStateList from a color selector XML resource, resolving each item's color,
 * applying an optional alpha multiplier and an optional L* lightness target, and pairing the
 * result with the item's state spec. createFromXml skips to the root tag and hands off to
 * createFromXmlInner, which walks the selector's direct item children. An item whose color refers
 * to a non-color resource is parsed recursively through createFromXml, and that list's default
 * color is taken. A lightness target triggers a search in CAM hue/chroma space for a color with
 * that L* at the same hue.
 */
package app.resources;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import cn.daldelix.mahjongai.third.R;

import java.io.IOException;
import java.lang.reflect.Array;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import styleable.ColorStateListAttrs;

public abstract class ColorStateListInflater {

    /**
     * One TypedValue per thread, refilled by Resources.getValue for each item with a color
     * reference; its type is read before any nested parse refills it.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    public static ColorStateList createFromXml(Resources r, XmlResourceParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // Skips comments, text and other events until the first start tag or end of document; a
        // document with no tag falls through to the exception below.
        while (true) {
            int type = parser.next();
            if (type != XmlPullParser.START_TAG) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } else {
                break;
            }
        }
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            return createFromXmlInner(r, parser, attrs, theme);
        }
        throw new XmlPullParserException("No start tag found");
    }

    public static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        if (name.equals("selector")) {
            // Parallel arrays start with room for 20 items and grow on demand; listSize counts the
            // filled entries in both.
            int[][] states = new int[20][];
            int[] colors = new int[20];
            int listSize = 0;
            // Items are elements exactly one level below selector; the loop ends at the selector's
            // closing tag, where depth drops below innerDepth, or at end of document.
            int innerDepth = parser.getDepth() + 1;
            while (true) {
                int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                int depth = parser.getDepth();
                if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                    break;
                }
                // Deeper tags and non-item tags at item level are skipped without effect.
                if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                    int[] att = ColorStateListAttrs.ITEM;
                    // With a theme, theme attribute references in the item resolve through it;
                    // without one only plain resource values resolve.
                    TypedArray a = theme == null ? r.obtainAttributes(attrs, att) : theme.obtainStyledAttributes(attrs, att, 0, 0);
                    // A resource id of -1 means the color is not a reference, for example a
                    // literal hex value, so it is read directly.
                    int baseColor = a.getResourceId(0, -1);
                    int color;
                    if (baseColor != -1) {
                        ThreadLocal<TypedValue> threadLocal = typedValueCache;
                        TypedValue value = threadLocal.get();
                        if (value == null) {
                            value = new TypedValue();
                            threadLocal.set(value);
                        }
                        r.getValue(baseColor, value, true);
                        // Any type outside the color-int range is parsed as a nested color state
                        // list, and its default color is used.
                        if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                            try (XmlResourceParser nested = r.getXml(baseColor)) {
                                color = createFromXml(r, nested, theme).getDefaultColor();
                            } catch (Exception e) {
                                // If the nested parse fails, the attribute is read directly;
                                // magenta is the fallback when nothing resolves.
                                color = a.getColor(0, Color.MAGENTA);
                            }
                        } else {
                            color = a.getColor(0, Color.MAGENTA);
                        }
                    } else {
                        color = a.getColor(0, Color.MAGENTA);
                    }
                    float alphaMod;
                    // Alpha comes from index 1 if present, else index 3, else 1.0, which leaves
                    // alpha unchanged.
                    if (a.hasValue(1)) {
                        alphaMod = a.getFloat(1, 1.0f);
                    } else {
                        alphaMod = a.hasValue(3) ? a.getFloat(3, 1.0f) : 1.0f;
                    }
                    float lStarMod;
                    // Before Android 12, or when index 2 is absent, L* is read from index 4; the
                    // default -1 means no lightness change.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !a.hasValue(2)) {
                        lStarMod = a.getFloat(4, -1.0f);
                    } else {
                        lStarMod = a.getFloat(2, -1.0f);
                    }
                    // The TypedArray must be recycled only after every read from it; the state
                    // loop below reads attrs instead.
                    a.recycle();
                    int attrCount = attrs.getAttributeCount();
                    int[] stateSpec = new int[attrCount];
                    int stateIdx = 0;
                    // Every attribute other than color, alpha and lStar becomes a state entry: its
                    // id when true, its negated id when false, so state_pressed="false" stores
                    // -state_pressed, meaning not pressed.
                    for (int j = 0; j < attrCount; j++) {
                        int stateResId = attrs.getAttributeNameResource(j);
                        if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                                && stateResId != R.attr.alpha && stateResId != R.attr.lStar) {
                            if (!attrs.getAttributeBooleanValue(j, false)) {
                                stateResId = -stateResId;
                            }
                            stateSpec[stateIdx++] = stateResId;
                        }
                    }
                    // Keeps only the first stateIdx entries; an item with no states gets an empty
                    // spec, which matches any state.
                    int[] trimmedSpec = StateSet.trimStateSet(stateSpec, stateIdx);
                    // Lightness is applied only for targets within 0 to 100; the default -1
                    // disables it.
                    boolean needsTint = lStarMod >= 0.0f && lStarMod <= 100.0f;
                    if (alphaMod != 1.0f || needsTint) {
                        // Scales alpha and rounds half up, then clamps: alpha 200 with multiplier
                        // 0.5 gives (int)(100 + 0.5) = 100, and multiplier 2 gives 400, clamped to
                        // 255.
                        int alpha = (int) ((Color.alpha(color) * alphaMod) + 0.5f);
                        if (alpha > 255) {
                            alpha = 255;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        tint:
                        if (needsTint) {
                            CamColor cam = CamColor.fromColor(color);
                            float hue = cam.hue;
                            float chromaInit = cam.chroma;
                            ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
                            // Near-gray colors with chroma under 1, and targets that round to 0 or
                            // 100, skip the search and take the gray of that L* directly.
                            if (chromaInit < 1.0d || Math.round(lStarMod) <= 0.0d || Math.round(lStarMod) >= 100.0d) {
                                color = CamUtils.argbFromLstar(lStarMod);
                            } else {
                                if (hue < 0.0f) {
                                    hue = 0.0f;
                                } else if (hue > 360.0f) {
                                    hue = 360.0f;
                                }
                                // Bisect chroma; for each chroma, bisect lightness until L* matches the requested value.
                                boolean outsideBounds = true;
                                // high is the chroma under test and low the highest chroma known
                                // to reach the target; the outer loop stops once low is within 0.4
                                // of the ceiling chromaInit.
                                float high = chromaInit;
                                float low = 0.0f;
                                CamColor answer = null;
                                while (Math.abs(low - chromaInit) >= 0.4f) {
                                    CamColor possibleAnswer = null;
                                    float bestDL = 1000.0f;
                                    float bestDC = 1000.0f;
                                    float highL = 100.0f;
                                    float lowL = 0.0f;
                                    // Bisects CAM lightness J until the interval is under 0.01
                                    // wide, converting each candidate to sRGB and measuring its
                                    // actual L*.
                                    while (Math.abs(lowL - highL) > 0.01f) {
                                        float midL = ((highL - lowL) / 2.0f) + lowL;
                                        int colorCandidate = CamColor.fromJch(midL, high, hue).toColor(ViewingConditions.DEFAULT);
                                        float red = CamUtils.linearized(Color.red(colorCandidate));
                                        float green = CamUtils.linearized(Color.green(colorCandidate));
                                        float blue = CamUtils.linearized(Color.blue(colorCandidate));
                                        float[] yRow = CamUtils.SRGB_TO_XYZ[1];
                                        // Y is the middle row of the sRGB-to-XYZ matrix applied to
                                        // linearized RGB, divided by 100 to move from a 0..100 to
                                        // a 0..1 scale.
                                        float y = (blue * yRow[2] + (green * yRow[1] + red * yRow[0])) / 100.0f;
                                        // CIE L* from Y: linear below about 0.008856 and cube root
                                        // above, so Y = 1 gives 116 - 16 = 100.
                                        float lForY = y <= 0.008856452f ? y * 903.2963f : (((float) Math.cbrt(y)) * 116.0f) - 16.0f;
                                        float dL = Math.abs(lStarMod - lForY);
                                        // A candidate is kept only when its L* is within 0.2 of
                                        // the target and, re-expressed at the requested hue, its
                                        // distance dC is at most 1, meaning sRGB clipping barely
                                        // moved it.
                                        if (dL < 0.2f) {
                                            CamColor candidateCam = CamColor.fromColor(colorCandidate);
                                            CamColor reference = CamColor.fromJch(candidateCam.lightness, candidateCam.chroma, hue);
                                            float dJ = candidateCam.jStar - reference.jStar;
                                            float dA = candidateCam.aStar - reference.aStar;
                                            float dB = candidateCam.bStar - reference.bStar;
                                            float dC = (float) (Math.pow(Math.sqrt(dB * dB + (dA * dA + dJ * dJ)), 0.63d) * 1.41d);
                                            if (dC <= 1.0f) {
                                                possibleAnswer = candidateCam;
                                                bestDL = dL;
                                                bestDC = dC;
                                            }
                                        }
                                        // bestDL and bestDC start at 1000 and change only on an
                                        // accepted candidate, so this exits early only on an exact
                                        // match.
                                        if (bestDL == 0.0f && bestDC == 0.0f) {
                                            break;
                                        }
                                        // A candidate darker than the target raises the lower
                                        // bound; otherwise the upper bound comes down.
                                        if (lForY < lStarMod) {
                                            lowL = midL;
                                        } else {
                                            highL = midL;
                                        }
                                    }
                                    // The first pass tries the full original chroma, and a hit
                                    // there is used at once; otherwise the search moves to half
                                    // that chroma and starts bisecting chroma.
                                    if (outsideBounds) {
                                        if (possibleAnswer != null) {
                                            color = possibleAnswer.toColor(viewingConditions);
                                            break tint;
                                        }
                                        high = ((chromaInit - low) / 2.0f) + low;
                                        outsideBounds = false;
                                    } else {
                                        // A miss lowers the chroma ceiling, while a hit records
                                        // the answer and raises the floor; the next chroma tried
                                        // is the midpoint.
                                        if (possibleAnswer == null) {
                                            chromaInit = high;
                                        } else {
                                            answer = possibleAnswer;
                                            low = high;
                                        }
                                        high = ((chromaInit - low) / 2.0f) + low;
                                    }
                                }
                                // If no chroma reached the target, the gray of that L* is used
                                // instead.
                                if (answer == null) {
                                    color = CamUtils.argbFromLstar(lStarMod);
                                } else {
                                    color = answer.toColor(viewingConditions);
                                }
                            }
                        }
                        // Keeps the final color's RGB and replaces its alpha with the scaled
                        // value, so the lightness search never changes opacity.
                        color = (color & 0xffffff) | (alpha << 24);
                    }
                    int newSize = listSize + 1;
                    if (newSize > colors.length) {
                        // Grows to 8 when listSize is at most 4, else doubles; since the arrays
                        // start at 20, the first growth is to 40.
                        int[] grownColors = new int[listSize <= 4 ? 8 : listSize * 2];
                        System.arraycopy(colors, 0, grownColors, 0, listSize);
                        colors = grownColors;
                    }
                    colors[listSize] = color;
                    if (newSize > states.length) {
                        // The states array is grown by reflection on its component type, int[],
                        // which amounts to new int[j][].
                        Class<?> componentType = states.getClass().getComponentType();
                        int j;
                        if (listSize <= 4) {
                            j = 8;
                        } else {
                            j = listSize * 2;
                        }
                        int[][] grownStates = (int[][]) Array.newInstance(componentType, j);
                        System.arraycopy(states, 0, grownStates, 0, listSize);
                        states = grownStates;
                    }
                    states[listSize] = trimmedSpec;
                    listSize = newSize;
                }
            }
            // Copies into exact-length arrays; a selector with no items gives an empty list.
            int n = listSize;
            int[] trimmedColors = new int[n];
            int[][] trimmedStates = new int[n][];
            System.arraycopy(colors, 0, trimmedColors, 0, n);
            System.arraycopy(states, 0, trimmedStates, 0, n);
            return new ColorStateList(trimmedStates, trimmedColors);
        }
        // Any root tag other than selector is rejected, with the parser's position in the message.
        throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
    }
}
