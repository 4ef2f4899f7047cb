package app.mahjong.assist;

import java.util.function.Predicate;

/**
 * Matches entries refreshed more than 3 ticks before the tracker's frame counter.
 **/
public record StaleEntryFilter(MeldTracker tracker) implements Predicate {

    @Override
    public boolean test(Object object) {
        TileRecord tileRecord = (TileRecord) object;
        // With frame 10, lastFrame 7 is kept (10-7 = 3) and 6 matches (10-6 = 4). Only TileRecord
        // objects are accepted.
        return tracker.frame - tileRecord.lastFrame > 3L;
    }
}
