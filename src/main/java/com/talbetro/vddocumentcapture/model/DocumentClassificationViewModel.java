package com.talbetro.vddocumentcapture.model;

import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.other.VDEnums;

import java.util.List;

/**
 * The state of a document capture, kept while the activity is re-created or resumed: the screen
 * shown, the candidate documents, the face being captured and the paths of the saved images.
 */
public class DocumentClassificationViewModel extends DasViewModel<VDDocumentConfiguration> {
    /** The fragment class shown (capture or preview). */
    public Class<?> currentFragmentClass;
    public int screenOrientation;
    public VDEnums.VDCaptureType captureType;
    public boolean blurry;
    public boolean hasBrights;

    public String obversePath;
    public String cutObversePath;
    public String obverseFlashPath;
    public String cutObverseFlashPath;
    public String reversePath;
    public String cutReversePath;
    public String reverseFlashPath;
    public String cutReverseFlashPath;
    /** The image the preview screen shows for validation. */
    public String checkImagePath;

    private List<String> documents;
    private DocumentFace documentFace = DocumentFace.OBVERSE;
    /** Whether the flip to the reverse was shown, so a resume does not show it again. */
    private boolean alreadyFlipped;

    public List<String> getDocuments() {
        return documents;
    }

    public void setDocuments(List<String> documents) {
        this.documents = documents;
    }

    public DocumentFace getDocumentFace() {
        return documentFace;
    }

    public void setDocumentFace(DocumentFace documentFace) {
        this.documentFace = documentFace;
    }

    public boolean getAlreadyFlipped() {
        return alreadyFlipped;
    }

    public void setAlreadyFlipped(boolean alreadyFlipped) {
        this.alreadyFlipped = alreadyFlipped;
    }
}
