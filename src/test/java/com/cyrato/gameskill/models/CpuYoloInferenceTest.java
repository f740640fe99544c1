/*
 * Runs the CPU classifier against a tiny ONNX model written byte by byte as protobuf, so the
 * expected class and confidence follow from the frame's colour alone. The static helpers nest:
 * varint encodes integers, number and field add protobuf tags, text and tensor build names and
 * shapes, and meanColourModel assembles a graph whose output is each channel's mean.
 */
package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.ClassificationResult;
import unnamed.CpuYoloInference;

@RunWith(RobolectricTestRunner.class)
public class CpuYoloInferenceTest {

    /** ONNX Runtime classifies a frame with the installed stage-2 model: its class is the frame's strongest colour. */
    @Test
    public void classifiesFrameOnCpu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File model = new File(app.getFilesDir(), "cpu_yolo/s18_stage2.onnx");
        // FileOutputStream doesn't create folders, so cpu_yolo/ has to exist before the write.
        model.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(model)) {
            out.write(meanColourModel(320, 320));
        }
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // ARGB 0xFF20C040 is red 0x20, green 0xC0, blue 0x40; a uniform frame makes each channel's
        // mean equal its value, so green, the largest, is the expected class.
        frame.eraseColor(0xFF20C040);

        ClassificationResult result = CpuYoloInference.classify(app, frame, "qnn_model2_s18.serialized.bin");

        assertEquals(1, result.classIndex);
        // The confidence has to be the green mean scaled to 0..1: 0xC0 / 255 ≈ 0.753.
        assertEquals(0xC0 / 255f, result.confidence, 1e-3f);
    }

    /** An ONNX model, as raw protobuf: x[1,3,h,w] -> GlobalAveragePool -> Flatten -> y[1,3] (mean of each colour). */
    static byte[] meanColourModel(int width, int height) {
        byte[] pool = cat(text(1, "x"), text(2, "p"), text(4, "GlobalAveragePool"));
        byte[] flatten = cat(text(1, "p"), text(2, "y"), text(4, "Flatten"));
        byte[] graph = cat(field(1, pool), field(1, flatten), text(2, "g"),
                field(11, tensor("x", 1, 3, height, width)), field(12, tensor("y", 1, 3)));
        // Model fields: 1 is the IR version (7), 7 the graph, 8 an opset import whose field 2 sets
        // version 13.
        return cat(number(1, 7), field(7, graph), field(8, number(2, 13)));
    }

    static byte[] tensor(String name, long... dims) {
        byte[] shape = new byte[0];
        for (long dim : dims) {
            shape = cat(shape, field(1, number(1, dim)));
        }
        // ValueInfo layout: the name, then type → tensor type with element type 1 (float) and a
        // shape holding one dim_value per entry.
        return cat(text(1, name), field(2, field(1, cat(number(1, 1), field(2, shape)))));
    }

    static byte[] number(int field, long value) {
        return cat(varint(field << 3), varint(value));
    }

    static byte[] text(int field, String value) {
        return field(field, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wire type 2: tag (field << 3) | 2, then the byte length, then the bytes; field 11 gives the
     * one-byte tag 0x5A.
     */
    static byte[] field(int field, byte[] value) {
        return cat(varint((field << 3) | 2), varint(value.length), value);
    }

    /**
     * Little-endian base 128: seven bits per byte, high bit set while more bytes follow; 320
     * becomes 0xC0 0x02. The unsigned shift lets a negative value end after ten bytes.
     */
    static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
