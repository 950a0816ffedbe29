package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Handles exactly one passport document. On some frames it runs a bright check and on the others
 * it detects the passport.
 */
class PassportDocumentDetector extends BaseDetector {
  
  private ValiDasDocument document;
  private DNPassportDetector passportDetector = null;
  
  PassportDocumentDetector(DetectorListener listener) {
    super(listener);
  }
  
  @Override
  public Rect detectDocument(List<ValiDasDocument> selectedDocuments, byte[] frame,
      Map<String, VDDocumentDetectorBaseConfiguration> configurationMap, int resolution, int pyramidDepth, int step, boolean winnerFound, boolean winnerHasPerspective, boolean needBrightsCheck) {
    // More than one document throws. An empty list throws at get(0).
    if (selectedDocuments.size() > 1) {
      throw new IllegalArgumentException("The passport detector does not accept more than one document.");
    } else {
      documents = Arrays.asList(document = selectedDocuments.get(0));
      // We accept only passport type
      if (document.getId().equalsIgnoreCase("Passport")) {
        brightCheckEnabled = needBrightsCheck;
        Rect result = null;
        // Check if Bright detection is needed
        if (isBrightCheckReady()) {
          // A bright-check frame runs no passport detection.
          checkBrights(frame, resolution, pyramidDepth, step);
          // Update processor counter for detection
          updateThreshold(winnerFound);
          if (brightsDetected) {
            resetCounters();
          }
          updateProgress();
        } else {
          // Counts a detection frame toward the next bright check.
          brightHits++;
          // Update processor counter and brights detection
          updateThreshold(winnerFound);
          // Calculate the template rectangle of the current document
          lastDocumentRect = calculateTemplateRect(document);
          // Detect passport document
          List<Rect> rects = detectPassportRects(frame, resolution, pyramidDepth, step);
          if (!rects.isEmpty()) {
            // Taken after sortBySize. A rect whose four coordinates add up to zero is treated as
            // no detection.
            Rect rect = rects.get(0);
            // Check if the rectangle was filled with zeros
            if (rect.right + rect.left + rect.top + rect.bottom != 0) {
              // Select the document rectangle among the detected ones
              result = findDocumentRect(rects, resolution, pyramidDepth);
              // Without a winner the rect is returned with counters and progress left untouched.
              if (!winnerFound) {
                return result;
              }
              // Decide how to changes the counters and the progress value
              adjustAfterDetection(result, resolution, pyramidDepth);
            } else if (!winnerFound){
              // An empty rect with no winner costs two score points and returns null. With a
              // winner it falls through to updateProgress with no counter change.
              recordMiss();
              decreaseFarCount();
              decreaseCloseCount();
              decreaseDocumentScore();
              decreaseDocumentScore();
              return result;
            }
          }
          updateProgress();
        }
        return result;
      } else {
        throw new IllegalArgumentException(String.format("The given document %s is not a passport type.", document.getId()));
      }
    }
  }
  
