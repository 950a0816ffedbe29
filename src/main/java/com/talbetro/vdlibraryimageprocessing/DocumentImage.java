package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The analysis of a captured picture (a JPEG of width x height, taken with the camera turned by
 * rotation): sharpness, exposure and light spots. It decodes the picture at about 800 pixels a
 * side and works on its luminance. Regions are given in the unrotated picture.
 */
public class DocumentImage {

    private static final int ANALYSIS_SIDE = 800;
    /**
     * Below this variance of the Laplacian the picture has no sharp edge left.
     */
    private static final double BLUR_THRESHOLD = 60;
    private static final int SATURATED = 245;
    /**
     * A light spot of at least this many cells is a flash.
     */
    private static final int FLASH_CELLS = 4;

    private final int width;
    private final int height;
    private final int rotation;
    private final byte[] luma;
    private final int lumaWidth;
    private final int lumaHeight;
    private final List<Rect> spots;
    private final List<Integer> spotCells = new ArrayList<>();
    private List<ValiDasDocument> candidates = Collections.emptyList();
    private Collection<String> foundCodes = Collections.emptyList();

    public DocumentImage(byte[] data, int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(width, height) / (options.inSampleSize * 2) >= ANALYSIS_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        lumaWidth = bitmap.getWidth();
        lumaHeight = bitmap.getHeight();
        int[] pixels = new int[lumaWidth * lumaHeight];
        bitmap.getPixels(pixels, 0, lumaWidth, 0, 0, lumaWidth, lumaHeight);
        bitmap.recycle();
        luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        spots = findBrightSpots(luma, lumaWidth, lumaHeight, spotCells);
    }

    /**
     * Whether no sharp edge is left: the variance of the luminance's Laplacian is low.
     */
    public boolean isBlurry() {
        double sum = 0;
        double squares = 0;
        int count = 0;
        for (int y = 1; y < lumaHeight - 1; y++) {
            for (int x = 1; x < lumaWidth - 1; x++) {
                int i = y * lumaWidth + x;
                int laplacian = (luma[i - 1] & 0xff) + (luma[i + 1] & 0xff) + (luma[i - lumaWidth] & 0xff)
                        + (luma[i + lumaWidth] & 0xff) - 4 * (luma[i] & 0xff);
                sum += laplacian;
                squares += (double) laplacian * laplacian;
                count++;
            }
        }
        double mean = sum / count;
        return squares / count - mean * mean < BLUR_THRESHOLD;
    }

    /**
     * Whether the picture holds a flash: a light spot of some size.
     */
    public boolean hasAtLeastOneFlash() {
        return hasAtLeastOneFlash(null);
    }

    /**
     * Whether a flash has its centre inside the region; a null region is the whole picture.
     */
    public boolean hasAtLeastOneFlash(Rect region) {
        Rect area = region == null ? null : toLuma(region);
        for (int i = 0; i < spots.size(); i++) {
            Rect spot = spots.get(i);
            if (spotCells.get(i) >= FLASH_CELLS && (area == null || area.contains(spot.centerX(), spot.centerY()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a light spot, of any size, touches the region.
     */
    public boolean hasBrightInTheRegion(Rect region) {
        Rect area = toLuma(region);
        for (Rect spot : spots) {
            if (Rect.intersects(spot, area)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOverExposed() {
        return meanLuma() > 200;
    }

    public boolean isUnderExposed() {
        return meanLuma() < 40;
    }

    /**
     * Gives the candidate documents and the names of the 2D codes found on the picture.
     */
    public void setFoundCodes(List<ValiDasDocument> candidates, Collection<String> foundCodes) {
        this.candidates = candidates;
        this.foundCodes = foundCodes;
    }

    /**
     * Whether one candidate has every one of its 2D codes among those found (a document without
     * codes has them all).
     */
    public boolean areAllCodesFoundForAtLeastOneDocument() {
        for (ValiDasDocument document : candidates) {
            if (foundCodes.containsAll(document.getCodes())) {
                return true;
            }
        }
        return false;
    }

    private double meanLuma() {
        long sum = 0;
        for (byte value : luma) {
            sum += value & 0xff;
        }
        return (double) sum / luma.length;
    }

    /**
     * The region, given in the unrotated picture, in the decoded luminance. A JPEG already turned
     * upright has its sides swapped against width x height; the region is turned with it.
     */
    private Rect toLuma(Rect region) {
        Rect rect = new Rect(region);
        int w = width;
        int h = height;
        boolean swapped = width != height && (lumaWidth > lumaHeight) != (width > height);
        if (swapped) {
            int degrees = ((rotation % 360) + 360) % 360;
            if (degrees == 270) {
                rect = new Rect(region.top, width - region.right, region.bottom, width - region.left);
            } else {
                rect = new Rect(height - region.bottom, region.left, height - region.top, region.right);
            }
            w = height;
            h = width;
        }
        float sx = (float) lumaWidth / w;
        float sy = (float) lumaHeight / h;
        return new Rect((int) (rect.left * sx), (int) (rect.top * sy), (int) Math.ceil(rect.right * sx), (int) Math.ceil(rect.bottom * sy));
    }

    /**
     * The light spots of a luminance plane (for an NV21 frame, its first width x height bytes):
     * the plane is cut into square cells, a cell is light when most of its pixels are saturated,
     * and touching light cells make one spot.
     */
    static List<Rect> findBrightSpots(byte[] luma, int width, int height) {
        return findBrightSpots(luma, width, height, null);
    }

    private static List<Rect> findBrightSpots(byte[] luma, int width, int height, List<Integer> cellCounts) {
        int cell = Math.max(4, Math.min(width, height) / 40);
        int columns = width / cell;
        int rows = height / cell;
        boolean[] light = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int saturated = 0;
                for (int y = row * cell; y < (row + 1) * cell; y++) {
                    for (int x = column * cell; x < (column + 1) * cell; x++) {
                        if ((luma[y * width + x] & 0xff) >= SATURATED) {
                            saturated++;
                        }
                    }
                }
                light[row * columns + column] = saturated * 10 >= cell * cell * 6;
            }
        }
        List<Rect> spots = new ArrayList<>();
        int[] stack = new int[light.length];
        for (int start = 0; start < light.length; start++) {
            if (!light[start]) {
                continue;
            }
            light[start] = false;
            int size = 0;
            int cells = 0;
            stack[size++] = start;
            Rect spot = null;
            while (size > 0) {
                int index = stack[--size];
                int column = index % columns;
                int row = index / columns;
                cells++;
                Rect cellRect = new Rect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell);
                if (spot == null) {
                    spot = cellRect;
                } else {
                    spot.union(cellRect);
                }
                int[] neighbours = {column > 0 ? index - 1 : -1, column < columns - 1 ? index + 1 : -1,
                        row > 0 ? index - columns : -1, row < rows - 1 ? index + columns : -1};
                for (int neighbour : neighbours) {
                    if (neighbour >= 0 && light[neighbour]) {
                        light[neighbour] = false;
                        stack[size++] = neighbour;
                    }
                }
            }
            spots.add(spot);
            if (cellCounts != null) {
                cellCounts.add(cells);
            }
        }
        return spots;
    }
}
