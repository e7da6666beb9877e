/*
 * Holds the editable contents of a breast report: free text for each breast and axilla, writer,
 * physician, comment, signature, date, a radius value, three enum choices and three display flags.
 * Both constructors reset every field through init before anything else is assigned. toJson and
 * fromJson map the same fields to and from a Gson object, and fromJson overwrites only the keys
 * that are present, so a partial object updates only part of the state. The static helper and the
 * position parsers work only on their arguments: studyDataFormat reformats timestamps, and
 * leftRightPosition, directionPosition, distancePosition and axPosition read a side, a clock hour,
 * a distance and an axilla mark out of a position string.
 */
package elbelor.rpt;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Enums;
import elbelor.ocr.OCRParsingUtil;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseReportData {   
    /**
     * Static and protected, so one logger named after this class is shared by all instances and by
     * subclasses.
     */
    protected static Logger log = LoggerFactory.getLogger(BaseReportData.class);

    private String rightBreastTextArea = "";
    private String leftBreastTextArea = "";
    private String rightAxillaTextArea = "";
    private String leftAxillaTextArea = "";
    private String strReportWriter = "";
    private String comment_textArea = "";
    /**
     * Default radius; setBreastRadius keeps it positive by ignoring zero or negative values.
     */
    private int breast_radius_value = 6;
    private String signature_textArea = "";
    private String reportDate = "";
    private String strPhysicianName = "";

    /**
     * Both constructors call init, which assigns these same defaults again, so the values in init
     * are the ones that take effect.
     */
    private Enums.ProposeOfStudy proposeOfStudy = Enums.ProposeOfStudy.SCREENING;
    private Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
    private Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;

    private boolean diagnosisChkBtnValue = true;
    private boolean showGradCam = true;
    private boolean showSegmentation = true;

    public BaseReportData() {
        init();
    }

    /**
     * Starts from the init defaults, then assigns every argument. The enum values go through their
     * setters, but the radius is assigned directly, so unlike setBreastRadius a zero or negative
     * radius is kept here.
     */
    public BaseReportData(String reportDate,
        Enums.ProposeOfStudy purposeOfStudy, Enums.BreastComposition breastComposition,
        Enums.DuctDilatration ductDilatration, String rightBreast, String leftBreast, String rightAxilla,
        String leftAxilla, String comment, String signature, int breastRadius,
        boolean diagnosisChkBtnValue, boolean showGradCam, boolean showSegmentation, String strReportWriter) {

        init();
        
        this.reportDate = reportDate;
        this.setProposeOfStudy(purposeOfStudy);
        this.setBreastComposition(breastComposition);
        this.setDuctDilatration(ductDilatration);

        this.rightBreastTextArea = rightBreast;
        this.leftBreastTextArea = leftBreast;
        this.rightAxillaTextArea = rightAxilla;
        this.leftAxillaTextArea = leftAxilla;

        this.comment_textArea = comment;
        this.signature_textArea = signature;
        this.breast_radius_value = breastRadius;

        this.diagnosisChkBtnValue = diagnosisChkBtnValue;
        this.showGradCam = showGradCam;
        this.showSegmentation = showSegmentation; 

        this.strReportWriter = strReportWriter;
    }
    /**
     * Converts a timestamp in "yyyy-MM-dd HHmmss.SSS" form to "yyyy-MM-dd HH:mm" and drops the
     * seconds; for example, a time part "143015.250" becomes "14:30". If parsing fails, the input
     * is returned unchanged instead of throwing.
     */
    public static String studyDataFormat(String studyDate) {
        // SimpleDateFormat is not thread-safe, so creating new instances on each call keeps this
        // static method usable from several threads.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat oldFormat =
                new SimpleDateFormat("yyyy-MM-dd HHmmss.SSS");
        String strStudyDateFormat = "";
        try {
            Date formatDate =
                oldFormat.parse(studyDate);
            strStudyDateFormat = format1.format(formatDate);
        } catch (Exception ex) {
            try {
                // Fallback: the unparsed input is passed through as the result.
                strStudyDateFormat = studyDate;
            } catch (Exception e) {
                log.trace("studyDataFormat  : " +e.getMessage());
                e.printStackTrace();
            }
        }
        return strStudyDateFormat;
    }
    /**
     * Puts every field back to its default and is called first by both constructors, so any later
     * assignments override these values.
     */
    protected void init() {
        rightBreastTextArea = "";
        leftBreastTextArea = "";
        rightAxillaTextArea = "";
        leftAxillaTextArea = "";
        strReportWriter = "";
        comment_textArea = "";
        breast_radius_value = 6;
        signature_textArea = "";
        reportDate = "";
        strPhysicianName = "";

        proposeOfStudy = Enums.ProposeOfStudy.SCREENING;
        breastComposition = Enums.BreastComposition.HEREROGENEOUS;
        ductDilatration = Enums.DuctDilatration.NONE;

        diagnosisChkBtnValue = true;
        showGradCam = true;
        showSegmentation = true;
    }

    public String getRightBreastTextArea() {
        return this.rightBreastTextArea;
    }

    public void setRightBreastTextArea(String text) {
        this.rightBreastTextArea = text;
    }

    public String getLeftBreastTextArea() {
        return this.leftBreastTextArea;
    }

    public void setLeftBreastTextArea(String text) {
        this.leftBreastTextArea = text;
    }

    public String getRightAxillaTextArea() {
        return this.rightAxillaTextArea;
    }

    public void setRightAxillaTextArea(String text) {
        this.rightAxillaTextArea = text;
    }

    public String getLeftAxillaTextArea() {
        return this.leftAxillaTextArea;
    }

    public void setLeftAxillaTextArea(String text) {
        this.leftAxillaTextArea = text;
    }

    public boolean getDiagnosisChkBtnValue() {
        return this.diagnosisChkBtnValue;
    }

    public void setDiagnosisChkBtnValue(boolean chk) {
        this.diagnosisChkBtnValue = chk;
    }

    public boolean getShowGradcam() {
        return this.showGradCam;
    }

    public void setShowGradcam(boolean show) {
        this.showGradCam = show;
    }

    public boolean getShowSegmentation() {
        return this.showSegmentation;
    }

    public void setShowSegmentation(boolean show) {
        this.showSegmentation = show;
    }

    public String getPhysicianName() {
        return this.strPhysicianName;
    }

    public void setPhysicianName(String text) {
        this.strPhysicianName = text;
    }

    public String getReportWriter() {
        return this.strReportWriter;
    }

    public void setReportWriter(String text) {
        this.strReportWriter = text;
    }

    public String getComment() {
        return this.comment_textArea;
    }

    public void setComment(String text) {
        this.comment_textArea = text;
    }

    public int getBreastRadius() {
        return this.breast_radius_value;
    }

    public void setBreastRadius(int radius) {
        // Zero and negative values are silently ignored and the previous radius stays; fromJson
        // relies on this for the parsed breastRadius.
        if (radius > 0) {
            this.breast_radius_value = radius;
        }
    }

    public String getSignatureText() {
        return this.signature_textArea;
    }

    public void setSignatureText(String text) {
        this.signature_textArea = text;
    }

    public Enums.ProposeOfStudy getProposeOfStudy() {
        return this.proposeOfStudy;
    }

    public void setProposeOfStudy(Enums.ProposeOfStudy propose) {
        this.proposeOfStudy = propose;
    }
    /**
     * Converts the text through Enums.ProposeOfStudy.getType; if that throws, the exception is
     * logged and the current value stays.
     */
    public void setProposeOfStudy(String text) {
        try {
            this.proposeOfStudy = Enums.ProposeOfStudy.getType(text);
        } catch (Exception e) {
            log.trace("setProposeOfStudy  : " + e.getMessage());
            e.printStackTrace();
        }
    }    

    /**
     * Returns the toString form of the stored value, the same form toJson writes and the String
     * setter reads back.
     */
    public String getProposeOfStudyString() {
        return this.proposeOfStudy.toString();
    }

    public Enums.BreastComposition getBreastComposition() {
        return this.breastComposition;
    }

    public void setBreastComposition(Enums.BreastComposition breastcomposition) {
        this.breastComposition = breastcomposition;
    }

    /**
     * Same pattern as setProposeOfStudy(String): if getType throws, the previous composition is
     * kept.
     */
    public void setBreastComposition(String text) {
        try {
            this.breastComposition = Enums.BreastComposition.getType(text);
        } catch (Exception e) {
            log.trace("setBreastComposition  : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getBreastCompositionString() {
        return this.breastComposition.toString();
    }

    public Enums.DuctDilatration getDuctDilatration() {
        return this.ductDilatration;
    }

    public void setDuctDilatration(Enums.DuctDilatration ductDilatration) {
        this.ductDilatration = ductDilatration;
    }

    /**
     * Same pattern: if Enums.DuctDilatration.getType throws, the previous value is kept.
     */
    public void setDuctDilatration(String text) {
        try {
            this.ductDilatration = Enums.DuctDilatration.getType(text);
        } catch (Exception e) {
            log.trace("setDuctDilatration  : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getDuctDilatrationString() {
        return ductDilatration.toString();
    }

    /**
     * When no date has been set, returns the current time formatted "yyyy-MM-dd HH:mm" without
     * storing it, so each call, including the one in toJson, reflects the moment of that call
     * until setReportDate supplies a value.
     */
    public String getReportDate() {
        
        if(this.reportDate.equals("")==true) {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date time = new Date();
            String strTime = format1.format(time);

            return strTime;
        }

        return this.reportDate;
    }

    public void setReportDate(String text) {
        this.reportDate = text;
    }
    
    /**
     * Case-insensitive. Returns 1 when the left mark starts the position, 2 when the right mark
     * starts it, and -1 otherwise. The left mark is checked first: with marks "L" and "R", "R LAT"
     * contains "l" at index 2, so the result is -1 even though the text starts with the right
     * mark.
     */
    public int leftRightPosition(String position, String leftBreastMark,
            String rightBreastMark) {

        if (position.toLowerCase().contains(leftBreastMark.toLowerCase())) {

            int leftBreastIdx =
                position.toLowerCase().indexOf(leftBreastMark.toLowerCase());
            if (leftBreastIdx == 0) {
                return 1;
            } else {
                return -1;
            }
        } else if (position.toLowerCase()
                .contains(rightBreastMark.toLowerCase())) {
            int rightBreastIdx =
                position.toLowerCase().indexOf(rightBreastMark.toLowerCase());
            if (rightBreastIdx == 0) {
                return 2;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Reads the two characters just before the first occurrence of the mark (case-sensitive),
     * removes spaces and parses the rest as a clock hour from 1 to 12. With mark "H", "R 10H"
     * reads "10" and gives 10, "R 3 H" reads "3 " and gives 3, and "R 13H" gives -1.
     */
    public int directionPosition(String position, String directionMark) {
        if (position.contains(directionMark)) {

            int directionIdx = position.indexOf(directionMark);
            // The mark needs at least three characters before it; a non-empty mark closer to the
            // start yields -1.
            if (directionIdx > 2) {
                log.trace("position direction: " + position.substring(
                    directionIdx - 2, directionIdx));
                String direction =
                    position.substring(directionIdx - 2, directionIdx);
                direction = direction.replace(" ", "");

                try {
                    int directionNum = Integer.parseInt(direction);
                    if (directionNum < 1 || directionNum > 12) {
                        return -1;
                    } else {
                        return directionNum;
                    }
                } catch (Exception ex) {
                    log.trace("directionPosition  : " +ex.getMessage());
                    ex.printStackTrace();
                    return -1;
                }
            } else {
                // An empty mark is always contained, at index 0, so it lands in this branch and
                // the whole string is handed to OCRParsingUtil.PositionDir.
                if (directionMark.equals("") == true) {
                    // no mark given: let the OCR parser find the direction
                    return OCRParsingUtil.PositionDir(position);
                }
            }
        }

        return -1;
    }

    /**
     * Uses the same two-character read as directionPosition but has no range check, so any integer
     * before the mark is returned. With mark "CM", "R 10H 3CM" reads " 3" and returns 3; an empty
     * mark falls through to OCRParsingUtil.PositionDistance.
     */
    public int distancePosition(String position, String distanceMark) {
        try {
            if (position.contains(distanceMark)) {
                int distanceIdx = position.indexOf(distanceMark);
                if (distanceIdx > 2) {
                    String direction =
                        position.substring(distanceIdx - 2, distanceIdx);
                    direction = direction.replace(" ", "");

                    try {
                        int directionNum = Integer.parseInt(direction);
                        return directionNum;
                    } catch (Exception ex) {
                    	log.trace("distancePosition  : " +ex.getMessage());
                        ex.printStackTrace();
                        return -1;
                    }
                }else {
                    if (distanceMark.equals("") == true) {
                        // no mark given: let the OCR parser find the distance
                        return OCRParsingUtil.PositionDistance(position);
                    }
                }
            }
        } catch (Exception ex) {
        	// Catches failures outside the inner parse, such as a NullPointerException from a null
        	// argument, and reports them as -1.
        	log.trace("distancePosition  : " +ex.getMessage());
            ex.printStackTrace();
            return -1;
        }
        return -1;
    }

    /**
     * Spaces are removed first, then the regex requires a single L or R, in either case, directly
     * followed by AX at the end of the text. "R AX" becomes "RAX" and matches; "Rt AX" becomes
     * "RtAX" and does not.
     */
    public boolean axPosition(String position) {
        String positionText = position.replace(" ", "");
        Pattern positionAXPattern =
            Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX$");
        Matcher positionAXMatcher = positionAXPattern.matcher(positionText);

        return positionAXMatcher.find();      
    }

    
    /**
     * Writes every field under a fixed key. Enums are written with toString, and the date goes
     * through getReportDate, so an unset date is written as the current time.
     */
    public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty("rightBreast", this.getRightBreastTextArea());
      object.addProperty("leftBreast", this.getLeftBreastTextArea());
      object.addProperty("rightAxilla", this.getRightAxillaTextArea());
      object.addProperty("leftAxilla", this.getLeftAxillaTextArea());
      object.addProperty("reportWriter", this.getReportWriter());
      object.addProperty("comment", this.getComment());
      object.addProperty("breastRadius", this.getBreastRadius());
      object.addProperty("signature", this.getSignatureText());
      object.addProperty("reportDate", this.getReportDate());
      object.addProperty("physician", this.getPhysicianName());
      object.addProperty("purposeOfStudy", this.getProposeOfStudy().toString());
      object.addProperty("breastComposition", this.getBreastComposition().toString());
      object.addProperty("ductDilatration", this.getDuctDilatration().toString());
      object.addProperty("diagnosisChkBtnValue", this.getDiagnosisChkBtnValue());
      object.addProperty("showGradCam", this.getShowGradcam());
      object.addProperty("showSegmentation", this.getShowSegmentation());

      return object;
    }

    /**
     * Returns false only for null input. Otherwise each present key overwrites its field, absent
     * keys leave their fields unchanged, and the result is true.
     */
    public boolean fromJson(JsonObject data) {
        if (data == null) {
            log.trace("BaseReportData.fromJson : JsonObject is null");
            return false;
        }
        if (data.has("rightBreast")) {
            this.setRightBreastTextArea(data.get("rightBreast").getAsString());
        }
        if (data.has("leftBreast")) {
            this.setLeftBreastTextArea(data.get("leftBreast").getAsString());
        }
        if (data.has("rightAxilla")) {
            this.setRightAxillaTextArea(data.get("rightAxilla").getAsString());
        }
        if (data.has("leftAxilla")) {
            this.setLeftAxillaTextArea(data.get("leftAxilla").getAsString());
        }
        if (data.has("reportWriter")) {
            this.setReportWriter(data.get("reportWriter").getAsString());
        }
        if (data.has("comment")) {
            this.setComment(data.get("comment").getAsString());
        }
        if (data.has("breastRadius")) {
            // The radius is read as a string, cast by NumberUtil.safeCastInt and then passed to
            // setBreastRadius, which drops non-positive results.
            this.setBreastRadius(NumberUtil.safeCastInt(data.get("breastRadius").getAsString()));
        }
        if (data.has("signature")) {
            this.setSignatureText(data.get("signature").getAsString());
        }
        if (data.has("reportDate")) {
            this.setReportDate(data.get("reportDate").getAsString());
        }
        // "sonographer" also fills the physician name; because "physician" is read next, it wins
        // when both keys exist.
        if (data.has("sonographer")) {
            this.setPhysicianName(data.get("sonographer").getAsString());
        }
        if (data.has("physician")) {
            this.setPhysicianName(data.get("physician").getAsString());
        }
        if (data.has("purposeOfStudy")) {
            this.setProposeOfStudy(data.get("purposeOfStudy").getAsString());
        }
        if (data.has("breastComposition")) {
            this.setBreastComposition(data.get("breastComposition").getAsString());
        }
        if (data.has("ductDilatration")) {
            this.setDuctDilatration(data.get("ductDilatration").getAsString());
        }
        if (data.has("diagnosisChkBtnValue")) {
            this.setDiagnosisChkBtnValue(data.get("diagnosisChkBtnValue").getAsBoolean());
         }
         // If "showGradCam" is absent, the "segmentDetailsChkBtnValue" key sets it; the same key
         // also sets showSegmentation below, so that one value drives both flags.
         if (data.has("showGradCam")) {
             this.setShowGradcam(data.get("showGradCam").getAsBoolean());
         } else  if (data.has("segmentDetailsChkBtnValue")) {
             this.setShowGradcam(data.get("segmentDetailsChkBtnValue").getAsBoolean());
         }
         if (data.has("showSegmentation")) {
             this.setShowSegmentation(data.get("showSegmentation").getAsBoolean());
         } else  if (data.has("segmentDetailsChkBtnValue")) {
             this.setShowSegmentation(data.get("segmentDetailsChkBtnValue").getAsBoolean());
         }
        return true;
    }
}
