package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import com.talbetro.log.Log;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.DetectionMode;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition.TemplateProximity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Cycles through the selected documents and, for each one, through the rectangle, XML and template
 * approaches until a frame yields rectangles.
 */
class AdaptiveDocumentDetector extends BaseDetector {
  
  private static final String TAG = "l";
  
  // Composing detectors
  private DNRectangleDetector rectangleDetector;
  private DNTemplateDetector templateDetector;
  private DNXmlDetector xmlDetector = null;
  
  // Default detection approach
  private DetectionMode detectionMode = DetectionMode.RECTANGLE;
  
  // Switch between detecting Document types if there is not detection after some frames.
  private int documentIndex = 0;
  /**
   * Starts at 1 rather than 0, so it equals getDetectorsCount after exactly that many misses in a
   * row. With a count of 3, two misses raise it to 3 and the third miss switches the document.
   */
  private int failedAttempts = 1;
  /**
   * Set after a hit so the next frame keeps the same detection mode. Cleared on a miss so
   * chooseDetectionMode moves on to the next approach.
   */
  private boolean keepDetectionMode = false;
  
  AdaptiveDocumentDetector(DetectorListener listener) {
    super(listener);
  }
  
  /**
   * Counts the detection approaches available for the configuration: rectangle always,
   * plus XML and template when they are configured.
   */
  private int getDetectorsCount(VDDocumentDetectorBaseConfiguration configuration) {
    // The rectangle approach is always counted. The result ranges from 1 to 3 and sets how many
    // misses a document gets before the next one is tried.
    int count = 1;
    if (configuration.getCascadePath() != null) {
      count++;
    }
    if (configuration.getTemplateImage() != null) {
      count ++;
    }
    
    return count;
  }
  
  /**
   * Returns null when the cascade path or file is missing, or when a setter throws (the error is
   * logged). The minimum size is the frame size divided by the divisors, e.g. width 640 with
   * divisorWidth 4 gives minWidth 160.
   */
  private DNXmlDetector createXmlDetector(int width, int height, VDDocumentDetectorBaseConfiguration configuration) {
    String cascadePath = configuration.getCascadePath();
    String cascadeFile = configuration.getCascadeFile();
    if (cascadePath == null || cascadeFile == null) {
      return null;
    }
    
    CascadeConfig config = new CascadeConfig();
    try {
      config.setScale(configuration.getScale());
      config.setNeighbours(configuration.getNeighbours());
      config.setMinHeight((int) (height / configuration.getDivisorHeight()));
      config.setMinWidth((int) (width / configuration.getDivisorWidth()));
      config.setMaxHeight(height);
      config.setMaxWidth(width);
      config.setCascadePath(cascadePath);
      config.setCascadeFile(cascadeFile);
      config.setXTransformationFactor(configuration.getXTransformationFactor());
      config.setYTransformationFactor(configuration.getYTransformationFactor());
      config.setWidthTransformationFactor(configuration.getWidthTransformationFactor());
      config.setHeightTransformationFactor(configuration.getHeightTransformationFactor());
      return new DNXmlDetector(config);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return null;
    }
  }
  
  /**
   * Order is RECTANGLE → XML (if a cascade path is set) → TEMPLATE (if a template image is set) →
   * RECTANGLE. Unavailable steps are skipped. TEMPLATE, and any mode not listed, always goes back
   * to RECTANGLE.
   */
  private DetectionMode chooseDetectionMode(VDDocumentDetectorBaseConfiguration configuration, DetectionMode currentMode) {
    DetectionMode newMode = DetectionMode.RECTANGLE;
    switch (currentMode) {
      case XML:
        if (configuration.getTemplateImage() != null) {
          newMode = DetectionMode.TEMPLATE;
        }
        break;
      case RECTANGLE:
        if (configuration.getCascadePath() != null) {
          newMode = DetectionMode.XML;
        } else if (configuration.getTemplateImage() != null){
          newMode = DetectionMode.TEMPLATE;
        }
        break;
    }
    return newMode;
  }
  