  /**
   * Decide how to modify the counters and the document score after a detection.
   *
   * @param rect {@link Rect} detected
   */
  protected void adjustAfterDetection(Rect rect, int resolution, int pyramidIterations) {
    if (rect != null) {
      stillCount = 0;
      
      // Every non-null hit adds two points before placement is judged, including hits that are
      // off-centre or at the wrong size.
      increaseDocumentScore();
      increaseDocumentScore();
      // Check if the Detected target is centered into the rectangle region
      int width = rect.width();
      int height = rect.height();
      
      // Calculate the template rectangle of the current document
      lastDocumentRect = calculateTemplateRect(document);
      // Calculate the width and height of the Template
      int templateWidth = lastDocumentRect.width();
      int templateHeight = lastDocumentRect.height();
      // Calculate the ratio between the detected document and the template
      float targetWidthRatio = (float) width / (float) templateWidth;
      float targetHeightRatio = (float) height / (float) templateHeight;
      
      // Get the distance between target and center of reference frame
      float targetDistanceWidthFromCenter = Math.abs(lastDocumentRect.centerX() - rect.centerX());
      // Both offsets are divided by previewSize.x, so the vertical offset is also a percentage of
      // the width.
      float targetDistanceHeightFromCenter = Math.abs(lastDocumentRect.centerY() - rect.centerY());
      
      // Get the percentage of distance between target and center of reference frame
      float targetPercentageDWFC = (targetDistanceWidthFromCenter / previewSize.x) * 100f;
      float targetPercentageDHFC = (targetDistanceHeightFromCenter / previewSize.x) * 100f;
      
      final double TARGET_WIDTH_LIMIT = 1.1;
      final double TARGET_HEIGHT_LIMIT = 1.1;
      final double TARGET_WIDTH_LOWER_LIMIT = 0.85;
      final double TARGET_HEIGHT_LOWER_LIMIT = 0.85;
      final double TARGET_DISTANCE_WIDTH_FROM_CENTER = 9;
      final double TARGET_DISTANCE_HEIGHT_FROM_CENTER = 6;
      // Too big is checked before centred and uses strict >. A ratio of exactly 1.1 on both axes
      // is therefore judged as centred when near the centre. E.g. widths 560 against 500 give
      // 1.12, which is too close if the height is over 1.1 as well.
      int auxValue;
      
      // Check if target is bigger than defined acceptable margins
      if ((targetWidthRatio > TARGET_WIDTH_LIMIT)
          && (targetHeightRatio > TARGET_HEIGHT_LIMIT)) {
        recordMiss();
        // Because target is bigger than defined acceptable margins,
        // we need to increase the closeCount and decrease the farCount
        incrementCloseCount();
        incrementCloseCount();
        
        decreaseFarCount();
      } else if ((targetWidthRatio <= TARGET_WIDTH_LIMIT)
          && (targetHeightRatio <= TARGET_HEIGHT_LIMIT)
          && (targetWidthRatio >= TARGET_WIDTH_LOWER_LIMIT)
          && (targetHeightRatio >= TARGET_HEIGHT_LOWER_LIMIT)
          && targetPercentageDWFC < TARGET_DISTANCE_WIDTH_FROM_CENTER
          && targetPercentageDHFC < TARGET_DISTANCE_HEIGHT_FROM_CENTER) {
        // Defined target is inside the defined margins so the frame is centered
        increaseFrameCount();
        decreaseFarCount();
        decreaseCloseCount();
      } else if ((targetWidthRatio < TARGET_WIDTH_LOWER_LIMIT)
          && (targetHeightRatio < TARGET_HEIGHT_LOWER_LIMIT)) {
        // Target is smaller than define acceptable margins,
        // this means that we need to increase the farCount and decrease the closeCount
        recordMiss();
        incrementFarCount();
        incrementFarCount();
        
        decreaseCloseCount();
      } else {
        // Restart values
        recordMiss();
        // Detection found something but it's not centered. Decrement the counters by two,
        // not below 0
        auxValue = farCount - 2;
        // E.g. farCount 1 becomes 0, not -1.
        farCount = auxValue < 0 ? 0 : auxValue;
        auxValue = closeCount - 2;
        closeCount = auxValue < 0 ? 0 : auxValue;
      }
    }
  }
  
  @Override
  protected int getStep() {
    return 3;
  }
  
  @Override
  protected void releaseDetectors() {
    passportDetector = release(passportDetector);
  }
  
  List<Rect> detectPassportRects(byte[] data, int resolution, int pyramidDepth, int step) {
    if (passportDetector == null) {
      passportDetector = new DNPassportDetector();
    }
    
    // Unlike the rectangle path, no landscape filter is applied here.
    List<Rect> resultRects = passportDetector.detect(data, resolution, pyramidDepth, step, 1.1);
    return sortBySize(resultRects);
  }
}
