package com.talbetro.camera;

import android.content.Context;
import android.view.View;

import com.talbetro.camera.one.CameraOneCamera;

/**
 * Says which camera to open and opens it: the back one unless {@link #facing} says otherwise.
 */
public class CameraQuery {
    private final Context context;
    private Camera.Facing facing = Camera.Facing.BACK;
    private boolean preferAutoFocus;

    public CameraQuery(Context context) {
        this.context = context;
    }

    /**
     * Among several cameras facing the asked way, the first with autofocus is taken, else the
     * last.
     */
    public CameraQuery preferAutoFocus(boolean preferAutoFocus) {
        this.preferAutoFocus = preferAutoFocus;
        return this;
    }

    public CameraQuery facing(Camera.Facing facing) {
        this.facing = facing;
        return this;
    }

    /**
     * Opens the camera and starts its preview into the surface (a SurfaceView, once its surface
     * exists; another view gets no display). The listener hears {@link CameraListener#onStarted}
     * and everything after it.
     *
     * @throws CameraException when no camera faces the asked way or the device cannot be opened
     */
    public Camera open(View previewSurface, CameraListener listener) throws CameraException {
        final CameraOneCamera camera = new CameraOneCamera(context);
        camera.addCameraListener(listener);
        camera.open(facing, preferAutoFocus, previewSurface);
        return camera;
    }
}
