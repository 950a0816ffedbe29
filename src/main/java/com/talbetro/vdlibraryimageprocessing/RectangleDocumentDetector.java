package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.AnalysisType;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.TemplateProximity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Single-pass rectangle detector. It scores the detected rect against the first document's
 * template and reports the obverse once the score reaches the threshold.
 */
class RectangleDocumentDetector extends BaseDetector {
  
  private DNRectangleDetector rectangleDetector = null;
  
  public RectangleDocumentDetector(DetectorListener listener) {
    super(listener);
  }
  
  @Override
  public Rect detectDocument(List<ValiDasDocument> selectedDocuments, byte[] data,
      Map<String, VDDocumentDetectorBaseConfiguration> configurationMap, int resolution, int pyramidDepth, int step, boolean winnerFound, boolean winnerHasPerspective, boolean needBrightsCheck) {
    Rect result = null;
    brightCheckEnabled = needBrightsCheck;
    // Copied before the sort, so documents keeps the caller's order and documents.get(0) is the
    // caller's first document. The sort reorders the caller's list in place.
    documents = new ArrayList<>(selectedDocuments);
    // Sort the given documents
    Collections.sort(selectedDocuments, new ValiDasDocument.ValiDasDocumentComparator());
    // A bright-check frame runs no rectangle detection.
    if (isBrightCheckReady()) {
      checkBrights(data, resolution, pyramidDepth, step);
      // Update processor counter for detection
      updateThreshold(winnerFound);
      if (brightsDetected) {
        resetCounters();
      }
      updateProgress();
    } else {
      // Count the frame for the bright check
      brightHits++;
      // Execute the detection processing function
      List<Rect> rects = detectRects(data, resolution, pyramidDepth, step);
      // Without a winner the detected rects are discarded, null is returned, and counters and
      // progress stay unchanged.
      if (winnerFound) {
        updateThreshold(true);
        // Keep a minimum threshold of 10
        if (threshold < 10) {
          // Applied after updateThreshold, so the threshold never drops below 10 on this path.
          threshold = 10;
        }
        // Select the document rectangle among the detected ones
        result = findDocumentRect(rects, resolution, pyramidDepth);
        // Decide how to changes the counters and the progress value
        adjustAfterDetection(result, resolution, pyramidDepth);
        updateProgress();
      }
    }
    
    return result;
  }
  
  /**
   * Extracts regions of the frame with the rectangle detector.
   *
   * @param data byte[] with frame data
   * @param w width of the frame
   * @param h height of the frame
   * @param step pyramid iterations to perform on the frame
   * @param region region passed to the rectangle detector
   * @return {@code List<byte[]>} with the extracted regions
   */
  List<byte[]> detectRegions(byte[] data, int w, int h, int step, Rect region) {
    if (rectangleDetector == null) {
      rectangleDetector = new DNRectangleDetector();
    }
    return rectangleDetector.extractRegions(data, w, h, step, region);
  }
  
  /**
   * Decide how to modify the counters and the document score after a detection.
   *
   * @param rect {@link Rect} detected
   */
  protected void adjustAfterDetection(Rect rect, int resolution, int pyramidIterations) {
    // Select the first document in the List
    ValiDasDocument document = documents.get(0);
    // Calculate the template rectangle of the current document
    Rect templateRect = calculateTemplateRect(document);
    // Calculate the template proximity using a comparison between the detected rect and the calculated frame
    TemplateProximity proximity = classifyProximity(rect, frameSize.x, templateRect);
    // A close hit leaves farCount unchanged, while a far hit also lowers closeCount. Every result
    // except CENTERED lowers the score.
    // Check if the detected document is inside the defined margins or outside
    switch (proximity) {
      case CENTERED:
        // Detected target is inside the acceptable margins or rectangle region
        decreaseFarCount();
        decreaseCloseCount();
        increaseDocumentScore();
        break;
      case EXTREMELY_CLOSE:
        // If detected document is bigger than rectangle region
        incrementCloseCount();
        decreaseDocumentScore();
        break;
      case EXTREMELY_FAR:
        // If detected document is smaller than rectangle region
        incrementFarCount();
        decreaseDocumentScore();
        decreaseCloseCount();
        break;
      default:
        // Otherwise decrease the counters and the documentScore
        decreaseFarCount();
        decreaseCloseCount();
        decreaseDocumentScore();
    }
  }
  
  /**
   * Check if the selected region is centered in the document rectangle region.
   *
   * @return A Boolean value for the target
   */
  boolean isCentered(Rect rect, int rectWidth, int rectHeight, Rect templateRect) {
    // Uses previewSize.x as the resolution, whereas adjustAfterDetection uses frameSize.x.
    return classifyProximity(rect, previewSize.x, templateRect).equals(TemplateProximity.CENTERED);
  }
  
  /**
   * Detects the rectangles in the frame.
   *
   * @param data byte array that represents the frame
   * @param resolution Frame resolution
   * @param pyramidDepth Pyramid depth
   * @param step Step
   * @return List with Rects that represent the documents in the frame
   */
  public List<Rect> detectRects(byte[] data, int resolution, int pyramidDepth, int step) {
    if (rectangleDetector == null) {
      rectangleDetector = new DNRectangleDetector();
    }
    // A centre value of 0.0 is passed here. The Adaptive and Passport paths use 1.1.
    List<Rect> resultRects = rectangleDetector.detect(data, resolution, pyramidDepth, step, 0.0);
    if (!resultRects.isEmpty()) {
      // Filter the detected rects and keep landscape ones
      resultRects = filterLandscape(resultRects);
    }
    
    // Sort the detected rects
    return sortBySize(resultRects);
  }
  
