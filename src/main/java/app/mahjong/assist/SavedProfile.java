package app.mahjong.assist;

/** 一个方案槽位：key（slot_n）、名称（空槽为 null）、是否为当前方案。 */
public final class SavedProfile {
    public final String key;
    public final String name;
    public final boolean current;

    public SavedProfile(String key, String name, boolean current) {
        this.key = key;
        this.name = name;
        this.current = current;
    }

    public boolean isEmpty() {
        return name == null;
    }
}
