package app.vision;

/** 预处理结果：CHW 输入数据与把模型坐标还原到原图所需的缩放和留边。 */
public final class LetterboxParams {
    public final float[] data;
    public final float scale;
    public final int padX;
    public final int padY;
    public final int width;
    public final int height;

    public LetterboxParams(float[] data, float scale, int padX, int padY, int width, int height) {
        this.data = data;
        this.scale = scale;
        this.padX = padX;
        this.padY = padY;
        this.width = width;
        this.height = height;
    }
}
