package com.talbetro.vddocumentcapture.activities;

/**
 * The help screen held in landscape (see the manifest): the tutorial, which closes it.
 */
public class LandscapeHelpActivity extends PortraitHelpActivity {
}
