/*
 * Runs a document capture flow in one activity. It launches a portrait or landscape subclass,
 * shows either a capture fragment or a preview fragment in a single container, and trades
 * broadcasts with those fragments and with listeners outside the activity. Lifecycle callbacks
 * registered in init build the layout and receiver on create, then register the receiver and show
 * the capture fragment on resume. DocumentClassificationReceiver turns incoming broadcasts into
 * calls to handleImageCaptured and handleDocumentValidated. These store capture paths in the view
 * model and decide whether to preview, broadcast captures, switch to the reverse face or finish.
 * The view model's currentFragmentClass and documentFace are the shared state that decide what is
 * shown next.
 */
package app.capture.classification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.document.capture.DocumentCaptureFragment
import app.document.capture.BaseDocumentCaptureFragment
import app.document.capture.DocumentPreviewFragment
import com.talbetro.activity.ActivityLifecycleAdapter
import com.talbetro.activity.DasActivity
import com.talbetro.config.Configuration
import com.talbetro.config.InvalidDisplayOrientationException
import com.talbetro.config.PropertyNameNotFoundException
import com.talbetro.display.DisplayOrientation
import com.talbetro.lifecycle.DasViewModel
import com.talbetro.log.Log
import com.talbetro.logger.VDLogger
import com.talbetro.vddocumentcapture.R
import com.talbetro.vddocumentcapture.activities.LandscapeDocumentClassificationActivity
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration
import com.talbetro.vddocumentcapture.document.DocumentFace.OBVERSE
import com.talbetro.vddocumentcapture.document.DocumentFace.REVERSE
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel
import com.talbetro.vddocumentcapture.other.VDEnums
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument

abstract class DocumentClassificationActivity : BaseDocumentActivity<VDDocumentConfiguration, DocumentClassificationViewModel>() {

    /**
     * Set in initialize during onCreated and registered in handleResume, so it is only usable once
     * creation has run; being lateinit, reading it earlier throws.
     */
    lateinit var receiver: BroadcastReceiver

    /**
     * Read from "secondsWithoutPicture" on create, and used by the receiver as the fallback when a
     * timeout broadcast carries no seconds extra.
     */
    var timeoutSeconds: Int = 0

    init {
        // Registered in init so the listener is in place before the first lifecycle callback; each
        // callback hands this activity to a companion helper.
        addActivityLifecycleListener(object : ActivityLifecycleAdapter() {
            override fun onCreated(activity: DasActivity<*, out DasViewModel<*>>, bundle: Bundle?) {
                initialize(this@DocumentClassificationActivity)
            }

            override fun onResumed(activity: DasActivity<*, out DasViewModel<*>>) {
                handleResume(this@DocumentClassificationActivity)
            }

            override fun onPaused(activity: DasActivity<*, out DasViewModel<*>>) {
                // Undoes the keepScreenAutoOn call made in handleResume, so the screen can turn
                // off while the activity is paused.
                this@DocumentClassificationActivity.keepScreenAutoOff()
                VDLogger.logTag("ON_PAUSE", "capture onPause")
            }
        })
    }

    override fun onBackPressed() {
        // The capture fragment is looked up only when it is the current one; the safe casts turn
        // any other case into null, and the capture flag is then left alone.
        val fragment = if (viewModel.currentFragmentClass == DocumentCaptureFragment::class.java) {
            supportFragmentManager.findFragmentById(R.id.vd_document_document_fragment) as? DocumentCaptureFragment
        } else null
        (fragment as BaseDocumentCaptureFragment<*, *>?)?.captureEnabled?.set(false)
        // Capture is disabled before the finish broadcast so no new image is taken while closing;
        // super.onBackPressed is not called, and the callback passed by broadcastFinish ends the
        // activity.
        VDLogger.logTag("CLOSE", "ON_BACK_PRESSED")
        broadcastFinish(false)
    }

