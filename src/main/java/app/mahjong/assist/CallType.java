/*
 * Each decision button carries its display label; TableState keys button screen points by these
 * constants.
 */
package app.mahjong.assist;

/** 四类决策按钮。 */
public enum CallType {
    PON("碰"), KAN("杠"), WIN("胡"), PASS("过");

    public final String label;
    CallType(String label) { this.label = label; }
}
