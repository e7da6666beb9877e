/*
 * Flattens a dcm4che Attributes tree into a list of DcmDataElement rows and answers lookups on it
 * by group and element or by keyword. Text values are taken as strings, but raw bytes decoded as
 * EUC-KR replace them for a fixed set of name and description keywords when those bytes contain
 * Hangul. Higher-level helpers build a grouping key and classify the object by comparing stored
 * UIDs with fixed values.
 */
package elbelor.dcm;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Keyword;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmDataSet {
    protected static Logger log = LoggerFactory.getLogger(DcmDataSet.class);
    private List<DcmDataElement> des = new ArrayList<DcmDataElement>();

    /**
     * True only when the keyword is in the list and the value contains at least one Hangul letter
     * or syllable.
     */
    protected static boolean checkKorean(String key, String val) {
        boolean result = false;
        List<String> enableKeys = Arrays.asList("PatientName", "OperatorsName", "InstitutionName", "StationName", "ReferringPhysicianName", "OperatorsName", "PerformingPhysicianName", "InstitutionAddress",
                "ScheduledProcedureStepDescription", "BodyPartExamined", "StudyDescription", "SeriesDescription");
        String pattern = ".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*";
        if (val.matches(pattern) && enableKeys.contains(key)) {
            result = true;
        }
        return result;
    }

    /**
     * Appends to dds when one is given, otherwise to a new set; returns null for null attributes.
     */
    public static DcmDataSet retrieveDataSet(Attributes attr, DcmDataSet dds) {
        if (attr == null) {
            return null;
        }

        if (dds == null) {
            dds = new DcmDataSet();
        }

        int[] iArrTag = attr.tags();
        for (int iTag : iArrTag) {
            // A tag that has a nested dataset adds no row of its own; the elements of that dataset
            // are added in its place, in tag order.
            Attributes attrNested = attr.getNestedDataset(iTag);
            if (attrNested == null) {

                // Group and element go out as decimal text, which DcmDataElement turns back into
                // hex: group 0x0010 becomes "16" and then "0010".
                String strGroup = String.valueOf(TagUtils.groupNumber(iTag));
                String strElement = String.valueOf(TagUtils.elementNumber(iTag));
                String nm = Keyword.valueOf(iTag);
                String vr = attr.getVR(iTag).toString();
                String sval_euc_kr = "";
                // A decode failure leaves the EUC-KR value empty, so the string value is kept.
                try {
                    byte[] bytesval = attr.getBytes(iTag);
                    if (bytesval != null && bytesval.length > 0) {
                        sval_euc_kr = new String(bytesval, "EUC-KR");
                    }

                } catch (Exception e) {
                    log.trace("EUC-KR : {}", e.getMessage(), e);
                }

                String sval = "";
                String svals[] = attr.getStrings(iTag);
                if (svals != null) {
                    sval = String.join(",", svals);
                }

                if (checkKorean(nm, sval_euc_kr)) {
                    sval = sval_euc_kr;
                }

                // The length is measured before "^" is stripped: "HONG^GILDONG" gets length 12 but
                // is stored as "HONGGILDONG".
                int vl = 0;

                if (sval != null) {
                    vl = sval.length();

                    sval = sval.replace("^", "");
                }

                DcmDataElement dde = new DcmDataElement(nm, strGroup, strElement, vr, vl, sval);
                dds.add(dde);
            } else {
                retrieveDataSet(attrNested, dds);
            }
        }
        return dds;
    }

    /**
     * Returns "" for null input or a charset the JVM doesn't support.
     */
    public static String getStrFromBytes(byte[] bytesString, String charset) {
        String strResult = "";

        if (bytesString != null) {
            try {
                strResult = new String(bytesString, charset);
            } catch (UnsupportedEncodingException e) {
                log.trace("getStrFromBytes :" + e.getMessage());
                e.printStackTrace();
            }
        }

        return strResult;
    }

    /**
     * Encodes as EUC-KR and falls back to UTF-8 if that throws; returns null for null input.
     */
    public static byte[] getBytesFromStr(String strData) {

        if (strData != null) {
            try {
                return strData.getBytes("EUC-KR");
            } catch (Exception e) {
                return strData.getBytes(StandardCharsets.UTF_8);
            }
        }

        return null;
    }

    public List<DcmDataElement> getDataElements() {
        return des;
    }

    /**
     * Null or empty lists are ignored; otherwise the given list itself becomes the backing list.
     */
    public void setDataElements(List<DcmDataElement> des) {
        if (des == null || des.isEmpty()) {
            return;
        }

        this.des = des;
    }

    public void add(DcmDataElement de) {
        des.add(de);
    }

    /**
     * Returns the first element whose group and element match as hex numbers, or null.
     */
    public DcmDataElement find(String gr, String el) {
        DcmDataElement de = null;

        for (DcmDataElement tmp : des) {
            if (tmp.equalGr(gr) && tmp.equalEl(el)) {
                de = tmp;
                break;
            }
        }
        return de;
    }

    /**
     * Returns the first element with exactly this keyword, case included, or null.
     */
    public DcmDataElement find(String tg) {
        DcmDataElement de = null;
        log.trace(Integer.toString(des.size()));
        for (DcmDataElement tmp : des) {
            log.trace(tmp.getTg());
            if (tmp.getTg().equals(tg)) {
                de = tmp;
                break;
            }
        }

        return de;
    }

    /**
     * Gives snull when no element matches or its value is empty.
     */
    public String findValue(String gr, String el, String snull) {
        DcmDataElement de = null;

        for (DcmDataElement tmp : des) {
            if (tmp.equalGr(gr) && tmp.equalEl(el)) {
                de = tmp;
                break;
            }
        }

        if (de == null || de.getVa().isEmpty()) {
            return snull;
        } else {
            return de.getVa();
        }
    }

    public String findValue(String tg, String snull) {
        DcmDataElement de = null;

        for (DcmDataElement tmp : des) {

            if (tmp.getTg().equals(tg)) {
                de = tmp;
                break;
            }
        }

        if (de == null || de.getVa().isEmpty()) {
            return snull;
        } else {
            return de.getVa();
        }
    }

    /**
     * Changes only an existing element that already has a non-empty value; setVa also ignores an
     * empty strVal.
     */
    public void setValue(String tg, String strVal) {
        DcmDataElement de = null;

        for (DcmDataElement tmp : des) {

            if (tmp.getTg().equals(tg)) {
                de = tmp;
                break;
            }
        }

        if (de == null || de.getVa().isEmpty()) {
            return;
        } else {
            de.setVa(strVal);
        }
    }

    /**
     * Joins body part, laterality, view position, series number, series UID and series date-time
     * with commas. If series date and time are both empty, study date and time are used. With only
     * the body part "CHEST" set, the key is "CHEST,,,,, ".
     */
    public String getBindKey() {
        String strBodypart = findValue("BodyPartExamined", "");
        String laterality = findValue("ImageLaterality", "");
        String position = findValue("ViewPosition", "");
        String srsinstuid = findValue("SeriesInstanceUID", "");
        String strseriesno = findValue("SeriesNumber", "");
        String srsdatetime = findValue("SeriesDate", "") + " " + findValue("SeriesTime", "");
        if (srsdatetime.isBlank()) {
            srsdatetime = findValue("StudyDate", "") + " " + findValue("StudyTime", "");
        }
        StringJoiner sj = new StringJoiner(",");
        sj.add(strBodypart);
        sj.add(laterality);
        sj.add(position);
        sj.add(strseriesno);
        sj.add(srsinstuid);
        sj.add(srsdatetime);

        return sj.toString();
    }

    /**
     * True when the stored TransferSyntaxUID equals one of four fixed UIDs; a missing value gives
     * "" and so false.
     */
    public boolean IsVideoDicom() {
        String transferSyntax = findValue("TransferSyntaxUID", "");
        return (transferSyntax.compareTo("1.2.840.10008.1.2.4.100") == 0) ||
                (transferSyntax.compareTo("1.2.840.10008.1.2.4.101") == 0) ||
                (transferSyntax.compareTo("1.2.840.10008.1.2.4.102") == 0) ||
                (transferSyntax.compareTo("1.2.840.10008.1.2.4.103") == 0);

    }

    /**
     * Exact match of SOPClassUID against one fixed UID.
     */
    public boolean isPDFDicom() {
        String sopClassUid = findValue("SOPClassUID", "");
        return (sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.104.1") == 0);
    }

    public boolean isMultiframeDicom() {
        String sopClassUid = findValue("SOPClassUID", "");
        return (sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.3.1") == 0);
    }
}
