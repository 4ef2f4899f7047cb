/*
 * Loads an AES-GCM encrypted ONNX detection model from the app assets, decrypts it with a
 * 64-character hex key, and opens an ONNX Runtime session that tries NNAPI first and falls back to
 * CPU. The constructor also reads the model's square input size and its class names from the model
 * metadata. preprocess letterboxes a bitmap into the shared inputBuffer as planar RGB and returns
 * the scale and padding. decodeOutputs takes a model output together with those LetterboxParams,
 * maps each box back to source pixels through addDetection, and thins the boxes with overlap
 * suppression. preprocess reuses cachedBitmap, pixels and inputBuffer across calls, and close
 * releases them and the session under lock.
 */
package app.vision;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.daldelix.majiang3.service.AssistantService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.labels.LabelUtils;

/** ONNX 模型加解密（AES-256-GCM）+ 多线程推理
 *
 * 加密文件格式：iv(12) + ciphertext + tag(16)
 * 密钥：64 个十六进制字符（32 字节）
 */
public final class YoloDetector implements Closeable {
    private static final String TAG = "YoloDetector";
    public final OrtEnvironment env;
    public final OrtSession session;
    public final ArrayList<String> labels;
    public final String inputName;
    public final int inputSize;
    public float[] inputBuffer;          // 复用推理输入缓冲区
    public Bitmap cachedBitmap;           // 复用 resize 画布
    public int[] pixels;                 // 复用像素数组
    /**
     * Checked and set inside the lock, so close runs its release steps at most once.
     */
    public boolean closed = false;
    public final Object lock = new Object();

