package app.camera.capture;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The capture screen's two worker threads and their handlers: the help thread runs the
 * time-without-picture timer, the save thread saves the pictures. The fragment starts them when it
 * loads its configuration and ends them when it is destroyed.
 */
public class CaptureViewHost {
    public static final String TAG = "CaptureViewHost";

    public HandlerThread helpThread;
    public Handler helpHandler;
    public HandlerThread saveThread;
    public Handler saveHandler;
}
