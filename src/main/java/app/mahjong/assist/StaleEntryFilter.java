package app.mahjong.assist;

import java.util.function.Predicate;

/**
 * Matches entries refreshed more than 3 ticks before the tracker's clock.
 **/
public record StaleEntryFilter(MeldTracker tracker) implements Predicate {

    @Override
    public boolean test(Object object) {
        TileRecord tileRecord = (TileRecord) object;
        // With clock 10, time 7 is kept (10-7 = 3) and time 6 matches (10-6 = 4). Only TileRecord
        // objects are accepted.
        return tracker.clock - tileRecord.time > 3L;
    }
}
