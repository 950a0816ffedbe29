package com.talbetro.camera;

/**
 * An area the exposure is metered on: origin and size in the -1000..1000 camera space, and a weight
 * in 1..1000.
 */
public class MeteringArea {
    public int x;
    public int y;
    public int width;
    public int height;
    public int weight;
}
