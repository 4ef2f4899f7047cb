/*
 * Holds a shared static set of the meld type keywords peng, gang, chi and bz, and a deque of
 * per-frame tile lists.
 */
package app.mahjong.assist;

import app.vision.Tile;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** 副露类型关键字集合与记录队列。 */
public final class TurnHistory {
    public static final HashSet<String> SINGLE_HIT_LABELS = new HashSet<>(
            Arrays.asList("peng", "gang", "chi", "bz"));
    public final ArrayDeque<List<Tile>> frames = new ArrayDeque<>();
}
