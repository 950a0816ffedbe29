/*
 * Opens cameras through CameraQuery against Robolectric's ShadowCamera and the ShadowDeviceCamera
 * stub, with camera info and parameter strings set per camera id before each open. Listener
 * callbacks feed blocking queues, which the tests poll with a five-second timeout so each step
 * waits for the event it depends on. The open helper returns only after the started event arrives.
 * The tests cover frames, pictures and autofocus reaching the listener, the choice of camera by
 * facing and autofocus, the builder's handling of unsupported or out-of-range values, and the
 * resolution strategies.
 */
package com.talbetro.camera.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceView;

import app.capture.resolution.MegapixelCaptureSelector;
import app.capture.resolution.PreferredPreviewSelector;
import app.capture.resolution.PreviewAspectSelector;
import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.stubs.device.ShadowDeviceCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraOneCameraTest {
    /**
     * Holds the names of the started and parameters-changed callbacks in arrival order, so each
     * poll takes the next event.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Picture> previews = new LinkedBlockingQueue<>();
    private final BlockingQueue<Picture> pictures = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> actions = new LinkedBlockingQueue<>();
    /**
     * The camera opened last; tearDown closes it unless a test has cleared the field.
     */
    private Camera camera;

    @Before
    public void setUp() {
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270. Tests that need
        // particular parameter strings set them after this.
        ShadowCamera.addCameraInfo(0, info(CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowDeviceCamera.setDeviceParameters(0, null);
        ShadowDeviceCamera.setDeviceParameters(1, null);
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.close();
        }
    }

    @Test
    public void previewFramesPicturesAndFocusReachTheListener() throws Exception {
        open(Camera.Facing.BACK, true);

        // A frame of the preview size, turned a quarter to stand upright on the portrait screen
        assertTrue(ShadowDeviceCamera.sendPreviewFrame());
        final Picture frame = previews.poll(5, TimeUnit.SECONDS);
        assertSize(640, 480, frame.getResolution());
        assertEquals(90, frame.getRotation());
        // NV21 holds 640*480 luminance bytes plus half as many chroma bytes, 460,800 in all.
        assertEquals(640 * 480 * 3 / 2, frame.getRawDataAsBytes().length);

        // apply reports onParametersChanged to the listener and true to the callback passed in.
        camera.createParametersBuilder()
                .setCaptureResolutionSelectionStrategy(new MegapixelCaptureSelector(1.0f))
                .setPreferredPictureResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                .build()
                .apply(actions::add);
        assertEquals("parameters", events.poll(5, TimeUnit.SECONDS));
        assertTrue(actions.poll(5, TimeUnit.SECONDS));

        // The picture at the 1 MP size chosen, with the same rotation
        camera.takePicture();
        final Picture picture = pictures.poll(5, TimeUnit.SECONDS);
        assertSize(800, 600, picture.getResolution());
        assertEquals(90, picture.getRotation());
        // The preview goes on after a picture
        assertTrue(ShadowDeviceCamera.sendPreviewFrame());

        // Autofocus reports true to its callback and leaves the focus mode at AUTO.
        camera.startAutoFocus(actions::add);
        assertTrue(actions.poll(5, TimeUnit.SECONDS));
        assertEquals(Parameter.FocusMode.AUTO, camera.getProperties().getFocusMode());
    }

    @Test
    public void queryOpensTheFacingCameraPreferringAutoFocus() throws Exception {
        // Camera 2 is a second back camera, and camera 0 is given only a fixed focus mode.
        ShadowCamera.addCameraInfo(2, info(CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowDeviceCamera.setDeviceParameters(0, "focus-mode-values=fixed;focus-mode=fixed");
        // With autofocus preferred, camera 0 is passed over for camera 2; without the preference,
        // the first back camera, 0, opens. Each camera is closed before the next open.
        open(Camera.Facing.BACK, true).close();
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        open(Camera.Facing.BACK, false).close();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        open(Camera.Facing.FRONT, true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The picture rotation comes from camera 1's 270 degree orientation.
        assertEquals(270, camera.getPictureRotation());

        // Only a back camera is left, so asking for the front one throws CameraException.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(CameraInfo.CAMERA_FACING_BACK, 90));
        try {
            open(Camera.Facing.FRONT, true);
            fail();
        } catch (CameraException expected) {
            // Clears the field so tearDown calls no close.
            camera = null;
        }
    }

    @Test
    public void builderSetsSupportedValuesAndLogsAndLeavesTheOthers() throws Exception {
        // The device offers the focus modes auto, infinity and fixed, with fixed current, and zoom
        // levels from 0 to 30.
        ShadowDeviceCamera.setDeviceParameters(0, "focus-mode-values=auto,infinity,fixed;focus-mode=fixed;max-zoom=30;zoom=0");
        final CameraOneCamera one = (CameraOneCamera) open(Camera.Facing.BACK, false);

        // Exposure compensation is set as a field in the anonymous subclass's initializer block,
        // ahead of the chained setters.
        new CameraOneParametersBuilder(one) {{
            exposureCompensation = 7;
        }}.setFlashMode(Parameter.FlashMode.TORCH)
                .setFocusMode(Arrays.asList(Parameter.FocusMode.CONTINUOUS_PICTURE, Parameter.FocusMode.INFINITY, Parameter.FocusMode.AUTO))
                .setZoomLevel(31)
                .build()
                .apply();
        android.hardware.Camera.Parameters parameters = one.getParameters();
        // Each rejected value is logged and the device's current value is kept. Torch is
        // unsupported, so flash stays auto. Continuous-picture is not offered, so infinity, the
        // first supported mode in the list, is taken. Zoom 31 and exposure 7 both stay at 0.
        assertEquals("auto", parameters.getFlashMode());
        assertEquals("infinity", parameters.getFocusMode());
        assertEquals(0, parameters.getZoom());
        assertEquals(0, parameters.getExposureCompensation());
        assertLogged("Parameter \"torch\" is not a supported value.");
        assertLogged("Zoom level is out of range (31), it must be between 0 and 30.");
        assertLogged("Exposure compensation level (7) is larger than the maximum level (6)");

        new CameraOneParametersBuilder(one) {{
            exposureCompensation = -2;
        }}.setFlashMode(Parameter.FlashMode.OFF)
                .setFocusMode(Parameter.FocusMode.FIXED)
                .setZoomLevel(24)
                .build()
                .apply();
        parameters = one.getParameters();
        assertEquals("off", parameters.getFlashMode());
        assertEquals("fixed", parameters.getFocusMode());
        assertEquals(24, parameters.getZoom());
        assertEquals(-2, parameters.getExposureCompensation());
    }

    @Test
    public void strategiesChooseTheResolutions() throws Exception {
        ShadowDeviceCamera.setDeviceParameters(0, "picture-size-values=4000x3000,3264x2448,1920x1080,1280x960;"
                + "preview-size-values=640x480,1280x960,3264x2448,1280x720");
        open(Camera.Facing.BACK, false);

        // The largest 4:3 under 8 MP; the preview whose size is 2.4 to 2.8 times 3 MP
        ParametersBuilder builder = camera.createParametersBuilder()
                .setCaptureResolutionSelectionStrategy(new MegapixelCaptureSelector(8.0f))
                .setPreferredPictureResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                .setPreviewResolutionSelectionStrategy(new PreferredPreviewSelector())
                .setPreferredPreviewResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                .build();
        // 4000x3000 has 12,000,000 pixels, above 8 MP, so the 4:3 size 3264x2448 (7,990,272
        // pixels) is the largest picture that fits. It is also the only preview size within 7.2 to
        // 8.4 million pixels.
        assertSize(3264, 2448, builder.getSelectedPictureResolution());
        assertSize(3264, 2448, builder.getSelectedPreviewResolution());

        // The largest within 0.2 of the container's aspect ratio, else the largest
        assertSize(1280, 720, aspectPreview(1920, 1080));
        // A 500x1000 container has a ratio of 0.5, or 2.0 taken the other way round. Neither 1.33
        // nor 1.78 lies within 0.2 of either, so the largest size, 3264x2448, is taken.
        assertSize(3264, 2448, aspectPreview(500, 1000));

        // Without picture sizes the preview sizes are chosen from; a video size leaves the picture
        // size as chosen. With none 2.4 to 2.8 times 3 MP, the preview nearest 3 MP
        camera.close();
        ShadowDeviceCamera.setDeviceParameters(1, "picture-size-values=;picture-size=320x240;"
                + "preview-size-values=640x480,1280x960,2048x1536;video-size-values=640x480");
        open(Camera.Facing.FRONT, false);
        // preferredVideoResolution is set as a field in the initializer block, in the same way as
        // exposureCompensation above.
        builder = new CameraOneParametersBuilder((CameraOneCamera) camera) {{
            preferredVideoResolution = Resolution.OPTIMAL_ASPECT_RATIO;
        }}.setCaptureResolutionSelectionStrategy(new MegapixelCaptureSelector(2.0f))
                .setPreferredPictureResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                .setPreviewResolutionSelectionStrategy(new PreferredPreviewSelector())
                .setPreferredPreviewResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                .build();
        // From the preview list, 2048x1536 (3,145,728 px) is over 2 MP, so 1280x960 (1,228,800 px)
        // is the largest below it.
        assertSize(1280, 960, builder.getSelectedPictureResolution());
        assertLogged("Picture resolution list empty, fallback to preview resolution list.");
        assertSize(640, 480, builder.getSelectedVideoResolution());
        assertSize(2048, 1536, builder.getSelectedPreviewResolution());
    }

    /**
     * Builds a fresh builder with the aspect strategy and a preferred preview of the container's
     * size. It returns what build selected without applying anything to the camera.
     */
    private Resolution aspectPreview(int width, int height) {
        return camera.createParametersBuilder()
                .setPreviewResolutionSelectionStrategy(new PreviewAspectSelector())
                .setPreferredPreviewResolution(Resolution.from(new Point(width, height)))
                .build()
                .getSelectedPreviewResolution();
    }

    /**
     * The field is assigned before waiting, so tearDown closes the camera even if no started event
     * comes. A failing open throws before the assignment.
     */
    private Camera open(Camera.Facing facing, boolean preferAutoFocus) throws Exception {
        camera = new CameraQuery(RuntimeEnvironment.getApplication())
                .preferAutoFocus(preferAutoFocus)
                .facing(facing)
                .open(new SurfaceView(RuntimeEnvironment.getApplication()), new CameraAdapter() {
                    @Override
                    public void onStarted(Camera camera) {
                        events.add("started");
                    }

                    @Override
                    public void onParametersChanged(Camera camera) {
                        events.add("parameters");
                    }

                    @Override
                    public void onPreviewReady(Camera camera, Picture picture) {
                        previews.add(picture);
                    }

                    @Override
                    public void onPictureReady(Camera camera, Picture picture) {
                        pictures.add(picture);
                    }
                });
        assertEquals("started", events.poll(5, TimeUnit.SECONDS));
        return camera;
    }

    private static CameraInfo info(int facing, int orientation) {
        final CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * Compares "WxH" strings so a failure shows both sizes.
     */
    private static void assertSize(int width, int height, Resolution resolution) {
        assertEquals(width + "x" + height, resolution.width + "x" + resolution.height);
    }

    /**
     * Passes if any entry logged under Camera.LOG_TAG has exactly this message; the message also
     * labels the assertion when it fails.
     */
    private static void assertLogged(String message) {
        assertTrue(message, ShadowLog.getLogsForTag(Camera.LOG_TAG).stream().anyMatch(item -> item.msg.equals(message)));
    }
}
