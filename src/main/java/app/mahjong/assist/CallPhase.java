package app.mahjong.assist;

/** 触发器判出的决策阶段。 */
public enum CallPhase {
    NONE, REACTION, AFTER_SELF_PON, AFTER_SELF_KAN, DRAW, READY_TO_DISCARD
}
