/*
 * Eight calibration zones, one hand/meld zone and one kawa zone per seat, with Chinese display
 * names from label. TableState iterates them in declaration order and saves them by constant name.
 */
package app.mahjong.assist;

/** 牌桌 8 类区：4 家手牌/副露 + 4 家牌池。 */
public enum Zone {
    SELF_HAND_MELD, SELF_KAWA,
    LEFT_HAND_MELD,  LEFT_KAWA,
    ACROSS_HAND_MELD, ACROSS_KAWA,
    RIGHT_HAND_MELD, RIGHT_KAWA;

    public String label() {
        return switch (this) {
            case SELF_HAND_MELD -> "本家手牌副露";
            case SELF_KAWA      -> "本家牌池";
            case LEFT_HAND_MELD -> "上家手牌副露";
            case LEFT_KAWA      -> "上家牌池";
            case ACROSS_HAND_MELD -> "对家手牌副露";
            case ACROSS_KAWA    -> "对家牌池";
            case RIGHT_HAND_MELD -> "下家手牌副露";
            case RIGHT_KAWA     -> "下家牌池";
        };
    }
}
