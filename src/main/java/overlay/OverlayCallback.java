package overlay;

import app.mahjong.assist.TableState;

/**
 * 校准悬浮层的结果回调接口。
 */
public interface OverlayCallback {

    /** 校准结果已保存到槽位后回调，参数为重新加载的状态。 */
    void onResult(TableState result);

    /** 用户关闭校准悬浮层。 */
    void onClose();
}
