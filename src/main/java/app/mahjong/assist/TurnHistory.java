package app.mahjong.assist;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;

/** 副露类型关键字集合与记录队列。 */
public final class TurnHistory {
    /**
     * Static and mutable, so a change here affects every user.
     */
    public static final HashSet<String> SINGLE_HIT_LABELS = new HashSet<>(
            Arrays.asList("peng", "gang", "chi", "bz"));
    public final ArrayDeque frames = new ArrayDeque<>();
}
