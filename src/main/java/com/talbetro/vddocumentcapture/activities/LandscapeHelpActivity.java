package com.talbetro.vddocumentcapture.activities;

import android.os.Bundle;

import app.capture.classification.BaseDocumentActivity;
import app.document.capture.DocumentTutorialFragment;

import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;

/**
 * The help screen held in landscape (see the manifest): the tutorial, which closes it.
 */
public class LandscapeHelpActivity extends BaseDocumentActivity<VDDocumentConfiguration, DocumentClassificationViewModel> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        if (savedInstanceState == null) {
            startFragment(R.id.vd_document_document_fragment, new DocumentTutorialFragment());
        }
    }
}
