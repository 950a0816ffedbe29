package com.talbetro.vddocumentcapture.activities;

import app.capture.classification.DocumentClassificationActivity;

/**
 * The capture screen held in landscape (see the manifest).
 */
public class LandscapeDocumentClassificationActivity extends DocumentClassificationActivity {
}
