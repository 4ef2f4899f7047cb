/*
 * Builds everything the service tests feed into AssistantService. model() writes a tiny ONNX graph
 * as raw protobuf that only reshapes and rescales its input. installModel() encrypts that graph
 * with AES-GCM under a fresh key into an asset zip that TestService then serves. startIntent()
 * fakes the screen-capture consent and records the projection callback. frame() packs chosen
 * detection rows into the pixel planes of a bitmap, so the model's output reproduces those rows.
 * det() and hand() give detections in screen pixels, and profile() gives the calibrated table that
 * those pixel positions are laid out against.
 */
package com.daldelix.majiang3;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.IInterface;

import app.mahjong.assist.CallType;
import app.mahjong.assist.MarkedRect;
import app.mahjong.assist.TableState;
import app.mahjong.assist.Zone;

import com.daldelix.majiang3.service.AssistantService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the service tests need and the host would give: a tiny detector model built here (never
 * shipped), encrypted with the test's own key into the asset the service reads, a screen-capture
 * consent, and frames painted so the model reads chosen detections from them.
 */
public final class ServiceHarness {
    /** The model's classes; its input is 16×16, its output 64 rows of (cx, cy, w, h, 8 scores). */
    public static final String[] NAMES = {"1w", "2w", "3w", "5t", "ef", "peng", "gang", "bz"};
    /**
     * SIZE is the model's input side in pixels, and each input pixel also stands for BLOCK screen
     * pixels.
     */
    static final int SIZE = 16;
    /**
     * Each row has four box values and one score per class: 4 + 8 = 12 columns.
     */
    static final int COLS = 4 + NAMES.length;
    /**
     * The 3×16×16 = 768 input values regrouped into 12-value rows give 64 detection rows.
     */
    static final int ROWS = 3 * SIZE * SIZE / COLS;
    /** Frames are SIZE × BLOCK pixels square, so one model unit is BLOCK screen pixels. */
    static final int BLOCK = 100;

    /** The service as the host starts it, reading its assets from the test's own asset file. */
    public static class TestService extends AssistantService {
        /**
         * Set by installModel and cleared by the tests' tearDown. While null, the service reads
         * its normal assets.
         */
        static File assets;

        @Override
        public AssetManager getAssets() {
            // A new AssetManager on each call, pointed only at the test zip, where the service
            // finds assets/bg_tile.dat.
            if (assets == null) return super.getAssets();
            AssetManager am = new AssetManager();
            am.addAssetPath(assets.getAbsolutePath());
            return am;
        }
    }

    public static IMediaProjectionCallback projectionCallback;

    private ServiceHarness() {}

    // ===== model =====

