/*
 * Describes one image of a series: its study, series and SOP identifiers, its series and image
 * numbers, its mammography view position and its file paths, plus an optional DicomImage that
 * carries the pixels and dataset. getBi and getDs return that image's content only while it
 * reports valid. getStudydatetime and getSliceLocation read tags through getDs and fall back to
 * empty or zero values. makeBlank builds a placeholder copy with the same identifiers that shows a
 * shared blank picture.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 프로그램에서 사용하는 이미지 클래스
 * 이 생성자 문자열에 공백이 포함되어 있어도 자르고 생성한다.
 */
public class SeriesImageModel {
    protected static Logger log = LoggerFactory.getLogger(SeriesImageModel.class);
    /**
     * Loaded once when the class initializes and shared by every blank placeholder. It is null if
     * reading the resource throws IOException.
     */
    private static final BufferedImage blankImage = getBlankImage();

    /**
     * Kept as a JavaFX property rather than a plain field; its setter maps null to an empty
     * string.
     */
    private final StringProperty pathExternal = new SimpleStringProperty(""); //외부에서 참조 가능한 속성

    private String stdinstuid=null; //검사 UID
    private String srsinstuid=null; //시리즈 UID
    private String sopinstuid=null; //SOP UID
    private int srsno=0; //시리즈 번호
	private int imgno=0; //이미지 번호
    private Enums.MGViewPosition mgViewPosition=Enums.MGViewPosition.Undefined;
    private String fpath=null; //전체 파일 경로
    private String fpath2 = null;

    //이미지
    private DicomImage dcmImg=null;
    /**
     * Set to true on placeholders made by makeBlank; apart from its getter and setter, this class
     * does not read it.
     */
    private boolean isBlank = false;

    public SeriesImageModel(){
    }

    /**
     * 생성자. 이 생성자 문자열에 공백이 포함되어 있어도 자르고 생성한다.
     * @param stdinstuid 이 이미지를 포함하고 있는 검사 UID
     * @param srsinstuid 이 이미지를 포함하고 있는 시리즈 UID
     * @param sopinstuid 이 이미지 자신의 SOP UID
     * @param srsno 이 이미지를 포함하고 있는 시리즈 번호
     * @param fpath 이 이미지 파일의 파일 경로
     */
    public SeriesImageModel(String stdinstuid, String srsinstuid, String sopinstuid, int srsno, int imgno,
                            Enums.MGViewPosition mgViewPosition,
                            String fpath){
        // Trimming stores a UID given as " 1.2.3 " as "1.2.3"; null stays null rather than
        // becoming empty.
        this.stdinstuid = (stdinstuid != null)?stdinstuid.trim():null;
        this.srsinstuid = (srsinstuid != null)?srsinstuid.trim():null;
        this.sopinstuid = (sopinstuid != null)?sopinstuid.trim():null;
        this.srsno = srsno;
        this.imgno = imgno;
        this.mgViewPosition = mgViewPosition;
        this.fpath = (fpath != null)?fpath.trim():null;
    }

    private static BufferedImage getBlankImage(){
        try {
            java.net.URL urlImage = SeriesImageModel.class.getResource("/img/blank.png");
            // requireNonNull turns a missing resource into a NullPointerException instead of
            // passing null to ImageIO.read.
            return ImageIO.read(java.util.Objects.requireNonNull(urlImage));
        } catch (IOException e) {
            log.trace("getBlankImage failed", e);
            return null;
        }
    }

    public static SeriesImageModel makeBlank(SeriesImageModel sim, Enums.MGViewPosition viewPosition){
        // The copy keeps the source's identifiers and file path. The view position is replaced
        // only when viewPosition is non-null.
        SeriesImageModel newSim = new SeriesImageModel(sim.getStdinstuid(), sim.getSrsinstuid(), sim.getSopinstuid(),
                sim.getSrsno(), sim.getImgno(),
                (viewPosition == null) ? sim.getmgViewPosition() : viewPosition,
                sim.getFpath());
        newSim.setIsBlank(true);
        // The blank picture is paired with the source's dataset, so tag-based getters such as
        // getSliceLocation still answer. If the source image is absent or invalid, getDs gives
        // null and the placeholder carries no dataset.
        DicomImage di = new DicomImage(blankImage, sim.getDs(), sim.getFpath());
        newSim.setDcmImg(di);
        return newSim;
    }

    public String getStdinstuid() {
        return this.stdinstuid;
    }

    public void setStdinstuid(String s) {
        this.stdinstuid = (s != null) ? s.trim() : null;
    }

    public String getSrsinstuid() {
        return this.srsinstuid;
    }

    public void setSrsinstuid(String s) {
        this.srsinstuid = (s != null) ? s.trim() : null;
    }

    public String getSopinstuid() { return this.sopinstuid; }

    public void setSopinstuid(String s) { this.sopinstuid = (s != null) ? s.trim() : null; }

    public int getSrsno() { return this.srsno; }

    public void setSrsno(int n) { this.srsno = n; }

    public int getImgno() { return this.imgno; }

    public void setImgno(int n) { this.imgno = n; }

    public String getFpath() {
        return this.fpath;
    }

    public void setFpath(String s) {
        // Unlike the constructor, this setter stores the path untrimmed.
        this.fpath = s;
    }

    public String getFpath2() {
        return this.fpath2;
    }

    public void setFpath2(String s) {
        this.fpath2 = s;
    }

    public DicomImage getDcmImg() {
        return this.dcmImg;
    }

    public void setDcmImg(DicomImage dcmImg) {
        this.dcmImg = dcmImg;
    }

    public BufferedImage getBi(){
        // Returns null both when no image is attached and when the attached one reports invalid,
        // so callers can't tell those cases apart.
        if( this.dcmImg!= null && this.dcmImg.isValid())
            return this.dcmImg.getBi();
        return null;
    }

    public DcmDataSet getDs() {
        if(this.dcmImg != null && this.dcmImg.isValid())
            return this.dcmImg.getDs();
        return null;
    }

    public Enums.MGViewPosition getmgViewPosition(){
        return mgViewPosition;
    }

    public String getExternalPath() {
        return pathExternal.get();
    }
    public void setExternalPath(String s) {
        pathExternal.set((s != null) ? s : "");
    }

    public String getStudydatetime() {
        DcmDataSet ds = getDs();
        if( ds == null ) return "";
        // Joins date and time with a space, so StudyDate D and StudyTime T give "D T". Missing
        // tags still leave a single space, while a missing dataset gives an empty string.
        return ds.findValue("StudyDate", "")
                +" "+ds.findValue("StudyTime","");
    }

    public double getSliceLocation(){
        DcmDataSet ds = getDs();
        if( ds == null ) return 0.0d;
        // The tag text defaults to "0.0" when absent, and safeCastDouble converts it to a number.
        return NumberUtil.safeCastDouble(ds.findValue("SliceLocation", "0.0"));
    }

    public void setDcmImg(BufferedImage bi, DcmDataSet ds, String filepath){
        // Always wraps the values in a new DicomImage, replacing any earlier one.
        this.dcmImg = new DicomImage(bi, ds, filepath);
    }

    public boolean getIsBlank() {
        return isBlank;
    }

    public void setIsBlank(boolean isBlank) {
        this.isBlank = isBlank;
    }

    public void setmgViewPosition(Enums.MGViewPosition mgViewPosition) {
        this.mgViewPosition = mgViewPosition;
    }
}
