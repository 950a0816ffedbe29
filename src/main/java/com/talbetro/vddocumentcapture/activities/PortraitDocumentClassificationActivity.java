package com.talbetro.vddocumentcapture.activities;

import app.capture.classification.DocumentClassificationActivity;

/**
 * The capture screen held in portrait (see the manifest).
 */
public class PortraitDocumentClassificationActivity extends DocumentClassificationActivity {
}
