/*
 * Splits one frame of detected tiles into a GameSnapshot: the own hand, meld groups for each seat,
 * the four rivers, a laizi code and a reaction source (actor and satori). analyzeMelds drives
 * everything and reads each tile's zone from the shared regionResolver using the tile's center. It
 * first groups regular tiles under peng/gang frames through collectFrameGroups, then sorts the
 * unclaimed rest by zone, filters the hand row, and adds own melds inferred from short same-name
 * runs built with unionGroup. The reaction source comes from two routes, an enlarged tile and the
 * tile below a bz, and the bz route wins when it has a result. The shared claimed set must be
 * filled before the zone sorting and the enlarged-tile search, because both of them skip claimed
 * tiles.
 */
package app.mahjong.assist;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import common.Tuple;
import app.labels.LabelUtils;
import app.support.MemberStatus;
import app.vision.Tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 从一帧识别结果中拆分手牌、副露与牌河，并推断反应源。
 */
public final class MeldDetector {

    /**
     * analyzeMelds drops tiles with these normalized labels at its very first step, so none of its
     * later steps, including the laizi and bz lookups, ever sees them.
     */
    public static final HashSet<String> bonusTileCodes = new HashSet<>(Arrays.asList(
            "bj", "xj", "dj", "sj", "bjd", "xjd", "djd", "sjd", "lz"));
    /**
     * A tile whose normalized label is in this set is treated as a meld frame, and
     * collectFrameGroups copies that normalized label into each group it builds.
     */
    public static final HashSet<String> pengGangCodes = new HashSet<>(Arrays.asList("peng", "gang"));
    // 判放大牌时参与的区域
    public static final EnumSet<Zone> enlargedZones =
            EnumSet.of(Zone.LEFT_HAND_MELD, Zone.ACROSS_KAWA, Zone.RIGHT_HAND_MELD);

    /**
     * Each zone lookup reads this field again, so a resolver assigned from another thread is seen
     * by the next lookup, even one later in the same analyzeMelds call.
     */
    public volatile TableState regionResolver;

    public MeldDetector(TableState regionResolver) {
        this.regionResolver = regionResolver;
    }

