package app.labels;

import app.vision.YoloDetector;

import java.util.Locale;

/** 识别标签：归一化、常规牌判断与中文牌名。 */
public final class LabelUtils {
    private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private LabelUtils() {}

    public static String normalize(String label) {
        return label == null ? "" : label.trim().toLowerCase(Locale.US);
    }

    /** 模型默认标签表里的标签。 */
    public static boolean isKnownLabel(String label) {
        return YoloDetector.defaultLabels.contains(normalize(label));
    }

    /** 1-9 万(w)/筒(t)/条(l)、风牌与箭牌。 */
    public static boolean isRegularTile(String code) {
        String c = normalize(code);
        return c.matches("[1-9][wtl]") || c.matches("ef|sf|wf|nf|hz|fc|bb");
    }

    /** 按类别下标给出显示名。 */
    public static String displayName(int classId) {
        return classId >= 0 && classId < YoloDetector.defaultLabels.size()
                ? tileLabel(YoloDetector.defaultLabels.get(classId)) : "cls_" + classId;
    }

    /** 牌码的中文名，例如 5w→五万、ef→东、hz→中；不是牌时原样返回。 */
    public static String tileLabel(String code) {
        String c = normalize(code);
        if (c.matches("[1-9][wtl]")) {
            String suit = c.charAt(1) == 'w' ? "万" : c.charAt(1) == 't' ? "筒" : "条";
            return NUMBERS[c.charAt(0) - '1'] + suit;
        }
        switch (c) {
            case "ef": return "东";
            case "sf": return "南";
            case "wf": return "西";
            case "nf": return "北";
            case "hz": return "中";
            case "fc": return "发";
            case "bb": return "白";
            default: return code;
        }
    }
}