    static void varint(ByteArrayOutputStream out, long v) {
        // Protobuf base-128 varint: seven bits per byte, low bits first, with the high bit set on
        // every byte but the last. For example, 300 is written as 0xAC then 0x02.
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static void field(ByteArrayOutputStream out, int number, long v) {
        // Protobuf tag with wire type 0 (number shifted left three bits), followed by the value as
        // a varint.
        varint(out, number << 3);
        varint(out, v);
    }

    static void field(ByteArrayOutputStream out, int number, byte[] bytes) {
        // Wire type 2 (length-delimited): tag, byte length, then the bytes. Nested messages and
        // strings both go this way.
        varint(out, (number << 3) | 2);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    static void field(ByteArrayOutputStream out, int number, String s) {
        field(out, number, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Collects whatever the body writes into a fresh buffer, so nested messages can be built
     * inline and passed as length-delimited fields.
     */
    static byte[] msg(java.util.function.Consumer<ByteArrayOutputStream> body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.accept(out);
        return out.toByteArray();
    }

    static byte[] tensorInfo(String name, long... dims) {
        // Each dimension becomes its own nested message inside the shape, and the tensor type
        // pairs an element type with that shape.
        byte[] shape = msg(o -> {
            for (long d : dims) field(o, 1, msg(x -> field(x, 1, d)));
        });
        byte[] tensor = msg(o -> {
            field(o, 1, 1);
            field(o, 2, shape);
        });
        return msg(o -> {
            field(o, 1, name);
            field(o, 2, msg(x -> field(x, 1, tensor)));
        });
    }

    /**
     * A graph node lists its inputs first, then its single output name and its operator type.
     */
    static byte[] node(String op, String out, String... in) {
        return msg(o -> {
            for (String i : in) field(o, 1, i);
            field(o, 2, out);
            field(o, 4, op);
        });
    }

    /** ONNX: output = Reshape(images, [1, ROWS, COLS]) × [16,16,16,16,1,...]. */
    public static byte[] model() {
        // The Reshape target shape [1, ROWS, COLS] as three little-endian int64 values, stored as
        // the shape initializer.
        ByteBuffer shape = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(ROWS).putLong(COLS);
        ByteBuffer scale = ByteBuffer.allocate(4 * COLS).order(ByteOrder.LITTLE_ENDIAN);
        // The first four columns (cx, cy, w, h) are multiplied by SIZE and the scores by 1, so an
        // input value of 0..1 becomes 0..16 model units for the box and stays 0..1 for a score.
        for (int c = 0; c < COLS; c++) scale.putFloat(c < 4 ? SIZE : 1f);
        // Builds the names metadata in the dict form {0: '1w', 1: '2w', ...}, which maps each
        // class index to its label.
        StringBuilder names = new StringBuilder("{");
        for (int i = 0; i < NAMES.length; i++) names.append(i).append(": '").append(NAMES[i]).append("', ");
        // Reshape flattens the 1×3×16×16 image in channel-major order, so output row r, column c
        // comes from flat input index r·COLS + c. frame() writes each value to exactly that index.
        byte[] graph = msg(g -> {
            field(g, 1, node("Reshape", "rows", "images", "shape"));
            field(g, 1, node("Mul", "output0", "rows", "scale"));
            field(g, 2, "tiles");
            field(g, 5, msg(t -> {
                field(t, 1, 3);
                field(t, 2, 7);
                field(t, 8, "shape");
                field(t, 9, shape.array());
            }));
            field(g, 5, msg(t -> {
                field(t, 1, COLS);
                field(t, 2, 1);
                field(t, 8, "scale");
                field(t, 9, scale.array());
            }));
            field(g, 11, tensorInfo("images", 1, 3, SIZE, SIZE));
            field(g, 12, tensorInfo("output0", 1, ROWS, COLS));
        });
        // The graph is wrapped in a model with the IR version, the opset import and the names
        // metadata.
        return msg(m -> {
            field(m, 1, 8);
            field(m, 8, msg(o -> field(o, 2, 13)));
            field(m, 7, graph);
            field(m, 14, msg(o -> {
                field(o, 1, "names");
                field(o, 2, names.append('}').toString());
            }));
        });
    }

    /** The file format YoloDetector reads: iv(12) + ciphertext + tag(16). */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        // A fresh random 12-byte IV for each encryption, stored in clear at the front of the
        // output.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // With a 128-bit tag, doFinal returns the ciphertext with the 16-byte tag appended, which
        // completes the iv + ciphertext + tag layout.
        byte[] body = c.doFinal(data);
        byte[] out = new byte[12 + body.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(body, 0, out, 12, body.length);
        return out;
    }

    /** Writes assets/bg_tile.dat (the model encrypted with a fresh key) and returns the key in hex. */
    public static String installModel(File dir) throws Exception {
        // A 32-byte key means AES-256, and a new key is drawn on every call, so only the hex
        // string returned here decrypts this asset.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        File apk = new File(dir, "test-assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/bg_tile.dat"));
            zip.write(encrypt(model(), key));
            zip.closeEntry();
        }
        // The zip stands in as the asset path that TestService.getAssets opens.
        TestService.assets = apk;
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give a 64-character model_key extra.
        for (byte b : key) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ===== host =====

    /** The START intent MainActivity sends, with a consent the test's projection answers. */
    public static Intent startIntent(String modelKey) {
        // The proxy stores the callback passed to start or registerCallback, so a test can later
        // end the projection through onStop.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start") || method.getName().equals("registerCallback")) {
                        projectionCallback = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> r = method.getReturnType();
                    // Every other call succeeds: true for boolean methods, 0 for int methods, and
                    // null otherwise.
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                });
        // queryLocalInterface returns the proxy, so turning the binder back into an
        // IMediaProjection yields it in-process without any IPC.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return impl;
            }
        };
        Intent consent = new Intent();
        // The consent intent carries the projection binder under the platform's media-projection
        // extra, as a real consent result would.
        consent.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent("com.daldelix.majiang3.START")
                .putExtra("result_code", android.app.Activity.RESULT_OK)
                .putExtra("result_data", consent)
                .putExtra("model_key", modelKey);
    }

