/*
 * Launches a DasActivity subclass through DasActivity.startActivity and adds a DasCaptureFragment
 * subclass that records events in blocking queues: permission grants, exceptions, camera starts
 * and preview frames. The show helper sets the autofocus feature, the back camera and the camera
 * permission as each test needs, then starts the activity and fragment. The tests drive the main
 * looper with idle after setup, after broadcasts and after permission answers.
 */
package com.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.talbetro.activity.DasActivity;
import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraQuery;
import com.talbetro.config.Configuration;
import com.talbetro.fragment.permission.CapturePermissionAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.stubs.device.ShadowDeviceCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The capture framework on a screen of its own: broadcasts and their callbacks, the permission
 * granted opening the camera into the preview, and a camera that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class DasCaptureFragmentTest {
    /**
     * Empty; it only gives the activity and fragment a concrete view-model type.
     */
    public static class TestViewModel extends DasViewModel<Configuration> {
    }

    /** V reaches DasActivity through a generic class, as the app's activities do. */
    public abstract static class BaseActivity<C extends Configuration, V extends DasViewModel<?>> extends DasActivity<C, V> {
    }

    /**
     * The AppCompat theme is set before super.onCreate so it is in place while the base activity
     * sets itself up.
     */
    public static class HostActivity extends BaseActivity<Configuration, TestViewModel> {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Asks for the camera permission with request code 7, requires autofocus hardware and opens
     * the back camera. Grants, exceptions and camera starts go to events as strings, and preview
     * frames go to frames.
     */
    public static class CaptureFragment extends DasCaptureFragment<Configuration, TestViewModel> {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        SurfaceView surface;

        public CaptureFragment() {
            addCapturePermissionListener(new CapturePermissionAdapter() {
                @Override
                public void onCapturePermissionsGranted(Object requestCode) {
                    events.add("granted " + requestCode);
                }
            });
            addExceptionListener((fragment, exception) -> events.add("exception " + exception.getClass().getSimpleName()));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // The surface made here is the one getPreviewSurface returns for the camera preview.
            surface = new SurfaceView(requireContext());
            return surface;
        }

        @Override
        public String[] getCapturePermissions() {
            return new String[] {Manifest.permission.CAMERA};
        }

        @Override
        public int getCapturePermissionRequestCode() {
            return 7;
        }

        @Override
        public String[] getHardwareRequirements() {
            return new String[] {PackageManager.FEATURE_CAMERA_AUTOFOCUS};
        }

        @Override
        public CapturePermissionDialogListener createCapturePermissionDialogListener() {
            return new CapturePermissionDialogAdapter() {
            };
        }

        @Override
        public AlertDialog.Builder createPermissionDialogBuilder() {
            return new AlertDialog.Builder(requireActivity());
        }

        @Override
        public String getCapturePermissionDialogNegativeButtonText() {
            return "Leave";
        }

        @Override
        public String getCapturePermissionDialogPositiveButtonText() {
            return "Allow";
        }

        @Override
        public View getPreviewSurface() {
            return surface;
        }

        @Override
        public void setCameraQueryArguments(CameraQuery cameraQuery) {
            cameraQuery.facing(Camera.Facing.BACK);
        }

        @Override
        public CameraListener getCameraListener() {
            return new CameraAdapter() {
                @Override
                public void onStarted(Camera camera) {
                    events.add("started");
                }
            };
        }

        @Override
        public void onPreviewFrame(byte[] frame) {
            frames.add(frame);
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private CaptureFragment fragment;

    /**
     * Pausing closes any open camera, as the pause step in the permission test shows; destroy then
     * ends the activity.
     */
    @After
    public void tearDown() {
        controller.pause().destroy();
    }

    @Test
    public void broadcastCallbacksRunAfterDelivery() {
        // No autofocus, no camera and no permission, so only the broadcast plumbing is exercised.
        show(false, false, false);
        final List<String> received = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // Registered again, as on each resume: delivered once, by the latest filter
        activity.registerBroadcastReceiver(receiver, new IntentFilter("first"));
        activity.registerBroadcastReceiver(receiver, new IntentFilter("sent"));
        activity.broadcastIntent(new Intent("sent"), () -> received.add("activity callback"));
        fragment.broadcastIntent(new Intent("sent"), () -> received.add("fragment callback"));
        // Neither the intents nor the callbacks run during the calls; they wait for the main
        // looper.
        assertTrue(received.isEmpty());
        idle();
        // Each intent reaches the receiver once before either callback runs, and the callbacks run
        // in the order the broadcasts were sent.
        assertEquals(Arrays.asList("sent", "sent", "activity callback", "fragment callback"), received);
    }

    @Test
    public void grantedPermissionOpensTheCameraIntoThePreview() throws Exception {
        // Autofocus and a back camera are present but no permission yet, so the fragment requests
        // it, and answer grants it.
        show(true, true, false);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        // Polled without a timeout because the grant listener has already run inside answer's
        // idle.
        assertEquals("granted 7", fragment.events.poll());
        assertEquals("started", fragment.events.poll(5, TimeUnit.SECONDS));
        // The fragment has registered a callback on its surface's holder.
        assertFalse(shadowOf(fragment.surface).getFakeSurfaceHolder().getCallbacks().isEmpty());
        assertTrue(ShadowDeviceCamera.sendPreviewFrame());
        assertEquals(640 * 480 * 3 / 2, fragment.frames.poll(5, TimeUnit.SECONDS).length);

        // The 640x480 preview stands upright and covers the 320x470 display
        assertEquals(new Point(320, 470), fragment.getDisplaySize());
        // Turned upright, the 640x480 preview is 480x640; scaled to the display's height of 470,
        // it is 480*470/640 = 352.5 wide, given as 353, which is wider than 320.
        assertEquals(new Point(353, 470), fragment.getCorrectedDisplaySize());

        final Camera first = fragment.camera;
        final BlockingQueue<Boolean> restarted = new LinkedBlockingQueue<>();
        // restartCamera puts a new camera object in place, which reports started, and passes true
        // to the callback.
        fragment.restartCamera(restarted::add);
        assertNotSame(first, fragment.camera);
        assertEquals("started", fragment.events.poll(5, TimeUnit.SECONDS));
        assertTrue(restarted.poll(5, TimeUnit.SECONDS));

        // Closed while paused, opened again on resume
        controller.pause();
        assertNull(fragment.camera);
        controller.resume();
        assertEquals("started", fragment.events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraFailureReachesTheExceptionListeners() {
        // Autofocus and permission are present but there is no camera info, so opening fails
        // during show. The CameraException reaches the exception listener and no camera is kept.
        show(true, false, true);
        assertEquals("exception CameraException", fragment.events.poll());
        assertNull(fragment.camera);
    }

    /**
     * Sets the autofocus feature, camera 0 facing back at 90 degrees and the camera permission as
     * asked, then starts the host activity and attaches a new CaptureFragment.
     */
    private void show(boolean autofocus, boolean camera, boolean granted) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, autofocus);
        if (camera) {
            final CameraInfo info = new CameraInfo();
            info.facing = CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
        if (granted) {
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        }
        DasActivity.startActivity(application, new Intent(application, HostActivity.class), new Configuration());
        // Robolectric only records the started intent. The test takes it back and builds the
        // activity from it, so whatever startActivity put into the intent reaches the activity.
        final Intent intent = shadowOf(application).getNextStartedActivity();
        // The activity is started from the application context, which is not an activity, so the
        // intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        activity = controller.get();
        fragment = new CaptureFragment();
        activity.startFragment(android.R.id.content, fragment);
        // Runs the fragment transaction and any other pending main-looper work.
        idle();
    }

    /** Answers the permission request as the system would. */
    private void answer(int result) {
        // Replays the request the shadow recorded, with its own code and permissions and the given
        // result, then idles so the follow-up work runs.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
