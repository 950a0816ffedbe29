/*
 * Holds the document capture's settings as name-to-text pairs in the properties map inherited from
 * Configuration. The no-argument constructor copies the DEFAULTS table into that map. The Map
 * constructor runs it first and then lays the host's values over the top, so any name the host
 * leaves out keeps its default and any extra name it supplies is kept as well. Every value is
 * text, including numbers, flags and colors, so readers of the configuration must parse what they
 * need.
 */
package com.talbetro.vddocumentcapture.config;

import com.talbetro.config.Configuration;

import java.util.Map;

/**
 * The settings of a document capture: a default for every setting the capture reads, replaced by
 * the host's values.
 */
public class VDDocumentConfiguration extends Configuration {
    /**
     * Pins the Java serialization stream version, so a serialized instance still reads back after
     * fields change; changing the number makes earlier serialized forms fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** The defaults: setting name, value. */
    private static final String[][] DEFAULTS = {
            // camera and screen
            {"facing", "back"},
            {"screenorientation", "portrait"},
            {"megapixels", "8"},
            {"onpicturevibration", "false"},
            // flow
            {"onlyobverse", "false"},
            {"obverseflash", "false"},
            {"reverseflash", "false"},
            {"showdocument", "false"},
            {"cutimage", "false"},
            {"cut_screen", "false"},
            {"capturebrightsdetectionenabled", "true"},
            {"obversedetectiondelay", "0"},
            {"reversedetectiondelay", "1"},
            {"secondsWithoutPicture", "60"},
            {"showUserHelp", "false"},
            {"infoalertshow", "false"},
            // guidance
            {"fixedtemplate", "true"},
            {"showrectangle", "true"},
            {"arrows", "true"},
            {"documentdetectedoklevel1color", "#FF2E7D32"},
            {"documentdetectedoklevel2color", "#FF7CB342"},
            {"documentdetectedoklevel3color", "#FFC0CA33"},
            {"documentdetectedveryfarcolor", "#FFFB8C00"},
            {"documentdetectedveryclosecolor", "#FFE53935"},
            {"brightshelpcolor", "#FFFDD835"},
            {"brightshelpcirclecolor", "#FFFDD835"},
            {"informativetextcolor", "#FFFFFFFF"},
            {"textbackgroundcolor", "#99000000"},
            {"capturebackgroundcolor", "#99000000"},
            {"tickcolor", "#FFFFFFFF"},
            {"tickcirclecolor", "#FF2E7D32"},
            {"documentveryfar", "Move the document closer"},
            {"documentveryclose", "Move the document further away"},
            {"obversenotfoundtext", "Place the front of the document inside the frame"},
            {"reversenotfoundtext", "Turn the document over and place the back inside the frame"},
            {"passportnotfoundtext", "Place the photo page of the passport inside the frame"},
            {"brightshelptext", "Avoid reflections on the document"},
            // shutter button
            {"shutterbuttonshow", "true"},
            {"secondswithoutshutterbuttonobverse", "10"},
            {"secondswithoutshutterbuttonreverse", "10"},
            {"secondswithshutterbuttonmessage", "4"},
            {"shutterbuttonbackgroundcolor", "#FFFFFFFF"},
            {"shutterbuttonbordercolor", "#FF2E7D32"},
            {"shutterbuttonmessagebackgroundcolor", "#FF2E7D32"},
            {"shutterbuttonmessage", "Press the button to take the picture"},
            // close button
            {"closebutton", "true"},
            {"closebuttonimage", "undefined"},
            // dialogs
            {"alertstyle", "dark"},
            {"positivebuttontext", "OK"},
            {"infoalerttitle", "Document capture"},
            {"infoalert", "The front is captured twice, the second time with flash. Hold the document still inside the frame."},
            {"infoalerttitlepass", "Document capture"},
            {"infoalertpass", "Hold the document still inside the frame; the picture is taken by itself."},
            {"flashwaitingalert", "Hold still, taking the picture with flash"},
            {"flashwaitingalertstyle", "undefined"},
            {"flashwaitingalertanimationimage", "undefined"},
            {"repeatnoflashalerttitle", "Flash not detected"},
            {"repeatnoflashalert", "The flash did not light the document. Please try again."},
            {"cameraerroralerttitle", "Camera error"},
            {"cameraerroralert", "The camera could not be started."},
            {"permissionrefusedtitle", "Camera permission"},
            {"permissionrefused", "The camera permission is needed to capture the document."},
            {"requirementsalerttitle", "Device not supported"},
            {"requirementsalertmessage", "This device has no camera with autofocus."},
            {"userHelpDialogTitle", "Need help?"},
            {"userHelpDialogMessage", "Having trouble? See how to capture your document."},
            {"userHelpDialogPositiveButton", "Show help"},
            {"userHelpDialogNegativeButton", "No, thanks"},
            // help screen
            {"tutorialtitle", "How to capture your document"},
            {"tutorialtext", "1. Place the document on a plain, dark surface.<br>2. Avoid reflections.<br>3. Fit the document inside the frame and hold still."},
            {"tutorialgifpath", "undefined"},
            {"tutorialalternativepath", "undefined"},
            {"tutorialcontinuebuttontext", "Continue"},
            {"tutorialbackgroundcolor", "#FFFFFFFF"},
            {"tutorialtitlecolor", "#FF212121"},
            {"tutorialtextcolor", "#FF424242"},
            {"tutorialcontinuebuttoncolor", "#FF2E7D32"},
            {"tutorialcontinuebuttontextcolor", "#FFFFFFFF"},
    };

    /** The default settings. */
    public VDDocumentConfiguration() {
        // Rows are applied in table order, each as name then value; a name listed twice would end
        // with its later value.
        for (String[] setting : DEFAULTS) {
            // Numbers and booleans go in as text such as 8 or false, and colors as #AARRGGBB text,
            // so nothing is parsed or checked at this point.
            properties.put(setting[0], setting[1]);
        }
    }

    /** The default settings, with the host's values in place of theirs. */
    public VDDocumentConfiguration(Map<String, String> overrides) {
        // Must come first: the defaults are loaded before the overrides, so the overrides win
        // instead of being overwritten.
        this();
        // For overrides {megapixels=12, facing=front}, those two names change and every other
        // default stays; a null overrides map fails here with NullPointerException.
        properties.putAll(overrides);
    }
}