    /**
     * Steps run in order: read the asset, parse the key, validate, decrypt, build the session,
     * then read input size and labels. IOException and OrtException leave through sneakyThrow, so
     * callers get them unchecked.
     */
    public YoloDetector(AssistantService service, String modelKey) {
        try {
            env = OrtEnvironment.getEnvironment();
            // 加密数据在 assets/bg_tile.dat
            byte[] encryptedData;
            try (InputStream is = service.getAssets().open("bg_tile.dat")) {
                // Copies the asset in 8 KB chunks until read returns -1, giving the whole file as
                // one array.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
                encryptedData = buf.toByteArray();
            }

            // modelKey 可能为 null 或不规范，先解析 hex（64字符=32字节），失败则当 null 处理
            byte[] key = null;
            if (modelKey != null) {
                String s = modelKey.trim();
                // Only a trimmed string of exactly 64 characters is parsed, each character pair
                // becoming one byte, e.g. "ff" gives (byte) 255 = -1; any other length leaves key
                // null and ends at the missing-key error below.
                if (s.length() == 64) {
                    try {
                        key = new byte[32];
                        for (int i = 0; i < 32; i++) {
                            key[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
                        }
                    } catch (NumberFormatException e) {
                        // A non-hex pair throws NumberFormatException, and the partly filled array
                        // is discarded.
                        key = null;
                    }
                }
            }

            // 28 bytes is the minimum: a 12-byte IV plus a 16-byte tag with empty ciphertext.
            if (encryptedData == null || encryptedData.length < 12 + 16) {
                throw new IllegalArgumentException("加密数据长度不合法：" + (encryptedData != null ? encryptedData.length : 0));
            }
            if (key == null) throw new RuntimeException("缺少模型密钥（release 必须在线获取，请检查网络/会员状态）");
            if (key.length != 32) throw new IllegalArgumentException("模型密钥长度必须 32 字节，实际 " + key.length);

            // 解密（IV(12) + ciphertext + GCM tag(16)）
            byte[] modelData;
            try {
                byte[] iv = new byte[12];
                // The first 12 bytes are the IV; doFinal gets everything after them, ciphertext
                // followed by tag, and GCM checks the tag there, so a wrong key or altered file
                // throws and is wrapped below.
                System.arraycopy(encryptedData, 0, iv, 0, 12);
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, "AES");
                javax.crypto.spec.GCMParameterSpec gcmSpec =
                        new javax.crypto.spec.GCMParameterSpec(128, iv); // 128-bit tag = 16 bytes
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, gcmSpec);
                modelData = cipher.doFinal(encryptedData, 12, encryptedData.length - 12);
                // 清零密钥
                for (int i = 0; i < key.length; i++) key[i] = 0;
            } catch (Throwable t) {
                throw new RuntimeException("模型解密失败：" + t.getMessage(), t);
            }

            // ONNX 多线程推理配置
            int nThreads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
            OrtSession.SessionOptions options = null;
            OrtSession createdSession;
            try {
                options = new OrtSession.SessionOptions();
                options.setIntraOpNumThreads(nThreads);
                options.addNnapi();
                createdSession = env.createSession(modelData, options);
                Log.i(TAG, "NNAPI 加速已启用");
            } catch (Throwable t) {
                // Reached if adding NNAPI or creating the session with it throws; the first
                // options are closed and a CPU-only set is built, and a failure there leaves the
                // constructor as an OrtException.
                Log.w(TAG, "NNAPI 不可用，回退到 CPU：" + t.getMessage());
                if (options != null) options.close();
                options = new OrtSession.SessionOptions();
                options.setIntraOpNumThreads(nThreads);
                createdSession = env.createSession(modelData, options);
            }
            // The session keeps what it needs, so the native options are released here.
            options.close();
            session = createdSession;

            // The first input name reported by the session is the one the detector feeds.
            inputName = session.getInputNames().iterator().next();
            // 推断模型固定输入尺寸，读不到则用 640
            int detectedSize = 640;
            try {
                ai.onnxruntime.NodeInfo nodeInfo = session.getInputInfo().get(inputName);
                if (nodeInfo != null && nodeInfo.getInfo() instanceof ai.onnxruntime.TensorInfo) {
                    ai.onnxruntime.TensorInfo ti = (ai.onnxruntime.TensorInfo) nodeInfo.getInfo();
                    long[] shape = ti.getShape();
                    // Requires rank 4 with equal positive last two sizes, e.g. [1, 3, 640, 640]
                    // gives 640; a non-positive or non-square size keeps 640.
                    if (shape.length == 4 && shape[2] > 0 && shape[2] == shape[3]) {
                        detectedSize = (int) shape[2];
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "读不到模型输入尺寸，回落 640：" + t.getMessage());
            }
            inputSize = detectedSize;

            Map<String, String> meta = session.getMetadata().getCustomMetadata();
            ArrayList<String> names = null;
            if (meta != null) {
                String namesText = meta.get("names");
                if (namesText != null) names = parseNames(namesText);
            }
            // Parsed metadata names win; otherwise defaultLabels is copied, so labels is always a
            // resizable ArrayList.
            labels = names == null ? new ArrayList<>(defaultLabels) : names;
            Log.i(TAG, "模型输入尺寸 = " + inputSize);
        } catch (IOException | OrtException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Matches dict-style entries such as 0: 'name' or 12 : "name"; a name cannot contain either
     * quote character.
     */
    public static final Pattern namesPattern = Pattern.compile("(\\d+)\\s*:\\s*['\\\"]([^'\\\"]+)['\\\"]");

    /**
     * Blank text or text with no matching entry returns null, which makes the constructor use
     * defaultLabels. The TreeMap orders names by their numeric index, and a repeated index keeps
     * its last name.
     */
    private static ArrayList<String> parseNames(String text) {
        boolean nonEmpty = false;
        for (int i = 0, n = text.length(); i < n; ) {
            int c = text.codePointAt(i);
            if (!Character.isWhitespace(c)) { nonEmpty = true; break; }
            i += Character.charCount(c);
        }
        if (!nonEmpty) return null;
        Matcher m = namesPattern.matcher(text);
        Map<Integer, String> result = new TreeMap<>();
        while (m.find()) {
            result.put(Integer.parseInt(m.group(1)), m.group(2).trim());
        }
        return result.isEmpty() ? null : new ArrayList<>(result.values());
    }

    @Override
    public final void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            try { session.close(); } catch (OrtException ignored) {}
            if (cachedBitmap != null) { cachedBitmap.recycle(); cachedBitmap = null; }
            pixels = null;
            inputBuffer = null;
        }
    }

