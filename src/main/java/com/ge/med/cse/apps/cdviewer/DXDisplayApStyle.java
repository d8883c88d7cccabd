/*
 * Builds the text of an image annotation overlay. initLayout places thirty-six named segments.
 * build fills them from DICOM elements read through valueAccessor and from runtime variables
 * stored by assigner objects. Each quantity has a raw value, a valued flag and a computed flag,
 * and build rebuilds a display string only while its computed flag is false, then writes it with
 * setSegStringAt. An assigner stores its value and clears the computed flags of the strings that
 * depend on it, so the next build redraws only those. reset clears the flags, so the next build
 * rebuilds every string from the elements it reads afresh.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApGroup;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStringHash;
import com.ge.med.StdAnno.ApStyle;

/**
 * Concrete style holding one raw-value, display-string and flag set per annotated quantity, plus
 * the layout, reset, runtime-variable, build and tooltip methods that work on them through the
 * ApStyle fields valueAccessor, assigners, dicomElements and the group tables.
 */
public class DXDisplayApStyle extends ApStyle {

    /**
     * Static, so every instance shares it; the constructor sets it to 36, matching the
     * annotationKey values 0 to 35 given out in initLayout, and it sizes the second dimension of
     * descriptions.
     */
    private static int nbLocations = 0; // Number of locations
    /**
     * Static like nbLocations, so each constructor call replaces the array that all instances read
     * through getTooltip with a fresh 10-by-nbLocations one.
     */
    private static String[][] descriptions = null; // nbLang * nbLocations

    // Style variables: iV_ marks a valued variable, iC_ a computed one
    boolean iV_ProcessingDate;
    boolean iC_ProcessingDate;
    /**
     * Raw text of the element that build reads at (8, 35); dispProcessingDate is cut from it only
     * for PROCESSED images.
     */
    String ProcessingDate;
    boolean iV_cropStatus;
    boolean iC_cropStatus;
    /**
     * Set only through varcropStatus; no element read in build writes it.
     */
    String cropStatus;
    /**
     * Assigner for cropStatus: stores the string, marks it valued and computed, and clears
     * iC_dispCropIndication so that value counts as stale.
     */
    class varcropStatus extends StringAssigner {

        public void setValue(String v) {
            cropStatus = v;
            iC_cropStatus = true;
            iV_cropStatus = true;
            // Invalidate Sets
            iC_dispCropIndication = false;
        }

        public String getStringValue() {
            return cropStatus;
        }
    }
    boolean iV_dispPatientSex;
    boolean iC_dispPatientSex;
    /**
     * Reset by reset like the other flag pairs, but no step in build computes it.
     */
    String dispPatientSex;
    boolean iV_dispAcqDate;
    boolean iC_dispAcqDate;
    String dispAcqDate;
    boolean iV_dispTubeCurrent;
    boolean iC_dispTubeCurrent;
    String dispTubeCurrent;
    boolean iV_minorImageType;
    boolean iC_minorImageType;
    /**
     * Starts as the empty string because build calls minorImageType.equals("DERIVED") before any
     * assigner may have run; an unset value therefore counts as not DERIVED instead of throwing.
     */
    String minorImageType = "";
    /**
     * Assigner whose value steers thirteen strings in build, so it clears exactly those computed
     * flags: the dose, tube, kVp and exposure strings blanked for DERIVED, the detector exposure
     * strings blanked for DERIVED or TOMO, and the three slice strings shown only for TOMO DERIVED
     * images.
     */
    class varminorImageType extends StringAssigner {

        public void setValue(String v) {
            minorImageType = v;
            iC_minorImageType = true;
            iV_minorImageType = true;
            // Invalidate Sets
            iC_dispExposureMs = false;
            iC_dispSliceInterval = false;
            iC_dispSamplingFactor = false;
            iC_dispTubeCurrent = false;
            iC_DetExposureRange = false;
            iC_dispPatientDose = false;
            iC_CompDetExposure = false;
            iC_DetExposureIndex = false;
            iC_dispExposureMas = false;
            iC_dispSliceHeight = false;
            iC_dispDoseProduct = false;
            iC_dispKvp = false;
            iC_UnCompDetExposure = false;
        }

        public String getStringValue() {
            return minorImageType;
        }
    }
    boolean iV_ExposureMas;
    boolean iC_ExposureMas;
    /**
     * Raw exposure text read at (24, 4435); formatted with pattern ###0.00 and suffixed " mAs"
     * into dispExposureMas.
     */
    String ExposureMas;
    boolean iV_dispPrintMode;
    boolean iC_dispPrintMode;
    String dispPrintMode;
    boolean iV_UnCompDetExposure;
    boolean iC_UnCompDetExposure;
    /**
     * Display string, not a raw value: build assembles it from UnCompDetExp and DetExpUnit and
     * writes it to the segment named UnCompDetExposure.
     */
    String UnCompDetExposure;
    boolean iV_dispEdge;
    boolean iC_dispEdge;
    String dispEdge;
    boolean iV_AnatomyInfo;
    boolean iC_AnatomyInfo;
    /**
     * Raw text read at (8, 8728); its display copy dispAnatomy gets a trailing space when valued.
     */
    String AnatomyInfo;
    boolean iV_dispDob;
    boolean iC_dispDob;
    String dispDob;
    boolean iV_sliceHeight;
    boolean iC_sliceHeight;
    String sliceHeight;
    boolean iV_HospitalName;
    boolean iC_HospitalName;
    String HospitalName;
    boolean iV_windowLevel;
    boolean iC_windowLevel;
    /**
     * Held as an int, so build prints it unformatted after "WC: ", e.g. 40 becomes "WC: 40 ".
     */
    int windowLevel;
    /**
     * Assigner for windowLevel; clearing iC_dispWindowLevel makes the next build reprint the "WC:
     * " segment with the new number.
     */
    class varwindowLevel extends intAssigner {

        public void setValue(int v) {
            windowLevel = v;
            iC_windowLevel = true;
            iV_windowLevel = true;
            // Invalidate Sets
            iC_dispWindowLevel = false;
        }

        public int getIntValue() {
            return windowLevel;
        }
    }
    boolean iV_dispHospitalName;
    boolean iC_dispHospitalName;
    String dispHospitalName;
    boolean iV_AcquisitionDate;
    boolean iC_AcquisitionDate;
    String AcquisitionDate;
    boolean iV_dispExposureMs;
    boolean iC_dispExposureMs;
    String dispExposureMs;
    boolean iV_dispDoseProduct;
    boolean iC_dispDoseProduct;
    String dispDoseProduct;
    boolean iV_PatientName;
    boolean iC_PatientName;
    String PatientName;
    boolean iV_DetExposureRange;
    boolean iC_DetExposureRange;
    /**
     * Display string built from DEILowerLimit and DEIUpperLimit; it is written to the segment
     * named DetExposureRange.
     */
    String DetExposureRange;
    boolean iV_edge;
    boolean iC_edge;
    /**
     * Filled only by varedge; build shows it in dispEdge for PROCESSED images and a single space
     * otherwise.
     */
    String edge;
    /**
     * Assigner for edge; clears iC_dispEdge, the one string that reads edge.
     */
    class varedge extends StringAssigner {

        public void setValue(String v) {
            edge = v;
            iC_edge = true;
            iV_edge = true;
            // Invalidate Sets
            iC_dispEdge = false;
        }

        public String getStringValue() {
            return edge;
        }
    }
    boolean iV_dispProcessingTime;
    boolean iC_dispProcessingTime;
    String dispProcessingTime;
    boolean iV_samplingFactor;
    boolean iC_samplingFactor;
    /**
     * Raw text read at (17, 4182); shown with a "SamplingFactor: " prefix only for TOMO DERIVED
     * images.
     */
    String samplingFactor;
    boolean iV_dispProcessingType;
    boolean iC_dispProcessingType;
    String dispProcessingType;
    boolean iV_DEI;
    boolean iC_DEI;
    /**
     * Raw index text read at (17, 4149); DetExposureIndex prefixes it with "DEI: ".
     */
    String DEI;
    boolean iV_DEILowerLimit;
    boolean iC_DEILowerLimit;
    String DEILowerLimit;
    boolean iV_TubeCurrent;
    boolean iC_TubeCurrent;
    String TubeCurrent;
    boolean iV_PatientId;
    boolean iC_PatientId;
    String PatientId;
    boolean iV_ProcessingTime;
    boolean iC_ProcessingTime;
    String ProcessingTime;
    boolean iV_dispWindowLevel;
    boolean iC_dispWindowLevel;
    String dispWindowLevel;
    boolean iV_tempPatName;
    boolean iC_tempPatName;
    /**
     * Intermediate name with "^^" appended, kept between builds so dispPatName can be split from
     * it; iC_tempPatName guards its own recomputation.
     */
    String tempPatName;
    boolean iV_ProcessingType;
    boolean iC_ProcessingType;
    String ProcessingType;
    boolean iV_DEIUpperLimit;
    boolean iC_DEIUpperLimit;
    String DEIUpperLimit;
    boolean iV_dispRRAClassification;
    boolean iC_dispRRAClassification;
    String dispRRAClassification;
    boolean iV_roiResult5;
    boolean iC_roiResult5;
    /**
     * ROI results 1 to 5 come only from their assigners, never from DICOM elements.
     */
    String roiResult5;
    /**
     * Assigner for roiResult5; clears only iC_dispRoiResult5, since no other string reads this
     * value.
     */
    class varroiResult5 extends StringAssigner {