    fun showImageCaptureFragment() {
        // When the preview is the current fragment, for example on a resume after a capture, the
        // preview is shown again instead of returning to the camera.
        if (viewModel.currentFragmentClass == DocumentPreviewFragment::class.java) {
            showDocumentPreview()
            return
        }

        viewModel.currentFragmentClass = DocumentCaptureFragment::class.java
        val documentCaptureFragment = supportFragmentManager.findFragmentById(R.id.vd_document_document_fragment)

        // A new capture fragment is made only when the container does not already hold one, so
        // repeated resumes do not stack fragments; the document ids are reloaded from the launch
        // intent each time.
        if (documentCaptureFragment !is DocumentCaptureFragment) {
            val documents = intent.getStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents")
            viewModel.documents = documents
            val fragment = DocumentCaptureFragment()
            startFragment(R.id.vd_document_document_fragment, fragment)
        }
    }

    /**
     * Sends one image as a broadcast: its path, capture type, document ids and whether it is the
     * cut version. The list is copied because putStringArrayListExtra takes an ArrayList.
     */
    fun broadcastCapture(path: String, vdCaptureType: VDEnums.VDCaptureType, documents: List<String>, cut: Boolean) {

        val intent = Intent("com.veridas.documentCapture.documentClassificationActivity.imageCapture").apply {
            putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture", path)
            putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.type", vdCaptureType)
            putStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents", ArrayList(documents))
            putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.cut", cut)
        }

        broadcastIntent(intent)
    }

    /**
     * Callers pass true after the last needed face is validated, and false on back press or camera
     * failure; the callback handed to broadcastIntent finishes this activity.
     */
    fun broadcastFinish(finish: Boolean) {

        val intent = Intent("com.veridas.documentCapture.documentClassificationActivity.finishSdk").apply {
            putExtra("com.veridas.documentCapture.documentClassificationActivity.finishSdk", finish)
        }

        broadcastIntent(intent) { DocumentClassificationActivity.finishActivity(this) }
    }

    /**
     * When true, an obverse without flash is followed by a flash obverse before the obverse is
     * previewed or broadcast.
     */
    fun hasObverseFlash(): Boolean {
        return configuration.getBoolean("obverseflash")
    }

    fun showDocumentPreview() {

        // When showdocument is off, this does nothing and leaves currentFragmentClass unchanged.
        if (configuration.getBoolean("showdocument")) {
            viewModel.currentFragmentClass = DocumentPreviewFragment::class.java
            var fragment = supportFragmentManager.findFragmentById(R.id.vd_document_document_fragment) as? DocumentPreviewFragment
            if (fragment == null) {
                fragment = DocumentPreviewFragment()
                startFragment(R.id.vd_document_document_fragment, fragment)
            }
        }
    }

    /**
     * The cut image is sent before the full one, and a null or empty path skips that image.
     * documents must already be set, because it is dereferenced with !!.
     */
    fun broadcastObverseCaptures() {

        if (viewModel.cutObversePath?.isNotEmpty() == true) {
            broadcastCapture(viewModel.cutObversePath!!, VD_OBVERSE_WITHOUT_FLASH, viewModel.documents!!, true)
        }

        if (viewModel.obversePath?.isNotEmpty() == true) {
            broadcastCapture(viewModel.obversePath!!, VD_OBVERSE_WITHOUT_FLASH, viewModel.documents!!, false)
        }
    }

    /**
     * Same order and skipping rules as broadcastObverseCaptures, for the flash obverse paths.
     */
    fun broadcastObverseFlashCaptures() {
        if (viewModel.cutObverseFlashPath?.isNotEmpty() == true) {
            broadcastCapture(viewModel.cutObverseFlashPath!!, VD_OBVERSE_WITH_FLASH, viewModel.documents!!, true)
        }

        if (viewModel.obverseFlashPath?.isNotEmpty() == true) {
            broadcastCapture(viewModel.obverseFlashPath!!, VD_OBVERSE_WITH_FLASH, viewModel.documents!!, false)
        }
    }

    /**
     * Sends only the reverse images taken without flash; the reverse flash paths stored in
     * handleImageCaptured are not broadcast here.
     */
    fun broadcastReverseCaptures() {
        if (viewModel.cutReversePath?.isNotEmpty() == true) {
            broadcastCapture(viewModel.cutReversePath!!, VD_REVERSE_WITHOUT_FLASH, viewModel.documents!!, true)
        }

        if (viewModel.reversePath?.isNotEmpty() == true) {
            broadcastCapture(viewModel.reversePath!!, VD_REVERSE_WITHOUT_FLASH, viewModel.documents!!, false)
        }
    }

