/*
 * Translates broadcasts aimed at the capture activity into calls on that activity, which it holds
 * from construction. Stop and camera-failure actions end the flow, timeout notices are
 * re-broadcast under the activity's own action, and capture and validation results go to the
 * companion handlers in DocumentClassificationActivity. Actions not listed here are ignored.
 */
package app.capture.classification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talbetro.vddocumentcapture.other.VDEnums

class DocumentClassificationReceiver(val activity: DocumentClassificationActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {

            "com.veridas.documentCapture.stopSdk" -> activity.finish()

            "com.veridas.documentCapture.dialogFragment.cameraFailure" -> activity.broadcastFinish(false)

            "com.veridas.documentCapture.documentFragment.timeWithoutCapture" -> {
                // Falls back to the activity's configured timeout when the fragment sends no
                // seconds. The type extra is required, because the cast to a non-null type fails
                // when it is absent.
                val seconds = intent.getIntExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.seconds", activity.timeoutSeconds)
                var captureType = intent.getSerializableExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.type") as VDEnums.VDCaptureType
                // A passport obverse is reported as a plain obverse without flash, matching the
                // normalization done in handleImageCaptured.
                if (captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH) captureType = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH
                val timeIntent = Intent("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture").apply {
                    putExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.seconds", seconds)
                    putExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.type", captureType)
                }
                activity.broadcastIntent(timeIntent)
            }

            "com.veridas.documentCapture.documentFragment.imageCaptured" -> {
                // A missing path becomes an empty string and missing documents become an empty
                // list, while the type extra must be present for the cast to succeed.
                val path = intent.getStringExtra("com.veridas.documentCapture.documentFragment.imageCaptured.path") ?: ""
                val captureType = intent.getSerializableExtra("com.veridas.documentCapture.documentFragment.imageCaptured.type") as VDEnums.VDCaptureType
                val documents = intent.getStringArrayListExtra("com.veridas.documentCapture.documentFragment.imageCaptured.documents") ?: ArrayList()
                val blurry = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.blurry", false)
                val hasBright = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.hasBrights", false)
                val cut = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.cut", false)
                DocumentClassificationActivity.handleImageCaptured(activity, path, captureType, documents, blurry, hasBright, cut)
            }

            "com.veridas.documentCapture.checkDocument.documentValidated" -> {
                // A validation broadcast without the extra counts as accepted, because the default
                // is true.
                val validated = intent.getBooleanExtra("com.veridas.documentCapture.checkDocument.documentValidated", true)
                DocumentClassificationActivity.handleDocumentValidated(activity, validated)
            }


            "com.veridas.documentCapture.documentFragment.finishFragment" -> {
                // Without the extra the flow is finished with false.
                val finish = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.finishFragment", false)
                activity.broadcastFinish(finish)
            }

            else -> {
            }
        }
    }
}