        public void setValue(String v) {
            roiResult5 = v;
            iC_roiResult5 = true;
            iV_roiResult5 = true;
            // Invalidate Sets
            iC_dispRoiResult5 = false;
        }

        public String getStringValue() {
            return roiResult5;
        }
    }
    boolean iV_roiResult4;
    boolean iC_roiResult4;
    String roiResult4;
    /**
     * Same pattern as varroiResult5, for the fourth result and its segment at first coordinate -7.
     */
    class varroiResult4 extends StringAssigner {

        public void setValue(String v) {
            roiResult4 = v;
            iC_roiResult4 = true;
            iV_roiResult4 = true;
            // Invalidate Sets
            iC_dispRoiResult4 = false;
        }

        public String getStringValue() {
            return roiResult4;
        }
    }
    boolean iV_dispAcqTime;
    boolean iC_dispAcqTime;
    String dispAcqTime;
    boolean iV_roiResult3;
    boolean iC_roiResult3;
    String roiResult3;
    /**
     * Same pattern for the third result, drawn at first coordinate -6.
     */
    class varroiResult3 extends StringAssigner {

        public void setValue(String v) {
            roiResult3 = v;
            iC_roiResult3 = true;
            iV_roiResult3 = true;
            // Invalidate Sets
            iC_dispRoiResult3 = false;
        }

        public String getStringValue() {
            return roiResult3;
        }
    }
    boolean iV_roiResult2;
    boolean iC_roiResult2;
    String roiResult2;
    /**
     * Same pattern for the second result, drawn at first coordinate -5.
     */
    class varroiResult2 extends StringAssigner {

        public void setValue(String v) {
            roiResult2 = v;
            iC_roiResult2 = true;
            iV_roiResult2 = true;
            // Invalidate Sets
            iC_dispRoiResult2 = false;
        }

        public String getStringValue() {
            return roiResult2;
        }
    }
    boolean iV_windowWidth;
    boolean iC_windowWidth;
    /**
     * Int like windowLevel; build prints it after "WW: ".
     */
    int windowWidth;
    /**
     * Assigner for windowWidth; clears iC_dispWindowWidth so the "WW: " segment is redone on the
     * next build.
     */
    class varwindowWidth extends intAssigner {

        public void setValue(int v) {
            windowWidth = v;
            iC_windowWidth = true;
            iV_windowWidth = true;
            // Invalidate Sets
            iC_dispWindowWidth = false;
        }

        public int getIntValue() {
            return windowWidth;
        }
    }
    boolean iV_roiResult1;
    boolean iC_roiResult1;
    String roiResult1;
    /**
     * Same pattern for the first result, drawn at first coordinate -4, the highest of the five ROI
     * rows.
     */
    class varroiResult1 extends StringAssigner {

        public void setValue(String v) {
            roiResult1 = v;
            iC_roiResult1 = true;
            iV_roiResult1 = true;
            // Invalidate Sets
            iC_dispRoiResult1 = false;
        }

        public String getStringValue() {
            return roiResult1;
        }
    }
    boolean iV_Laterality;
    boolean iC_Laterality;
    String Laterality;
    boolean iV_rraClassification;
    boolean iC_rraClassification;
    /**
     * Empty rather than null so clean(rraClassification) in build has a string to work on even if
     * no assigner has run.
     */
    String rraClassification = "";
    /**
     * Assigner for rraClassification; clears iC_dispRRAClassification, the only string derived
     * from it.
     */
    class varrraClassification extends StringAssigner {

        public void setValue(String v) {
            rraClassification = v;
            iC_rraClassification = true;
            iV_rraClassification = true;
            // Invalidate Sets
            iC_dispRRAClassification = false;
        }

        public String getStringValue() {
            return rraClassification;
        }
    }
    boolean iV_dispCropIndication;
    boolean iC_dispCropIndication;
    /**
     * Cleared by varcropStatus and by reset; build has no step that writes it.
     */
    String dispCropIndication;
    boolean iV_dispSliceHeight;
    boolean iC_dispSliceHeight;
    String dispSliceHeight;
    boolean iV_RelativeXrayExp;
    boolean iC_RelativeXrayExp;
    String RelativeXrayExp;
    boolean iV_dispSpace;
    boolean iC_dispSpace;
    String dispSpace;
    boolean iV_deletionStat;
    boolean iC_deletionStat;
    String deletionStat;
    /**
     * No string computed in build reads deletionStat, so this assigner clears no display flag and
     * only records the value.
     */
    class vardeletionStat extends StringAssigner {

        public void setValue(String v) {
            deletionStat = v;
            iC_deletionStat = true;
            iV_deletionStat = true;
        }

        public String getStringValue() {
            return deletionStat;
        }
    }
    boolean iV_dispPatientId;
    boolean iC_dispPatientId;
    String dispPatientId;
    boolean iV_UnCompDetExp;
    boolean iC_UnCompDetExp;
    String UnCompDetExp;
    boolean iV_dispPatientDose;
    boolean iC_dispPatientDose;
    String dispPatientDose;
    boolean iV_tempPhyName;
    boolean iC_tempPhyName;
    String tempPhyName;
    boolean iV_dispWindowWidth;
    boolean iC_dispWindowWidth;
    String dispWindowWidth;
    boolean iV_filmIndex;
    boolean iC_filmIndex;
    String filmIndex;
    /**
     * Assigner for filmIndex; clears iC_dispFilmIndex.
     */
    class varfilmIndex extends StringAssigner {

        public void setValue(String v) {
            filmIndex = v;
            iC_filmIndex = true;
            iV_filmIndex = true;
            // Invalidate Sets
            iC_dispFilmIndex = false;
        }

        public String getStringValue() {
            return filmIndex;
        }
    }
    boolean iV_numberOfRoi;
    boolean iC_numberOfRoi;
    int numberOfRoi;
    /**
     * Like vardeletionStat, stores the count and clears no display flag, because build does not
     * read numberOfRoi.
     */
    class varnumberOfRoi extends intAssigner {

        public void setValue(int v) {
            numberOfRoi = v;
            iC_numberOfRoi = true;
            iV_numberOfRoi = true;
        }

        public int getIntValue() {
            return numberOfRoi;
        }
    }
    boolean iV_AcquisitionTime;
    boolean iC_AcquisitionTime;
    String AcquisitionTime;
    boolean iV_imageType;
    boolean iC_imageType;
    /**
     * Empty rather than null because build tests imageType.equals("PROCESSED"); unset means not
     * PROCESSED, so the processing strings stay blank.
     */
    String imageType = "";
    /**
     * Assigner for imageType; clears the four strings build gates on PROCESSED: processing type,
     * edge, processing date and processing time.
     */
    class varimageType extends StringAssigner {

        public void setValue(String v) {
            imageType = v;
            iC_imageType = true;
            iV_imageType = true;
            // Invalidate Sets
            iC_dispProcessingTime = false;
            iC_dispProcessingDate = false;
            iC_dispEdge = false;
            iC_dispProcessingType = false;
        }

        public String getStringValue() {
            return imageType;
        }
    }
    boolean iV_acqType;
    boolean iC_acqType;
    /**
     * Empty rather than null for the acqType.equals("TOMO") tests in build; unset means not TOMO.
     */
    String acqType = "";
    /**
     * Assigner for acqType; clears the seven strings that test for TOMO: the three detector
     * exposure strings, the exposure range and the three slice strings.
     */
    class varacqType extends StringAssigner {

        public void setValue(String v) {
            acqType = v;
            iC_acqType = true;
            iV_acqType = true;
            // Invalidate Sets 
            iC_DetExposureIndex = false;
            iC_dispSliceHeight = false;
            iC_UnCompDetExposure = false;
            iC_CompDetExposure = false;
            iC_DetExposureRange = false;
            iC_dispSamplingFactor = false;
            iC_dispSliceInterval = false;
        }

