package app.mahjong.assist;

/**
 * 一张副露牌（label）对应的来源座位（actor）。
 **/
public record ActorRecord(int actor, String label) {
}