    // ===== table =====

    /** The table layout in screen pixels (frames are 1600 × 1600). */
    public static TableState profile() {
        // Zones are centre x, centre y, width, height in the 1600×1600 frame. The PON and PASS
        // points are where the auto-react taps land.
        TableState t = TableState.empty()
                .withZone(Zone.SELF_HAND_MELD, List.of(new MarkedRect(800, 1450, 750, 120, 0)))
                .withZone(Zone.SELF_KAWA, List.of(new MarkedRect(800, 1150, 300, 100, 0)))
                .withZone(Zone.LEFT_HAND_MELD, List.of(new MarkedRect(120, 700, 100, 450, 0)))
                .withZone(Zone.LEFT_KAWA, List.of(new MarkedRect(400, 700, 150, 250, 0)))
                .withZone(Zone.ACROSS_HAND_MELD, List.of(new MarkedRect(800, 120, 500, 100, 0)))
                .withZone(Zone.ACROSS_KAWA, List.of(new MarkedRect(800, 400, 250, 120, 0)))
                .withZone(Zone.RIGHT_HAND_MELD, List.of(new MarkedRect(1480, 700, 100, 450, 0)))
                .withZone(Zone.RIGHT_KAWA, List.of(new MarkedRect(1200, 700, 150, 250, 0)))
                .withAction(CallType.PON, new PointF(1000, 1250))
                .withAction(CallType.PASS, new PointF(1300, 1250));
        // The copy adds (800, 800) as the laizi point, where discardHand places its 2w.
        return new TableState(t.copyZones(), new PointF(800, 800), t.copyActions());
    }

    /** One detection: class name, centre and size in screen pixels, score. */
    public static float[] det(String name, float cx, float cy, float w, float h, float score) {
        // The name must be one of NAMES, because its index picks the score column.
        int cls = List.of(NAMES).indexOf(name);
        float[] row = new float[COLS];
        // Screen pixels are divided by BLOCK into model units. For example, cx 1450 becomes 14.5,
        // which frame() then stores as 14.5 / 16 of full scale.
        row[0] = cx / BLOCK;
        row[1] = cy / BLOCK;
        row[2] = w / BLOCK;
        row[3] = h / BLOCK;
        row[4 + cls] = score;
        return row;
    }

    /** A hand tile at slot i of the bottom row. */
    public static float[] hand(String name, int i) {
        // For example, slot 13 is centred at x = 200 + 13·70 = 1110, the position the auto-discard
        // tap is checked against.
        return det(name, 200 + i * 70, 1450, 60, 90, 0.9f);
    }

    /** Paints the frame from which the model reads exactly these detections. */
    public static Bitmap frame(List<float[]> dets) {
        // At most ROWS detections fit: row r fills indices r·12 to r·12 + 11 of the 768 plane
        // values, and rows that are not used stay zero.
        int[] planes = new int[3 * SIZE * SIZE];
        for (int r = 0; r < dets.size(); r++) {
            for (int c = 0; c < COLS; c++) {
                float unit = c < 4 ? SIZE : 1f;
                // Each value is quantised to 0..255. cx 1450 becomes round(14.5 / 16 × 255) = 231,
                // which reads back as about 1449 px, so positions return in steps of about 6.3 px
                // and scores in steps of 1/255.
                planes[r * COLS + c] = Math.max(0, Math.min(255, Math.round(dets.get(r)[c] / unit * 255f)));
            }
        }
        int side = SIZE * BLOCK;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Every model pixel is painted as a BLOCK×BLOCK square, with the three planes as
                // the red, green and blue channels, so the bitmap is 1600×1600.
                int p = (y / BLOCK) * SIZE + x / BLOCK;
                pixels[y * side + x] = Color.rgb(planes[p], planes[SIZE * SIZE + p], planes[2 * SIZE * SIZE + p]);
            }
        }
        // An ARGB_8888 bitmap of the painted pixels, which is what ServiceTest.frame passes to
        // processFrame.
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }
}