  @Override
  protected void releaseDetectors() {
    rectangleDetector = release(rectangleDetector);
  }
  
  /**
   * Compares the detected rectangle with the former default document and detect the positioning.
   *
   * @param rect - detected rectangle
   * @param resolution  - frame resolution
   * @param defaultRect - Default rect
   * @return a {@link TemplateProximity} object indicating the proximity with the former document
   */
  private TemplateProximity classifyProximity(Rect rect, int resolution, Rect defaultRect) {
    if (rect != null) {
      int targetWidth = rect.width();
      int targetHeight = rect.height();
      int templateWidth = defaultRect.width();
      int templateHeight = defaultRect.height();
  
      float targetWidthRatio = (float) targetWidth / (float) templateWidth;
      float targetHeightRatio = (float) targetHeight / (float) templateHeight;
    
      // Get the distance between target and center of reference frame
      float targetDistanceWidthFromCenter = Math.abs(defaultRect.centerX() - rect.centerX());
      float targetDistanceHeightFromCenter = Math.abs(defaultRect.centerY() - rect.centerY());
    
      // Get the percentage of distance between target and center of reference frame
      float targetPercentageDWFC = (targetDistanceWidthFromCenter / (float) resolution) * 100f;
      float targetPercentageDHFC = (targetDistanceHeightFromCenter / (float) resolution) * 100f;
    
      // Check if the Detected target is centered into the rectangle region
      final double TARGET_WIDTH_LIMIT = 1.15;
      final double TARGET_HEIGHT_LIMIT = 1.15;
      final double TARGET_WIDTH_LOWER_LIMIT = 0.8;
      final double TARGET_HEIGHT_LOWER_LIMIT = 0.8;
      final double TARGET_DISTANCE_WIDTH_FROM_CENTER = 8.5;
      final double TARGET_DISTANCE_HEIGHT_FROM_CENTER = 5.5;
      
      // Both axes must be past a limit to count as too close or too far. Anything else that is not
      // centred is ERROR.
      boolean rectangleTooBig = targetWidthRatio >= TARGET_WIDTH_LIMIT && targetHeightRatio >= TARGET_HEIGHT_LIMIT;
      boolean rectangleTooSmall = targetWidthRatio <= TARGET_WIDTH_LOWER_LIMIT && targetHeightRatio <= TARGET_HEIGHT_LOWER_LIMIT;
    
      // Check if the target document is centered
      if ((targetWidthRatio <= TARGET_WIDTH_LIMIT)
          && (targetHeightRatio <= TARGET_HEIGHT_LIMIT)
          && (targetWidthRatio >= TARGET_WIDTH_LOWER_LIMIT)
          && (targetHeightRatio >= TARGET_HEIGHT_LOWER_LIMIT)
          && targetPercentageDWFC < TARGET_DISTANCE_WIDTH_FROM_CENTER
          && targetPercentageDHFC < TARGET_DISTANCE_HEIGHT_FROM_CENTER) {
      
        // Defined target is inside the defined margins so the document is centered
        return TemplateProximity.CENTERED;
      } else if (rectangleTooBig) {
      
        return TemplateProximity.EXTREMELY_CLOSE;
      } else if (rectangleTooSmall) {
  
        return TemplateProximity.EXTREMELY_FAR;
      } else {
  
        return TemplateProximity.ERROR;
      }
    }
    
    // Defined target is outside the defined margins because it doesn't exist
    return TemplateProximity.NOT_FOUND;
  }
  
  @Override
  protected int getProgressPercentage() {
    // Truncates toward zero, e.g. score 3 with threshold 11 gives 27. A score above the threshold
    // gives more than 100.
    return (int) ((documentScore * 100.0) / threshold);
  }
  
  @Override
  protected void updateProgress() {
    int percentage = getProgressPercentage();
    // Update the progress bar if needed
    listener.documentDetectionProgressPercentage(percentage);
    if (percentage < 25 && !brightsDetected) {
      TemplateProximity proximity = TemplateProximity.NOT_FOUND;
      // Far is checked before close. With threshold 10, a farCount of 3 reports EXTREMELY_FAR even
      // if closeCount is higher.
      if (farCount > (0.2 * (double) threshold)) {
        proximity = TemplateProximity.EXTREMELY_FAR;
      } else if (closeCount > (0.2 * (double) threshold)) {
        proximity = TemplateProximity.EXTREMELY_CLOSE;
      }
      listener.templateDistance(proximity);
    }
    // Once the score reaches the threshold the document is detected
    if (documentScore >= threshold) {
      // Reset to 0 rather than capped, so detection starts again from an empty score, and 100 is
      // sent in place of any overshoot.
      documentScore = 0;
      // Report full progress
      listener.documentDetectionProgressPercentage(100);
      // Notify the detection
      listener.documentDetected(AnalysisType.RECTANGLE_BOX_OBVERSE);
    }
  }
}
