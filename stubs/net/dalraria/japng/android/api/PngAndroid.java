// Stand-in for the APNG reader's Android API (net.dalraria.japng.android.api.PngAndroid), which no registry serves.
// A small reader: a plain PNG gives a BitmapDrawable; an animated PNG (acTL/fcTL/fdAT chunks) gives a one-shot
// MYTAnimationDrawable with one composed full-size frame per fcTL. Each frame is decoded by BitmapFactory from a
// PNG built from the frame's size (IHDR), the image's palette and other ancillary chunks, its image data (IDAT, or
// fdAT less the sequence number) and IEND, then drawn onto the canvas at its offset with its blend and dispose ops.
package net.dalraria.japng.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public final class PngAndroid {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final int DISPOSE_BACKGROUND = 1;
    private static final int DISPOSE_PREVIOUS = 2;
    private static final int BLEND_SOURCE = 0;

    /** One fcTL and the image data that follows it. */
    private static class Frame {
        int width, height, x, y, delayMillis, dispose, blend;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private PngAndroid() {
    }

    public static Drawable readDrawable(Context context, InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            all.write(buffer, 0, n);
        }
        byte[] png = all.toByteArray();
        if (png.length < SIGNATURE.length || !Arrays.equals(Arrays.copyOf(png, SIGNATURE.length), SIGNATURE)) {
            throw new IOException("not a PNG");
        }

        ByteBuffer chunks = ByteBuffer.wrap(png, SIGNATURE.length, png.length - SIGNATURE.length);
        byte[] header = null;
        boolean animated = false;
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        List<Frame> frames = new ArrayList<>();
        Frame frame = null;
        while (chunks.remaining() >= 12) {
            int length = chunks.getInt();
            byte[] type = new byte[4];
            chunks.get(type);
            byte[] data = new byte[length];
            chunks.get(data);
            chunks.getInt(); // CRC
            String name = new String(type, "US-ASCII");
            ByteBuffer fields = ByteBuffer.wrap(data);
            if (name.equals("IHDR")) {
                header = data;
            } else if (name.equals("acTL")) {
                animated = true;
            } else if (name.equals("fcTL")) {
                frame = new Frame();
                fields.getInt(); // sequence number
                frame.width = fields.getInt();
                frame.height = fields.getInt();
                frame.x = fields.getInt();
                frame.y = fields.getInt();
                int delayNum = fields.getShort() & 0xffff;
                int delayDen = fields.getShort() & 0xffff;
                frame.delayMillis = delayNum * 1000 / (delayDen == 0 ? 100 : delayDen);
                frame.dispose = fields.get();
                frame.blend = fields.get();
                frames.add(frame);
            } else if (name.equals("IDAT")) {
                // Without an fcTL before it, the default image is not part of the animation.
                if (frame != null) {
                    frame.data.write(data);
                }
            } else if (name.equals("fdAT")) {
                if (frame != null) {
                    frame.data.write(data, 4, data.length - 4);
                }
            } else if (name.equals("IEND")) {
                break;
            } else if (frames.isEmpty()) {
                // PLTE, tRNS, gAMA and the like, needed to decode every frame.
                writeChunk(shared, name, data);
            }
        }

        if (!animated || frames.isEmpty() || header == null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bitmap == null) {
                throw new IOException("cannot decode PNG");
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        }

        int width = ByteBuffer.wrap(header).getInt(0);
        int height = ByteBuffer.wrap(header).getInt(4);
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        MYTAnimationDrawable drawable = new MYTAnimationDrawable();
        drawable.setOneShot(true);
        for (Frame f : frames) {
            byte[] framePng = buildPng(header, f, shared.toByteArray());
            Bitmap image = BitmapFactory.decodeByteArray(framePng, 0, framePng.length);
            if (image == null) {
                throw new IOException("cannot decode APNG frame " + frames.indexOf(f));
            }
            Bitmap previous = f.dispose == DISPOSE_PREVIOUS ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
            if (f.blend == BLEND_SOURCE) {
                canvas.drawRect(f.x, f.y, f.x + f.width, f.y + f.height, clear);
            }
            canvas.drawBitmap(image, f.x, f.y, null);
            drawable.addFrame(new BitmapDrawable(context.getResources(), canvasBitmap.copy(Bitmap.Config.ARGB_8888, false)), f.delayMillis);
            if (f.dispose == DISPOSE_BACKGROUND) {
                canvas.drawRect(f.x, f.y, f.x + f.width, f.y + f.height, clear);
            } else if (previous != null) {
                canvasBitmap = previous;
                canvas = new Canvas(canvasBitmap);
            }
        }
        return drawable;
    }

    /** A PNG of one frame: the image's IHDR with the frame's size, the shared chunks, the frame's data. */
    private static byte[] buildPng(byte[] header, Frame frame, byte[] shared) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE);
        byte[] frameHeader = header.clone();
        ByteBuffer.wrap(frameHeader).putInt(0, frame.width).putInt(4, frame.height);
        writeChunk(out, "IHDR", frameHeader);
        out.write(shared);
        writeChunk(out, "IDAT", frame.data.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String name, byte[] data) throws IOException {
        byte[] type = name.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