        public String getStringValue() {
            return acqType;
        }
    }
    boolean iV_dispAge;
    boolean iC_dispAge;
    String dispAge;
    boolean iV_dispPerfPhysician;
    boolean iC_dispPerfPhysician;
    String dispPerfPhysician;
    boolean iV_PerfPhysicName;
    boolean iC_PerfPhysicName;
    String PerfPhysicName;
    boolean iV_dispFilmIndex;
    boolean iC_dispFilmIndex;
    String dispFilmIndex;
    boolean iV_PatientDob;
    boolean iC_PatientDob;
    String PatientDob;
    boolean iV_dispSliceInterval;
    boolean iC_dispSliceInterval;
    String dispSliceInterval;
    boolean iV_dispAnatomy;
    boolean iC_dispAnatomy;
    String dispAnatomy;
    boolean iV_PatientSex;
    boolean iC_PatientSex;
    String PatientSex;
    boolean iV_CompDetExposure;
    boolean iC_CompDetExposure;
    String CompDetExposure;
    boolean iV_reductionPercent;
    boolean iC_reductionPercent;
    int reductionPercent;
    /**
     * Assigner for reductionPercent; clears iC_dispReductionPercent.
     */
    class varreductionPercent extends intAssigner {

        public void setValue(int v) {
            reductionPercent = v;
            iC_reductionPercent = true;
            iV_reductionPercent = true;
            // Invalidate Sets
            iC_dispReductionPercent = false;
        }

        public int getIntValue() {
            return reductionPercent;
        }
    }
    boolean iV_tagStatus;
    boolean iC_tagStatus;
    String tagStatus;
    /**
     * Like vardeletionStat, stores the value and clears no display flag.
     */
    class vartagStatus extends StringAssigner {

        public void setValue(String v) {
            tagStatus = v;
            iC_tagStatus = true;
            iV_tagStatus = true;
        }

        public String getStringValue() {
            return tagStatus;
        }
    }
    boolean iV_dispImageNumber;
    boolean iC_dispImageNumber;
    String dispImageNumber;
    boolean iV_CompDetExp;
    boolean iC_CompDetExp;
    String CompDetExp;
    boolean iV_Age;
    boolean iC_Age;
    String Age;
    boolean iV_StudyId;
    boolean iC_StudyId;
    String StudyId;
    boolean iV_SeriesNumber;
    boolean iC_SeriesNumber;
    String SeriesNumber;
    boolean iV_dispKvp;
    boolean iC_dispKvp;
    String dispKvp;
    boolean iV_dispAnatomicalView;
    boolean iC_dispAnatomicalView;
    String dispAnatomicalView;
    boolean iV_ExposureMs;
    boolean iC_ExposureMs;
    String ExposureMs;
    boolean iV_dispLaterality;
    boolean iC_dispLaterality;
    String dispLaterality;
    boolean iV_dispSeriesNumber;
    boolean iC_dispSeriesNumber;
    String dispSeriesNumber;
    boolean iV_appType;
    boolean iC_appType;
    String appType;
    /**
     * Like vardeletionStat, stores the value and clears no display flag.
     */
    class varappType extends StringAssigner {

        public void setValue(String v) {
            appType = v;
            iC_appType = true;
            iV_appType = true;
        }

        public String getStringValue() {
            return appType;
        }
    }
    boolean iV_AnatomicalView;
    boolean iC_AnatomicalView;
    String AnatomicalView;
    boolean iV_AccessionNum;
    boolean iC_AccessionNum;
    String AccessionNum;
    boolean iV_DetExpUnit;
    boolean iC_DetExpUnit;
    /**
     * Unit suffix built once per flag cycle from symbol's "micro" entry plus "Gy", giving the
     * micro sign followed by Gy.
     */
    String DetExpUnit;
    boolean iV_dispAccessionNum;
    boolean iC_dispAccessionNum;
    String dispAccessionNum;
    boolean iV_DetExposureIndex;
    boolean iC_DetExposureIndex;
    String DetExposureIndex;
    boolean iV_ImgAreaDoseProd;
    boolean iC_ImgAreaDoseProd;
    String ImgAreaDoseProd;
    boolean iV_dispStudyId;
    boolean iC_dispStudyId;
    String dispStudyId;
    boolean iV_zoomFactor;
    boolean iC_zoomFactor;
    double zoomFactor;
    /**
     * Assigner for the double zoomFactor; clears iC_dispZoom so the next build reformats it with
     * pattern ###0.000.
     */
    class varzoomFactor extends doubleAssigner {

        public void setValue(double v) {
            zoomFactor = v;
            iC_zoomFactor = true;
            iV_zoomFactor = true;
            // Invalidate Sets
            iC_dispZoom = false;
        }

        public double getDoubleValue() {
            return zoomFactor;
        }
    }
    boolean iV_dispRoiResult5;
    boolean iC_dispRoiResult5;
    String dispRoiResult5;
    boolean iV_dispRoiResult4;
    boolean iC_dispRoiResult4;
    String dispRoiResult4;
    boolean iV_Kvp;
    boolean iC_Kvp;
    String Kvp;
    boolean iV_dispRoiResult3;
    boolean iC_dispRoiResult3;
    String dispRoiResult3;
    boolean iV_ImageNumber;
    boolean iC_ImageNumber;
    String ImageNumber;
    boolean iV_dispRoiResult2;
    boolean iC_dispRoiResult2;
    String dispRoiResult2;
    boolean iV_dispRoiResult1;
    boolean iC_dispRoiResult1;
    String dispRoiResult1;
    boolean iV_dispPatName;
    boolean iC_dispPatName;
    String dispPatName;
    boolean iV_dispReductionPercent;
    boolean iC_dispReductionPercent;
    String dispReductionPercent;
    boolean iV_dispSamplingFactor;
    boolean iC_dispSamplingFactor;
    String dispSamplingFactor;
    boolean iV_dispProcessingDate;
    boolean iC_dispProcessingDate;
    String dispProcessingDate;
    boolean iV_sliceInterval;
    boolean iC_sliceInterval;
    String sliceInterval;
    boolean iV_printMode;
    boolean iC_printMode;
    String printMode;
    class varprintMode extends StringAssigner {

        public void setValue(String v) {
            printMode = v;
            iC_printMode = true;
            iV_printMode = true;
            // Invalidate Sets
            iC_dispPrintMode = false;
        }

        public String getStringValue() {
            return printMode;
        }
    }
    boolean iV_dispExposureMas;
    boolean iC_dispExposureMas;
    String dispExposureMas;
    boolean iV_AcqDeviceProcessingDesc;
    boolean iC_AcqDeviceProcessingDesc;
    String AcqDeviceProcessingDesc;
    boolean iV_dispZoom;
    boolean iC_dispZoom;
    /**
     * Starts empty, unlike the other display strings, which stay null until build assigns them.
     */
    String dispZoom = "";
    /**
     * Name-to-character lookup; build takes its "micro" entry to form DetExpUnit.
     */
    ApStringHash symbol = new ApStringHash();
    /**
     * Maps the two-digit keys "01" to "12" to three-letter month names; the date strings in build
     * pass characters 4 and 5 of a date through it, so a date whose month digits are "03" shows
     * "Mar".
     */
    ApStringHash MonthTable = new ApStringHash();

