/*
 * Stands in for the phone's camera (android.hardware.Camera) under Robolectric, which has none.
 * Robolectric's ShadowCamera keeps the device state (cameras, parameters, callbacks); this shadow
 * adds a scene in front of the lens, given by its caller: preview frames of it (NV21 at the preview
 * size) when asked, pictures of it (a JPEG at the picture size), and focus reached on its own.
 * Like a phone, it hands out copies of its parameters, safe from any thread, and calls back on the
 * thread that opened it.
 * Used by tests through @Config(shadows = ShadowDeviceCamera.class).
 */
package com.talbetro.stubs.device;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static final Map<Integer, String> DEVICE_PARAMETERS = new HashMap<>();
    private static volatile Bitmap scene;
    private static volatile ShadowDeviceCamera current;

    @RealObject
    private Camera realCamera;
    private Handler handler;

    /**
     * The scene in front of the lens; null shows black.
     */
    public static void setScene(Bitmap bitmap) {
        scene = bitmap;
    }

    /**
     * What camera cameraId supports and is set to when opened, as "key=value;key=value" over
     * Robolectric's defaults; an empty value removes the key.
     */
    public static void setDeviceParameters(int cameraId, String keyValues) {
        DEVICE_PARAMETERS.put(cameraId, keyValues);
    }

    /**
     * Hands a frame of the scene to the open camera's preview callback, on its thread. False when
     * no camera is previewing.
     */
    public static boolean sendPreviewFrame() {
        final ShadowDeviceCamera camera = current;
        if (camera == null || !camera.isPreviewing()) {
            return false;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final byte[] frame = toNv21(sceneAt(size.width, size.height));
        camera.handler.post(() -> camera.invokePreviewCallback(frame));
        return true;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        final Camera camera = ShadowCamera.open(cameraId);
        final ShadowDeviceCamera shadow = Shadow.extract(camera);
        final Looper looper = Looper.myLooper();
        shadow.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        final String keyValues = DEVICE_PARAMETERS.get(cameraId);
        if (keyValues != null) {
            final Camera.Parameters parameters = shadow.device();
            for (String pair : keyValues.split(";")) {
                final String[] keyValue = pair.split("=", 2);
                if (keyValue[1].isEmpty()) {
                    parameters.remove(keyValue[0]);
                } else {
                    parameters.set(keyValue[0], keyValue[1]);
                }
            }
        }
        current = shadow;
        return camera;
    }

    @Implementation
    protected synchronized Camera.Parameters getParameters() {
        final Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
        copy.unflatten(device().flatten());
        return copy;
    }

    @Implementation
    protected synchronized void setParameters(Camera.Parameters parameters) {
        device().unflatten(parameters.flatten());
    }

    @Implementation
    protected void release() {
        super.release();
        if (current == this) {
            current = null;
        }
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        // The scene is flat and still, so focus is reached unless cancelled first
        handler.post(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, realCamera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /**
     * As on a phone: only while previewing, and the preview stops.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview,
            Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        final Camera.Parameters parameters = getParameters();
        final Camera.Size size = parameters.getPictureSize();
        final String quality = parameters.get("jpeg-quality");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        sceneAt(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, quality != null ? Integer.parseInt(quality) : 90, out);
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (postview != null) {
                postview.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), realCamera);
            }
        });
    }

    /**
     * The device's own parameters object.
     */
    private Camera.Parameters device() {
        return super.getParameters();
    }

    private static Bitmap sceneAt(int width, int height) {
        final Bitmap shown = scene;
        return shown != null ? Bitmap.createScaledBitmap(shown, width, height, true) : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Full-range BT.601: the Y plane, then V and U interleaved at half resolution.
     */
    private static byte[] toNv21(Bitmap frame) {
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        final int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        final byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int color = argb[y * width + x];
                final int r = (color >> 16) & 0xff;
                final int g = (color >> 8) & 0xff;
                final int b = color & 0xff;
                nv21[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    final int vu = width * height + (y / 2) * width + x;
                    nv21[vu] = (byte) ((500 * r - 419 * g - 81 * b) / 1000 + 128);
                    nv21[vu + 1] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000 + 128);
                }
            }
        }
        return nv21;
    }
}
