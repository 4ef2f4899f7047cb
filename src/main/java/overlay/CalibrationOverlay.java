/*
 * Runs a step-by-step editor over the live screen where the user places the table zones, a laizi
 * point and optional call buttons, then saves the result as a named profile. The constructor
 * chooses the starting TableState: a named slot or the stored layout. If nothing is set, it falls
 * back to a built-in landscape layout. showOverlay builds the window and resets the step, and
 * recordStep and showStep move each step between the canvas and the layout field.
 * finishCalibration opens the slot picker. Its cells and the rename dialog pass the user's choice
 * to listener classes that hold this controller.
 */
package overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.TextInputDialogListener;
import calibration.CalibrationController;
import listeners.TargetCallback;
import app.mahjong.assist.CallType;
import app.mahjong.assist.MarkedRect;
import app.mahjong.assist.SavedProfile;
import app.mahjong.assist.TableState;
import app.mahjong.assist.Zone;
import app.support.CoreUtils;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.overlay.CalibrationCanvasView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Full-screen calibration flow rendered in a touchable, focusable overlay
 * window. Built on each {@link #showOverlay()} while not shown.
 *
 * <p>Steps {@code 0..7} draw rectangles for each {@link Zone}; step {@code 8}
 * marks the laizi point; steps {@code 9..} mark the optional reaction buttons,
 * one per {@link CallType}; after that the layout can be saved into a slot.
 */
public final class CalibrationOverlay implements CalibrationController {

    public final OverlayCallback callback;
    public final Context context;
    public final WindowManager windowManager;
    public final String schemeName;
    /**
     * When true the walk starts at the laizi step instead of the first zone, and the step-8 title
     * and next-button text change to match.
     */
    public final boolean startAtPoint;

    /**
     * Working layout; recordStep reassigns it from the canvas, and showStep reads it back to seed
     * the canvas.
     */
    public TableState layout;
    /**
     * Set only when the built-in layout replaced an unset one; showOverlay then shows a toast
     * asking the user to adjust and save.
     */
    public boolean usingDefaultLayout;
    public View rootView;
    public CalibrationCanvasView canvas;
    public TextView titleView;
    public TextView subtitleView;
    public TextView hintView;
    public Button undoButton;
    public Button nextButton;
    public Button saveButton;
    public Button saveAsButton;
    public Button cancelButton;

    /** Step: 0..7 = zones in {@link Zone} order; 8 = laizi; 9.. = reaction buttons; otherwise complete. */
    public int step;
    /**
     * Guards showOverlay against adding the window twice; hideOverlay clears it.
     */
    public boolean overlayShown;

    /**
     * The enum order fixes the order of the reaction-button steps: step 9 + i edits
     * reactionButtons[i].
     */
    public static final CallType[] reactionButtons = CallType.values();
    /**
     * First step past the button steps. For example, with three call types, steps 9 to 11 are
     * button steps and step 12 is the completed view.
     */
    public static final int buttonStepCount = 9 + reactionButtons.length;

    public CalibrationOverlay(ContextWrapper inner, OverlayCallback callback, boolean startAtPoint, String schemeName) {
        this.context = inner.getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.callback = callback;
        this.startAtPoint = startAtPoint;
        this.schemeName = schemeName;
        // needsCalibration treats a null result from either source as an unset layout.
        this.layout = schemeName != null ? CoreUtils.getSlotProfile(context, schemeName) : TableState.load(context);
        if (needsCalibration(layout)) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics include the system-bar areas, so the fractions below are taken of the
            // full physical screen in its current orientation.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            TableState defaults;
            // Only landscape screens get the built-in layout. Portrait, square or zero-sized
            // metrics fall back to TableState.empty().
            if (width > 0 && height > 0 && width > height) {
                // Built-in landscape layout, given as fractions of the screen size.
                float w = width;
                float h = height;
                EnumMap<Zone, List<MarkedRect>> zones = new EnumMap<>(Zone.class);
                for (Zone zone : Zone.values()) {
                    zones.put(zone, new ArrayList<>());
                }
                zones.get(Zone.SELF_HAND_MELD)
                        .add(new MarkedRect(0.49646F * w, 0.88411F * h, 0.40799F * w, 0.08825F * h, 0.0F));
                zones.get(Zone.SELF_KAWA)
                        .add(new MarkedRect(0.49723F * w, 0.66957F * h, 0.12333F * w, 0.08055F * h, 0.00874F));
                zones.get(Zone.LEFT_HAND_MELD)
                        .add(new MarkedRect(0.21174F * w, 0.41528F * h, 0.04381F * w, 0.31082F * h, 0.17955F));
                zones.get(Zone.LEFT_KAWA)
                        .add(new MarkedRect(0.34574F * w, 0.41217F * h, 0.041F * w, 0.20152F * h, 0.07241F));
                zones.get(Zone.ACROSS_HAND_MELD)
                        .add(new MarkedRect(0.47817F * w, 0.07061F * h, 0.20349F * w, 0.05438F * h, 0.0F));
                zones.get(Zone.ACROSS_KAWA)
                        .add(new MarkedRect(0.50891F * w, 0.21038F * h, 0.09368F * w, 0.06712F * h, 0.0F));
                zones.get(Zone.RIGHT_HAND_MELD)
                        .add(new MarkedRect(0.79177F * w, 0.45514F * h, 0.0426F * w, 0.29601F * h, -0.16129F));
                zones.get(Zone.RIGHT_KAWA)
                        .add(new MarkedRect(0.65726F * w, 0.4555F * h, 0.0441F * w, 0.20371F * h, -0.05841F));
                PointF laizi = new PointF(w * 0.44764F, h * 0.42565F);
                defaults = new TableState(zones, laizi);
            } else {
                defaults = TableState.empty();
            }
            // Fall back to the built-in layout only if it is usable.
            if (!needsCalibration(defaults)) {
                layout = defaults;
                usingDefaultLayout = true;
            }
        }
    }

    /**
     * Returns true only when nothing is set. A laizi point or a single rectangle in any zone
     * counts as calibrated, although finishCalibration still requires isComplete and a laizi point
     * before saving.
     */
    public static boolean needsCalibration(TableState map) {
        if (map == null) {
            return true;
        }
        if (map.hasLaizi()) {
            return false;
        }
        for (Zone zone : Zone.values()) {
            if (!map.zoneTiles(zone).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // ---- Step rendering ----------------------------------------------------

    public final void showStep() {
        // Steps 0..7 index Zone.values() directly, so the enum order is the order in which the
        // user is walked through the zones.
        if (step < 8) {
            Zone zone = Zone.values()[step];
            titleView.setText("校准 " + (step + 1) + " / 9");
            subtitleView.setText(zone.label());
            canvas.setMode(SelectionMode.RECT);
            // Only the current zone's rectangles are editable. The loop below adds every other
            // zone as read-only boxes so the user can line up against them.
            canvas.setEditableRects(layout.zoneTiles(zone));
            // Other zones show as read-only reference boxes.
            ArrayList<MarkedRect> others = new ArrayList<>();
            for (Zone other : Zone.values()) {
                if (other != zone) {
                    others.addAll(layout.zoneTiles(other));
                }
            }
            canvas.setReadOnlyRects(others);
            // At step 7 the button text announces the laizi step that follows.
            nextButton.setText(step == 7 ? "下一步：赖子" : "下一个");
            nextButton.setVisibility(View.VISIBLE);
        } else if (step == 8) {
            titleView.setText(startAtPoint ? "校准赖子" : "校准 9 / 9");
            subtitleView.setText("点击赖子位置");
            canvas.setMode(SelectionMode.TAP);
            canvas.setReadOnlyRects(collectAllRects());
            PointF prior = layout.laizi;
            // The canvas gets its own PointF built from the stored coordinates rather than
            // layout.laizi itself; null means no point is pre-selected.
            canvas.setInitialPoint(prior == null ? null : new PointF(prior.x, prior.y));
            nextButton.setText(startAtPoint ? "确认赖子" : "下一步：反应按钮");
            nextButton.setVisibility(View.VISIBLE);
        } else if (step >= 9 && step < buttonStepCount) {
            CallType button = reactionButtons[step - 9];
            titleView.setText("反应按钮 " + (step - 8) + " / " + reactionButtons.length + "（可选）");
            subtitleView.setText("点「" + button.label + "」按钮位置；没有就直接下一个；已标想删=按「撤销」再下一个");
            canvas.setMode(SelectionMode.TAP);
            canvas.setReadOnlyRects(collectAllRects());
            PointF prior = layout.actions.get(button);
            canvas.setInitialPoint(prior == null ? null : new PointF(prior.x, prior.y));
            nextButton.setText(step == buttonStepCount - 1 ? "完成" : "下一个");
            nextButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("已完成校准");
            subtitleView.setText("点保存方案存档");
            canvas.setReadOnlyRects(collectAllRects());
            nextButton.setVisibility(View.GONE);
        }
        // The hint is refreshed last because it reads the canvas state configured just above.
        updateHint();
    }

    /**
     * Collects every zone's rectangles into a new list, used as the read-only reference for the
     * point steps and the completed view.
     */
    public final ArrayList<MarkedRect> collectAllRects() {
        ArrayList<MarkedRect> all = new ArrayList<>();
        for (Zone z : Zone.values()) {
            all.addAll(layout.zoneTiles(z));
        }
        return all;
    }

    /**
     * Copies what the user has currently drawn or tapped on the canvas for
     * this step into {@link #layout}.
     */
    public final void recordStep() {
        // An empty canvas is ignored, so leaving a zone blank keeps its earlier rectangles instead
        // of clearing them.
        if (step < 8) {
            List<MarkedRect> rects = canvas.getRects();
            if (rects.isEmpty()) {
                return;
            }
            Zone zone = Zone.values()[step];
            layout = layout.withZone(zone, rects);
        } else if (step == 8) {
            PointF pt = canvas.getLastPoint();
            // Without a tap the earlier laizi point stays. Otherwise the layout is rebuilt with
            // the new point and the existing zones and actions.
            if (pt != null) {
                layout = new TableState(layout.copyZones(),
                        new PointF(pt.x, pt.y),
                        layout.copyActions());
            }
        } else if (step >= 9 && step < buttonStepCount) {
            // Unlike the laizi step, a missing tap is passed to withAction as null; the step's
            // hint text presents this as deleting that button's mark. Steps past the button range
            // record nothing.
            layout = layout.withAction(reactionButtons[step - 9], canvas.getLastPoint());
        }
    }

    /**
     * Collects the labels of empty zones, then the laizi placeholder if no point is set, joined
     * with the ideographic comma. For example, two empty zones and no laizi give three entries.
     * Returns an empty string when nothing is missing.
     */
    public final String describeMissing() {
        ArrayList<String> missing = new ArrayList<>();
        for (Zone z : Zone.values()) {
            if (layout.zoneTiles(z).isEmpty()) {
                missing.add(z.label());
            }
        }
        if (!layout.hasLaizi()) {
            missing.add("赖子点");
        }
        return missing.isEmpty() ? "" : String.join("、", missing);
    }

    public final void hideOverlay() {
        // Acts only while shown. Window-manager failures are swallowed and both fields are reset
        // anyway, so the next showOverlay builds everything afresh.
        if (overlayShown && rootView != null) {
            try {
                windowManager.removeViewImmediate(rootView);
            } catch (Throwable ignored) {
                /* window already gone */
            }
            overlayShown = false;
            rootView = null;
        }
    }

    public final void finishCalibration() {
        // The visible step is recorded first, so the last edit counts without pressing next.
        recordStep();
        // Without isComplete and a laizi point, a toast lists what is missing and the overlay
        // stays open.
        if (layout.isComplete() && layout.hasLaizi()) {
            showSlotPicker();
        } else {
            showToast("还需校准：" + describeMissing());
        }
    }

    public final void updateHint() {
        if (step < 8) {
            // Counts what is on the canvas now, including rectangles not yet recorded into the
            // layout.
            int count = canvas.getRects().size();
            hintView.setText("已有 " + count + " 个矩形，可加可调");
        } else if (step == 8) {
            // The tap prompt shows only when there is neither a fresh tap nor a stored laizi
            // point.
            hintView.setText(canvas.getLastPoint() == null && !layout.hasLaizi()
                    ? "点屏幕上赖子位置" : "已选位置，点下一步");
        } else if (step >= 9 && step < buttonStepCount) {
            CallType button = reactionButtons[step - 9];
            hintView.setText(canvas.getLastPoint() == null
                    ? "点「" + button.label + "」按钮 / 没有就直接下一个"
                    : "已标「" + button.label + "」（可重点覆盖 / 撤销后下一个=删除）");
        } else {
            hintView.setText("可点保存方案,长按 = 另存为");
        }
    }

    // ---- Overlay chrome ----------------------------------------------------

    public final void showOverlay() {
        // Repeat calls are ignored while the window is up. After hideOverlay, each call inflates a
        // new view tree and rewires every listener.
        if (overlayShown) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.calibration_overlay, null, false);

        canvas = rootView.findViewById(R.id.calibration_canvas);
        titleView = rootView.findViewById(R.id.calibration_title);
        subtitleView = rootView.findViewById(R.id.calibration_subtitle);
        hintView = rootView.findViewById(R.id.calibration_hint);
        undoButton = rootView.findViewById(R.id.btn_undo);
        nextButton = rootView.findViewById(R.id.btn_next);
        saveButton = rootView.findViewById(R.id.btn_save);
        saveAsButton = rootView.findViewById(R.id.btn_save_as);
        cancelButton = rootView.findViewById(R.id.btn_cancel);

        // The canvas listener and each button listener are given this controller; the five buttons
        // are told apart by the indices 0 to 4.
        canvas.setListener(new TargetCallback(10, this));

        undoButton.setOnClickListener(new ActionClickListener(this, 0));
        nextButton.setOnClickListener(new ActionClickListener(this, 1));
        saveButton.setOnClickListener(new ActionClickListener(this, 2));
        // Save also has a long-press handler, which the completed step's hint describes as
        // save-as.
        saveButton.setOnLongClickListener(new LongPressListener(this));
        saveAsButton.setOnClickListener(new ActionClickListener(this, 3));
        cancelButton.setOnClickListener(new ActionClickListener(this, 4));

        // Full-screen window — overlay must be touchable & focusable.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // The window is sized to the real display metrics; these layout flags let it cover the
        // whole display, including the system-bar areas.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                metrics.widthPixels, metrics.heightPixels,
                type, flags, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.addView(rootView, layoutParams);
        overlayShown = true;

        // The step is reset on every show, so reopening restarts the walk, while the layout field
        // keeps earlier edits.
        step = startAtPoint ? 8 : 0;
        showStep();
        if (usingDefaultLayout) {
            Toast.makeText(context, "已加载默认布局,拖动调整位置后点'保存方案'", Toast.LENGTH_LONG).show();
        }
    }

    // ---- Slot picker -------------------------------------------------------

    /**
     * Shows a 3×3 grid of save slots; empty slots create a new scheme,
     * used slots overwrite the existing one.
     */
    public final void showSlotPicker() {
        // A light alert-dialog theme is applied through a wrapper around the application context;
        // all dialog views are built on this wrapper.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        float density = wrapper.getResources().getDisplayMetrics().density;
        // Sizes are dp values converted by density. At density 2.0 this gives 16 px padding, a 6
        // px gap, 20 px cell padding and a 2 px border.
        int pad = (int) (8 * density);
        int gap = (int) (3 * density);
        int cellPadV = (int) (10 * density);
        int cellFrameWidthPx = (int) (1 * density);

        // The grid reads indices 0 to 8, so listSlots must return at least nine entries or
        // slots.get throws.
        final ArrayList<SavedProfile> slots = CoreUtils.listSlots(context);

        LinearLayout column = new LinearLayout(wrapper);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);

        // Hint label
        TextView hint = new TextView(wrapper);
        hint.setText("点击空槽 = 新建方案；点击已用槽 = 覆盖原方案");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        hint.setTextColor(0xFF666666);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hintLp.bottomMargin = gap * 2;
        hint.setLayoutParams(hintLp);
        column.addView(hint);

        // A one-element array lets the cell listeners, created before the dialog exists, reach it
        // once it is filled in after create().
        final AlertDialog[] dialogBox = new AlertDialog[1];

        for (int row = 0; row < 3; row++) {
            LinearLayout rowView = new LinearLayout(wrapper);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = gap;
            rowLp.bottomMargin = gap;
            rowView.setLayoutParams(rowLp);

            for (int col = 0; col < 3; col++) {
                // Row-major index: row 1, column 2 is index 5, which is labelled slot 6 when
                // empty.
                final int index = row * 3 + col;
                final SavedProfile slot = slots.get(index);

                final TextView cell = new TextView(wrapper);
                // Empty slots show a one-based slot number. A used slot shows its name, with a
                // check mark when it is the current one.
                String displayName = slot.isEmpty()
                        ? "+ 空槽\n(slot " + (index + 1) + ")"
                        : slot.name + (slot.current ? " ✓" : "");
                cell.setText(displayName);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                cell.setTextColor(slot.isEmpty() ? 0xFF888888 : 0xFF000000);
                cell.setPadding(cellPadV, cellPadV, cellPadV, cellPadV);
                cell.setClickable(true);
                cell.setFocusable(true);
                cell.setMinHeight((int) (64 * density));

                // Background + 1-dp round border, drawn as a GradientDrawable.
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setCornerRadius(6 * density);
                // A blue border marks the current slot; all others get grey.
                bg.setStroke(cellFrameWidthPx,
                        slot.current ? 0xFF1976D2 : 0xFFAAAAAA);
                bg.setColor(slot.isEmpty() ? 0xFFF5F5F5 : 0xFFFFFFFF);
                cell.setBackground(bg);

                // Zero width with weight 1 gives the three cells equal shares of the row width.
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                cellLp.leftMargin = gap;
                cellLp.rightMargin = gap;
                cell.setLayoutParams(cellLp);

                // Each cell's listener gets this controller, the dialog holder and its own slot.
                cell.setOnClickListener(new DialogClickListener(this, dialogBox, slot));

                rowView.addView(cell);
            }

            column.addView(rowView);
        }

        final AlertDialog dialog = new AlertDialog.Builder(wrapper)
                .setTitle("选择保存位置")
                .setView(column)
                .setNegativeButton("取消", null)
                .create();

        dialogBox[0] = dialog;
        Window window = dialog.getWindow();
        // The dialog is built on the application context rather than an activity, so its window is
        // given the overlay type to show above other apps. getWindow can return null, hence the
        // check.
        if (window != null) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    public final void showRenameDialog(String slotFilename, String initialName) {
        // Name prompt pre-filled with the given name (or empty), shown as an
        // overlay-type dialog.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        final EditText input = new EditText(wrapper);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // A null initial name gives an empty field, and the cursor is placed after any pre-filled
        // text.
        input.setText(initialName == null ? "" : initialName);
        input.setSelection(input.getText().length());
        // The title warns about overwriting only when the slot already holds a non-empty profile.
        SavedProfile prior = CoreUtils.slotInfo(context, slotFilename);
        String title = prior == null || prior.isEmpty()
                ? "命名新方案"
                : "命名（将覆盖「" + prior.name + "」）";
        int margin = (int) (16 * wrapper.getResources().getDisplayMetrics().density);
        LinearLayout container = new LinearLayout(wrapper);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(margin, margin / 2, margin, 0);
        container.addView(input);
        // Save passes the input field and slot file name to TextInputDialogListener. Cancel has no
        // listener and only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(wrapper)
                .setTitle(title)
                .setView(container)
                .setPositiveButton("保存", new TextInputDialogListener(this,
                        input, slotFilename, 1))
                .setNegativeButton("取消", null)
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    @Override
    public final void onSelectionChanged() {
        updateHint();
    }

    /**
     * Short toast on the application context, used for the list of missing items.
     */
    public final void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
