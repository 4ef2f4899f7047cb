package app.mahjong.assist;

import android.media.projection.MediaProjection;

import com.daldelix.majiang3.service.AssistantService;

import app.mahjong.ui.DisclaimerDialogHelper;

/**
 * MediaProjection 停止时，调用 AssistantService.stopOnProjectionEnd 收尾。
 */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final DisclaimerDialogHelper owner;

    public ProjectionCallback(DisclaimerDialogHelper owner) { this.owner = owner; }

    /**
     * Runs once the projection stops. owner.target must be an AssistantService, or the cast
     * throws here.
     */
    @Override public final void onStop() {
        AssistantService.stopOnProjectionEnd((AssistantService) owner.target);
    }
}
