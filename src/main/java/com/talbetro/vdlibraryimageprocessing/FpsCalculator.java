/*
 * Measures camera frame rates from the elapsed-time gaps between recent frames and keeps one
 * static rate per camera for the whole process. Up to six timestamps are held. Once six are
 * present, each updateFps or recordFrame call averages the five intervals and passes both rates to
 * the listener, so setListener must be called before then. updateFps discards a window that is
 * more than twelve times off the stored rate and accepts the next one whatever its value;
 * recordFrame applies no such filter.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

class FpsCalculator {

    private static double backCameraFps = 30;
    private static double frontCameraFps = 4;
    /**
     * Shared by both cameras. setListener and reset clear it, and so does updateFps when it
     * discards a window.
     */
    private static final List<Long> frameTimestamps = new ArrayList<>();
    /**
     * Set after a window is discarded; the next full window is then stored as it is.
     */
    private static boolean stabilized = false;
    private static FpsListener listener;

    private static double average(List<Double> array) {
        double average = 0;
        if (!array.isEmpty()) {
            for (double number : array) {
                average += number;
            }
            average = average / array.size();
        }
        return average;
    }

    /**
     * Leaves stabilized and the listener unchanged.
     */
    static void reset() {
        backCameraFps = 30.0;
        frontCameraFps = 4.0;
        frameTimestamps.clear();
    }

    private static void addTimestamp(long timestamp) {
        // Dropping the oldest timestamp before adding keeps the list at six at most.
        if (frameTimestamps.size() > 5) {
            frameTimestamps.remove(0);
        }
        frameTimestamps.add(timestamp);
    }

    /**
     * Once six timestamps are held, each call drops the oldest for its own and recomputes from
     * the newest six.
     */
    static void recordFrame(VDConstantDefinition.CameraType cameraType) {
        if(frameTimestamps.size() <= 5){
            frameTimestamps.add(SystemClock.elapsedRealtime());
        } else {
            addTimestamp(SystemClock.elapsedRealtime());
            List<Double> fpsArray = computeFrameRates(frameTimestamps);
            if (cameraType == VDConstantDefinition.CameraType.FRONT_CAMERA) {
                frontCameraFps = average(fpsArray);
            } else {
                backCameraFps = average(fpsArray);
            }
            fpsArray.clear();
            listener.finishedFpsCalculation(backCameraFps, frontCameraFps);
        }
    }

    static void setListener(FpsListener listener) {
        stabilized = false;
        frameTimestamps.clear();
        FpsCalculator.listener = listener;
    }

    private static boolean isTooSlow(VDConstantDefinition.CameraType cameraType, double fps) {
        double cameraFps = (cameraType == VDConstantDefinition.CameraType.FRONT_CAMERA ? frontCameraFps : backCameraFps);
        // At the default front rate of 4 fps, anything under about 0.33 fps counts as too slow.
        return fps < cameraFps * (1d/12d);
    }

    static double getBackCameraFps() {
        return backCameraFps;
    }

    /**
     * Uses every interval: with six timestamps, five. Frames 100 ms apart give 1000 / 100 = 10
     * fps, and equal timestamps give Infinity.
     */
    private static List<Double> computeFrameRates(List<Long> timestamps) {
        List<Double> frameRates = new ArrayList<>();
        for (int i = 0; i < timestamps.size() - 1; i++)
        {
            frameRates.add(1000 / ((double)(timestamps.get(i + 1) - timestamps.get(i))));
        }
        return frameRates;
    }

    /**
     * Example: with 4 fps stored, a window averaging 60 fps exceeds 48, so the timestamps are
     * cleared. Six frames later the new average is stored even if it is still 60.
     */
    static void updateFps(VDConstantDefinition.CameraType cameraType) {
        double fps;
        addTimestamp(SystemClock.elapsedRealtime());
        if(frameTimestamps.size() > 5) {
            List<Double> fpsArray = computeFrameRates(frameTimestamps);
            fps = average(fpsArray);
            if (stabilized) {
                if (cameraType == VDConstantDefinition.CameraType.FRONT_CAMERA) {
                    frontCameraFps = fps;
                } else {
                    backCameraFps = fps;
                }
                stabilized = false;
            } else {
                if (isTooSlow(cameraType, fps) || isTooFast(cameraType, fps)) {
                    frameTimestamps.clear();
                    stabilized = true;
                } else {
                    if (cameraType == VDConstantDefinition.CameraType.FRONT_CAMERA) {
                        frontCameraFps = fps;
                    } else {
                        backCameraFps = fps;
                    }
                }
            }
            fpsArray.clear();
            listener.finishedFpsCalculation(backCameraFps, frontCameraFps);
        }
    }

    private static boolean isTooFast(VDConstantDefinition.CameraType cameraType, double fps) {
        double cameraFps = (cameraType == VDConstantDefinition.CameraType.FRONT_CAMERA ? frontCameraFps : backCameraFps);
        return fps > cameraFps * 12;
    }

    static double getFrontCameraFps() {
        return frontCameraFps;
    }

    interface FpsListener
    {
        void finishedFpsCalculation(double rearFps, double frontFps);
    }
}
