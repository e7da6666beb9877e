/*
 * Collects many small enums that pair each constant with an integer code, a display string and,
 * for some, a description, icon path or color. Most of them fill a static LinkedHashMap keyed by
 * each constant's string form. Their getType methods read that map, by exact key for strings and
 * by a scan of its values for integer codes, and throw RuntimeException on a miss. The capture,
 * sort and OCR enums instead scan values() and fall back to a default constant. A few static
 * helpers turn sets of constants into delimited or flag strings and back, and APP_MODE maps
 * feature sets to named modes.
 */
package elbelor.cmn;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Enums {

    /**
     * Each EMPTY constant below reads this when its enum is initialized, so those constants'
     * display strings and map keys are "(Empty)". Each constructor stores the reference it was
     * given, so assigning a new value here later changes neither the constants nor their map keys.
     */
    public static String EMPTYSTRING = "(Empty)";
    /**
     * In this file only convertSurroundingTissue writes to it, logging each token it skips at
     * trace level.
     */
    protected static Logger log = LoggerFactory.getLogger(Enums.class);


    /**
     * Lookup keys are the display strings "Axial" and "Sagittal", not the constant names, and
     * matching is case-sensitive.
     */
    public enum AnatomicalPlane {
        AXIAL(0, "Axial"),
        SAGITTAL(1, "Sagittal"),
        ;

        private final int         _value;
        private final String      _strValue;

        AnatomicalPlane(int value, String strValue) {
            this._value = value;
            this._strValue = strValue;
        }

        /**
         * Enum constants are built before this static initializer runs, so toString already
         * returns the display strings used as keys here. Insertion order is the order that
         * getType(int) scans.
         */
        public static final LinkedHashMap<String, AnatomicalPlane> typeMapping = new LinkedHashMap<String, AnatomicalPlane>();
        static {
            typeMapping.put(AXIAL.toString(), AXIAL);
            typeMapping.put(SAGITTAL.toString(), SAGITTAL);
        };

        /**
         * Does two map reads, first to test for a miss and then to return. A LinkedHashMap returns
         * null for a null key that was never stored, so null and "axial" both end in the
         * exception.
         */
        public static AnatomicalPlane getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Scans the map values in insertion order and returns the first code match: 1 gives
         * SAGITTAL, while 2 or -1 throw.
         */
        public static AnatomicalPlane getType(int value) {
            for (AnatomicalPlane enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Overridden so that toString agrees with the map keys; name() still returns "AXIAL" or
         * "SAGITTAL".
         */
        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Each constant carries a code, a display string, an icon path and an inverse flag, and the
     * flag is true only for Memo and Annotation.
     */
    public enum ContentType {
        None(0, "", "", false),
        Memo(1, "Memo", "/ico/memo_16.png", true),
        iViewMemo(2, "iView Memo", "/ico/ivew_memo_16.png", false),
        Annotation(3, "Annotation", "/ico/ams_16.png", true),
        iViewAnnotation(4, "iView Annotation", "/ico/iview_ams_16.png", false),
        iViewReport(5, "iView Report", "/ico/iview_report_16.png", false),
        MammousN(6, "MammousN Data", "/ico/MammousN_16.png", false),
        BUSAIResult(7, "Antecedent BUS AI result", "/ico/ai_16.png", false),
        ;

        /**
         * Insertion order here matches declaration order, and EnumSet2String emits its flags in
         * this order.
         */
        public static final LinkedHashMap<String, ContentType> typeMapping = new LinkedHashMap<String, ContentType>();
        static {
            typeMapping.put(None.toString(), None);
            typeMapping.put(Memo.toString(), Memo);
            typeMapping.put(iViewMemo.toString(), iViewMemo);
            typeMapping.put(Annotation.toString(), Annotation);
            typeMapping.put(iViewAnnotation.toString(), iViewAnnotation);
            typeMapping.put(iViewReport.toString(), iViewReport);
            typeMapping.put(MammousN.toString(), MammousN);
            typeMapping.put(BUSAIResult.toString(), BUSAIResult);
        };

        private final int         _value;
        private final String      _strValue;
        private final String      _iconResource;
        /**
         * Has an initializer, but every constructor call assigns it again, so the value that
         * counts is the constructor argument.
         */
        private boolean           _iconInverse = false;

        ContentType(int value, String strValue, String icon, boolean bInverse) {
            this._value = value;
            this._strValue = strValue;
            this._iconResource = icon;
            this._iconInverse = bInverse;
        }

        /**
         * Matches the exact display string: "iView Memo" gives iViewMemo, while the constant name
         * "iViewMemo" throws.
         */
        public static ContentType getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Linear scan of the map values: 7 gives BUSAIResult and 8 throws.
         */
        public static ContentType getType(int value) {
            for (ContentType enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Produces one character per registered type, in typeMapping insertion order: "O" if the
         * set contains it, "X" otherwise. With the eight registered entries, {Memo} gives
         * "XOXXXXXX". A null set gives all "X". Positions shift if an entry is added to or removed
         * from typeMapping, so stored strings depend on this order.
         */
        public static String EnumSet2String(EnumSet<ContentType> arg) {
            StringBuilder sb = new StringBuilder();

            for (ContentType enumvalue : typeMapping.values()) {
                if (arg != null && arg.contains(enumvalue)) {
                    sb.append("O");
                } else {
                    sb.append("X");
                }
            }

            return sb.toString();
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getIconResource() {
            return _iconResource;
        }

        /**
         * The flag is stored per constant and never changes after construction.
         */
        public boolean isIconInverse() { return _iconInverse; }
    }

    /**
     * Codes run 0 to 6 in declaration order, but the map below registers them in a different
     * order.
     */
    public enum ReportType {
        None(0, "", ""),
        BusReportCert(1, "Bus Report (certificated)", "/ico/busreport_cert_16.png"),
        BusReportNoCert(2, "Bus Report (not certificated)", "/ico/busreport_nocert_16.png"),
        BusReport(3, "Bus Report (legacy)", "/ico/busreport_16.png"),
        ReportCert(4, "Report (certificated)", "/ico/report_cert_16.png"),
        ReportNoCert(5, "Report (not certificated)", "/ico/report_nocert_16.png"),
        Abus3dReport(6, "ABus3D Report", "/ico/abus_report_16.png"),
        ;

        /**
         * BusReport is inserted after ReportNoCert, so iteration runs None, BusReportCert,
         * BusReportNoCert, ReportCert, ReportNoCert, BusReport, Abus3dReport. That order differs
         * from declaration order.
         */
        public static final LinkedHashMap<String, ReportType> typeMapping = new LinkedHashMap<String, ReportType>();
        static {
            typeMapping.put(None.toString(), None);
            typeMapping.put(BusReportCert.toString(), BusReportCert);
            typeMapping.put(BusReportNoCert.toString(), BusReportNoCert);
            typeMapping.put(ReportCert.toString(), ReportCert);
            typeMapping.put(ReportNoCert.toString(), ReportNoCert);
            typeMapping.put(BusReport.toString(), BusReport);
            typeMapping.put(Abus3dReport.toString(), Abus3dReport);
        };

        private final int _value;
        private final String _strValue;
        private final String _iconResource;
        
        ReportType(int value, String strValue, String icon) {
            this._value = value;
            this._strValue = strValue;
            this._iconResource = icon;
        }

        /**
         * Exact, case-sensitive lookup by display string: "Bus Report (legacy)" gives BusReport,
         * and the constant name "BusReport" throws.
         */
        public static ReportType getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * The scan compares codes, so the map's insertion order does not affect the result: 3
         * still gives BusReport.
         */
        public static ReportType getType(int value) {
            for (ReportType enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Emits one character per map entry in the map's insertion order, "O" when arg contains
         * the entry and "X" otherwise. {BusReport} gives "XXXXXOX" because BusReport is sixth in
         * the map, and {BusReportCert, Abus3dReport} gives "XOXXXXO". A null arg gives seven "X".
         */
        public static String EnumSet2String(EnumSet<ReportType> arg) {
            StringBuilder sb = new StringBuilder();

            for (ReportType enumvalue : typeMapping.values()) {
                if (arg != null && arg.contains(enumvalue)) {
                    sb.append("O");
                } else {
                    sb.append("X");
                }
            }

            return sb.toString();
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getIconResource() {
            return _iconResource;
        }

    }

    /**
     * Has no code or display string, so any stored form depends on name() or ordinal(), and
     * renaming or reordering constants changes those.
     */
    public enum ShowAIResultType {
        showBoth,
        showSegmentation,
        showGradCam,
        showNone
    }

    /**
     * The R or L prefix carries the side and the suffix the view. Undefined belongs to no group,
     * so isLeft, isRight, isCC, isMLO and isAP are all false for it.
     */
    public enum MGViewPosition {
        RCC, LCC, RMLO, LMLO, RAP, LAP, Undefined;

        public boolean isLeft() {
            return this == LCC || this == LMLO || this == LAP;
        }

        public boolean isRight() {
            return this == RCC || this == RMLO || this == RAP;
        }

        public boolean isCC() {
            return this == LCC || this == RCC;
        }

        public boolean isMLO() {
            return this == LMLO || this == RMLO;
        }

        public boolean isAP() {
            return this == LAP || this == RAP;
        }

        /**
         * Returns the constant name, e.g. "RMLO", which is the same text Enum's default would
         * give.
         */
        @Override
        public String toString() {
            return name();
        }

        /**
         * Swaps the side and keeps the view: RMLO gives LMLO and LAP gives RAP. Undefined falls to
         * the default branch and maps to itself.
         */
        public MGViewPosition corresponding() {
            MGViewPosition position;
            switch (this) {
                case RCC -> position = LCC;
                case LCC -> position = RCC;
                case RMLO -> position = LMLO;
                case LMLO -> position = RMLO;
                case RAP -> position = LAP;
                case LAP -> position = RAP;
                default -> position = Undefined;
            }
            return position;
        }
    }


    /**
     * toString is not overridden here, so each constant prints as its name ("N", "B", "M"), not as
     * "Negative", "Benign" or "Malignant".
     */
    public enum BMCategory {
        N(0, "Negative", "Negative", Color.WHITE),
        B(1, "Benign", "Benign", Color.YELLOW),
        M(2, "Malignant", "Malignant", Color.RED),
        ;

        /**
         * The keys are the constant names "N", "B" and "M", because the default toString is used.
         */
        public static final LinkedHashMap<String, BMCategory> typeMapping = new LinkedHashMap<String, BMCategory>();
        static {
            typeMapping.put(N.toString(), N);
            typeMapping.put(B.toString(), B);
            typeMapping.put(M.toString(), M);
        };

        private final int      _value;
        private final String   _strValue;
        private final String   _strDesc;
        private final Color    _color;

        BMCategory(int value, String strValue, String strDesc, Color color) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
            this._color = color;
        }

        /**
         * Expects the short name: getType("B") gives B, while getType("Benign") throws. There is
         * no lookup by code in this enum.
         */
        public static BMCategory getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Returns the code 0, 1 or 2, which follows N, B, M order.
         */
        public int getOrder() {
            return _value;
        }

        public String getString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public Color getColor() {
            return _color;
        }
    }

    /**
     * The code is a position, not the printed label: C4A has code 5 and C5 has code 8, so code and
     * label differ from C4A onward. C0 is built with a null color.
     */
    public enum Category {
        C0(0, "0", "", null),
        C1(1, "1", "", Color.WHITE),
        C2(2, "2", "category 2", Color.YELLOW),
        C3(3, "3", "category 3", Color.LIGHTGREEN),
        C4(4, "4", "category 4", Color.ORANGE),
        C4A(5, "4A", "category 4A", Color.ORANGE),
        C4B(6, "4B", "category 4B", Color.CHOCOLATE),
        C4C(7, "4C", "category 4C", Color.BROWN),
        C5(8, "5", "category 5", Color.RED),
        C6(9, "6", "category 6", Color.RED),
        ;

        public static final LinkedHashMap<String, Category> typeMapping = new LinkedHashMap<String, Category>();
        static {
            typeMapping.put(C0.toString(), C0);
            typeMapping.put(C1.toString(), C1);
            typeMapping.put(C2.toString(), C2);
            typeMapping.put(C3.toString(), C3);
            typeMapping.put(C4.toString(), C4);
            typeMapping.put(C4A.toString(), C4A);
            typeMapping.put(C4B.toString(), C4B);
            typeMapping.put(C4C.toString(), C4C);
            typeMapping.put(C5.toString(), C5);
            typeMapping.put(C6.toString(), C6);
        };

        private final int      _value;
        private final String   _strValue;
        private final String   _strDesc;
        private final Color    _color;

        Category(int value, String strValue, String strDesc, Color color) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
            this._color = color;
        }

        /**
         * Trims and upper-cases the name before both map reads, so " 4a " gives C4A. A null name
         * throws NullPointerException from trim before the map is read.
         */
        public static Category getType(String typeName) {
            if (typeMapping.get(typeName.trim().toUpperCase()) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName.trim().toUpperCase());
        }

        /**
         * Matches the positional code, not the label: 8 gives C5 and 4 gives C4.
         */
        public static Category getType(int value) {
            for (Category enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Builds an array sized to the map and fills it in insertion order: "0", "1", "2", "3",
         * "4", "4A", "4B", "4C", "5", "6".
         */
        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Category enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() { return _strDesc; }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for C0, so callers that paint with this color need to handle that case.
         */
        public Color getColor() { return this._color; }

    }

    /**
     * Has no EMPTY constant. The nine codes run 0 to 8, and each display string is capitalized
     * while its description is lower case.
     */
    public enum Nature {
        MASS(0, "Mass", "mass"),
        CYST(1, "Cyst", "cyst"),
        COMPLICATED_CYST(2, "Complicated cyst", "complicated cyst"),
        DUCT_DILATATION(3, "Duct dilatation", "duct dilatation"),
        CALCIFICATION(4, "Calcification", "calcification"),
        FOREIGN_BODY(5, "Foreign body", "foreign body"),
        VESSEL(6, "Vessel", "vessel"), 
        LYMPH_NODE(7, "Lymph node", "lymph node"), 
        ABSCESS(8, "Abscess", "abscess"),
        ;

        public static final LinkedHashMap<String, Nature> typeMapping = new LinkedHashMap<String, Nature>();
        static {
            typeMapping.put(MASS.toString(), MASS);
            typeMapping.put(CYST.toString(), CYST);
            typeMapping.put(COMPLICATED_CYST.toString(), COMPLICATED_CYST);
            typeMapping.put(DUCT_DILATATION.toString(), DUCT_DILATATION);
            typeMapping.put(CALCIFICATION.toString(), CALCIFICATION);
            typeMapping.put(FOREIGN_BODY.toString(), FOREIGN_BODY);
            typeMapping.put(VESSEL.toString(), VESSEL);
            typeMapping.put(LYMPH_NODE.toString(), LYMPH_NODE);
            typeMapping.put(ABSCESS.toString(), ABSCESS);
        };

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        Nature(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Accepts only the capitalized display string: "Lymph node" gives LYMPH_NODE, and the
         * description text "lymph node" throws.
         */
        public static Nature getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static Nature getType(int value) {
            for (Nature enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Array order follows map insertion order, which here is declaration order, giving "Mass"
         * first and "Abscess" last.
         */
        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Nature enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * EMPTY comes first with code 0, so lists built from getStrings start with its placeholder
     * text.
     */
    public enum Orientation {
        EMPTY(0, EMPTYSTRING, ""),
        PARALLEL(1, "Parallel", "It's long axis is parallel to the skin surface."),
        NOT_PARALLEL(2, "Not parallel", "It's long axis is not parallel to the skin surface.");

        public static final LinkedHashMap<String, Orientation> typeMapping = new LinkedHashMap<String, Orientation>();
        static {
            typeMapping.put(Orientation.EMPTY.toString(), Orientation.EMPTY);
            typeMapping.put(Orientation.PARALLEL.toString(), Orientation.PARALLEL);
            typeMapping.put(Orientation.NOT_PARALLEL.toString(), Orientation.NOT_PARALLEL);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        Orientation(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * getType("(Empty)") gives EMPTY. "Parallel" and "Not parallel" are the only other keys.
         */
        public static Orientation getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Codes 0, 1 and 2 map to EMPTY, PARALLEL and NOT_PARALLEL. Any other code throws.
         */
        public static Orientation getType(int value) {
            for (Orientation enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Gives three entries in insertion order, with EMPTY's placeholder first.
         */
        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Orientation enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        /**
         * Only PARALLEL and NOT_PARALLEL carry a full-sentence description.
         */
        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * The six codes run 0 to 5, with EMPTY at 0 and COMPLEX at 5.
     */
    public enum EchoPattern {
        EMPTY(0, EMPTYSTRING, ""),
        ANECHOIC(1, "Anechoic", "anechoic"),
        HYPOECHOIC(2, "Hypoechoic", "hypoechoic"),
        ISOECHOIC(3, "Isoechoic", "isoechoic"),
        HYPERECHOIC(4, "Hyperechoic", "hyperechoic"),
        COMPLEX(5, "Complex", "complex");

        public static final LinkedHashMap<String, EchoPattern> typeMapping = new LinkedHashMap<String, EchoPattern>();
        static {
            typeMapping.put(EchoPattern.EMPTY.toString(), EchoPattern.EMPTY);
            typeMapping.put(EchoPattern.ANECHOIC.toString(), EchoPattern.ANECHOIC);
            typeMapping.put(EchoPattern.HYPOECHOIC.toString(), EchoPattern.HYPOECHOIC);
            typeMapping.put(EchoPattern.ISOECHOIC.toString(), EchoPattern.ISOECHOIC);
            typeMapping.put(EchoPattern.HYPERECHOIC.toString(), EchoPattern.HYPERECHOIC);
            typeMapping.put(EchoPattern.COMPLEX.toString(), EchoPattern.COMPLEX);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        EchoPattern(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Exact, case-sensitive: "Hypoechoic" gives HYPOECHOIC, while "hypoechoic" (the
         * description) throws.
         */
        public static EchoPattern getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static EchoPattern getType(int value) {
            for (EchoPattern enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * Array order is EMPTY, ANECHOIC, HYPOECHOIC, ISOECHOIC, HYPERECHOIC, COMPLEX, as
         * inserted.
         */
        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (EchoPattern enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Four constants with codes 0 to 3, and EMPTY at code 0.
     */
    public enum Shape {
        EMPTY(0, EMPTYSTRING, ""),
        OVAL(1, "Oval", "oval"),
        ROUND(2, "Round", "round"),
        IRREGULAR(3, "Irregular", "irregular");

        public static final LinkedHashMap<String, Shape> typeMapping = new LinkedHashMap<>();
        static {
            typeMapping.put(Shape.EMPTY.toString(), Shape.EMPTY);
            typeMapping.put(Shape.OVAL.toString(), Shape.OVAL);
            typeMapping.put(Shape.ROUND.toString(), Shape.ROUND);
            typeMapping.put(Shape.IRREGULAR.toString(), Shape.IRREGULAR);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        Shape(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Keys are the display strings: "Oval" gives OVAL, and "OVAL" throws.
         */
        public static Shape getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * 3 gives IRREGULAR. Codes outside 0 to 3 throw.
         */
        public static Shape getType(int value) {
            for (Shape enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Shape enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Each description begins with its indefinite article ("a circumscribed", "an indistinct").
     * The display string for MICROLOBULATED is spelled "Microlubulated", and getType needs that
     * exact spelling.
     */
    public enum Margin {
        EMPTY(0, EMPTYSTRING, ""),
        CIRCUMSCRIBED(1, "Circumscribed", "a circumscribed"),
        INDISTINCT(2, "Indistinct", "an indistinct"),
        ANGULATED(3, "Angulated", "an angulated"),
        SPICULATED(4, "Spiculated", "a spiculated"),
        MICROLOBULATED(5, "Microlubulated", "a microlubulated");

        public static final LinkedHashMap<String, Margin> typeMapping = new LinkedHashMap<String, Margin>();
        static {
            typeMapping.put(Margin.EMPTY.toString(), Margin.EMPTY);
            typeMapping.put(Margin.CIRCUMSCRIBED.toString(), Margin.CIRCUMSCRIBED);
            typeMapping.put(Margin.INDISTINCT.toString(), Margin.INDISTINCT);
            typeMapping.put(Margin.ANGULATED.toString(), Margin.ANGULATED);
            typeMapping.put(Margin.SPICULATED.toString(), Margin.SPICULATED);
            typeMapping.put(Margin.MICROLOBULATED.toString(), Margin.MICROLOBULATED);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        Margin(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Exact match on the display string, so the spelling stored for MICROLOBULATED must be
         * used to reach it.
         */
        public static Margin getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static Margin getType(int value) {
            for (Margin enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Margin enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Only ECHOGENIC_HALO carries a sentence description. The lookup key for ABRUPT_INTERFACE is
     * "Abrupt interface".
     */
    public enum LesionBoundary {
        EMPTY(0, EMPTYSTRING, ""),
        ABRUPT_INTERFACE(1, "Abrupt interface", ""),
        ECHOGENIC_HALO(2, "Echogenic halo", "The lesion boundary between the mass and surrounding tissue is bridged by an echogenic halo.");

        public static final LinkedHashMap<String, LesionBoundary> typeMapping = new LinkedHashMap<String, LesionBoundary>();
        static {
            typeMapping.put(LesionBoundary.EMPTY.toString(), LesionBoundary.EMPTY);
            typeMapping.put(LesionBoundary.ABRUPT_INTERFACE.toString(), LesionBoundary.ABRUPT_INTERFACE);
            typeMapping.put(LesionBoundary.ECHOGENIC_HALO.toString(), LesionBoundary.ECHOGENIC_HALO);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        LesionBoundary(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Same exact-key rule: "Echogenic halo" gives ECHOGENIC_HALO, and "Echogenic Halo" throws.
         */
        public static LesionBoundary getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static LesionBoundary getType(int value) {
            for (LesionBoundary enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (LesionBoundary enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * The display string for COMBINED is "Combined pattern", so getType("Combined") throws.
     */
    public enum AcousticPosterior {
        EMPTY(0, EMPTYSTRING, ""),
        ENHANCEMENT(1, "Enhancement", "It's associated with enhancement."),
        SHADOWING(2, "Shadowing", "It's associated with shadowing."),
        COMBINED(3, "Combined pattern", "It's associated with combined pattern.");

        public static final LinkedHashMap<String, AcousticPosterior> typeMapping = new LinkedHashMap<String, AcousticPosterior>();
        static {
            typeMapping.put(AcousticPosterior.EMPTY.toString(), AcousticPosterior.EMPTY);
            typeMapping.put(AcousticPosterior.ENHANCEMENT.toString(), AcousticPosterior.ENHANCEMENT);
            typeMapping.put(AcousticPosterior.SHADOWING.toString(), AcousticPosterior.SHADOWING);
            typeMapping.put(AcousticPosterior.COMBINED.toString(), AcousticPosterior.COMBINED);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        AcousticPosterior(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        public static AcousticPosterior getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Codes 0 to 3 map to EMPTY, ENHANCEMENT, SHADOWING and COMBINED.
         */
        public static AcousticPosterior getType(int value) {
            for (AcousticPosterior enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (AcousticPosterior enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }

    }

    /**
     * Splits on commas without trimming and passes the pieces to the array overload: "Edema,DC"
     * gives {DUCT_CHANGES, EDEMA}. A null string throws NullPointerException from split.
     */
    public static EnumSet<SurroundingTissue> convertSurroundingTissue(String strvalue) {
        String[] strvalues = strvalue.split(",");
        return convertSurroundingTissue(strvalues);
    }

    /**
     * Starts from an empty set and adds one constant per token that resolves, so unknown tokens
     * shrink the result instead of failing the call.
     */
    public static EnumSet<SurroundingTissue> convertSurroundingTissue(String[] strvalues) {
        EnumSet<SurroundingTissue> tissue_flags = EnumSet.noneOf(SurroundingTissue.class);

        for (String strvalue : strvalues) {
            try {
                // Drops the literal word "empty" in any case. The key "(Empty)" is not caught
                // here, so it resolves to EMPTY and is added.
                if (strvalue.compareToIgnoreCase("empty") != 0) {
                    // Accepts a full name or a short code, because the map holds both: "Edema" and
                    // "E" both give EDEMA. A leading space, as in " DC" after splitting "Edema,
                    // DC", misses the map.
                    SurroundingTissue onetissue = SurroundingTissue.getType(strvalue);
                    tissue_flags.add(onetissue);
                }
            } catch (Exception e) {
                log.trace("convertSurroundingTissue : {}", e.getMessage(), e);
            }
        }
        return tissue_flags;
    }

    /**
     * EnumSet iterates in declaration order, so {EDEMA, DUCT_CHANGES} gives "Duct Changes,Edema".
     * No full name contains a comma, so the String overload above parses this output back to the
     * same set. A null set throws NullPointerException.
     */
    public static String convertSurroundingTissue(EnumSet<SurroundingTissue> values) {
        StringJoiner sj = new StringJoiner(",");

        for (SurroundingTissue tissue : values) {
            sj.add(tissue.toString());
        }

        return sj.toString();
    }

    /**
     * Each constant has a code, a full name, a short code and a lower-case description. Both the
     * full name and the short code serve as lookup keys.
     */
    public enum SurroundingTissue {
        EMPTY(0, EMPTYSTRING, "", ""),
        DUCT_CHANGES(1, "Duct Changes", "DC", "duct Changes"),
        COOPERS_LIGAMENT_CHANGES(2, "Cooper's Ligament Changes", "CLC", "cooper's ligament changes"),
        EDEMA(3, "Edema", "E", "edema"),
        ARCHITECTURAL_DISTORTION(4, "Architectural Distortion", "AD", "architectural distortion"),
        SKIN_THICKENING(5, "Skin Thickening", "ST", "skin thickening"),
        SKIN_RETRACTION_IRREGULARITY(6, "Skin Retraction/Irregularity", "SRI", "skin retraction/irregularity");

        /**
         * Gets two keys per constant, first the seven full names and then the seven short codes,
         * so the map has fourteen entries and values() yields each constant twice.
         */
        public static final LinkedHashMap<String, SurroundingTissue> typeMapping = new LinkedHashMap<String, SurroundingTissue>();
        static {
            typeMapping.put(SurroundingTissue.EMPTY.toString(), SurroundingTissue.EMPTY);
            typeMapping.put(SurroundingTissue.DUCT_CHANGES.toString(), SurroundingTissue.DUCT_CHANGES);
            typeMapping.put(SurroundingTissue.COOPERS_LIGAMENT_CHANGES.toString(), SurroundingTissue.COOPERS_LIGAMENT_CHANGES);
            typeMapping.put(SurroundingTissue.EDEMA.toString(), SurroundingTissue.EDEMA);
            typeMapping.put(SurroundingTissue.ARCHITECTURAL_DISTORTION.toString(), SurroundingTissue.ARCHITECTURAL_DISTORTION);
            typeMapping.put(SurroundingTissue.SKIN_THICKENING.toString(), SurroundingTissue.SKIN_THICKENING);
            typeMapping.put(SurroundingTissue.SKIN_RETRACTION_IRREGULARITY.toString(), SurroundingTissue.SKIN_RETRACTION_IRREGULARITY);
            // The short codes are added after the full names, so getType accepts "Cooper's
            // Ligament Changes" and "CLC" alike.
            typeMapping.put(SurroundingTissue.EMPTY.toStringShort(), SurroundingTissue.EMPTY);
            typeMapping.put(SurroundingTissue.DUCT_CHANGES.toStringShort(), SurroundingTissue.DUCT_CHANGES);
            typeMapping.put(SurroundingTissue.COOPERS_LIGAMENT_CHANGES.toStringShort(), SurroundingTissue.COOPERS_LIGAMENT_CHANGES);
            typeMapping.put(SurroundingTissue.EDEMA.toStringShort(), SurroundingTissue.EDEMA);
            typeMapping.put(SurroundingTissue.ARCHITECTURAL_DISTORTION.toStringShort(), SurroundingTissue.ARCHITECTURAL_DISTORTION);
            typeMapping.put(SurroundingTissue.SKIN_THICKENING.toStringShort(), SurroundingTissue.SKIN_THICKENING);
            typeMapping.put(SurroundingTissue.SKIN_RETRACTION_IRREGULARITY.toStringShort(), SurroundingTissue.SKIN_RETRACTION_IRREGULARITY);
        }

        private final String _strValue;         //name
        private final String _strValueShort;     //short name
        private final String _strDesc;          //descrpition
        private final int    _value;            //code

        SurroundingTissue(int value, String strValue, String strValueShort, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strValueShort = strValueShort;
            this._strDesc = strDesc;
        }

        /**
         * The only getType(String) in this file besides QRProtocol's that puts the rejected name
         * into its message. The match is exact: "edema" throws, while "Edema" or "E" give EDEMA.
         */
        public static SurroundingTissue getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
            }

            return typeMapping.get(typeName);
        }

        /**
         * The scan reaches the full-name entries first and returns on the first code match: 3
         * gives EDEMA.
         */
        public static SurroundingTissue getType(int value) {
            for (SurroundingTissue enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        /**
         * values() yields each constant twice, so the array has fourteen full names: the seven in
         * declaration order, then the same seven again.
         */
        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (SurroundingTissue enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        /**
         * Walks the same fourteen values, so the short codes also appear twice, in declaration
         * order each time.
         */
        public static String[] getShortStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (SurroundingTissue enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toStringShort();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        /**
         * Gives the abbreviation, such as "AD" or "SRI", that the static block registers as a
         * second key.
         */
        public String toStringShort() { return _strValueShort; }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Three constants with codes 0 to 2. Both non-empty constants carry sentence descriptions.
     */
    public enum Calcification {
        EMPTY(0, EMPTYSTRING, ""),
        MICROCALCIFICATIONS_IN_MASS(1, "Microcalcifications in mass", "There are microcalcifications in the lesion."),
        MACROCALCIFICATION_IN_MASS(2, "Macrocalcification in mass", "There are macrocalcification in the lesion.");

        public static final LinkedHashMap<String, Calcification> typeMapping = new LinkedHashMap<String, Calcification>();
        static {
            typeMapping.put(Calcification.EMPTY.toString(), Calcification.EMPTY);
            typeMapping.put(Calcification.MICROCALCIFICATIONS_IN_MASS.toString(), Calcification.MICROCALCIFICATIONS_IN_MASS);
            typeMapping.put(Calcification.MACROCALCIFICATION_IN_MASS.toString(), Calcification.MACROCALCIFICATION_IN_MASS);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        Calcification(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Keys are the full display strings: "Microcalcifications in mass" gives
         * MICROCALCIFICATIONS_IN_MASS.
         */
        public static Calcification getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static Calcification getType(int value) {
            for (Calcification enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Calcification enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Three constants with codes 0 to 2, and EMPTY first.
     */
    public enum LymphNode {
        EMPTY(0, EMPTYSTRING, ""),
        INTRAMAMMARY(1, "Intramammary", "There are intramammary lymph nodes within the breast tissue."),
        AXILLARY(2, "Axillary", "There are axillary lymph nodes within the breast tissue.");

        public static final LinkedHashMap<String, LymphNode> typeMapping = new LinkedHashMap<String, LymphNode>();
        static {
            typeMapping.put(LymphNode.EMPTY.toString(), LymphNode.EMPTY);
            typeMapping.put(LymphNode.INTRAMAMMARY.toString(), LymphNode.INTRAMAMMARY);
            typeMapping.put(LymphNode.AXILLARY.toString(), LymphNode.AXILLARY);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        LymphNode(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Exact match: "Axillary" gives AXILLARY, and "axillary" throws.
         */
        public static LymphNode getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static LymphNode getType(int value) {
            for (LymphNode enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (LymphNode enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Has only EMPTY and PRESENT_IN_LESION, so getStrings returns two entries.
     */
    public enum Vascularity {
        EMPTY(0, EMPTYSTRING, ""),
        PRESENT_IN_LESION(1, "Present in lesion", "Color Doppler demostrates the presence of vascularity in the mass.");

        public static final LinkedHashMap<String, Vascularity> typeMapping = new LinkedHashMap<String, Vascularity>();
        static {
            typeMapping.put(Vascularity.EMPTY.toString(), Vascularity.EMPTY);
            typeMapping.put(Vascularity.PRESENT_IN_LESION.toString(), Vascularity.PRESENT_IN_LESION);
        }

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        Vascularity(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        public static Vascularity getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * 1 gives PRESENT_IN_LESION. Any code other than 0 or 1 throws.
         */
        public static Vascularity getType(int value) {
            for (Vascularity enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (Vascularity enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public String getDescription() {
            return _strDesc;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * The _MAX_BREAST_COMPOSITION_ constant (code 3) is not put in the map, so no lookup returns
     * it, though values() and EnumSet.allOf still include it. The lookup key for HEREROGENEOUS is
     * its display string "Heterogeneous".
     */
    public enum BreastComposition {
        HOMOGENEOUS_FAT(0, "Homogeneous-fat"),
        HOMOGENEOUS_FIBROGLANDULAR(1, "Homogeneous-Fibroglandular"),
        HEREROGENEOUS(2, "Heterogeneous"),
        _MAX_BREAST_COMPOSITION_(3, "");

        public static final LinkedHashMap<String, BreastComposition> typeMapping = new LinkedHashMap<String, BreastComposition>();
        static {
            typeMapping.put(BreastComposition.HOMOGENEOUS_FAT.toString(), BreastComposition.HOMOGENEOUS_FAT);
            typeMapping.put(BreastComposition.HOMOGENEOUS_FIBROGLANDULAR.toString(), BreastComposition.HOMOGENEOUS_FIBROGLANDULAR);
            typeMapping.put(BreastComposition.HEREROGENEOUS.toString(), BreastComposition.HEREROGENEOUS);
        }

        private final String strvalue;
        private final int value;

        BreastComposition(int value, String strvalue) {
            this.value = value;
            this.strvalue = strvalue;
        }

        public static BreastComposition getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Scans only the three registered constants, so 3 throws even though
         * _MAX_BREAST_COMPOSITION_ has that code.
         */
        public static BreastComposition getType(int value) {
            for (BreastComposition enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return strvalue;
        }
    }

    /**
     * Like BreastComposition, the trailing constant with code 4 is left out of the map. getType(4)
     * throws, and only LEFT, RIGHT, BILATERAL and NONE can be looked up.
     */
    public enum DuctDilatration {
        LEFT(0, "Left"),
        RIGHT(1, "Right"),
        BILATERAL(2, "Bilateral"),
        NONE(3, "None"),
        _MAX_DUCT_DILATRATION_(4, "");

        public static final LinkedHashMap<String, DuctDilatration> typeMapping = new LinkedHashMap<String, DuctDilatration>();
        static {
            typeMapping.put(DuctDilatration.LEFT.toString(), DuctDilatration.LEFT);
            typeMapping.put(DuctDilatration.RIGHT.toString(), DuctDilatration.RIGHT);
            typeMapping.put(DuctDilatration.BILATERAL.toString(), DuctDilatration.BILATERAL);
            typeMapping.put(DuctDilatration.NONE.toString(), DuctDilatration.NONE);
        }

        private final String strvalue;
        private final int value;

        DuctDilatration(int value, String strvalue) {
            this.value = value;
            this.strvalue = strvalue;
        }

        /**
         * Exact display string: "Bilateral" gives BILATERAL, and "BILATERAL" throws.
         */
        public static DuctDilatration getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static DuctDilatration getType(int value) {
            for (DuctDilatration enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return strvalue;
        }
    }

    /**
     * Only TARGET and SCREENING are registered. _MAX_PROPOSE_OF_STUDY_ (code 2) is reachable only
     * by direct reference.
     */
    public enum ProposeOfStudy {
        TARGET(0, "Target"),
        SCREENING(1, "Screening"),
        _MAX_PROPOSE_OF_STUDY_(2, "");

        public static final LinkedHashMap<String, ProposeOfStudy> typeMapping = new LinkedHashMap<String, ProposeOfStudy>();
        static {
            typeMapping.put(ProposeOfStudy.TARGET.toString(), ProposeOfStudy.TARGET);
            typeMapping.put(ProposeOfStudy.SCREENING.toString(), ProposeOfStudy.SCREENING);
        }

        private final String strvalue;
        private final int value;

        ProposeOfStudy(int value, String strvalue) {
            this.value = value;
            this.strvalue = strvalue;
        }

        public static ProposeOfStudy getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static ProposeOfStudy getType(int value) {
            for (ProposeOfStudy enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return strvalue;
        }

    }

    /**
     * Segmentation type
     */
    public enum SegType {
        AI(0,"AI"),                     // AI
        CUSTOM(1,"Custom"),             // Custom
        _ALL_(2,""),                    // all type
        _NONE_(3, "");                  // none

        /**
         * Only AI and CUSTOM are registered, so getType(2) and getType(3) throw. _ALL_ and _NONE_
         * must be referenced directly, and both print as an empty display string.
         */
        public static final LinkedHashMap<String, SegType> typeMapping = new LinkedHashMap<String, SegType>();
        static {
            typeMapping.put(SegType.AI.toString(), SegType.AI);
            typeMapping.put(SegType.CUSTOM.toString(), SegType.CUSTOM);
        }

        private final String strvalue;
        private final int value;

        SegType(int val, String str) {
            this.value = val;
            this.strvalue = str;
        }

        /**
         * Keys are "AI" and "Custom": "Custom" gives CUSTOM, and "CUSTOM" throws.
         */
        public static SegType getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        public static SegType getType(int value) {
            for (SegType enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public int getValue() {
            return value;
        }
        @Override
        public String toString() {
            return strvalue;
        }
    }

    /**
     * The lower-case strings "medicalpark", "hour" and "minute" are the keys. Constant names such
     * as "methodHour" do not resolve, and the match is case-sensitive.
     */
    public enum ocrParsingMethod {
        methodMedicalPark("medicalpark"),
        methodHour("hour"),
        methodMinute("minute");

        public static final LinkedHashMap<String, ocrParsingMethod> typeMapping = new LinkedHashMap<String, ocrParsingMethod>();
        static {
            typeMapping.put(ocrParsingMethod.methodMedicalPark.toString(), ocrParsingMethod.methodMedicalPark);
            typeMapping.put(ocrParsingMethod.methodHour.toString(), ocrParsingMethod.methodHour);
            typeMapping.put(ocrParsingMethod.methodMinute.toString(), ocrParsingMethod.methodMinute);
        }

        private final String _strValue;
    
        ocrParsingMethod(String strValue) {
            this._strValue = strValue;
        }
    
        public static ocrParsingMethod getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }
    
        @Override
        public String toString() {
            return this._strValue;
        }
    }

    /**
     * Keys are "C-Move" and "C-Get", so getType("Move") throws even though Move is the constant
     * name.
     */
    public enum QRProtocol {
        Move("C-Move"),
        Get("C-Get")
        ;

        public static final LinkedHashMap<String, QRProtocol> typeMapping = new LinkedHashMap<String, QRProtocol>();
        static {
            typeMapping.put(QRProtocol.Move.toString(), QRProtocol.Move);
            typeMapping.put(QRProtocol.Get.toString(), QRProtocol.Get);
        }

        private final String _strValue;

        QRProtocol(String strValue) {
            this._strValue = strValue;
        }

        /**
         * Puts the rejected name into the exception message, so the failing input appears in the
         * error.
         */
        public static QRProtocol getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
            }
            return typeMapping.get(typeName);
        }

        @Override
        public String toString() {
            return this._strValue;
        }
    }
    /**
     * Plain constants with no code or string. Stored forms depend on name() or ordinal().
     */
    public enum MgLaterality {
        DEFAULT,MGLEFT,MGRIGHT
    }

    public enum DigitalCertification {
        verified,
        doctored,
        uncertified
    }

    /**
     * The constant BIRADs prints and is keyed as "BI-RADS", and BenignMalignant as "Benign /
     * Malignant". Lookups must use those display strings.
     */
    public enum AIResultDisplayMode {

        Malignancy(0, "Malignancy"),
        BIRADs(1, "BI-RADS"),
        BenignMalignant(2, "Benign / Malignant"),
        None(3, "None")
        ;



        public static final LinkedHashMap<String, AIResultDisplayMode> typeMapping = new LinkedHashMap<String, AIResultDisplayMode>();
        static {
            typeMapping.put(AIResultDisplayMode.Malignancy.toString(), AIResultDisplayMode.Malignancy);
            typeMapping.put(AIResultDisplayMode.BIRADs.toString(), AIResultDisplayMode.BIRADs);
            typeMapping.put(AIResultDisplayMode.BenignMalignant.toString(), AIResultDisplayMode.BenignMalignant);
            typeMapping.put(AIResultDisplayMode.None.toString(), AIResultDisplayMode.None);
        }

        private final int         _value;
        private final String      _strValue;

        AIResultDisplayMode(int value, String strValue) {
            this._value = value;
            this._strValue = strValue;
        }

        /**
         * getType("BIRADs") throws, because only the display string "BI-RADS" is a key.
         */
        public static AIResultDisplayMode getType(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }

        /**
         * Codes 0 to 3 map in declaration order: 1 gives BIRADs and 3 gives None.
         */
        public static AIResultDisplayMode getType(int value) {
            for (AIResultDisplayMode enumvalue : typeMapping.values()) {
                if (enumvalue.getValue() == value) {
                    return enumvalue;
                }
            }
            throw new RuntimeException("There is no Type mapping with value (%d)");
        }

        public static String[] getStrings() {
            String[] strings = new String[typeMapping.size()];
            int idx = 0;
            for (AIResultDisplayMode enumvalue : typeMapping.values()) {
                strings[idx++] = enumvalue.toString();
            }

            return strings;
        }

        /**
         * Returns true only when the name resolves to None. An unknown name, or null, makes
         * getType throw, and the catch turns that into false, so "Malignancy", "foo" and null all
         * give false.
         */
        public static boolean isNone(String typeName) {
            boolean bRet = false;
            try {
                AIResultDisplayMode type = getType(typeName);
                if (type != AIResultDisplayMode.None) {
                    bRet = false;
                } else {
                    bRet = true;
                }
            } catch (Exception e) {
                bRet = false;
            }

            return bRet;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Has no map. getType compares the string value case-insensitively, and the description is
     * free text that lookups never read.
     */
    public enum CaptureType {
        undefined(0, "undefined", "undefined"),
        currentRaw(1, "currentRaw", "[convert] 현재 선택된 cell에 해당하는 DICOM pixel data로 부터 얻어온 이미지"),
        allRaw(2, "allRaw", "[convert] series에 해당하는 모든 DICOM pixel data로 부터 얻어온 이미지들"),
        currentCell(3, "currentCell", "[capture] 현재 선택된 cell에 현재 표시되고 있는 이미지 (Zoom / Pan 등 적용)"),
        allCell(4, "allCell", "[capture] scroll되는 cell까지 포함한 모든 cell에 현재 표시되고 있는 이미지 (Zoom / Pan 등 적용)들");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureType(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Scans values() in declaration order: "ALLRAW" gives allRaw. An unknown name gives
         * undefined, and so does null, because equalsIgnoreCase(null) is false.
         */
        public static CaptureType getType(String typeName) {
            for (CaptureType type : values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return undefined;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return this._strDesc;
        }
    }

    /**
     * Three constants; undefined is the fallback for unknown names.
     */
    public enum CaptureSize {
        undefined(0, "undefined", "undefined"),
        image(1, "image", "image의 본래 크기로 capture"),
        cell(2, "cell", "cell 크기로 capture");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureSize(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Case-insensitive match on the string value: "Cell" gives cell, and "foo" gives
         * undefined.
         */
        public static CaptureSize getType(String typeName) {
            for (CaptureSize type : values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return undefined;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return this._strDesc;
        }
    }

    /**
     * Six constants with codes 0 to 5, whose string values match their constant names.
     */
    public enum CaptureOutput {
        undefined(0, "undefined", "undefined"),
        png(1, "png", "png imgae file"),
        jpeg(2, "jpeg", "jpeg imgae file"),
        dicom(3, "dicom", "dicom file"),
        upload(4, "upload", "upload with dicom file"),
        clipboard(5, "clipboard", "copy image to clipboard");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureOutput(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Falls back to undefined instead of throwing, so a misspelled output name such as "jpg"
         * quietly gives undefined.
         */
        public static CaptureOutput getType(String typeName) {
            for (CaptureOutput output : values()) {
                if (output.toString().equalsIgnoreCase(typeName)) {
                    return output;
                }
            }
            return undefined;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return this._strDesc;
        }
    }

    /**
     * The fallback for unknown names is none, not an undefined constant.
     */
    public enum CaptureInclude {
        none(0, "none", "none"),
        annotation(1, "annotation", "annotation & measure"),
        overlay(2, "overlay", "overlay text"),
        ruler(3, "ruler", "horz/vert ruler");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureInclude(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * Case-insensitive scan: "OVERLAY" gives overlay. Unknown names and null give none.
         */
        public static CaptureInclude getType(String typeName) {
            for (CaptureInclude include : values()) {
                if (include.toString().equalsIgnoreCase(typeName)) {
                    return include;
                }
            }
            return none;
        }

        /**
         * Joins the string values with "#" in EnumSet declaration order and skips none: {ruler,
         * annotation} gives "annotation#ruler". A set holding only none produces the same output
         * as an empty set. A null set throws NullPointerException.
         */
        public static String toEnumSetString(EnumSet<CaptureInclude> includes) {
            StringJoiner sj = new StringJoiner("#");
            includes.forEach(value -> {
                if (value != none) {
                    sj.add(value.toString());
                }
            });

            return sj.toString();
        }

        /**
         * Reverses toEnumSetString. Blank input gives an empty set. Otherwise each "#" token goes
         * through getType, and every token that maps to none is dropped, so "annotation#foo#RULER"
         * gives {annotation, ruler}. A null string throws NullPointerException from isBlank.
         */
        public static EnumSet<CaptureInclude> fromEnumSetString(String data) {
            EnumSet<CaptureInclude> includes = EnumSet.noneOf(CaptureInclude.class);
            if (!data.isBlank()) {
                String[] datas = data.split("#");
                for (String split : datas) {
                    CaptureInclude oneInclude = getType(split);
                    if (oneInclude != CaptureInclude.none) {
                        includes.add(oneInclude);
                    }
                }
            }

            return includes;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return this._strDesc;
        }
    }

    /**
     * toString returns a short code such as "ins_asc", not the constant name, and getType matches
     * that code.
     */
    public enum ImageSortType {
        none(0, "none", "Original Order"),
        instance_no_asc(1, "ins_asc", "Instance No (ascending)"),
        instance_no_des(2, "ins_des", "Instance No (descending)"),
        study_time_asc(3, "st_asc", "Study Time (ascending)"),
        study_time_des(4, "st_des", "Study Time (descending)"),
        sop_instance_asc(5, "sop_asc", "SOP Instance UID (ascending)"),
        sop_instance_des(6, "sop_des", "SOP Instance UID (descending)"),
        slice_location_asc(7, "sl_asc", "Slice Location (ascending)"),
        slice_location_des(8, "sl_des", "Slice Location (descending)");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        ImageSortType(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        /**
         * "INS_ASC" gives instance_no_asc, while the constant name "instance_no_asc" matches
         * nothing and falls back to none.
         */
        public static ImageSortType getType(String typeName) {
            for (ImageSortType type : values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return none;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return this._strDesc;
        }
    }

    /**
     * The string value of right_left is "mg_rl", so getType("right_left") gives none and
     * getType("mg_rl") gives right_left.
     */
    public enum MGSortType {
        none(0, "none", "Apply main sort order"),
        mg_order(1, "mg_order", "MG sort (RCC,LCC,RMLO,LMLO,RAP,LAP,Undefined)"),
        right_left(2, "mg_rl", "MG sort (right, left)");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        MGSortType(int value, String strValue, String strDesc) {
            this._value = value;
            this._strValue = strValue;
            this._strDesc = strDesc;
        }

        public static MGSortType getType(String typeName) {
            for (MGSortType type : values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return none;
        }

        @Override
        public String toString() {
            return this._strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return this._strDesc;
        }
    }
    /**
     * Each mode is defined by its feature set. normal has an empty set, and no two modes share the
     * same set, which fromConfig relies on.
     */
    public enum APP_MODE {
        normal(
                EnumSet.noneOf(AppFeature.class),
                "Fully Integrated System with mView : \n    Centered around the mView client, this model connects with mPACS, OCR, AI, and MongoDB to offer a complete solution.\n    It supports multi-user access, includes a built-in viewer, and stores all report data centrally.\n    With AI capabilities, this model is suitable for full-scale hospital deployment and regulatory approval."
        ),
        model0(
                EnumSet.of(AppFeature.STANDALONE, AppFeature.NO_SERVER, AppFeature.DISABLE_AI, AppFeature.USE_BUS_RECEIVER,AppFeature.BUS_PLUGIN),
                "Fully Standalone Local Model : \n    This model operates independently without any server, using a local BUS Receiver and OCR executable to generate reports.\n    Reports can be exported as PDF or DICOM but are not stored.\n    An external PACS viewer is used, but mView can be optionally integrated if needed."
        ),
        model1(
                EnumSet.of(AppFeature.STANDALONE, AppFeature.DISABLE_AI, AppFeature.USE_BUS_RECEIVER,AppFeature.BUS_PLUGIN),
                "Server-based OCR Model : \n    The BUS Receiver sends data to an OCR server, where text recognition is performed and results are saved to MongoDB.\n    There is no AI component, but reports can be stored and exported.\n    It is designed for single-user environments and does not include a dedicated viewer."
        ),
        model2(EnumSet.of(AppFeature.STANDALONE, AppFeature.USE_BUS_RECEIVER,AppFeature.BUS_PLUGIN),
                "Server-based OCR + AI Model : \n    This model integrates both OCR and AI processing on the server to analyze and enhance report data.\n    Recognized text and AI-generated insights are stored in MongoDB and can be used after clinical validation.\n    It supports only a single user and does not provide a built-in viewer."
        ),
        modifyAxis(EnumSet.of(AppFeature.STANDALONE,AppFeature.BUS_PLUGIN),"""
            BUS Plugin estimates the long axis of the lesion and displays it on the screen.
            The doctor corrects the caliper and creates a report."""),
        MGAI(EnumSet.of(AppFeature.STANDALONE,AppFeature.MGAI_PLUGIN),
                "MG-AI plug-in sends MG images to MG-AI server, receives result(calcification), and display the result")
        ;

        /**
         * Flags combined into the sets above. hasFeature reads them one at a time, and fromConfig
         * compares whole sets.
         */
        public enum AppFeature {
            STANDALONE,
            NO_SERVER,
            DISABLE_AI,
            USE_BUS_RECEIVER,
            BUS_PLUGIN,
            MGAI_PLUGIN
        }

        /**
         * Holds the EnumSet built in the constant's own argument list. Only getFeatures hands it
         * out, and always as a copy.
         */
        private final EnumSet<AppFeature> features;
        private final String description;

        APP_MODE(EnumSet<AppFeature> features, String description) {
            this.features = features;
            this.description = description;
        }

        /**
         * Tests membership in the mode's own set: model0.hasFeature(NO_SERVER) is true and
         * model1.hasFeature(NO_SERVER) is false.
         */
        public boolean hasFeature(AppFeature feature) {
            return features.contains(feature);
        }

        /**
         * EnumSet.copyOf returns a new set, so a caller that edits the result does not change the
         * mode.
         */
        public EnumSet<AppFeature> getFeatures() {
            return EnumSet.copyOf(features);
        }

        public String getDescription() {
            return description;
        }

        /**
         * Builds text such as "[modifyAxis], feature = [STANDALONE, BUS_PLUGIN], description =
         * ...". EnumSet prints its members in declaration order.
         */
        @Override
        public String toString() {
            StringJoiner sj = new StringJoiner(", ");
            sj.add("["+name()+"]");
            sj.add("feature = "+features.toString());
            sj.add("description = "+getDescription());
            return sj.toString();
        }

        /**
         * Requires exact set equality, with no subset matching: {STANDALONE, BUS_PLUGIN} gives
         * modifyAxis and an empty set gives normal, while {STANDALONE} alone matches nothing and
         * throws. Because every mode's set differs, at most one mode can match.
         */
        public static APP_MODE fromConfig(EnumSet<AppFeature> features) {
            for (APP_MODE config : values()) {
                if (config.features.equals(features)) {
                    return config;
                }
            }
            throw new IllegalArgumentException("No config matches given booleans");
        }
        /**
         * Compares the constant name case-insensitively, so "MODEL1" gives model1. Descriptions
         * are not searched, and an unknown name or null throws IllegalArgumentException.
         */
        public static APP_MODE fromString(String name) {
            for (APP_MODE mode : values()) {
                if (mode.name().equalsIgnoreCase(name))
                {
                    return mode;
                }
            }
            throw new IllegalArgumentException("No config matches given booleans");
        }
    }

    /**
     * Each rule pairs a name with a regex fragment and a message line ending in a newline, so the
     * explanations of several failed rules can be joined directly.
     */
    public enum PASSWORD_REGULATION {
        /**
         * ".{8,}$" needs a run of at least eight characters that ends at the end of input. The
         * other three patterns are zero-width lookaheads that only assert that a lowercase and an
         * uppercase letter, a digit, or one of the listed symbols appears somewhere after the
         * match position.
         */
        lengthOver8    ("lengthOver8",     ".{8,}$",                   "Password's length must be over 8.\n"),
        upperAndLower  ("upperAndLower",   "(?=.*[a-z])(?=.*[A-Z])",   "At least 1 upper and lower case letter must be contained.\n"),
        number    ("number",          "(?=.*\\d)",              "Number must be contained.\n"),
        specialSymbol  ("specialSymbol",   "(?=.*[@$!%*?+_&])",        "Special symbol must be contained.\n");

        /**
         * Keyed by the name field, whose text equals each constant's name.
         */
        public static final LinkedHashMap<String, PASSWORD_REGULATION> typeMapping = new LinkedHashMap<>();
        static {
            typeMapping.put(lengthOver8.name, lengthOver8);
            typeMapping.put(upperAndLower.name, upperAndLower);
            typeMapping.put(number.name, number);
            typeMapping.put(specialSymbol.name, specialSymbol);
        }

        private final String name;
        private final String regulation;
        private final String explanation;
        PASSWORD_REGULATION(String name, String regulation, String explanation) {
            this.name = name;
            this.regulation = regulation;
            this.explanation = explanation;
        }

        public String getRegulation() {
            return this.regulation;
        }

        public String getExplanation() {
            return this.explanation;
        }

        /**
         * Exact, case-sensitive match: "number" gives number, and "Number" throws.
         */
        public static PASSWORD_REGULATION getTypeFromName(String typeName) {
            if (typeMapping.get(typeName) == null) {
                throw new RuntimeException("There is no Type mapping with name (%s)");
            }
            return typeMapping.get(typeName);
        }
    }

    /**
     * Every constant's string equals its lower-case constant name, which getTypeFromName relies on
     * when it lower-cases input before valueOf.
     */
    public enum OCRType {
        none("none"),
        tesseract("tesseract"),

        selvaslegacy("selvaslegacy"),
        easy("easy"),
        union("union"),
        selvas("selvas"),
        paddle("paddle"),
        paddletest("paddletest"),
        ;

        private final String _name;
        OCRType(String name) {
            this._name = name;
        }
        public String get_name() {
            return _name;
        }
        @Override
        public String toString() {
            return get_name();
        }
        /**
         * Trims and lower-cases the name before valueOf, so " Paddle " gives paddle. An unknown
         * name makes valueOf throw IllegalArgumentException, and null makes trim throw
         * NullPointerException, and the catch turns both into none.
         */
        public static OCRType getTypeFromName(String typeName) {
            try {
                return OCRType.valueOf(typeName.trim().toLowerCase());
            } catch (Exception e) {
                return OCRType.none;
            }
        }
    }
    /**
     * none uses code -1 and a transparent color. id, dob and bodypart use codes 0 to 2, each with
     * its own highlight color. toString returns the label, such as "Patient DOB", rather than the
     * constant name.
     */
    public enum OCRSearchType {
        none     (-1,"",Color.TRANSPARENT),
        id       (0,"Patient ID",Color.ORANGERED),
        dob      (1,"Patient DOB",Color.PURPLE),
        bodypart (2,"BodyPart",Color.DEEPSKYBLUE);
        
        private final int _value;
        private final String _name;
        private final Color _color;

        public Color get_color() {
            return _color;
        }

        public String get_name() {
            return _name;
        }

        public int get_value() {
            return _value;
        }

        OCRSearchType(int value, String name,Color color) {
            this._value = value;
            this._name = name;
            this._color = color;
        }

        @Override
        public String toString() {
            return get_name();
        }

    }
}