    /**
     * Builds one group from a run of tiles, using their bounding box as the frame. For example,
     * boxes (10,20,40,60) and (40,22,70,61) give (10,20,70,61). The group is labelled "peng"
     * whatever the tiles are, and callers here only pass runs of two or more tiles.
     */
    public static MeldInfo unionGroup(ArrayList<Tile> tiles) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        // -Float.MAX_VALUE is used here rather than Float.MIN_VALUE, because MIN_VALUE is the
        // smallest positive float and would break boxes with negative coordinates.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Tile tile : tiles) {
            RectF frame = tile.box();
            if (frame.left < minX) { minX = frame.left; }
            if (frame.top < minY) { minY = frame.top; }
            if (frame.right > maxX) { maxX = frame.right; }
            if (frame.bottom > maxY) { maxY = frame.bottom; }
        }
        Tile unionTile = new Tile(-1, "peng", "碰", 0.5f,
                new RectF(minX, minY, maxX, maxY));
        // The tile list is copied into a new ArrayList, so the caller can reuse its own run list
        // afterwards.
        return new MeldInfo(-1, "peng", "", new ArrayList<>(tiles), unionTile);
    }

    /**
     * 把每个碰/杠框内中心命中的常规牌归为一组。claimed 记录已归属的牌，避免跨框重复归属。
     *
     * @param frames         碰/杠框
     * @param candidates     全部候选牌
     * @param claimed        已归属的牌，本次命中的牌登记进去
     * @param minGroupHeight 高度门槛（>0 生效）：只保留高度低于它的牌，不足 2 张则丢弃该框
     */
    public static List<MeldInfo> collectFrameGroups(ArrayList<Tile> frames,
                                      ArrayList<Tile> candidates,
                                      HashSet<Tile> claimed,
                                      float minGroupHeight) {
        // With no frames, this returns the immutable empty list, so a caller must copy the result
        // before adding to it, as analyzeMelds does when it merges inferred melds.
        List<MeldInfo> groups = frames.isEmpty() ? Collections.emptyList() : new ArrayList<>();
        for (Tile frameTile : frames) {
            RectF frame = frameTile.box();
            ArrayList<Tile> inside = new ArrayList<>();
            for (Tile tile : candidates) {
                // Frames come from the same candidate list as the tiles, so identity skips the
                // frame itself.
                if (tile == frameTile) { continue; }
                if (!LabelUtils.isRegularTile(LabelUtils.normalize(tile.label))) { continue; } // 碰框内只收常规牌
                // Because claimed is shared, earlier frames and earlier calls win. In analyzeMelds
                // the calls run self, left, across, right, so a tile inside both a self frame and
                // a left frame goes to the self group.
                if (claimed.contains(tile)) { continue; } // 已被别的框宣称，防跨框重复
                RectF box = tile.box();
                float x = box.centerX(), y = box.centerY();
                // Only the tile's center is tested, so a tile that overlaps the frame with its
                // center outside it is not taken.
                if (frame.contains(x, y)) { inside.add(tile); }
            }
            ArrayList<Tile> shortTiles;
            if (minGroupHeight > 0) {
                // 只保留矮于门槛的牌；不足 2 张视为误检，整框丢弃
                shortTiles = new ArrayList<>();
                for (Tile m : inside) {
                    // The comparison is strict, so a tile exactly at the limit does not count as
                    // short.
                    if (m.box().height() < minGroupHeight) { shortTiles.add(m); }
                }
                if (shortTiles.size() < 2) {
                    Log.i("V3-meld", "丢弃疑似误检本家副露框 (" +
                            (int) frame.left + "," + (int) frame.top + "→" +
                            (int) frame.right + "," + (int) frame.bottom +
                            ") 框里矮牌仅 " + shortTiles.size() +
                            " 张(<2)，判定碰框扣在手牌上");
                    continue;
                }
            } else {
                shortTiles = inside;
            }
            // Tiles are claimed only after the frame passes the filter, so tiles inside a
            // discarded frame stay free for later frames and for the hand.
            for (Tile tile : shortTiles) { claimed.add(tile); }
            // When there is no height limit, the group holds the same list object as inside.
            MeldInfo group = new MeldInfo(-1, LabelUtils.normalize(frameTile.label), "", shortTiles, frameTile);
            groups.add(group);
        }
        return groups;
    }

    /**
     * 算一组牌 bounds 的中位宽/高。
     *
     * @return [medianW, medianH]；若样本 <3 张返回 [0, 0]
     */
    public static float[] medianTileSize(ArrayList<Tile> tiles) {
        // Callers treat the [0, 0] result as having no reference size and fall back to another
        // one.
        if (tiles.size() < 3) return new float[]{0, 0};
        int n = tiles.size();
        float[] ws = new float[n];
        float[] hs = new float[n];
        for (int i = 0; i < n; i++) {
            RectF b = tiles.get(i).box();
            ws[i] = b.width();
            hs[i] = b.height();
        }
        Arrays.sort(ws);
        Arrays.sort(hs);
        // Widths and heights are sorted separately, so the pair can come from different tiles. n/2
        // takes the upper middle: for widths 30, 32, 34, 50 it picks 34.
        return new float[]{ws[n / 2], hs[n / 2]};
    }

    /**
     * 只保留中心落在目标区域的常规牌。
     */
    public final ArrayList<Tile> filterByZone(
            ArrayList<Tile> candidates, Zone target) {
        // Only the center decides the zone, and the input order is kept.
        ArrayList<Tile> out = new ArrayList<>();
        for (Tile m : candidates) {
            String code = LabelUtils.normalize(m.label);
            if (!LabelUtils.isRegularTile(code)) continue;
            RectF box = m.box();
            Zone z = regionResolver.zoneAt(box.centerX(), box.centerY());
            if (z == target) out.add(m);
        }
        return out;
    }

    /**
     * lastLaizi is used only when no regular tile in this frame covers the resolver's laizi point.
     */
    public final GameSnapshot analyzeMelds(ArrayList<Tile> candidates, String lastLaizi) {
        // 1. 拆分 bonus 牌和常规牌
        ArrayList<Tile> raw = new ArrayList<>(candidates.size());
        // raw keeps the peng/gang frames and every other non-bonus detection, not only the regular
        // tiles.
        for (Tile tile : candidates) {
            String b = LabelUtils.normalize(tile.label);
            if (!bonusTileCodes.contains(b)) {
                raw.add(tile);
            }
        }
        PointF laizi = regionResolver.laizi;
        // The resolver's point is read once and copied, so every tile in the loop is tested
        // against one fixed value.
        PointF laiziPoint = (laizi == null) ? null : new PointF(laizi.x, laizi.y);
        ArrayList<Tile> bzTiles = new ArrayList<>();

        // A strict comparison keeps the first tile when scores tie.
        Tile laiziTile = null;  // 覆盖 laizi 点的常规牌中置信度最高的一张
        for (Tile tile : raw) {
            String b = LabelUtils.normalize(tile.label);
            if ("bz".equals(b)) { bzTiles.add(tile); }
            if (laiziPoint != null && LabelUtils.isRegularTile(b) && tile.box().contains(laiziPoint.x, laiziPoint.y)) {
                // The best-confidence tile names the laizi.
                if (laiziTile == null || tile.score > laiziTile.score) { laiziTile = tile; }
            }
        }
        // 无命中牌时回落到 lastLaizi
        String laiziCode = (laiziTile != null) ? LabelUtils.normalize(laiziTile.label)
                : (lastLaizi == null ? "" : lastLaizi);

        // 是否有 bz 落在左家牌河
        Zone bzZone = null;
        // bzZone ends as either LEFT_KAWA or null, and no other zone is ever stored in it.
        for (Tile b : bzTiles) {
            RectF box = b.box();
            Zone z = regionResolver.zoneAt(box.centerX(), box.centerY());
            // Only the left river sets bzZone, and the first bz found there is enough.
            if (z == Zone.LEFT_KAWA) { bzZone = Zone.LEFT_KAWA; break; }
        }

        // 三家牌河里置信度最高的 bz
        Tile bestBzTile = null; Zone bestBzZone = null;
        for (Tile b : bzTiles) {
            RectF box = b.box();
            Zone z = regionResolver.zoneAt(box.centerX(), box.centerY());
            // Only bz tiles in the other three seats' rivers can be chosen. That makes the default
            // branches of the two switches on bestBzZone unreachable.
            if (z == Zone.LEFT_KAWA || z == Zone.ACROSS_KAWA || z == Zone.RIGHT_KAWA) {
                // Strict >, so the first bz wins on equal scores; bestBzZone is set whenever
                // bestBzTile is.
                if (bestBzTile == null || b.score > bestBzTile.score) {
                    bestBzTile = b; bestBzZone = z;
                }
            }
        }

        // 本家手牌的中位宽与最大高
        ArrayList<Float> widths = new ArrayList<>();
        float maxHeight = 0f;
        // Widths and maxHeight come from every regular tile centered in the self zone, including
        // tiles that frames will claim later.
        for (Tile m : raw) {
            String code = LabelUtils.normalize(m.label);
            if (!LabelUtils.isRegularTile(code)) continue;
            RectF box = m.box();
            Zone z = regionResolver.zoneAt(box.centerX(), box.centerY());
            if (z != Zone.SELF_HAND_MELD) continue;
            widths.add(box.width());
            if (box.height() > maxHeight) maxHeight = box.height();
        }
        float pw = 0f;
        if (widths.size() >= 3) {
            Collections.sort(widths);
            // Median with the upper middle: 13 widths take index 6, and 4 widths take index 2.
            pw = widths.get(widths.size() / 2);
        }
        // For example, pw = 40 rejects self-zone frames narrower than 60. This only applies when
        // pw > 0, which needs at least three self-zone tiles.
        float rejectPengWidth = 1.5f * pw;
        // If there are no self-hand tiles, maxHeight is 0, so this is 0 and the self frames are not
        // height-filtered. For example, a tallest tile of 100px gives a 70px limit.
        float minGroupHeight = maxHeight * 0.7f;

        // 按区域收集碰/杠框
        ArrayList<Tile> usCalls = new ArrayList<>();
        ArrayList<Tile> leftCalls = new ArrayList<>();
        ArrayList<Tile> acrossCalls = new ArrayList<>();
        ArrayList<Tile> rightCalls = new ArrayList<>();
        StringBuilder callLog = new StringBuilder();
        int rejPengCount = 0;
        for (Tile m : raw) {
            String code = LabelUtils.normalize(m.label);
            if (!pengGangCodes.contains(code)) continue;
            RectF box = m.box();
            Zone z = regionResolver.zoneAt(box.centerX(), box.centerY());
            if (callLog.length() > 0) callLog.append(" | ");
            callLog.append(code).append(" 区=").append(z)
                    .append(" 框=(").append((int) box.left).append(",").append((int) box.top)
                    .append("→").append((int) box.right).append(",").append((int) box.bottom).append(")")
                    .append(" 宽=").append((int) box.width());
            // This null check must stay before the switch, because switching on a null zone
            // throws.
            if (z == null) continue; // 不在任何区域
            // 本家副露区碰框过窄直接拒绝
            if (z == Zone.SELF_HAND_MELD && pw > 0 && box.width() < rejectPengWidth) {
                // A rejected frame never reaches collectFrameGroups, so the tiles under it stay
                // free to join the hand.
                rejPengCount++;
                callLog.append("[拒绝-窄于").append((int) rejectPengWidth).append("]");
                continue;
            }
            // Frames centered in river zones are logged but not used by any group.
            switch (z) {
                case SELF_HAND_MELD: usCalls.add(m); break;
                case LEFT_HAND_MELD: leftCalls.add(m); break;
                case ACROSS_HAND_MELD: acrossCalls.add(m); break;
                case RIGHT_HAND_MELD: rightCalls.add(m); break;
                default: break;
            }
        }
        if (callLog.length() > 0) {
            Log.i("V3-meld-detail", "本帧副露框 (基准手牌宽=" + (int) pw + " 最小副露宽="
                    + (int) rejectPengWidth + " 拒绝窄框=" + rejPengCount + "): " + callLog.toString());
        }
        // The order of the four calls below sets which seat wins a tile covered by frames from two
        // zones.
        HashSet<Tile> claimed = new HashSet<>();
        // Only the self frames get the height limit. Frames in the other seats keep every regular
        // tile whose center is inside.
        List<MeldInfo> usGroups    = collectFrameGroups(usCalls,    raw, claimed, minGroupHeight);
        List<MeldInfo> leftGroups  = collectFrameGroups(leftCalls,  raw, claimed, 0f);
        List<MeldInfo> acrossGroups = collectFrameGroups(acrossCalls, raw, claimed, 0f);
        List<MeldInfo> rightGroups = collectFrameGroups(rightCalls, raw, claimed, 0f);

        // 未被副露认领的常规牌按区域分组
        ArrayList<Tile> usHand = new ArrayList<>();
        ArrayList<Tile> selfKawa = new ArrayList<>();
        ArrayList<Tile> leftKawa = new ArrayList<>();
        ArrayList<Tile> acrossKawa = new ArrayList<>();
        ArrayList<Tile> rightKawa  = new ArrayList<>();
        // The count includes claimed tiles and tiles outside every zone, because it is taken
        // before both checks.
        int regularCount = 0;
        for (Tile tile : raw) {
            String code = LabelUtils.normalize(tile.label);
            if (!LabelUtils.isRegularTile(code)) continue;
            regularCount++;
            if (claimed.contains(tile)) continue; // 已被副露宣称
            RectF box = tile.box();
            Zone z = regionResolver.zoneAt(box.centerX(), box.centerY());
            if (z == null) continue;
            // Unclaimed tiles in the other seats' meld zones fall to default and end up in none of
            // these lists.
            switch (z) {
                case SELF_HAND_MELD: usHand.add(tile); break;
                case SELF_KAWA: selfKawa.add(tile); break;
                case LEFT_KAWA: leftKawa.add(tile); break;
                case ACROSS_KAWA: acrossKawa.add(tile); break;
                case RIGHT_KAWA: rightKawa.add(tile); break;
                default: break;
            }
        }

        // 手牌行过滤：剔除中心偏离手牌行基准 y 过多的牌
        ArrayList<Tile> selfHand = usHand;
        if (!usHand.isEmpty() && maxHeight > 0f) {
            ArrayList<Float> rowYs = new ArrayList<>();
            for (Tile m : usHand) {
                if (m.box().height() > minGroupHeight) {
                    rowYs.add(m.box().centerY());
                }
            }
            // At least 3 tall tiles are needed for a row baseline. With maxHeight = 100, tall tiles
            // (>70px) may sit up to 75px off the baseline and short ones only 35px. A tile exactly
            // 70px high counts as short.
            if (rowYs.size() >= 3) {
                Collections.sort(rowYs);
                // The row baseline is the median center y of the tall tiles, taking the upper
                // middle.
                float rowY = rowYs.get(rowYs.size() / 2);
                float shortTolerance = 0.35f * maxHeight;
                ArrayList<Tile> kept = new ArrayList<>(usHand.size());
                StringBuilder dropped = new StringBuilder();
                float tallTolerance = 0.75f * maxHeight;
                for (Tile m : usHand) {
                    RectF box = m.box();
                    float offset = Math.abs(box.centerY() - rowY);
                    float tolerance = box.height() > minGroupHeight ? tallTolerance : shortTolerance;
                    if (offset > tolerance) {
                        if (dropped.length() > 0) dropped.append(", ");
                        dropped.append(m.label).append("(偏离").append((int) offset)
                                .append(">").append((int) tolerance).append("px)");
                    } else {
                        kept.add(m);
                    }
                }
                // The kept list replaces the hand only when a tile was dropped.
                if (kept.size() != usHand.size()) {
                    Log.i("V3-noise-drop", "手牌行过滤剔除 " + (usHand.size() - kept.size())
                            + " 张行外牌: " + dropped + "，行基准y=" + (int) rowY);
                    selfHand = kept;
                }
            }
        }

        // 路B：bz 所在牌河里位于 bz 下方最近的牌
        int bzActor;
        String bzSatori;
        if (bestBzTile != null && bestBzZone != null) {
            // Actor codes are 3 for left, 2 for across and 1 for right. This must match the
            // enlarged-tile mapping below, because the bz priority check compares the two actors.
            switch (bestBzZone) {
                case LEFT_KAWA: bzActor = 3; break;
                case ACROSS_KAWA: bzActor = 2; break;
                case RIGHT_KAWA: bzActor = 1; break;
                default: bzActor = -1; break;
            }
            List<Tile> pool;
            switch (bestBzZone) {
                case LEFT_KAWA: pool = leftKawa; break;
                case ACROSS_KAWA: pool = acrossKawa; break;
                case RIGHT_KAWA: pool = rightKawa; break;
                default: pool = Collections.emptyList(); break;
            }
            RectF bzBox = bestBzTile.box();
            Tile below;
            if (pool != null && !pool.isEmpty()) {
                float cx = bzBox.centerX();
                float cy = bzBox.centerY();
                // The horizontal window is at least 40px: a bz 30px wide still accepts tiles whose
                // center is up to 40px to either side.
                float maxDx = Math.max(bzBox.width(), 40f);
                float bestDist = Float.MAX_VALUE;
                float bestDy = Float.MAX_VALUE;
                below = null;
                for (Tile m : pool) {
                    RectF box = m.box();
                    float dx = box.centerX() - cx;
                    float dy = box.centerY() - cy;
                    // A tile must lie strictly lower on screen, within the window, and vertically
                    // closer than the best so far. Only dy ranks the tiles, not the full distance.
                    if (dy <= 0f || Math.abs(dx) > maxDx || !(dy < bestDy)) {
                        continue;
                    }
                    below = m;
                    bestDy = dy;
                }
                // The fallback ranks the whole pool by squared distance, including tiles above or
                // beside the bz, and on ties it keeps the first tile.
                if (below == null) {
                    // 下方无牌时退回到距离最近的牌
                    for (Tile m : pool) {
                        RectF box = m.box();
                        float dx = box.centerX() - cx;
                        float dy = box.centerY() - cy;
                        float dist = dy * dy + dx * dx;
                        if (dist < bestDist) {
                            below = m;
                            bestDist = dist;
                        }
                    }
                }
            } else {
                below = null;
            }
            // A null name becomes "", so the bz priority check can rely on isEmpty().
            bzSatori = below == null ? null : MemberStatus.normalize(below.label);
            if (bzSatori == null) {
                bzSatori = "";
            }
            Log.i("V3-bz", "bz@" + bestBzZone + "(actor=" + bzActor + ") 牌池" + pool.size()
                    + "张 下方最近牌=" + (below == null ? "无" : below.label + "→" + bzSatori)
                    + " bz置信=" + String.format(Locale.US, "%.2f", bestBzTile.score));
        } else {
            // With no bz in any river, bzActor stays -1 and bzSatori stays empty, so the bz route
            // is skipped later.
            bzSatori = "";
            bzActor = -1;
        }

        // 尺寸启发式：手牌中偏矮且同名相邻的牌推断为本家副露
        Tuple split;
        if (selfHand.size() < 2) {
            // This branch and the others like it return the shared immutable empty list, which the
            // emptiness check below keeps out of the merge.
            split = new Tuple(0, 2, Collections.EMPTY_LIST, selfHand);
        } else {
            float tallest = 0f;
            for (int i = 0; i < selfHand.size(); i++) {
                float height = selfHand.get(i).box().height();
                if (height > tallest) {
                    tallest = height;
                }
            }
            // This limit uses the tallest tile still in selfHand after claiming and row filtering,
            // not maxHeight. A 100px tallest tile makes tiles under 70px count as short.
            float shortLimit = tallest * 0.7f;
            ArrayList<Tile> shortTiles = new ArrayList<>();
            for (Tile m : selfHand) {
                if (m.box().height() < shortLimit) {
                    shortTiles.add(m);
                }
            }
            if (shortTiles.size() < 2) {
                split = new Tuple(0, 2, Collections.EMPTY_LIST, selfHand);
            } else {
                // Runs are built over tiles that are next to each other in PositionComparator
                // order, so tiles with the same name count together only when no other short tile
                // sorts between them.
                Collections.sort(shortTiles, new PositionComparator());
                ArrayList<MeldInfo> inferred = new ArrayList<>();
                HashSet<Tile> inferredTiles = new HashSet<>();
                ArrayList<Tile> run = new ArrayList<>();
                String runName = null;
                // A named tile extends the run if it matches the run's name, and otherwise closes
                // the run and starts a new one. A null or empty name closes the run and resets it.
                // Names a, a, b, null, c, c, c give the groups aa and ccc, and the lone b is
                // dropped.
                for (Tile m : shortTiles) {
                    String name = MemberStatus.normalize(m.label);
                    if (name != null && !name.isEmpty()) {
                        if (runName == null || !runName.equals(name)) {
                            if (run.size() >= 2) {
                                inferred.add(unionGroup(run));
                                inferredTiles.addAll(run);
                            }
                            run = new ArrayList<>();
                            runName = name;
                        }
                        run.add(m);
                        continue;
                    }
                    if (run.size() >= 2) {
                        inferred.add(unionGroup(run));
                        inferredTiles.addAll(run);
                    }
                    run = new ArrayList<>();
                    runName = null;
                }
                // The loop only closes a run when a different tile arrives, so the last run is
                // flushed here.
                if (run.size() >= 2) {
                    inferred.add(unionGroup(run));
                    inferredTiles.addAll(run);
                }
                if (inferred.isEmpty()) {
                    split = new Tuple(0, 2, Collections.EMPTY_LIST, selfHand);
                } else {
                    ArrayList<Tile> rest = new ArrayList<>();
                    // rest keeps the order of selfHand and leaves out only the tiles placed in
                    // inferred groups.
                    for (Tile m : selfHand) {
                        if (!inferredTiles.contains(m)) {
                            rest.add(m);
                        }
                    }
                    // The first argument is the number of physical tiles taken out of the hand,
                    // which the log below reports as split.count.
                    split = new Tuple(inferredTiles.size(), 2, inferred, rest);
                }
            }
        }
        // When groups are inferred, they go after the frame-based groups in a new list, because
        // usGroups may be the immutable empty list.
        if (!((List<?>) split.first).isEmpty()) {
            selfHand = (ArrayList<Tile>) split.second;
            ArrayList<MeldInfo> merged = new ArrayList<>(usGroups);
            merged.addAll((List<MeldInfo>) split.first);
            Log.i("V3-meld", "尺寸启发式推断 " + ((List<?>) split.first).size()
                    + " 副本家副露（共 " + split.count + " 张物理牌从 selfHand 排除）");
            usGroups = merged;
        }

        // 路A：找放大显示的牌
        ArrayList<Tile> leftMeldTiles = filterByZone(raw, Zone.LEFT_HAND_MELD);
        ArrayList<Tile> rightMeldTiles = filterByZone(raw, Zone.RIGHT_HAND_MELD);
        float[] acrossSize = medianTileSize(acrossKawa);
        float[] leftSize = medianTileSize(leftMeldTiles);
        float[] rightSize = medianTileSize(rightMeldTiles);
        ArrayList<Tile> allSized = new ArrayList<>();
        allSized.addAll(acrossKawa);
        allSized.addAll(leftMeldTiles);
        allSized.addAll(rightMeldTiles);
        // The global median pools all three lists. If they hold fewer than three tiles in total,
        // it is [0, 0] and the fixed 90px limits apply.
        float[] globalSize = medianTileSize(allSized);
        StringBuilder enlargedLog = new StringBuilder();
        Tile enlarged = null;
        float bestArea = 0f;
        for (Tile m : raw) {
            String code = LabelUtils.normalize(m.label);
            if (LabelUtils.isRegularTile(code) && !claimed.contains(m)) {
                RectF box = m.box();
                // The zone here comes from zoneWithMostOverlap limited to the three enlargedZones,
                // not from the center lookup used elsewhere.
                Zone z = regionResolver.zoneWithMostOverlap(box, enlargedZones);
                if (z != null) {
                    float[] ref;
                    switch (z) {
                        case LEFT_HAND_MELD: ref = leftSize; break;
                        case ACROSS_KAWA: ref = acrossSize; break;
                        case RIGHT_HAND_MELD: ref = rightSize; break;
                        // This switch only accepts the three enlargedZones. continue
                        // skips the tile.
                        default: continue;
                    }
                    String scope;
                    // A zone's own reference is used only when its median width and median height
                    // are both positive, and otherwise the global one is used.
                    if (!(ref[0] <= 0f) && !(ref[1] <= 0f)) {
                        scope = "区";
                    } else {
                        scope = "全局";
                        ref = globalSize;
                    }
                    // With a reference of 40x56, the limits are 56x78.4, which the log shows as
                    // 56x78. A tile counts as big if either side reaches its limit.
                    float widthLimit = ref[0] > 0f ? ref[0] * 1.4f : 90f;
                    float heightLimit = ref[1] > 0f ? ref[1] * 1.4f : 90f;
                    boolean big = box.width() >= widthLimit || box.height() >= heightLimit;
                    if (enlargedLog.length() > 0) enlargedLog.append(" | ");
                    enlargedLog.append(code).append("@").append(z)
                            .append(" 框=").append((int) box.width()).append("x").append((int) box.height())
                            .append(" 阈(").append(scope).append(")=")
                            .append((int) widthLimit).append("x").append((int) heightLimit)
                            .append(big ? " ✓" : " ✗");
                    if (big) {
                        float area = box.width() * box.height();
                        // The largest big tile by area wins, and on a tie the first one stays.
                        if (area > bestArea) {
                            bestArea = area;
                            enlarged = m;
                        }
                    }
                }
            }
        }
        boolean overridden = false;
        Zone enlargedZone;
        int actor;
        String satori;
        // The winning tile's zone is looked up again with the same restricted call used during the
        // search.
        if (enlarged != null && (enlargedZone = regionResolver.zoneWithMostOverlap(enlarged.box(), enlargedZones)) != null) {
            switch (enlargedZone) {
                case LEFT_HAND_MELD: actor = 3; break;
                case ACROSS_KAWA: actor = 2; break;
                case RIGHT_HAND_MELD: actor = 1; break;
                default: actor = -1; break;
            }
            satori = MemberStatus.normalize(enlarged.label);
            if (satori == null) {
                satori = "";
            }
            Log.i("V3-enlarged", "放大牌 " + enlarged.label + " satori=" + satori
                    + " 区=" + enlargedZone + " actor=" + actor);
        } else {
            satori = "";
            actor = -1;
        }
        // 路B 有结果时优先于路A
        if (bzActor >= 1 && bzActor <= 3 && !bzSatori.isEmpty()) {
            if (actor >= 0 && (bzActor != actor || !bzSatori.equals(satori))) {
                overridden = true;
            }
            Log.i("V3-enlarged", (overridden ? "路B优先：用 bz 下方牌 " : "路B补位：用 bz 下方牌 ")
                    + bzSatori + " actor=" + bzActor + " 作为反应源"
                    + (overridden ? "（覆盖路A 误判）" : ""));
            actor = bzActor;
            satori = bzSatori;
        }

        // The snapshot keeps the final actor and satori and also the bz route's own pair, so both
        // results stay available.
        return new GameSnapshot(bzZone, selfHand,
                usGroups, leftGroups, acrossGroups, rightGroups,
                leftKawa, acrossKawa, rightKawa, selfKawa,
                regularCount, laiziCode, actor, satori, bzActor, bzSatori);

    }
}
