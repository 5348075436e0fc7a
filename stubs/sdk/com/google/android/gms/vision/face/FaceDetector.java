// Stand-in for the Google Play services face detector (a device service, not available here).
// It does not recognise faces: it takes the average colour of the four corner pixels as the
// background, marks grid cells whose colour clearly differs from it, and returns one Face per
// connected region of marked cells covering at least 1/400 of the picture, boxed by its bounds.
// As with the real detector, each face is keyed by an id that runs on over the detector's life.
// The builder settings are accepted and ignored.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    public static final int ACCURATE_MODE = 1;
    public static final int ALL_LANDMARKS = 1;

    private static final int COLOUR_THRESHOLD = 60; // summed |dR|+|dG|+|dB| that counts as "not background"
    private static final int MIN_AREA_DIVISOR = 400; // a region must cover at least area / 400

    private int nextId;

    private FaceDetector() {
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bmp = frame == null ? null : frame.getBitmap();
        if (bmp == null || bmp.getWidth() < 2 || bmp.getHeight() < 2) return faces;
        int w = bmp.getWidth(), h = bmp.getHeight();

        // Background: the average of the four corner pixels.
        int[] corners = {bmp.getPixel(0, 0), bmp.getPixel(w - 1, 0), bmp.getPixel(0, h - 1), bmp.getPixel(w - 1, h - 1)};
        int br = 0, bg = 0, bb = 0;
        for (int c : corners) {
            br += (c >> 16) & 0xff;
            bg += (c >> 8) & 0xff;
            bb += c & 0xff;
        }
        br /= 4;
        bg /= 4;
        bb /= 4;

        // Coarse grid: one sample every `step` pixels (step 5 for a 1080x1920 picture).
        int step = Math.max(1, Math.min(w, h) / 200);
        int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
        boolean[] marked = new boolean[gw * gh];
        int[] row = new int[w];
        for (int gy = 0; gy < gh; gy++) {
            bmp.getPixels(row, 0, w, 0, gy * step, w, 1);
            for (int gx = 0; gx < gw; gx++) {
                int c = row[gx * step];
                int diff = Math.abs(((c >> 16) & 0xff) - br) + Math.abs(((c >> 8) & 0xff) - bg) + Math.abs((c & 0xff) - bb);
                marked[gy * gw + gx] = diff > COLOUR_THRESHOLD;
            }
        }

        // Flood fill (4-neighbour) over the grid; each region gives a bounding box.
        long minCells = Math.max(1L, ((long) w * h / MIN_AREA_DIVISOR) / ((long) step * step));
        int[] stack = new int[gw * gh];
        for (int start = 0; start < marked.length; start++) {
            if (!marked[start]) continue;
            marked[start] = false;
            int top = 0, cells = 0;
            stack[top++] = start;
            int minX = gw, minY = gh, maxX = -1, maxY = -1;
            while (top > 0) {
                int i = stack[--top];
                int x = i % gw, y = i / gw;
                cells++;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
                if (x > 0 && marked[i - 1]) { marked[i - 1] = false; stack[top++] = i - 1; }
                if (x < gw - 1 && marked[i + 1]) { marked[i + 1] = false; stack[top++] = i + 1; }
                if (y > 0 && marked[i - gw]) { marked[i - gw] = false; stack[top++] = i - gw; }
                if (y < gh - 1 && marked[i + gw]) { marked[i + gw] = false; stack[top++] = i + gw; }
            }
            if (cells < minCells) continue;
            int left = minX * step, topPx = minY * step;
            int right = Math.min(w, (maxX + 1) * step), bottom = Math.min(h, (maxY + 1) * step);
            faces.append(nextId++, new Face(left, topPx, right - left, bottom - topPx));
        }
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setTrackingEnabled(boolean enabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