    /**
     * Example: a single document id whose database entry has no reverse gives false whatever the
     * configuration says. With two or more ids, with null documents (null size is not 1), or with
     * a reverse, the answer is the negation of "onlyobverse".
     */
    fun needsReverseCapture(): Boolean {
        val documents = viewModel.documents
        if (documents?.size == 1) {
            val document = VDDocumentsDB.getDocumentWithId(applicationContext, documents[0])
            if (!document.hasReverse()) return false
        }
        return !configuration.getBoolean("onlyobverse")
    }

    companion object {

        private val TAG = DocumentClassificationActivity::class.simpleName

        @JvmStatic
        fun launch(context: Context, configuration: Configuration, documents: List<String>) {
            try {

                val screenOrientation = configuration.getDisplayOrientation("screenorientation")
                val activityClass =
                        if (screenOrientation == DisplayOrientation.PORTRAIT) PortraitDocumentClassificationActivity::class.java
                        else LandscapeDocumentClassificationActivity::class.java

                val intent = Intent(context, activityClass).apply {
                    putStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents", ArrayList(documents))
                }

                DasActivity.startActivity(context, intent, configuration)

            } catch (exception: InvalidDisplayOrientationException) {
                Log.e(TAG, exception.message, exception)
            } catch (exception: PropertyNameNotFoundException) {
                Log.e(TAG, exception.message, exception)
            }

        }

        /**
         * Records the requested orientation in the view model and sets the layout before any
         * fragment is looked up by container id. The receiver is created here but registered only
         * on resume.
         */
        internal fun initialize(instance: DocumentClassificationActivity) {
            instance.viewModel.screenOrientation = instance.requestedOrientation
            instance.timeoutSeconds = instance.configuration.getInteger("secondsWithoutPicture")
            instance.setContentView(R.layout.activity_document)
            instance.receiver = DocumentClassificationReceiver(instance)
        }

        /**
         * The receiver is registered before the capture fragment is shown, so it is already
         * listening when the fragment starts sending broadcasts.
         */
        private fun handleResume(instance: DocumentClassificationActivity) {
            VDLogger.logTag("ON_RESUME", "capture onResume")
            instance.keepScreenAutoOn()
            instance.inhibitNfcPopup()
            instance.registerBroadcastReceiver(instance.receiver, ClassificationIntentFilter.FILTER)
            instance.showImageCaptureFragment()
        }

        internal fun finishActivity(instance: DocumentClassificationActivity) = instance.finish()

        /**
         * Stores the quality flags, documents and type, then puts the path in a slot chosen by
         * face, flash and cut. Only the full (non-cut) obverse and reverse images taken without
         * flash become checkImagePath. The stored captureType is normalized, so passport becomes
         * obverse without flash and reverse with flash becomes reverse without flash, which is
         * what handleDocumentValidated later reads.
         */
        internal fun handleImageCaptured(instance: DocumentClassificationActivity, path: String, vdCaptureType: VDEnums.VDCaptureType, documents: ArrayList<String>, blurry: Boolean, hasBrights: Boolean, cut: Boolean) {

            instance.viewModel.blurry = blurry
            instance.viewModel.hasBrights = hasBrights
            instance.viewModel.documents = documents
            instance.viewModel.captureType = vdCaptureType

            when (vdCaptureType) {
                VD_OBVERSE_WITHOUT_FLASH, VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> {
                    // Passport captures are stored as regular obverse captures
                    instance.viewModel.captureType = VD_OBVERSE_WITHOUT_FLASH
                    if (cut) instance.viewModel.cutObversePath = path
                    else {
                        instance.viewModel.obversePath = path
                        instance.viewModel.checkImagePath = path
                    }
                }

                VD_OBVERSE_WITH_FLASH -> if (cut) instance.viewModel.cutObverseFlashPath = path
                else instance.viewModel.obverseFlashPath = path

                VD_REVERSE_WITHOUT_FLASH -> if (cut) instance.viewModel.cutReversePath = path
                else {
                    instance.viewModel.reversePath = path
                    instance.viewModel.checkImagePath = path
                }

                VD_REVERSE_WITH_FLASH -> {
                    // Kept as the reverse it follows, whose preview the host answers
                    instance.viewModel.captureType = VD_REVERSE_WITHOUT_FLASH
                    if (cut) instance.viewModel.cutReverseFlashPath = path
                    else instance.viewModel.reverseFlashPath = path
                }

                else -> {
                }
            }

            // With previews on, every capture except an obverse without flash that still needs its
            // flash shot opens the preview, and the preview's verdict later arrives through
            // handleDocumentValidated. With previews off, captures are broadcast at once. A
            // reverse with flash triggers nothing in either branch.
            if (instance.configuration.getBoolean("showdocument")) {
                when (vdCaptureType) {
                    // This branch tests the raw vdCaptureType, not the normalized one, so a
                    // passport obverse always previews even when obverse flash is on.
                    VD_OBVERSE_WITHOUT_FLASH -> if (!instance.hasObverseFlash()) instance.showDocumentPreview()
                    VD_OBVERSE_PASSPORT_WITHOUT_FLASH,
                    VD_OBVERSE_WITH_FLASH, VD_REVERSE_WITHOUT_FLASH -> instance.showDocumentPreview()
                    else -> {
                    }
                }
            } else {
                when (vdCaptureType) {
                    VD_OBVERSE_WITHOUT_FLASH -> {
                        if (!instance.hasObverseFlash()) {
                            instance.broadcastObverseCaptures()
                        } else {
                            instance.viewModel.documentFace = REVERSE
                        }
                    }
                    VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> instance.broadcastObverseCaptures()
                    // A flash obverse completes the obverse face: both the plain and the flash
                    // sets are broadcast, and the face moves to reverse.
                    VD_OBVERSE_WITH_FLASH -> {
                        instance.broadcastObverseCaptures()
                        instance.broadcastObverseFlashCaptures()
                        instance.viewModel.documentFace = REVERSE
                    }
                    VD_REVERSE_WITHOUT_FLASH -> instance.broadcastReverseCaptures()
                    else -> {
                    }
                }
            }
        }

        /**
         * Works from the normalized captureType stored by handleImageCaptured. The passport check
         * reads the first document id, so documents must be non-null and non-empty.
         */
        internal fun handleDocumentValidated(instance: DocumentClassificationActivity, validated: Boolean) {

            val captureType = instance.viewModel.captureType
            val isObverse = captureType == VD_OBVERSE_WITH_FLASH ||
                    captureType == VD_OBVERSE_WITHOUT_FLASH ||
                    captureType == VD_OBVERSE_PASSPORT_WITHOUT_FLASH

            if (validated) {
                VDLogger.logTag("CONTINUE", "continue with type: $captureType")
                val passport = ValiDasDocument.isOfPassportType(instance.viewModel.documents!![0])

                // Example: a validated obverse without flash for a two-sided card with onlyobverse
                // off. With flash off, this broadcasts the obverse, sets the face to REVERSE and
                // shows the capture fragment. With flash on, it returns after the broadcast and
                // leaves the face and fragment unchanged.
                when (captureType) {
                    VD_OBVERSE_WITHOUT_FLASH -> {
                        instance.broadcastObverseCaptures()
                        if (passport || !instance.needsReverseCapture()) {
                            instance.broadcastFinish(true)
                            return
                        }
                        if (instance.hasObverseFlash()) return
                        instance.viewModel.documentFace = REVERSE
                    }
                    VD_OBVERSE_WITH_FLASH -> {
                        instance.broadcastObverseCaptures()
                        instance.broadcastObverseFlashCaptures()
                        if (passport || !instance.needsReverseCapture()) {
                            instance.broadcastFinish(true)
                            return
                        }
                        instance.viewModel.documentFace = REVERSE
                    }
                    // The reverse is the last face, so validating it always broadcasts the reverse
                    // images and finishes with true.
                    VD_REVERSE_WITHOUT_FLASH -> {
                        instance.broadcastReverseCaptures()
                        instance.broadcastFinish(true)
                        return
                    }
                    else -> return
                }
            } else {
                // On rejection the face is set back to the one just captured, so the user retakes
                // that same side.
                VDLogger.logTag("REPEAT", "repeat")
                instance.viewModel.documentFace =
                        if (isObverse) OBVERSE else REVERSE
            }

            // The capture class is set first, so the preview check at the start of
            // showImageCaptureFragment does not send control back to the preview.
            instance.viewModel.currentFragmentClass = DocumentCaptureFragment::class.java
            instance.showImageCaptureFragment()
        }
    }

}
