package app.mahjong.assist;

import app.vision.Tile;

import java.util.Comparator;

/** 按框的左边从左到右排序。 */
public final class PositionComparator implements Comparator<Tile> {
    @Override
    public int compare(Tile a, Tile b) {
        return Float.compare(a.box().left, b.box().left);
    }
}