    /**
     * The order matters: the group arrays must be sized by nbGroups before indices are written,
     * and nbLocations and descriptions are set before initLayout hands out the keys they cover.
     */
    public DXDisplayApStyle() {

        // Written as the Unicode micro sign escape so the source stays ASCII.
        symbol.putValue("micro", "\u00b5");
        MonthTable.putValue("01", "Jan");
        MonthTable.putValue("02", "Feb");
        MonthTable.putValue("03", "Mar");
        MonthTable.putValue("04", "Apr");
        MonthTable.putValue("05", "May");
        MonthTable.putValue("06", "Jun");
        MonthTable.putValue("07", "Jul");
        MonthTable.putValue("08", "Aug");
        MonthTable.putValue("09", "Sep");
        MonthTable.putValue("10", "Oct");
        MonthTable.putValue("11", "Nov");
        MonthTable.putValue("12", "Dec");
        // Twelve groups, indices 0 to 11; the groupNumber of each segment in initLayout must be
        // one of these indices.
        nbGroups = 12;
        groupOn = new boolean[nbGroups];
        groupName = new String[nbGroups];
        // Indices are written out of order, but each of the twelve is written once, so every slot
        // of groupName ends up named.
        groupName[7] = "AnatomyInfo";
        groupName[3] = "Processing";
        groupName[8] = "StudyInfo";
        groupName[0] = "PatientInfo";
        groupName[6] = "DisplayParams";
        groupName[2] = "AcqInfo";
        groupName[4] = "HospitalInfo";
        groupName[11] = "RRAInfo";
        groupName[10] = "SeriesInfo";
        groupName[5] = "Measurements";
        groupName[9] = "ImageInfo";
        groupName[1] = "Dose";
        // Each ApGroup is built with the same name and index as its groupName slot, then
        // registered both as a top-level group and as a group.
        ApGroup el7 = new ApGroup(this, "AnatomyInfo", 7);
        addTopGroup(el7);
        addGroup(el7);
        ApGroup el3 = new ApGroup(this, "Processing", 3);
        addTopGroup(el3);
        addGroup(el3);
        ApGroup el8 = new ApGroup(this, "StudyInfo", 8);
        addTopGroup(el8);
        addGroup(el8);
        ApGroup el0 = new ApGroup(this, "PatientInfo", 0);
        addTopGroup(el0);
        addGroup(el0);
        ApGroup el6 = new ApGroup(this, "DisplayParams", 6);
        addTopGroup(el6);
        addGroup(el6);
        ApGroup el2 = new ApGroup(this, "AcqInfo", 2);
        addTopGroup(el2);
        addGroup(el2);
        ApGroup el4 = new ApGroup(this, "HospitalInfo", 4);
        addTopGroup(el4);
        addGroup(el4);
        ApGroup el11 = new ApGroup(this, "RRAInfo", 11);
        addTopGroup(el11);
        addGroup(el11);
        ApGroup el10 = new ApGroup(this, "SeriesInfo", 10);
        addTopGroup(el10);
        addGroup(el10);
        ApGroup el5 = new ApGroup(this, "Measurements", 5);
        addTopGroup(el5);
        addGroup(el5);
        ApGroup el9 = new ApGroup(this, "ImageInfo", 9);
        addTopGroup(el9);
        addGroup(el9);
        ApGroup el1 = new ApGroup(this, "Dose", 1);
        addTopGroup(el1);
        addGroup(el1);
        // Assigners are keyed by the exact name of the field they set, one per runtime variable
        // that has an assigner class.
        assigners.put("cropStatus", new varcropStatus());
        assigners.put("minorImageType", new varminorImageType());
        assigners.put("windowLevel", new varwindowLevel());
        assigners.put("edge", new varedge());
        assigners.put("roiResult5", new varroiResult5());
        assigners.put("roiResult4", new varroiResult4());
        assigners.put("roiResult3", new varroiResult3());
        assigners.put("roiResult2", new varroiResult2());
        assigners.put("windowWidth", new varwindowWidth());
        assigners.put("roiResult1", new varroiResult1());
        assigners.put("rraClassification", new varrraClassification());
        assigners.put("deletionStat", new vardeletionStat());
        assigners.put("filmIndex", new varfilmIndex());
        assigners.put("numberOfRoi", new varnumberOfRoi());
        assigners.put("imageType", new varimageType());
        assigners.put("acqType", new varacqType());
        assigners.put("reductionPercent", new varreductionPercent());
        assigners.put("tagStatus", new vartagStatus());
        assigners.put("appType", new varappType());
        assigners.put("zoomFactor", new varzoomFactor());
        assigners.put("printMode", new varprintMode());
        // Element pairs in the same "group,element" decimal form that build passes to
        // valueAccessor.getValue; every pair build reads appears here.
        dicomElements = new String[34];
        dicomElements[0] = "8,35";
        dicomElements[1] = "24,4435";
        dicomElements[2] = "8,8728";
        dicomElements[3] = "24,5216";
        dicomElements[4] = "8,128";
        dicomElements[5] = "8,34";
        dicomElements[6] = "16,16";
        dicomElements[7] = "17,4182";
        dicomElements[8] = "17,4149";
        dicomElements[9] = "17,4151";
        dicomElements[10] = "24,4433";
        dicomElements[11] = "16,32";
        dicomElements[12] = "8,51";
        dicomElements[13] = "17,4166";
        dicomElements[14] = "17,4660";
        dicomElements[15] = "32,98";
        dicomElements[16] = "17,4102";
        dicomElements[17] = "17,4148";
        dicomElements[18] = "8,50";
        dicomElements[19] = "128,4176";
        dicomElements[20] = "16,48";
        dicomElements[21] = "16,64";
        dicomElements[22] = "17,4147";
        dicomElements[23] = "16,4112";
        dicomElements[24] = "32,13";
        dicomElements[25] = "32,17";
        dicomElements[26] = "24,4432";
        dicomElements[27] = "8,260";
        dicomElements[28] = "8,80";
        dicomElements[29] = "24,4446";
        dicomElements[30] = "24,96";
        dicomElements[31] = "40,19";
        dicomElements[32] = "17,4184";
        dicomElements[33] = "24,5120";
        // Equals the number of segments initLayout registers, keys 0 to 35.
        nbLocations = 36;
        // Ten rows, so getTooltip accepts language indices 0 to 9.
        descriptions = new String[10][nbLocations];
        // Runs last so the group and location tables above exist when the segments are registered.
        initLayout();
    }