    /**
     * Accepts two layouts of output[0]. When it has at least 5 rows and fewer rows than columns,
     * e.g. [52][8400], it is read as channels by boxes; otherwise each row is one box. Channels 0
     * to 3 are centre x, centre y, width and height in letterboxed pixels, and the remaining
     * channels are class scores.
     */
    public final List<Tile> decodeOutputs(float[][][] output, LetterboxParams prep) {
        if (output.length == 0) return java.util.Collections.emptyList();
        float[][] pred = output[0];
        ArrayList<Candidate> candidates = new ArrayList<>();
        if (pred.length >= 5 && pred.length < pred[0].length) {
            int numChannels = pred.length;
            int numBoxes = pred[0].length;
            for (int b = 0; b < numBoxes; b++) {
                int bestCls = -1;
                float bestScore = 0f;
                for (int c = 4; c < numChannels; c++) {
                    float score = pred[c][b];
                    if (score > bestScore) { bestScore = score; bestCls = c - 4; }
                }
                // bestScore starts at 0, so a box whose class scores are all zero or negative gets
                // no class; a best score under 0.10 is dropped as well.
                if (bestCls < 0 || bestScore < 0.10f) continue;
                addDetection(candidates, prep, bestCls, bestScore,
                        pred[0][b], pred[1][b], pred[2][b], pred[3][b]);
            }
        } else {
            for (float[] row : pred) {
                if (row.length < 5) continue;
                int bestCls = -1;
                float bestScore = 0f;
                for (int c = 4; c < row.length; c++) {
                    if (row[c] > bestScore) { bestScore = row[c]; bestCls = c - 4; }
                }
                if (bestCls < 0 || bestScore < 0.10f) continue;
                addDetection(candidates, prep, bestCls, bestScore, row[0], row[1], row[2], row[3]);
            }
        }
        if (candidates.isEmpty()) return java.util.Collections.emptyList();
        // Highest score first, so the greedy pass below keeps the strongest box of each
        // overlapping group.
        candidates.sort(java.util.Comparator.comparingDouble(c -> -c.score));
        ArrayList<Tile> tiles = new ArrayList<>();
        boolean[] suppressed = new boolean[candidates.size()];
        // Each kept candidate suppresses later boxes of the same class with IoU above 0.45, and
        // boxes of another class with IoU above 0.55 only when LabelUtils knows both labels;
        // output stops at 192 tiles.
        for (int i = 0; i < candidates.size(); i++) {
            if (suppressed[i]) continue;
            Candidate a = candidates.get(i);
            tiles.add(new Tile(a.classIndex, a.label, a.normalized, a.score, a.rect));
            if (tiles.size() >= 192) break;
            boolean aKnown = LabelUtils.isKnownLabel(a.label);
            for (int j = i + 1; j < candidates.size(); j++) {
                if (suppressed[j]) continue;
                Candidate b = candidates.get(j);
                float overlap = iou(a.rect, b.rect);
                if (a.classIndex == b.classIndex) {
                    if (overlap > 0.45f) suppressed[j] = true;
                    continue;
                }
                boolean bKnown = LabelUtils.isKnownLabel(b.label);
                if (aKnown && bKnown && overlap > 0.55f) suppressed[j] = true;
            }
        }
        return tiles;
    }

