/*
 * Handles clicks on the calibration overlay's buttons, choosing what to do by the integer action
 * code fixed when the listener is built, and works on the shared CalibrationOverlay state (canvas,
 * layout, step, callback). Action 0 undoes the last mark, action 1 stores the current step's input
 * and advances, action 2 saves the finished layout to a slot, action 3 finishes calibration, and
 * any other code closes the overlay. Steps 0–7 collect rectangles for one Zone each, step 8
 * records the laizi tap point, and steps 9 up to buttonStepCount record one CallType point each.
 */
package overlay;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import app.mahjong.assist.CallType;
import app.mahjong.assist.MarkedRect;
import app.mahjong.assist.SavedProfile;
import app.mahjong.assist.ServerEvent;
import app.mahjong.assist.TableState;
import app.mahjong.assist.Zone;
import app.support.CoreUtils;

import common.Pair;

import com.daldelix.majiang3.overlay.CalibrationCanvasView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * One instance is created per button, and onClick reads the controller's state at click time
 * rather than caching it.
 */
public final class ActionClickListener implements View.OnClickListener {

    public ActionClickListener(CalibrationOverlay controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    /**
     * 0 = undo, 1 = next step, 2 = save, 3 = finish; any other value closes the overlay.
     */
    public final int action;

    public final CalibrationOverlay controller;

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0: {
                CalibrationOverlay controller = this.controller;
                CalibrationCanvasView canvas = controller.canvas;
                ArrayList<MarkedRect> rects = canvas.editableRects;
                // In RECT mode undo pops only the most recently drawn rectangle, and does nothing
                // when none exist; in TAP mode it clears the pending point. updateHint runs in
                // every case so the hint matches the canvas.
                if (canvas.mode == SelectionMode.RECT && !rects.isEmpty()) {
                    rects.remove(rects.size() - 1);
                    canvas.invalidate();
                } else if (canvas.mode == SelectionMode.TAP) {
                    canvas.initialPoint = null;
                    canvas.invalidate();
                }
                controller.updateHint();
                return;
            }
            case 1: {
                // Steps 9 through stepCount − 1 are reaction-button steps, so stepCount is the
                // step index right after the last one.
                int stepCount = CalibrationOverlay.buttonStepCount;
                CalibrationOverlay controller = this.controller;
                int currentStep = controller.step;
                // Steps 0–7 index Zone.values() directly, so step 3 stores its rectangles under
                // the fourth Zone constant; a step with no rectangles does not advance and shows a
                // toast instead.
                if (currentStep < 8) {
                    List<MarkedRect> tileRects = controller.canvas.getRects();
                    if (tileRects.isEmpty()) {
                        controller.showToast("请至少画 1 个矩形");
                    } else {
                        Zone currentZone = Zone.values()[controller.step];
                        // withZone's result replaces the controller's layout before the step
                        // counter moves, so showStep sees the updated layout.
                        controller.layout = controller.layout.withZone(currentZone, tileRects);
                        controller.step = controller.step + 1;
                        controller.showStep();
                    }
                } else if (currentStep == 8) {
                    TableState layout;
                    PointF tapPoint;
                    EnumMap<Zone, List<MarkedRect>> zones;
                    tapPoint = controller.canvas.getLastPoint();
                    // Without a new tap this step can pass only if the layout already holds a
                    // laizi point; the copied PointF in the check is only tested for null.
                    if (tapPoint == null) {
                        // 未点击新位置时，需已有赖子位置
                        PointF laizi = controller.layout.laizi;
                        if ((laizi == null ? null : new PointF(laizi.x, laizi.y)) == null) {
                            controller.showToast("请先点击赖子位置");
                            return;
                        }
                    }
                    if (tapPoint != null) {
                        layout = controller.layout;
                        zones = layout.copyZones();
                        PointF newTapPoint = new PointF(tapPoint.x, tapPoint.y);
                        // A new TableState is built from the current zones and actions plus the
                        // tapped point, so only the laizi position changes.
                        controller.layout = new TableState(zones, newTapPoint, layout.copyActions());
                    }
                    // When startAtPoint is set, the reaction-button steps are skipped by jumping
                    // straight to stepCount; otherwise they start at 9.
                    controller.step = controller.startAtPoint ? stepCount : 9;
                    controller.showStep();
                } else if (currentStep >= 9 && currentStep < stepCount) {
                    // The array is offset by 9, e.g. step 10 records its point under
                    // reactionButtons[1]; getLastPoint can be null and is passed to withAction as
                    // is.
                    CallType currentAction = CalibrationOverlay.reactionButtons[currentStep - 9];
                    controller.layout = controller.layout.withAction(currentAction, controller.canvas.getLastPoint());
                    controller.step = controller.step + 1;
                    controller.showStep();
                }
                return;
            }
            case 2: {
                CalibrationOverlay controller = this.controller;
                OverlayCallback callback = controller.callback;
                String slotName = controller.schemeName;
                Context context = controller.context;
                // recordStep runs before the completeness check so that it can affect the layout
                // that is checked and saved.
                controller.recordStep();
                // Saving needs both a complete layout and a laizi point; otherwise the toast lists
                // what describeMissing reports.
                boolean complete = controller.layout.isComplete() && controller.layout.hasLaizi();
                if (complete) {
                    // With a preset schemeName, a non-empty existing slot is overwritten under its
                    // current title; a missing or empty slot opens the rename dialog with the
                    // slot's default label.
                    if (slotName != null) {
                        SavedProfile profile = CoreUtils.slotInfo(context, slotName);
                        if (profile != null) {
                            String existingTitle = profile.name;
                            if (!profile.isEmpty()) {
                                CoreUtils.saveToSlot(context, slotName, controller.layout, existingTitle);
                                controller.showToast("已保存到「" + existingTitle + "」");
                                controller.hideOverlay();
                                TableState finalState = TableState.load(context);
                                if (callback != null) {
                                    callback.onResult(finalState);
                                }
                                return;
                            }
                        }
                        String defaultTitle = CoreUtils.slotLabel(slotName);
                        controller.showRenameDialog(slotName, defaultTitle);
                        return;
                    }
                    // Without a schemeName, the store's first value names a candidate slot; it is
                    // used only if slotIndex finds it (index ≥ 0) and the list holds a non-null
                    // entry at that index, otherwise the slot picker opens.
                    Pair<String, ArrayList<ServerEvent>> zoneStore = CoreUtils.loadZoneStore(context);
                    String storedName = zoneStore.first;
                    int storedIndex;
                    if (storedName != null && (storedIndex = CoreUtils.slotIndex(storedName)) >= 0 && zoneStore.second.get(storedIndex) != null) {
                        slotName = zoneStore.first;
                    } else {
                        slotName = null;
                    }
                    if (slotName != null) {
                        String oldTitle;
                        SavedProfile profile = CoreUtils.slotInfo(context, slotName);
                        // Falls back to the slot's default label when there is no profile or it
                        // has no name.
                        if (profile == null || (oldTitle = profile.name) == null) {
                            oldTitle = CoreUtils.slotLabel(slotName);
                        }
                        CoreUtils.saveToSlot(context, slotName, controller.layout, oldTitle);
                        controller.showToast("已保存到「" + oldTitle + "」");
                        controller.hideOverlay();
                        // The callback receives the state reloaded through TableState.load, not
                        // controller.layout itself.
                        TableState finalState = TableState.load(context);
                        if (callback != null) {
                            callback.onResult(finalState);
                        }
                    } else {
                        controller.showSlotPicker();
                    }
                } else {
                    controller.showToast("还需校准：" + controller.describeMissing());
                }
                return;
            }
            case 3: {
                CalibrationOverlay controller = this.controller;
                controller.finishCalibration();
                return;
            }
            // Hides the overlay before notifying onClose; the callback is optional.
            default: {
                CalibrationOverlay controller = this.controller;
                controller.hideOverlay();
                OverlayCallback callback = controller.callback;
                if (callback != null) {
                    callback.onClose();
                }
                return;
            }
        }
    }
}