    /**
     * Registers the 36 segments in annotationKey order 0 to 35, all with the same appearance and
     * priority 10. seg.name is the field whose text build writes there, and groupNumber ties the
     * segment to a group from the constructor. ApLocation takes its first two coordinates in the
     * opposite order to setSegStringAt: the hospital name at ApLocation(0, 1, 0) is filled by
     * setSegStringAt(1, 0, 0). A new segment must get both a matching ApLocation here and a
     * setSegStringAt call in build.
     */
    void initLayout() {
        ApSeg seg = new ApSeg();
        seg.location = new ApLocation(0, 1, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 0;
        seg.priority = 10;
        seg.name = "dispHospitalName";
        seg.groupNumber = 4;
        setSeg(seg);
        // A new ApSeg for each entry, so no registered segment shares an object with the next one
        // being filled.
        seg = new ApSeg();
        seg.location = new ApLocation(1, 1, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 1;
        seg.priority = 10;
        seg.name = "dispPatientDose";
        seg.groupNumber = 1;
        setSeg(seg);
        // Segments sharing the first two coordinates differ in the third: dose and dose product
        // sit at (1, 1, 0) and (1, 1, 1), and build writes them at (1, 1, 0) and (1, 1, 1) in its
        // own order.
        seg = new ApSeg();
        seg.location = new ApLocation(1, 1, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 2;
        seg.priority = 10;
        seg.name = "dispDoseProduct";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(2, 1, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 3;
        seg.priority = 10;
        seg.name = "dispTubeCurrent";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(2, 1, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 4;
        seg.priority = 10;
        seg.name = "dispKvp";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(3, 1, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 5;
        seg.priority = 10;
        seg.name = "dispExposureMs";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(3, 1, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 6;
        seg.priority = 10;
        seg.name = "dispExposureMas";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(4, 1, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 7;
        seg.priority = 10;
        // Named after the display field UnCompDetExposure, which has no disp prefix; build writes
        // that field at (1, 4, 0).
        seg.name = "UnCompDetExposure";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(4, 1, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 8;
        seg.priority = 10;
        seg.name = "CompDetExposure";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(5, 1, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 9;
        seg.priority = 10;
        seg.name = "DetExposureIndex";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(5, 1, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 10;
        seg.priority = 10;
        seg.name = "DetExposureRange";
        seg.groupNumber = 1;
        setSeg(seg);
        seg = new ApSeg();
        // Second coordinate 3 starts the acquisition, patient and study rows, built in build from
        // date, time, birth date, name, id and accession number.
        seg.location = new ApLocation(0, 3, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 11;
        seg.priority = 10;
        seg.name = "dispAcqDate";
        seg.groupNumber = 2;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(0, 3, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 12;
        seg.priority = 10;
        seg.name = "dispAcqTime";
        seg.groupNumber = 2;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(1, 3, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 13;
        seg.priority = 10;
        seg.name = "dispDob";
        seg.groupNumber = 0;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(2, 3, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 14;
        seg.priority = 10;
        seg.name = "dispPatName";
        seg.groupNumber = 0;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(2, 3, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 15;
        seg.priority = 10;
        seg.name = "dispPatientId";
        seg.groupNumber = 0;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(3, 3, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 16;
        seg.priority = 10;
        seg.name = "dispAccessionNum";
        seg.groupNumber = 8;
        setSeg(seg);
        // First coordinates here run from -4 to 2 under second coordinate 5; build writes them as
        // setSegStringAt(5, -4, 0) and so on.
        seg = new ApSeg();
        seg.location = new ApLocation(-4, 5, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 17;
        seg.priority = 10;
        seg.name = "dispRRAClassification";
        seg.groupNumber = 11;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-3, 5, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 18;
        seg.priority = 10;
        seg.name = "dispProcessingType";
        seg.groupNumber = 3;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-3, 5, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 19;
        seg.priority = 10;
        seg.name = "dispEdge";
        seg.groupNumber = 3;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-2, 5, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 20;
        seg.priority = 10;
        seg.name = "dispProcessingDate";
        seg.groupNumber = 3;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-2, 5, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 21;
        seg.priority = 10;
        seg.name = "dispProcessingTime";
        seg.groupNumber = 3;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-1, 5, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 22;
        seg.priority = 10;
        seg.name = "dispLaterality";
        seg.groupNumber = 7;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-1, 5, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 23;
        seg.priority = 10;
        seg.name = "dispAnatomicalView";
        seg.groupNumber = 7;
        setSeg(seg);
        // Third coordinate 2 makes a third entry on the -1 row, after laterality and anatomical
        // view.
        seg = new ApSeg();
        seg.location = new ApLocation(-1, 5, 2);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 24;
        seg.priority = 10;
        seg.name = "dispAnatomy";
        seg.groupNumber = 7;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(0, 5, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 25;
        seg.priority = 10;
        seg.name = "dispSliceHeight";
        seg.groupNumber = 3;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(0, 5, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 26;
        seg.priority = 10;
        seg.name = "dispSliceInterval";
        seg.groupNumber = 3;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(0, 5, 2);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 27;
        seg.priority = 10;
        seg.name = "dispSamplingFactor";
        seg.groupNumber = 3;
        setSeg(seg);
        // The five ROI result segments, all in group 5, use first coordinates -8 to -4 with result
        // 5 at -8.
        seg = new ApSeg();
        seg.location = new ApLocation(-8, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 28;
        seg.priority = 10;
        seg.name = "dispRoiResult5";
        seg.groupNumber = 5;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-7, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 29;
        seg.priority = 10;
        seg.name = "dispRoiResult4";
        seg.groupNumber = 5;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-6, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 30;
        seg.priority = 10;
        seg.name = "dispRoiResult3";
        seg.groupNumber = 5;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-5, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 31;
        seg.priority = 10;
        seg.name = "dispRoiResult2";
        seg.groupNumber = 5;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-4, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 32;
        seg.priority = 10;
        seg.name = "dispRoiResult1";
        seg.groupNumber = 5;
        setSeg(seg);
        // Window width, window centre and zoom form group 6 and follow the ROI rows at first
        // coordinates -3 and -2.
        seg = new ApSeg();
        seg.location = new ApLocation(-3, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 33;
        seg.priority = 10;
        seg.name = "dispWindowWidth";
        seg.groupNumber = 6;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-3, 7, 1);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 34;
        seg.priority = 10;
        seg.name = "dispWindowLevel";
        seg.groupNumber = 6;
        setSeg(seg);
        seg = new ApSeg();
        seg.location = new ApLocation(-2, 7, 0);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        seg.annotationKey = 35;
        seg.priority = 10;
        seg.name = "dispZoom";
        seg.groupNumber = 6;
        setSeg(seg);
    }

    /**
     * Clears the valued and computed flag pairs so the next build recomputes every display string
     * and re-caches tempPatName and DetExpUnit. Stored values such as minorImageType, imageType
     * and acqType are not cleared and keep steering build. Runtime values whose display checks the
     * valued flag lose it, so after reset dispWindowWidth becomes " " unless windowWidth is
     * assigned again before build.
     */
    public void reset() {
        iC_ProcessingDate = false;
        iV_ProcessingDate = false;
        iC_cropStatus = false;
        iV_cropStatus = false;
        iC_dispPatientSex = false;
        iV_dispPatientSex = false;
        iC_dispAcqDate = false;
        iV_dispAcqDate = false;
        iC_dispTubeCurrent = false;
        iV_dispTubeCurrent = false;
        iC_minorImageType = false;
        iV_minorImageType = false;
        iC_ExposureMas = false;
        iV_ExposureMas = false;
        iC_dispPrintMode = false;
        iV_dispPrintMode = false;
        iC_UnCompDetExposure = false;
        iV_UnCompDetExposure = false;
        iC_dispEdge = false;
        iV_dispEdge = false;
        iC_AnatomyInfo = false;
        iV_AnatomyInfo = false;
        iC_dispDob = false;
        iV_dispDob = false;
        iC_sliceHeight = false;
        iV_sliceHeight = false;
        iC_HospitalName = false;
        iV_HospitalName = false;
        iC_windowLevel = false;
        iV_windowLevel = false;
        iC_dispHospitalName = false;
        iV_dispHospitalName = false;
        iC_AcquisitionDate = false;
        iV_AcquisitionDate = false;
        iC_dispExposureMs = false;
        iV_dispExposureMs = false;
        iC_dispDoseProduct = false;
        iV_dispDoseProduct = false;
        iC_PatientName = false;
        iV_PatientName = false;
        iC_DetExposureRange = false;
        iV_DetExposureRange = false;
        iC_edge = false;
        iV_edge = false;
        iC_dispProcessingTime = false;
        iV_dispProcessingTime = false;
        iC_samplingFactor = false;
        iV_samplingFactor = false;
        iC_dispProcessingType = false;
        iV_dispProcessingType = false;
        iC_DEI = false;
        iV_DEI = false;
        iC_DEILowerLimit = false;
        iV_DEILowerLimit = false;
        iC_TubeCurrent = false;
        iV_TubeCurrent = false;
        iC_PatientId = false;
        iV_PatientId = false;
        iC_ProcessingTime = false;
        iV_ProcessingTime = false;
        iC_dispWindowLevel = false;
        iV_dispWindowLevel = false;
        iC_tempPatName = false;
        iV_tempPatName = false;
        iC_ProcessingType = false;
        iV_ProcessingType = false;
        iC_DEIUpperLimit = false;
        iV_DEIUpperLimit = false;
        iC_dispRRAClassification = false;
        iV_dispRRAClassification = false;
        iC_roiResult5 = false;
        iV_roiResult5 = false;
        iC_roiResult4 = false;
        iV_roiResult4 = false;
        iC_dispAcqTime = false;
        iV_dispAcqTime = false;
        iC_roiResult3 = false;
        iV_roiResult3 = false;
        iC_roiResult2 = false;
        iV_roiResult2 = false;
        iC_windowWidth = false;
        iV_windowWidth = false;
        iC_roiResult1 = false;
        iV_roiResult1 = false;
        iC_Laterality = false;
        iV_Laterality = false;
        iC_rraClassification = false;
        iV_rraClassification = false;
        iC_dispCropIndication = false;
        iV_dispCropIndication = false;
        iC_dispSliceHeight = false;
        iV_dispSliceHeight = false;
        iC_RelativeXrayExp = false;
        iV_RelativeXrayExp = false;
        iC_dispSpace = false;
        iV_dispSpace = false;
        iC_deletionStat = false;
        iV_deletionStat = false;
        iC_dispPatientId = false;
        iV_dispPatientId = false;
        iC_UnCompDetExp = false;
        iV_UnCompDetExp = false;
        iC_dispPatientDose = false;
        iV_dispPatientDose = false;
        iC_tempPhyName = false;
        iV_tempPhyName = false;
        iC_dispWindowWidth = false;
        iV_dispWindowWidth = false;
        iC_filmIndex = false;
        iV_filmIndex = false;
        iC_numberOfRoi = false;
        iV_numberOfRoi = false;
        iC_AcquisitionTime = false;
        iV_AcquisitionTime = false;
        iC_imageType = false;
        iV_imageType = false;
        iC_acqType = false;
        iV_acqType = false;
        iC_dispAge = false;
        iV_dispAge = false;
        iC_dispPerfPhysician = false;
        iV_dispPerfPhysician = false;
        iC_PerfPhysicName = false;
        iV_PerfPhysicName = false;
        iC_dispFilmIndex = false;
        iV_dispFilmIndex = false;
        iC_PatientDob = false;
        iV_PatientDob = false;
        iC_dispSliceInterval = false;
        iV_dispSliceInterval = false;
        iC_dispAnatomy = false;
        iV_dispAnatomy = false;
        iC_PatientSex = false;
        iV_PatientSex = false;
        iC_CompDetExposure = false;
        iV_CompDetExposure = false;
        iC_reductionPercent = false;
        iV_reductionPercent = false;
        iC_tagStatus = false;
        iV_tagStatus = false;
        iC_dispImageNumber = false;
        iV_dispImageNumber = false;
        iC_CompDetExp = false;
        iV_CompDetExp = false;
        iC_Age = false;
        iV_Age = false;
        iC_StudyId = false;
        iV_StudyId = false;
        iC_SeriesNumber = false;
        iV_SeriesNumber = false;
        iC_dispKvp = false;
        iV_dispKvp = false;
        iC_dispAnatomicalView = false;
        iV_dispAnatomicalView = false;
        iC_ExposureMs = false;
        iV_ExposureMs = false;
        iC_dispLaterality = false;
        iV_dispLaterality = false;
        iC_dispSeriesNumber = false;
        iV_dispSeriesNumber = false;
        iC_appType = false;
        iV_appType = false;
        iC_AnatomicalView = false;
        iV_AnatomicalView = false;
        iC_AccessionNum = false;
        iV_AccessionNum = false;
        iC_DetExpUnit = false;
        iV_DetExpUnit = false;
        iC_dispAccessionNum = false;
        iV_dispAccessionNum = false;
        iC_DetExposureIndex = false;
        iV_DetExposureIndex = false;
        iC_ImgAreaDoseProd = false;
        iV_ImgAreaDoseProd = false;
        iC_dispStudyId = false;
        iV_dispStudyId = false;
        iC_zoomFactor = false;
        iV_zoomFactor = false;
        iC_dispRoiResult5 = false;
        iV_dispRoiResult5 = false;
        iC_dispRoiResult4 = false;
        iV_dispRoiResult4 = false;
        iC_Kvp = false;
        iV_Kvp = false;
        iC_dispRoiResult3 = false;
        iV_dispRoiResult3 = false;
        iC_ImageNumber = false;
        iV_ImageNumber = false;
        iC_dispRoiResult2 = false;
        iV_dispRoiResult2 = false;
        iC_dispRoiResult1 = false;
        iV_dispRoiResult1 = false;
        iC_dispPatName = false;
        iV_dispPatName = false;
        iC_dispReductionPercent = false;
        iV_dispReductionPercent = false;
        iC_dispSamplingFactor = false;
        iV_dispSamplingFactor = false;
        iC_dispProcessingDate = false;
        iV_dispProcessingDate = false;
        iC_sliceInterval = false;
        iV_sliceInterval = false;
        iC_printMode = false;
        iV_printMode = false;
        iC_dispExposureMas = false;
        iV_dispExposureMas = false;
        iC_AcqDeviceProcessingDesc = false;
        iV_AcqDeviceProcessingDesc = false;
        iC_dispZoom = false;
        iV_dispZoom = false;
    }

    /**
     * Ignores the "lang" variable in any letter case and hands every other string variable to
     * ApStyle.
     */
    public void setRTVar(String name, String value) {
        if (name.equalsIgnoreCase("lang")) {
            return;
        } else {
            super.setRTVar(name, value);
        }
    }

    /**
     * Int variables pass straight to ApStyle with no filtering.
     */
    public void setRTVar(String name, int value) {
        super.setRTVar(name, value);
    }

    /**
     * Double variables pass straight to ApStyle with no filtering.
     */
    public void setRTVar(String name, double value) {
        super.setRTVar(name, value);
    }

    /**
     * Rebuilds the overlay text. For each quantity it reads the DICOM element, stores its text and
     * isValued flag, and recomputes the display string only if its computed flag is false, then
     * writes it to its segment. Raw elements are re-read on every call, but a string whose flag is
     * set keeps its old text, so new element values appear only after reset or an assigner clears
     * the flag. Steps that feed others (tempPatName, DetExpUnit) run before the strings that use
     * them.
     */
    public void build(ApStyle overrider) {
        // Every getValue call passes the group and element from dicomElements followed by 0 and 2.
        ApDicomElement DEHospitalName = valueAccessor.getValue(8, 128, 0, 2);
        HospitalName = DEHospitalName.apdString;
        iV_HospitalName = DEHospitalName.isValued;
        if (!iC_dispHospitalName) {
            // A missing hospital name becomes a single space rather than empty text.
            dispHospitalName = iV_HospitalName ? clean(HospitalName) : " ";
            iC_dispHospitalName = true;
            setSegStringAt(1, 0, 0, dispHospitalName);
        }
        ApDicomElement DERelativeXrayExp = valueAccessor.getValue(17, 4102, 0, 2);
        RelativeXrayExp = DERelativeXrayExp.apdString;
        iV_RelativeXrayExp = DERelativeXrayExp.isValued;
        if (!iC_dispPatientDose) {
            // DERIVED is tested before the valued flag, so a DERIVED image shows " " even when the
            // dose element is present; otherwise the value goes through clean, toFloat and pattern
            // ###0.000 before " mGy" is added.
            dispPatientDose = minorImageType.equals("DERIVED") ? " " : iV_RelativeXrayExp ? decimalFormat("###0.000", 3, toFloat(clean(RelativeXrayExp))) + " mGy" : " ";
            iC_dispPatientDose = true;
            setSegStringAt(1, 1, 0, dispPatientDose);
        }
        ApDicomElement DEImgAreaDoseProd = valueAccessor.getValue(24, 4446, 0, 2);
        ImgAreaDoseProd = DEImgAreaDoseProd.apdString;
        iV_ImgAreaDoseProd = DEImgAreaDoseProd.isValued;
        if (!iC_dispDoseProduct) {
            // Same DERIVED-first rule as the dose, with pattern ###0.000 and suffix " dGy*cm2".
            dispDoseProduct = minorImageType.equals("DERIVED") ? " " : iV_ImgAreaDoseProd ? decimalFormat("###0.000", 3, toFloat(clean(ImgAreaDoseProd))) + " dGy*cm2" : " ";
            iC_dispDoseProduct = true;
            setSegStringAt(1, 1, 1, dispDoseProduct);
        }
        ApDicomElement DETubeCurrent = valueAccessor.getValue(24, 4433, 0, 2);
        TubeCurrent = DETubeCurrent.apdString;
        iV_TubeCurrent = DETubeCurrent.isValued;
        if (!iC_dispTubeCurrent) {
            // Tube current uses one decimal place in its pattern and the suffix " mA"; DERIVED or
            // missing gives " ".
            dispTubeCurrent = minorImageType.equals("DERIVED") ? " " : iV_TubeCurrent ? decimalFormat("###0.0", 3, toFloat(clean(TubeCurrent))) + " mA" : " ";
            iC_dispTubeCurrent = true;
            setSegStringAt(1, 2, 0, dispTubeCurrent);
        }
        ApDicomElement DEKvp = valueAccessor.getValue(24, 96, 0, 2);
        Kvp = DEKvp.apdString;
        iV_Kvp = DEKvp.isValued;
        if (!iC_dispKvp) {
            // Pattern ###0 has no fraction digits; suffix " kVp".
            dispKvp = minorImageType.equals("DERIVED") ? " " : iV_Kvp ? decimalFormat("###0", 3, toFloat(clean(Kvp))) + " kVp" : " ";
            iC_dispKvp = true;
            setSegStringAt(1, 2, 1, dispKvp);
        }
        ApDicomElement DEExposureMs = valueAccessor.getValue(24, 4432, 0, 2);
        ExposureMs = DEExposureMs.apdString;
        iV_ExposureMs = DEExposureMs.isValued;
        if (!iC_dispExposureMs) {
            // Exposure time also uses pattern ###0, with suffix " ms".
            dispExposureMs = minorImageType.equals("DERIVED") ? " " : iV_ExposureMs ? decimalFormat("###0", 3, toFloat(clean(ExposureMs))) + " ms" : " ";
            iC_dispExposureMs = true;
            setSegStringAt(1, 3, 0, dispExposureMs);
        }
        ApDicomElement DEExposureMas = valueAccessor.getValue(24, 4435, 0, 2);
        ExposureMas = DEExposureMas.apdString;
        iV_ExposureMas = DEExposureMas.isValued;
        if (!iC_dispExposureMas) {
            // Exposure in mAs keeps two decimals via ###0.00.
            dispExposureMas = minorImageType.equals("DERIVED") ? " " : iV_ExposureMas ? decimalFormat("###0.00", 3, toFloat(clean(ExposureMas))) + " mAs" : " ";
            iC_dispExposureMas = true;
            setSegStringAt(1, 3, 1, dispExposureMas);
        }
        ApDicomElement DEUnCompDetExp = valueAccessor.getValue(17, 4148, 0, 2);
        UnCompDetExp = DEUnCompDetExp.apdString;
        iV_UnCompDetExp = DEUnCompDetExp.isValued;
        // Forms the micro-gray unit once per flag cycle; clearing both detector exposure flags
        // here forces those strings to be rebuilt with the unit, so this step must stay before
        // them.
        if (!iC_DetExpUnit) {
            DetExpUnit = symbol.getValue("micro") + "Gy";
            iC_DetExpUnit = true;
            iC_UnCompDetExposure = false;
            iC_CompDetExposure = false;
        }
        if (!iC_UnCompDetExposure) {
            // Blank for TOMO or DERIVED images and when the element is missing; otherwise "UDExp:"
            // followed by the value with two decimals and DetExpUnit, with no space before the
            // number.
            UnCompDetExposure = acqType.equals("TOMO") || minorImageType.equals("DERIVED") ? " " : iV_UnCompDetExp ? "UDExp:" + decimalFormat("###0.00", 3, toFloat(clean(UnCompDetExp))) + DetExpUnit : " ";
            iC_UnCompDetExposure = true;
            setSegStringAt(1, 4, 0, UnCompDetExposure);
        }
        ApDicomElement DECompDetExp = valueAccessor.getValue(17, 4147, 0, 2);
        CompDetExp = DECompDetExp.apdString;
        iV_CompDetExp = DECompDetExp.isValued;
        if (!iC_CompDetExposure) {
            // Same rules as UnCompDetExposure; the two leading spaces in "  CDExp:" separate it
            // from the uncompensated value on the same row.
            CompDetExposure = acqType.equals("TOMO") || minorImageType.equals("DERIVED") ? " " : iV_CompDetExp ? "  CDExp:" + decimalFormat("###0.00", 3, toFloat(clean(CompDetExp))) + DetExpUnit : " ";
            iC_CompDetExposure = true;
            setSegStringAt(1, 4, 1, CompDetExposure);
        }
        ApDicomElement DEDEI = valueAccessor.getValue(17, 4149, 0, 2);
        DEI = DEDEI.apdString;
        iV_DEI = DEDEI.isValued;
        if (!iC_DetExposureIndex) {
            // Blank for TOMO or DERIVED; otherwise "DEI: " followed by the index with two decimals
            // and no unit.
            DetExposureIndex = acqType.equals("TOMO") || minorImageType.equals("DERIVED") ? " " : iV_DEI ? "DEI: " + decimalFormat("###0.00", 3, toFloat(clean(DEI))) : " ";
            iC_DetExposureIndex = true;
            setSegStringAt(1, 5, 0, DetExposureIndex);
        }
        ApDicomElement DEDEILowerLimit = valueAccessor.getValue(17, 4151, 0, 2);
        DEILowerLimit = DEDEILowerLimit.apdString;
        iV_DEILowerLimit = DEDEILowerLimit.isValued;
        ApDicomElement DEDEIUpperLimit = valueAccessor.getValue(17, 4660, 0, 2);
        DEIUpperLimit = DEDEIUpperLimit.apdString;
        iV_DEIUpperLimit = DEDEIUpperLimit.isValued;
        if (!iC_DetExposureRange) {
            // Unlike the other steps, this tests the raw strings for emptiness, not the valued
            // flags; both limits must be non-empty to get "[lower - upper]", each formatted with
            // ###0.00, and TOMO or DERIVED still gives " ".
            DetExposureRange = acqType.equals("TOMO") || minorImageType.equals("DERIVED") ? " " : (!DEIUpperLimit.equals("") && !DEILowerLimit.equals("")) ? "[" + decimalFormat("###0.00", 3, toFloat(clean(DEILowerLimit))) + " - " + decimalFormat("###0.00", 3, toFloat(clean(DEIUpperLimit))) + "]" : " ";
            iC_DetExposureRange = true;
            setSegStringAt(1, 5, 1, DetExposureRange);
        }
        ApDicomElement DEAcquisitionDate = valueAccessor.getValue(8, 34, 0, 2);
        AcquisitionDate = DEAcquisitionDate.apdString;
        iV_AcquisitionDate = DEAcquisitionDate.isValued;
        if (!iC_dispAcqDate) {
            // Rearranges an eight-character date as day-month-year: two characters from offset 6,
            // then characters 4 and 5 looked up in MonthTable, then four characters from offset 0,
            // joined by "-" and followed by two spaces.
            dispAcqDate = iV_AcquisitionDate ? midstr(clean(AcquisitionDate), 6, 2) + "-" + MonthTable.getValue(midstr(clean(AcquisitionDate), 4, 2)) + "-" + midstr(clean(AcquisitionDate), 0, 4) + "  " : " ";
            iC_dispAcqDate = true;
            setSegStringAt(3, 0, 0, dispAcqDate);
        }
        ApDicomElement DEAcquisitionTime = valueAccessor.getValue(8, 50, 0, 2);
        AcquisitionTime = DEAcquisitionTime.apdString;
        iV_AcquisitionTime = DEAcquisitionTime.isValued;
        if (!iC_dispAcqTime) {
            // Splits a six-digit time into pairs joined by colons with two spaces on each side, so
            // "123456" becomes "  12:34:56  ".
            dispAcqTime = iV_AcquisitionTime ? "  " + midstr(clean(AcquisitionTime), 0, 2) + ":" + midstr(clean(AcquisitionTime), 2, 2) + ":" + midstr(clean(AcquisitionTime), 4, 2) + "  " : " ";
            iC_dispAcqTime = true;
            setSegStringAt(3, 0, 1, dispAcqTime);
        }
        ApDicomElement DEPatientDob = valueAccessor.getValue(16, 48, 0, 2);
        PatientDob = DEPatientDob.apdString;
        iV_PatientDob = DEPatientDob.isValued;
        if (!iC_dispDob) {
            // Three outcomes: a missing element gives " ", a present but blank value gives "", and
            // otherwise the date in day-month-year form with a "DOB: " prefix.
            dispDob = iV_PatientDob ? !isBlank(PatientDob) ? "DOB: " + midstr(clean(PatientDob), 6, 2) + "-" + MonthTable.getValue(midstr(clean(PatientDob), 4, 2)) + "-" + midstr(clean(PatientDob), 0, 4) + " " : "" : " ";
            iC_dispDob = true;
            setSegStringAt(3, 1, 0, dispDob);
        }
        ApDicomElement DEPatientName = valueAccessor.getValue(16, 16, 0, 2);
        PatientName = DEPatientName.apdString;
        iV_PatientName = DEPatientName.isValued;
        // Appending "^^" guarantees the name holds at least two carets, so the splits below always
        // find one; a missing element gives "ANONYMOUS^^", and the literal text "null" gives
        // "ANONYMOUS^^ ". Setting this clears iC_dispPatName so the display is split again from
        // the new value.
        if (!iC_tempPatName) {
            tempPatName = iV_PatientName ? PatientName.equals("null") ? "ANONYMOUS^^" + " " : clean(PatientName) + "^^" : "ANONYMOUS^^";
            iC_tempPatName = true;
            iC_dispPatName = false;
        }
        // Takes text before the first caret, a comma, then text between the first and second
        // caret, then a space: "A^B" becomes "A^B^^" and shows "A,B ", a single-part "A" shows "A,
        // ", and a missing name shows "ANONYMOUS, ".
        if (!iC_dispPatName) {
            // Shown as "family,given " from the '^'-separated name
            dispPatName = midstr(clean(tempPatName), 0, strindex(clean(tempPatName), "^")) + "," + midstr(midstr(clean(tempPatName), strindex(clean(tempPatName), "^") + 1, strlen(clean(tempPatName)) - strindex(clean(tempPatName), "^")), 0, strindex(midstr(clean(tempPatName), strindex(clean(tempPatName), "^") + 1, strlen(clean(tempPatName)) - strindex(clean(tempPatName), "^")), "^")) + " ";
            iC_dispPatName = true;
            setSegStringAt(3, 2, 0, dispPatName);
        }
        ApDicomElement DEPatientId = valueAccessor.getValue(16, 32, 0, 2);
        PatientId = DEPatientId.apdString;
        iV_PatientId = DEPatientId.isValued;
        if (!iC_dispPatientId) {
            // The patient id is shown cleaned with a trailing space, or " " when missing.
            dispPatientId = iV_PatientId ? clean(PatientId) + " " : " ";
            iC_dispPatientId = true;
            setSegStringAt(3, 2, 1, dispPatientId);
        }
        ApDicomElement DEAccessionNum = valueAccessor.getValue(8, 80, 0, 2);
        AccessionNum = DEAccessionNum.apdString;
        iV_AccessionNum = DEAccessionNum.isValued;
        if (!iC_dispAccessionNum) {
            dispAccessionNum = iV_AccessionNum ? clean(AccessionNum) + " " : " ";
            iC_dispAccessionNum = true;
            setSegStringAt(3, 3, 0, dispAccessionNum);
        }
        if (!iC_dispRRAClassification) {
            // No valued check: the assigned string, or the initial empty string, is shown after
            // clean.
            dispRRAClassification = clean(rraClassification);
            iC_dispRRAClassification = true;
            setSegStringAt(5, -4, 0, dispRRAClassification);
        }
        ApDicomElement DEAcqDeviceProcessingDesc = valueAccessor.getValue(24, 5120, 0, 2);
        AcqDeviceProcessingDesc = DEAcqDeviceProcessingDesc.apdString;
        iV_AcqDeviceProcessingDesc = DEAcqDeviceProcessingDesc.isValued;
        ApDicomElement DEProcessingType = valueAccessor.getValue(17, 4166, 0, 2);
        ProcessingType = DEProcessingType.apdString;
        iV_ProcessingType = DEProcessingType.isValued;
        if (!iC_dispProcessingType) {
            // Only PROCESSED images show a processing type, taken from (17, 4166) when valued,
            // otherwise from the description at (24, 5120); a non-PROCESSED image gets "" here,
            // not the single space the other steps use.
            dispProcessingType = imageType.equals("PROCESSED") ? iV_ProcessingType ? clean(ProcessingType) + " " : iV_AcqDeviceProcessingDesc ? clean(AcqDeviceProcessingDesc) + " " : " " : "";
            iC_dispProcessingType = true;
            setSegStringAt(5, -3, 0, dispProcessingType);
        }
        if (!iC_dispEdge) {
            // Shows the assigned edge value for PROCESSED images; anything else gives " ".
            dispEdge = imageType.equals("PROCESSED") ? iV_edge ? clean(edge) : " " : " ";
            iC_dispEdge = true;
            setSegStringAt(5, -3, 1, dispEdge);
        }
        ApDicomElement DEProcessingDate = valueAccessor.getValue(8, 35, 0, 2);
        ProcessingDate = DEProcessingDate.apdString;
        iV_ProcessingDate = DEProcessingDate.isValued;
        if (!iC_dispProcessingDate) {
            // For PROCESSED images with the element present, "Processed: " followed by the
            // day-month-year form used for the acquisition date; otherwise " ".
            dispProcessingDate = imageType.equals("PROCESSED") ? iV_ProcessingDate ? "Processed: " + midstr(clean(ProcessingDate), 6, 2) + "-" + MonthTable.getValue(midstr(clean(ProcessingDate), 4, 2)) + "-" + midstr(clean(ProcessingDate), 0, 4) + "  " : " " : " ";
            iC_dispProcessingDate = true;
            setSegStringAt(5, -2, 0, dispProcessingDate);
        }
        ApDicomElement DEProcessingTime = valueAccessor.getValue(8, 51, 0, 2);
        ProcessingTime = DEProcessingTime.apdString;
        iV_ProcessingTime = DEProcessingTime.isValued;
        if (!iC_dispProcessingTime) {
            // Same pair-and-colon split as the acquisition time but with no leading spaces, and
            // only for PROCESSED images.
            dispProcessingTime = imageType.equals("PROCESSED") ? iV_ProcessingTime ? midstr(clean(ProcessingTime), 0, 2) + ":" + midstr(clean(ProcessingTime), 2, 2) + ":" + midstr(clean(ProcessingTime), 4, 2) + "  " : " " : " ";
            iC_dispProcessingTime = true;
            setSegStringAt(5, -2, 1, dispProcessingTime);
        }
        ApDicomElement DELaterality = valueAccessor.getValue(32, 98, 0, 2);
        Laterality = DELaterality.apdString;
        iV_Laterality = DELaterality.isValued;
        if (!iC_dispLaterality) {
            // The anatomy row takes three plain values, each cleaned and followed by a space, or "
            // " when missing.
            dispLaterality = iV_Laterality ? clean(Laterality) + " " : " ";
            iC_dispLaterality = true;
            setSegStringAt(5, -1, 0, dispLaterality);
        }
        ApDicomElement DEAnatomicalView = valueAccessor.getValue(8, 260, 0, 2);
        AnatomicalView = DEAnatomicalView.apdString;
        iV_AnatomicalView = DEAnatomicalView.isValued;
        if (!iC_dispAnatomicalView) {
            dispAnatomicalView = iV_AnatomicalView ? clean(AnatomicalView) + " " : " ";
            iC_dispAnatomicalView = true;
            setSegStringAt(5, -1, 1, dispAnatomicalView);
        }
        ApDicomElement DEAnatomyInfo = valueAccessor.getValue(8, 8728, 0, 2);
        AnatomyInfo = DEAnatomyInfo.apdString;
        iV_AnatomyInfo = DEAnatomyInfo.isValued;
        if (!iC_dispAnatomy) {
            dispAnatomy = iV_AnatomyInfo ? clean(AnatomyInfo) + " " : " ";
            iC_dispAnatomy = true;
            setSegStringAt(5, -1, 2, dispAnatomy);
        }
        ApDicomElement DEsliceHeight = valueAccessor.getValue(24, 5216, 0, 2);
        sliceHeight = DEsliceHeight.apdString;
        iV_sliceHeight = DEsliceHeight.isValued;
        if (!iC_dispSliceHeight) {
            // Shown only when the image is both TOMO and DERIVED, the reverse of the detector
            // exposure rule; pattern ###0.### allows up to three decimals before "mm".
            dispSliceHeight = acqType.equals("TOMO") && minorImageType.equals("DERIVED") ? iV_sliceHeight ? "SliceHeight: " + decimalFormat("###0.###", 3, toFloat(clean(sliceHeight))) + "mm" : " " : " ";
            iC_dispSliceHeight = true;
            setSegStringAt(5, 0, 0, dispSliceHeight);
        }
        ApDicomElement DEsliceInterval = valueAccessor.getValue(17, 4184, 0, 2);
        sliceInterval = DEsliceInterval.apdString;
        iV_sliceInterval = DEsliceInterval.isValued;
        if (!iC_dispSliceInterval) {
            // Same TOMO-and-DERIVED rule; the interval text is cleaned but not reformatted, with a
            // leading space and "mm".
            dispSliceInterval = acqType.equals("TOMO") && minorImageType.equals("DERIVED") ? iV_sliceInterval ? " " + "SliceInterval: " + clean(sliceInterval) + "mm" : " " : " ";
            iC_dispSliceInterval = true;
            setSegStringAt(5, 0, 1, dispSliceInterval);
        }
        ApDicomElement DEsamplingFactor = valueAccessor.getValue(17, 4182, 0, 2);
        samplingFactor = DEsamplingFactor.apdString;
        iV_samplingFactor = DEsamplingFactor.isValued;
        if (!iC_dispSamplingFactor) {
            // Same TOMO-and-DERIVED rule; the factor is shown as cleaned text with no unit.
            dispSamplingFactor = acqType.equals("TOMO") && minorImageType.equals("DERIVED") ? iV_samplingFactor ? " " + "SamplingFactor: " + clean(samplingFactor) : " " : " ";
            iC_dispSamplingFactor = true;
            setSegStringAt(5, 0, 2, dispSamplingFactor);
        }
        // The five ROI strings depend only on their assigners and valued flags, shown cleaned when
        // valued and " " otherwise.
        if (!iC_dispRoiResult5) {
            dispRoiResult5 = iV_roiResult5 ? clean(roiResult5) : " ";
            iC_dispRoiResult5 = true;
            setSegStringAt(7, -8, 0, dispRoiResult5);
        }
        if (!iC_dispRoiResult4) {
            dispRoiResult4 = iV_roiResult4 ? clean(roiResult4) : " ";
            iC_dispRoiResult4 = true;
            setSegStringAt(7, -7, 0, dispRoiResult4);
        }
        if (!iC_dispRoiResult3) {
            dispRoiResult3 = iV_roiResult3 ? clean(roiResult3) : " ";
            iC_dispRoiResult3 = true;
            setSegStringAt(7, -6, 0, dispRoiResult3);
        }
        if (!iC_dispRoiResult2) {
            dispRoiResult2 = iV_roiResult2 ? clean(roiResult2) : " ";
            iC_dispRoiResult2 = true;
            setSegStringAt(7, -5, 0, dispRoiResult2);
        }
        if (!iC_dispRoiResult1) {
            dispRoiResult1 = iV_roiResult1 ? clean(roiResult1) : " ";
            iC_dispRoiResult1 = true;
            setSegStringAt(7, -4, 0, dispRoiResult1);
        }
        if (!iC_dispWindowWidth) {
            // The int is joined directly, so a width of 400 shows "WW: 400 ".
            dispWindowWidth = iV_windowWidth ? "WW: " + windowWidth + " " : " ";
            iC_dispWindowWidth = true;
            setSegStringAt(7, -3, 0, dispWindowWidth);
        }
        if (!iC_dispWindowLevel) {
            dispWindowLevel = iV_windowLevel ? "WC: " + windowLevel + " " : " ";
            iC_dispWindowLevel = true;
            setSegStringAt(7, -3, 1, dispWindowLevel);
        }
        if (!iC_dispZoom) {
            // The double is formatted with ###0.000 and followed by two spaces; without an
            // assigned zoom the segment shows " ".
            dispZoom = iV_zoomFactor ? "Zoom: " + decimalFormat("###0.000", 1, zoomFactor) + "  " : " ";
            iC_dispZoom = true;
            setSegStringAt(7, -2, 0, dispZoom);
        }

    }

    /**
     * Returns the shared static count, 36 once any instance has been built.
     */
    public int getNumberOfLocations() {
        return nbLocations;
    }

    /**
     * Looks up the tooltip for a language row and annotation key, returning null instead of
     * throwing when either index is outside the array; with ten rows and 36 columns, valid calls
     * use language 0 to 9 and key 0 to 35.
     */
    public String getTooltip(int language, int key) {
        if (language < 0 || language >= descriptions.length) {
            return null;
        }
        if (key < 0 || key >= descriptions[language].length) {
            return null;
        }
        return descriptions[language][key];
    }
}