    public final LetterboxParams preprocess(Bitmap source) {
        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();
        // Fits the image inside the square without distortion. For 1920x1080 into 640, scale =
        // min(0.333, 0.593) = 0.333, giving 640x360 with padX 0 and padY 140.
        float scale = Math.min(inputSize / (float) originalWidth, inputSize / (float) originalHeight);
        int newWidth = Math.round(originalWidth * scale);
        int newHeight = Math.round(originalHeight * scale);
        int padX = (inputSize - newWidth) / 2;
        int padY = (inputSize - newHeight) / 2;
        Bitmap resized = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        // 复用 resize 画布
        if (cachedBitmap == null) cachedBitmap = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cachedBitmap);
        // Gray 114 fills the padding bands around the pasted image.
        canvas.drawColor(Color.rgb(114, 114, 114));
        canvas.drawBitmap(resized, padX, padY, null);
        // createScaledBitmap can return the source itself when no resize is needed, so only a
        // separate copy is recycled.
        if (resized != source) resized.recycle();
        // 复用 pixels + inputBuffer
        if (pixels == null) pixels = new int[inputSize * inputSize];
        cachedBitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        int area = inputSize * inputSize;
        if (inputBuffer == null) inputBuffer = new float[area * 3];
        float[] input = inputBuffer;
        // Writes planar CHW data: the red plane, then green, then blue, each scaled to 0..1; pixel
        // (x, y) sits at index y * inputSize + x in every plane.
        for (int i = 0, len = pixels.length; i < len; i++) {
            int color = pixels[i];
            input[i] = Color.red(color) / 255f;
            input[area + i] = Color.green(color) / 255f;
            input[area * 2 + i] = Color.blue(color) / 255f;
        }
        // The returned params hold inputBuffer itself, which the next preprocess call overwrites.
        return new LetterboxParams(input, scale, padX, padY, originalWidth, originalHeight);
    }

    /**
     * Undoes the letterbox: subtract the padding, divide by scale, and clamp to the source image.
     * With scale 1/3 and padY 140, y = 320 and h = 60 give top = (290 - 140) * 3 = 450 and bottom
     * = (350 - 140) * 3 = 630.
     */
    public final void addDetection(ArrayList<Candidate> candidates, LetterboxParams prep, int classIndex, float score, float x, float y, float w, float h) {
        float left = Math.max(0f, Math.min(prep.width, (x - w / 2f - prep.padX) / prep.scale));
        float top = Math.max(0f, Math.min(prep.height, (y - h / 2f - prep.padY) / prep.scale));
        float right = Math.max(0f, Math.min(prep.width, (x + w / 2f - prep.padX) / prep.scale));
        float bottom = Math.max(0f, Math.min(prep.height, (y + h / 2f - prep.padY) / prep.scale));
        // Boxes narrower or shorter than 2 source pixels after clamping are dropped.
        if (right - left < 2f || bottom - top < 2f) return;
        // A class index beyond the label list gets a name like cls_52.
        String label = classIndex < labels.size() ? labels.get(classIndex) : String.format(Locale.US, "cls_%d", classIndex);
        String normalized = LabelUtils.normalize(label);
        candidates.add(new Candidate(classIndex, label, normalized, score, new RectF(left, top, right, bottom)));
    }

    /**
     * Intersection over union of two boxes; no overlap or a non-positive union gives 0.
     */
    private static float iou(RectF a, RectF b) {
        float left = Math.max(a.left, b.left);
        float top = Math.max(a.top, b.top);
        float right = Math.min(a.right, b.right);
        float bottom = Math.min(a.bottom, b.bottom);
        if (right <= left || bottom <= top) return 0f;
        float intersection = (right - left) * (bottom - top);
        float union = a.width() * a.height() + b.width() * b.height() - intersection;
        return union <= 0f ? 0f : intersection / union;
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Used when the model metadata yields no names; a label's position in the list is its class
     * index.
     */
    public static final List<String> defaultLabels = Arrays.asList(
            "1w", "2w", "3w", "4w", "5w", "6w", "7w", "8w", "9w",
            "1t", "2t", "3t", "4t", "5t", "6t", "7t", "8t", "9t",
            "1l", "2l", "3l", "4l", "5l", "6l", "7l", "8l", "9l",
            "nf", "wf", "ef", "sf",
            "hz", "fc", "bb",
            "peng", "gang", "chi", "bj", "xj", "dj", "sj",
            "bjd", "xjd", "djd", "sjd",
            "lz", "wn", "bz"
    );
}