  /**
   * Compares the detected rectangle with the former default document and detect the positioning.
   *
   * @param rect        - detected rectangle
   * @param resolution  - frame resolution
   * @param defaultRect - Default rect
   * @return a {@link TemplateProximity} object indicating the proximity with the former document
   */
  private TemplateProximity classifyProximity(Rect rect, int resolution, Rect defaultRect) {
    // Sizes are ratios against defaultRect, and centre offsets are a percentage of resolution on
    // both axes. E.g. rect width 420 against 400 is 1.05, within 0.7..1.1. An X offset of 30 at
    // resolution 640 is 4.7%, below 8.5.
    if (rect != null) {
      int targetWidth = rect.width();
      int targetHeight = rect.height();
      
      float targetWidthRatio = (float) targetWidth / (float) defaultRect.width();
      float targetHeightRatio = (float) targetHeight / (float) defaultRect.height();
      
      // Get the distance between target and center of reference frame
      float targetDistanceWidthFromCenter = Math.abs(defaultRect.centerX() - rect.centerX());
      float targetDistanceHeightFromCenter = Math.abs(defaultRect.centerY() - rect.centerY());
      
      // Get the percentage of distance between target and center of reference frame
      float targetPercentageDWFC = (targetDistanceWidthFromCenter / (float) resolution) * 100f;
      float targetPercentageDHFC = (targetDistanceHeightFromCenter / (float) resolution) * 100f;
      
      // Check if the Detected target is centered into the rectangle region
      final double TARGET_WIDTH_LIMIT = 1.1;
      final double TARGET_HEIGHT_LIMIT = 1.1;
      final double TARGET_WIDTH_LOWER_LIMIT = 0.7;
      final double TARGET_HEIGHT_LOWER_LIMIT = 0.7;
      final double TARGET_DISTANCE_WIDTH_FROM_CENTER = 8.5;
      final double TARGET_DISTANCE_HEIGHT_FROM_CENTER = 5.5;
      // Too big or too small needs both axes past the limit. One axis out of range, or an
      // off-centre rect of good size, yields ERROR. Because the centred test runs first, a ratio
      // of exactly 1.1 or 0.7 still counts as CENTERED when the rect is near the centre.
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
  
  private List<Rect> detectRects(Object frame, VDDocumentDetectorBaseConfiguration config,
      int width, int height, int step, double center, DetectionMode currentMode) {
    // int[] frames are processed without offset
    int offset = frame instanceof int[] ? 0 : step;
    // Each detector is built on first use and kept until release. The result is filtered to
    // landscape rects and then sorted by size. A cascade detector that can't be built finds
    // nothing.
    List<Rect> resultRects = null;
    if (currentMode == DetectionMode.XML) {
      if (xmlDetector == null) {
        xmlDetector = createXmlDetector(width, height, config);
      }
      resultRects = xmlDetector == null ? null : xmlDetector.detect(frame, width, height, offset, center);
    } else if (currentMode == DetectionMode.TEMPLATE) {
      if (templateDetector == null) {
        templateDetector = createTemplateDetector(config);
      }
      resultRects = templateDetector.detect(frame, width, height, offset, center);
    } else {
      if (rectangleDetector == null) {
        rectangleDetector = new DNRectangleDetector();
      }
      resultRects = rectangleDetector.detect(frame, width, height, offset, center);
    }
    
    return sortBySize(filterLandscape(resultRects));
  }
  
  private DNTemplateDetector createTemplateDetector(VDDocumentDetectorBaseConfiguration config) {
    DNTemplateDetectorConfiguration configuration = new DNTemplateDetectorConfiguration();
    try {
      configuration.setPyramidRange(config.getPyramidRange());
      configuration.setPyramidFactor(config.getPyramidFactor());
      configuration.setGray(config.isGray());
      configuration.setRoiFactor(config.getRoiFactor());
      configuration.setMinimumFactor(config.getMinimumFactor());
      // The configured minimum score becomes the template threshold value. If a setter throws, the
      // partly filled configuration is still used.
      configuration.setThresholdMaximumValue(config.getMinScore());
      configuration.setThresholdArea(config.getThresholdArea());
      configuration.setPreviousMargin(config.getPreviousMargin());
      configuration.setXTransformationFactor(config.getXTemplateTransformationFactor());
      configuration.setYTransformationFactor(config.getYTemplateTransformationFactor());
      configuration.setWidthTransformationFactor(config.getWidthTemplateTransformationFactor());
      configuration.setHeightTransformationFactor(config.getHeightTemplateTransformationFactor());
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    
    return new DNTemplateDetector(configuration, config.getTemplateImage());
  }
  
  private void changeDocument() {
    // Wraps to the first document after the last one. The template and XML detectors are built
    // from per-document configuration, so they are released here to be rebuilt for the new
    // document. The rectangle detector takes no configuration and is kept.
    documentIndex++;
    if (documentIndex == documents.size()) {
      documentIndex = 0;
    }
    templateDetector = release(templateDetector);
    xmlDetector = release(xmlDetector);
  }
  
  @Override
  public Rect detectDocument(List<ValiDasDocument> selectedDocuments, byte[] data,
      Map<String, VDDocumentDetectorBaseConfiguration> configurationMap, int resolution, int step, int pyramidIterations, boolean winnerFound, boolean winnerHasPerspective, boolean photoTaken) {
    // documents is rebuilt every frame, but documentIndex carries over between frames.
    documents = new ArrayList<>(selectedDocuments);
    Rect resultRect = null;
    // Check available documents
    ValiDasDocument document = documents.get(documentIndex);
    // Throws NullPointerException when the map has no configuration for the current document id.
    VDDocumentDetectorBaseConfiguration config = Objects.requireNonNull(configurationMap.get(document.getId()));
    
    // The mode is re-chosen only after a miss, so a mode that just found something stays in use.
    if (!keepDetectionMode) {
      detectionMode = chooseDetectionMode(config, detectionMode);
    }
    // Update processor counter and brights detection
    updateThreshold(winnerFound);
  
    // Records which detection mode is using
    ValiDas.delegateLog("DETECTION_MODE", detectionMode.name());
    
    // Detect Document Rects
    List<Rect> rects = detectRects(data, config, resolution, step, pyramidIterations, 1.1, detectionMode);
    // Check if any detection is done
    if (rects != null && !rects.isEmpty()) {
      keepDetectionMode = true;
      resultRect = findDocumentRect(rects, resolution, step);
      adjustAfterDetection(resultRect, resolution, step);
      updateProgress();
      // Delegate Type if it's intelligent
      if (config.isIntelligent() && documentScore > (threshold * 0.2)) {
        // Reported once the score passes 20% of the threshold, e.g. a score of 3 with threshold
        // 10.
        listener.documentTypeFound(documents.get(documentIndex).getId());
      }
    } else {
      // Each miss also advances the detection mode on the next frame. The document changes only
      // after every available approach has missed.
      if (failedAttempts == getDetectorsCount(config)) {
        changeDocument();
        failedAttempts = 1;
      } else {
        failedAttempts++;
      }
      
      keepDetectionMode = false;
      // Restart values and update progress
      recordMiss();
      decreaseFarCount();
      decreaseCloseCount();
      updateProgress();
    }
    return resultRect;
    
  }
  
  /**
   * Decide how to modify the counters and the document score after a detection.
   *
   * @param rect {@link Rect} detected
   */
  protected void adjustAfterDetection(Rect rect, int resolution, int pyramidIterations) {
    // Calculate the template rectangle of the current document
    lastDocumentRect = calculateTemplateRect(documents.get(documentIndex));
    // Calculate the template proximity using a comparison between the detected rect and the calculated frame
    TemplateProximity proximity = classifyProximity(rect, frameSize.x, lastDocumentRect);
    
    // Uses frameSize.x as the resolution rather than the resolution parameter. lastDocumentRect
    // keeps the template rect of the current document.
    // Check if the detected document is inside the defined margins or outside
    switch (proximity) {
      case CENTERED:
        increaseDocumentScore();
        // The frame is centered
        increaseFrameCount();
        decreaseFarCount();
        decreaseCloseCount();
        decreaseSkipCount();
        break;
      case EXTREMELY_CLOSE:
        // closeCount is incremented because the frame is too close to the template
        skipCount = skipCount + 1;
        incrementCloseCount();
        // The detected document is too big
        recordMiss();
        decreaseFarCount();
        break;
      case EXTREMELY_FAR:
        incrementFarCount();
        decreaseCloseCount();
        // restart the progress
        recordMiss();
        break;
      default:
        // Covers ERROR and NOT_FOUND.
        decreaseFarCount();
        decreaseCloseCount();
        // restart the progress
        recordMiss();
    }
  }
  
  @Override
  protected void updateProgress() {
    int percentage = getProgressPercentage();
    listener.documentDetectionProgressPercentage(percentage);
    // NOT_FOUND is sent only below 25%, with no brights, and with both counters at most 20% of the
    // threshold. E.g. threshold 10 allows counts up to 2.
    if (percentage < 25 && !brightsDetected) {
      // Report that no template is found while neither counter exceeds the limit
      if (farCount <= (0.2 * (double) threshold) && closeCount <= (0.2 * (double) threshold)) {
        listener.templateDistance(TemplateProximity.NOT_FOUND);
      }
    }
    // Once the score reaches the threshold the detection is completed
    if (documentScore >= threshold) {
      // The score is capped at the threshold, not reset, before completion.
      documentScore = threshold;
      completeDetection();
    }
  }
  
  @Override
  protected void releaseDetectors() {
    // All three detectors are released here and are rebuilt lazily by detectRects.
    rectangleDetector = release(rectangleDetector);
    templateDetector = release(templateDetector);
    xmlDetector = release(xmlDetector);
  }
}
