/*
 * Runs the capture in a single test thread that alternates between the loop in run and the
 * broadcast receiver. The loop pushes a preview frame and advances the main looper.
 * LocalBroadcastManager delivers broadcasts on that looper, so the receiver runs during those
 * idles and writes the fields finished and side, which the loop reads. When finished is set or the
 * deadline passes, the loop lists the saved files, tears down the activity and asserts.
 */
package com.talbetro.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.capture.classification.DocumentClassificationActivity;
import app.document.capture.DocumentPreviewFragment;

import com.talbetro.stubs.device.ShadowDeviceCamera;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A host app of the document capture, on a phone played by Robolectric and the stand-in camera:
 * camera permission and autofocus granted, a back camera mounted a quarter turn. It launches the
 * capture with the settings of -Dsettings (key=value,...) for the documents of -Ddocuments, shows
 * the camera the scenes of -Dscene (one image per side, upright as the portrait screen shows
 * them; the next one once the obverse reaches the host), feeds frames until finishSdk (at most
 * 120 s), answers each preview with -Dvalidate, and prints what it receives and the files saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class ExampleHost {
    /**
     * Actions and extra keys both carry this prefix, and the receiver removes exactly its length
     * from each of them.
     */
    static final String PREFIX = "com.veridas.documentCapture.";
    /**
     * All four actions are registered and printed. Only finishSdk and imageCapture change state.
     */
    static final String[] ACTIONS = {"documentClassificationActivity.imageCapture", "documentClassificationActivity.finishSdk",
            "documentClassificationActivity.timeWithoutCapture", "documentTutorialFragment.tutorialFinished"};

    /**
     * Null means no finishSdk yet, and the loop keeps running only while it is null. Any finishSdk
     * sets it to a non-null value, even false.
     */
    Boolean finished;
    /**
     * Becomes 1 the first time an obverse capture arrives, so the camera switches scenes only
     * once.
     */
    int side;

    @Test
    public void run() throws Exception {
        // The first path is shown from the start. The second, if given, is used for the reverse.
        final String[] scenes = System.getProperty("scene", "example/scene-obverse.png,example/scene-reverse.png").split(",");
        String documents = System.getProperty("documents", "AT_IDCard_2002");
        boolean validate = Boolean.parseBoolean(System.getProperty("validate", "true"));
        Map<String, String> settings = new HashMap<>();
        // Splitting an empty property gives one empty string, which is skipped. The default
        // therefore gives an empty map.
        for (String setting : System.getProperty("settings", "").split(",")) {
            if (!setting.isEmpty()) {
                // With limit 2, only the first "=" separates key from value. For example, "a=b=c"
                // gives key "a" and value "b=c".
                settings.put(setting.split("=", 2)[0], setting.split("=", 2)[1]);
            }
        }

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        // A sensor turned 90 degrees, which is matched by the -90 rotation in scene.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowDeviceCamera.setScene(scene(scenes[0]));

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example,
                // "com.veridas.documentCapture.documentClassificationActivity.finishSdk" prints as
                // "documentClassificationActivity.finishSdk".
                StringBuilder line = new StringBuilder("host received ").append(intent.getAction().substring(PREFIX.length()));
                for (String key : intent.getExtras().keySet()) {
                    line.append("\n    ").append(key.substring(PREFIX.length())).append(" = ").append(intent.getExtras().get(key));
                }
                System.out.println(line);
                if (intent.getAction().endsWith("finishSdk")) {
                    // The result flag is keyed by the action name itself. If it is absent, this
                    // gives false, which still ends the loop.
                    finished = intent.getBooleanExtra(intent.getAction(), false);
                } else if (intent.getAction().endsWith("imageCapture") && side == 0 && scenes.length > 1
                        && String.valueOf(intent.getSerializableExtra(intent.getAction() + ".type")).startsWith("VD_OBVERSE")) {
                    // Any type starting with VD_OBVERSE counts, and String.valueOf turns a missing
                    // type into "null", which does not match.
                    side = 1;
                    ShadowDeviceCamera.setScene(scene(scenes[1]));
                }
            }
        }, filter);

        System.out.println("launch " + documents + " with " + settings);
        DocumentClassificationActivity.launch(app, new VDDocumentConfiguration(settings), Arrays.asList(documents.split(",")));
        // Robolectric records the launch intent instead of starting the activity. The activity is
        // then built from the class named in that intent, and setup drives it to the resumed
        // state.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class), intent).setup();

        // Holds the last preview fragment that was answered. Each new instance is answered once,
        // even if it is shown again and again.
        Object answered = null;
        long end = System.currentTimeMillis() + 120000;
        while (finished == null && System.currentTimeMillis() < end) {
            ShadowDeviceCamera.sendPreviewFrame();
            // The phone's clock runs with the frames
            Thread.sleep(30);
            // Runs everything due on the main looper within the next 30 ms, including delayed
            // handler posts and pending local broadcasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Object shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.vd_document_document_fragment);
            if (shown instanceof DocumentPreviewFragment && shown != answered) {
                answered = shown;
                System.out.println("preview shown, host answers documentValidated " + validate);
                Intent answer = new Intent(PREFIX + "checkDocument.documentValidated");
                // The answer is keyed by its own action name, as finishSdk is.
                answer.putExtra(answer.getAction(), validate);
                LocalBroadcastManager.getInstance(app).sendBroadcast(answer);
            }
        }
        File[] files = app.getFilesDir().listFiles();
        // Sorting by path gives a stable order for the printed list.
        Arrays.sort(files);
        for (File file : files) {
            System.out.println("saved " + file.getName() + " " + file.length() + " bytes");
        }
        controller.pause().stop().destroy();
        // Runs the work that teardown posted, before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // A host refusing every preview is never finished
        assertTrue("no finishSdk within 120 s", finished != null || !validate);
    }

    /** The image as the camera, mounted a quarter turn, sees it. */
    static Bitmap scene(String path) {
        // Returns the upright image turned a quarter turn counterclockwise. A 1000x600 image
        // becomes 600x1000.
        Bitmap upright = BitmapFactory.decodeFile(path);
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
    }
}
