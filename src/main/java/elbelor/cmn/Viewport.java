package elbelor.cmn;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;

import elbelor.dcm.DcmDataSet;
import elbelor.geom.Coordinate;
import elbelor.geom.Pt;
import elbelor.img.ImgProc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.SeriesImages;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;
import elbelor.vm.IFinalViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 화상에 관한 모든 정보를 담고 있는 model 형태의 Final class
 * 여기엔 ImageView를 위한 기능들이 포함되어 있다.
 * Model화 하면 될 듯.(Model에서 Controller의 기능을 수행한다.)
 */
public class Viewport extends Coordinate implements IFinalViewport {

    private final int GC_PATIENCY = 33;// 이 값이 클수록 System.gc를 드물게 호출하는 것이 된다.
    // 가로 또는 세로가 이 크기(px)를 넘으면 큰 영상으로 취급한다.
    private final double LARGE_PIXEL = 2000.0;
    public static final double THUMB_RATIO = 0.1;

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    protected StudyModel smo = null;

    ///////////////////////////////////////////////////////////////////////////////
    // member - Dicom Image
    ///////////////////////////////////////////////////////////////////////////////

    protected List<DicomImage> dcmImages = new ArrayList<>();   // 영상 데이터 목록
    protected int vpn = -1;            // @abstract viewport number
    protected int srn = -1;            // Series number : 시리즈번호

    protected double pxlspc_x = 0.1;        // mm unit : pixel space x direction [default=0.1mm]
    protected double pxlspc_y = 0.1;        // mm unit : pixel space y direction [default=0.1mm]
    protected double thickness = 1.0;       // mm unit : slice thickness         [default=1.0mm]
    protected boolean fitVertOnly = false;  // fit시, vertical만 기준잡을 것인지

    protected boolean backuped = false;     // 백업 여부
    protected boolean thumbnailed = false;  // 썸네일화 되어 있는지

    protected int imn = 0;                  // Image number, 현재표시되는 image 인덱스

    protected SegKey key = SegKey.EMPTY;    // 프로토콜 기반의 분석대상 구분키

    protected boolean bIsMammous2Data = false;  // 별도의 처리가 필요하다.

    protected double mx = 0.0, my = 0.0;      // move start point

    protected Enums.MgLaterality mgLaterality = Enums.MgLaterality.DEFAULT;     // mammography 위치 및 양측구분

    protected BufferedImage temp = null;      // temp bi

    protected double caBrightness = 0.0;      // -1.0~1.0 default==0.0
    protected double caContrast = 0.0;        // -1.0~1.0 default==0.0
    protected boolean hasBackupBrightnessContrast = false;   // backupBrightnessContrast was called or not
    protected double caBrightness_backup = 0.0;      // backup : -1.0~1.0
    protected double caContrast_backup = 0.0;        // backup : -1.0~1.0

    ///////////////////////////////////////////////////////////////////////////////
    // main constructor
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * constructor.
     */
    public Viewport(StudyModel smo, double w, double h) {
        this.smo = smo;
        super.resize(w, h, true, false);  // minus값 허용
    }

    @Override    // smo
    public StudyModel getSmo() {
        return this.smo;
    }

    @Override    // Viewport Number
    public int getVpn() {
        return vpn;
    }

    @Override    // Viewport Number
    public void setVpn(int n) {
        vpn = n;
    }

    @Override    // Series Number
    public int getSrn() {
        return srn;
    }

    @Override    // Series Number
    public void setSrn(int n) {
        srn = n;
    }

    @Override    // zoom fit vertical
    public boolean getFitVertOnly() {
        return fitVertOnly;
    }

    @Override    // zoom fit vertical
    public void setFitVertOnly(boolean b) {
        // Breast-mammous data always uses a full fit. The flag is set in updateFromDS, so a call
        // made before data is loaded is not forced.
        if (bIsMammous2Data) {
            fitVertOnly = false;
        } else {
            fitVertOnly = b;
        }
    }

    @Override   /** @abstract && @linked [0.1mm default] */
    public double getPixelSpacingX() {
        return pxlspc_x;
    }

    @Override   /** @abstract && @linked [0.1mm default] */
    public void setPixelSpacingX(double d) {
        pxlspc_x = d;
    }

    @Override   /** @abstract && @linked [0.1mm default] */
    public double getPixelSpacingY() {
        return pxlspc_y;
    }

    @Override   /** @abstract && @linked [0.1mm default] */
    public void setPixelSpacingY(double d) {
        pxlspc_y = d;
    }

    @Override   /** @abstract && @linked [1.0mm default] */
    public double getSliceThickness() {
        return thickness;
    }

    @Override   /** @abstract && @linked [1.0mm default] */
    public void setSliceThickness(double d) {
        thickness = d;
    }

    /** 90도 회전 횟수 */
    public int getRotate90Count() {
        return this.rotate90Count;   // -2~1, 양수:cw, 음수:ccw, 0:none
    }

    /** Gets count of images */
    public int getImgCnt() {
        return this.dcmImages.size();
    }

    /** Gets existence of images */
    public boolean hasImg() {
        return !this.dcmImages.isEmpty();
    }

    public boolean isStack() {
        return this.dcmImages.size() > 1;
    }

    /** Gets images */
    public List<DicomImage> getImgs() {
        return this.dcmImages;
    }

    /** Gets first image, or null */
    public DicomImage getImgFirst() {
        if (!this.dcmImages.isEmpty()) {
            return dcmImages.getFirst();
        }
        return null;
    }

    /** Gets [n] indexed image, or null */
    public DicomImage getImg(int n) {
        // Only the upper bound is checked, so n must be non-negative.
        if (n < this.dcmImages.size()) {
            return dcmImages.get(n);
        }
        return null;
    }

    /** Gets current(@imn) indexed image, or null */
    public DicomImage getImgCur() {
        if (this.imn >= 0 && this.imn < this.dcmImages.size()) {
            return dcmImages.get(imn);
        }
        return null;
    }

    /** Gets current showing image index */
    public int getImn() {
        return this.imn;
    }

    // jdk garbage collection을 유도하는 기능이다.
    private int workAfterGc = 0;

    private void gcManage() {
        this.workAfterGc++;
        // Calls System.gc once every 34 calls, because the counter must exceed 33 before it fires.
        if (this.workAfterGc > GC_PATIENCY) {
            System.gc();
            this.workAfterGc = 0;
        }
    }

    @Override
    public SegKey getSegKey() {
        return this.key;
    }

    @Override
    public void setSegKey(SegKey key) {
        this.key = key;
    }

    @Override
    public boolean isMammous2Data() {
        return this.bIsMammous2Data;
    }

    /**
     * 현재 영상을 변경한다.
     * 기존 영상과 크기가 같으면 zoom, pan을 유지하고, 다르면 다시 fit한다.
     */
    public void changeDcmImage(DicomImage dcmImg) {
        // Must be read before the clear below. Zoom and pan are kept only when an image already
        // existed and the new one has the same width and height.
        boolean bExitBis = (!this.dcmImages.isEmpty());

        this.dcmImages.clear();

        if (dcmImg == null || !dcmImg.isValid()) return;

        this.dcmImages.add(dcmImg);
        updateFromDS(dcmImg.getDs());
        int nw = dcmImg.getBi().getWidth();
        int nh = dcmImg.getBi().getHeight();
        if (this.ow != nw) bExitBis = false;
        if (this.oh != nh) bExitBis = false;
        this.ow = nw;  // source width
        this.oh = nh; // source height;
        // Height-to-width ratio, for example 3000/2400 = 1.25. A zero width gives 0 instead of
        // dividing by zero.
        this.shpw = this.ow == 0.0 ? 0.0 : this.oh / this.ow;

        if (!bExitBis) this.fit(false);  // 이미 있던 것이면 자리 유지
    }

    /**
     * 원화상 데이터를 설정한다.
     *
     * @param dcmImg 로딩된 화상 정보이다.
     * @param fit    fit to 여부
     */
    public void setDcmImg(DicomImage dcmImg, boolean fit) {
        this.dcmImages.clear();

        if (dcmImg == null || !dcmImg.isValid()) return;

        this.dcmImages.add(dcmImg);
        updateFromDS(dcmImg.getDs());
        setSorc(dcmImg.getBi().getWidth(), dcmImg.getBi().getHeight(), fit);
    }

    /**
     * 처음부터 다수의 영상이 설정된다.
     * updateFromDS는 첫번째 정보만 호출한다.
     *
     * @param dcmImgs 로딩된 화상 정보List이다.
     */
    public void setDcmImgs(List<DicomImage> dcmImgs) {
        this.dcmImages.clear();

        if (dcmImgs == null) return;

        this.dcmImages.addAll(dcmImgs);
        if (!this.dcmImages.isEmpty()) {
            // Only the first image supplies the dataset values and the source size.
            updateFromDS(dcmImages.getFirst().getDs());
            setSorc(dcmImages.getFirst().getBi().getWidth(), dcmImages.getFirst().getBi().getHeight(), true);
        }
    }

    /**
     * 새로운 DcmImg를 기존의 dcmImages에 추가한다.
     */
    public void addDcmImg(DicomImage dcmImg) {
        if (dcmImg == null || !dcmImg.isValid()) return;
        this.dcmImages.add(dcmImg);
        updateFromDS(dcmImg.getDs());
        setSorc(dcmImg.getBi().getWidth(), dcmImg.getBi().getHeight(), true);
    }

    /**
     * 새로운 다수의 DcmImg를 기존의 dcmImages에 추가한다.
     * 우선 하나가 들어있어야 한다.
     */
    public void addDcmImgs(List<DicomImage> dcmImgs) {
        // Ignored while the list is empty. dcmImgs must not be null, since addAll is called on it.
        if (!this.dcmImages.isEmpty()) {
            this.dcmImages.addAll(dcmImgs);
            updateFromDS(dcmImages.getFirst().getDs());
            setSorc(dcmImages.getFirst().getBi().getWidth(), dcmImages.getFirst().getBi().getHeight(), true);
        }
    }

    /**
     * ImageView 오브젝트를 Viewport information에 기반하여 설정하고, rendering이 가능한 형태로 변환한다.
     */
    public void setVp(ImageView iv) {
        if (iv == null) return;
        double x = getVwpX();
        double y = getVwpY();
        // Width and height can be negative here, because the constructor allows minus values.
        // Rectangle2D rejects negative sizes, so they are clamped to 0.
        double w = Math.max(0.0, getVwpW());
        double h = Math.max(0.0, getVwpH());
        iv.setPreserveRatio(true);
        iv.setViewport(new Rectangle2D(x, y, w, h));
        setColorAdjust(iv);
    }

    /**
     * 현재(imn) 영상을 ImageView에 표시한다.
     */
    public void setImg(ImageView iv) {
        if (iv == null) return;
        // Only the upper bound of imn is checked here.
        if (this.imn < this.dcmImages.size()) {
            iv.setImage(SwingFXUtils.toFXImage(this.dcmImages.get(imn).getBi(), null));
        } else {
            iv.setImage(null);
        }
        gcManage();
    }

    /**
     * 첫번째 영상으로 이동한다.
     */
    public void firstImg(ImageView iv) {
        this.imn = 0;
        if (iv == null) return;
        if (hasImg()) {
            iv.setImage(SwingFXUtils.toFXImage(dcmImages.getFirst().getBi(), null));
            setSorc(dcmImages.getFirst().getBi().getWidth(), dcmImages.getFirst().getBi().getHeight(), true);
        } else {
            iv.setImage(null);
        }
        gcManage();
    }

    /**
     * 이전 영상으로 이동한다.
     *
     * @return 이동했으면 true
     */
    public boolean prevImg(ImageView iv) {
        boolean result = false;
        if (iv == null) return result;
        if (this.imn > 0) {
            result = true;
            this.imn--;
            iv.setImage(SwingFXUtils.toFXImage(this.dcmImages.get(imn).getBi(), null));
        }
        gcManage();
        return result;
    }

    /**
     * 다음 영상으로 이동한다.
     *
     * @return 이동했으면 true
     */
    public boolean nextImg(ImageView iv) {
        boolean result = false;
        if (iv == null) return result;
        // An empty list gives size-1 = -1, so the index never moves.
        if (this.imn < this.dcmImages.size() - 1) {
            result = true;
            this.imn++;
            iv.setImage(SwingFXUtils.toFXImage(this.dcmImages.get(imn).getBi(), null));
        }
        gcManage();
        return result;
    }

    /**
     * 전체 영상 중 percent(0.0~1.0) 위치의 영상으로 이동한다.
     *
     * @return 이동했으면 true
     */
    public boolean posImg(ImageView iv, double percent) {
        boolean result = false;
        if (iv == null) return result;
        // Maps percent onto an index and clamps it. Example: 0.5 of 10 images gives 5, and 1.0 of
        // 10 gives 10, which is clamped to 9. With an empty list the clamp gives -1, which the
        // newimn >= 0 test below rejects.
        int newimn = (int) Math.round(percent * this.dcmImages.size());
        if (newimn < 0) {
            newimn = 0;
        } else if (newimn >= this.dcmImages.size()) {
            newimn = this.dcmImages.size() - 1;
        }
        if (this.imn != newimn && newimn >= 0) {
            result = true;
            this.imn = newimn;
            iv.setImage(SwingFXUtils.toFXImage(this.dcmImages.get(imn).getBi(), null));
        }
        gcManage();
        return result;
    }

    /**
     * 마지막 영상으로 이동한다.
     */
    public void lastImg(ImageView iv) {
        if (iv == null) return;
        int imgCnt = this.dcmImages.size();
        if (imgCnt > 0) {
            this.imn = imgCnt - 1;
            iv.setImage(SwingFXUtils.toFXImage(this.dcmImages.get(imn).getBi(), null));
        }
        gcManage();
    }

    /**
     * 영상 목록을 비운다.
     */
    public void release() {
        this.dcmImages.clear();
    }

    @Override    // imagindex첫번째 터치
    public void addIin(int n) {
    }

    @Override    // imagindex첫번째 터치
    public int getIin() {
        return 0;
    }

    @Override    // imagindex첫번째 터치
    public int getIin(int i) {
        return 0;
    }

    @Override   /** @abstract && @linked release() */
    public void finalImpl_release() {
        log.warn("No implemented. Must be implemented in child class.");
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // manage dicom image(non JAVA FX)
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override   /** @abstract && @linked resize(w,h,fit) */
    public void finalImpl_resize(double w, double h, boolean fit) {
        super.resize(w, h, fit, this.fitVertOnly);
    }

    @Override   /** @abstract && @linked fit method : fitVertOnly inside */
    public void finalImpl_fit() {
        super.fit(getFitVertOnly());
    }

    /**
     * Gets the mammography laterality
     *
     * @return the mammography laterality information
     */
    public Enums.MgLaterality getMgLaterality() {
        return this.mgLaterality;
    }

    /**
     * Sets the mammography laterality
     *
     * @param mgLaterality the mammography laterality
     */
    public void setMgLaterality(Enums.MgLaterality mgLaterality) {
        this.mgLaterality = mgLaterality;
    }

    /**
     * Gets the series image model of the given image number in this series.
     *
     * @param iin iin
     * @return the si
     */
    @Override
    public SeriesImageModel getSi(int iin) {
        if (this.getSmo() == null) return null;
        SeriesImages sis = this.getSmo().getSis();
        if (sis == null) return null;
        for (SeriesImageModel si : sis.getSims()) {
            if (getSrn() == si.getSrsno() && iin == si.getImgno()) {
                return si;
            }
        }
        return null;
    }

    @Override
    public SeriesImageModel getCurrentSi() {
        if (this.getSmo() == null) return null;
        SeriesImages sis = this.getSmo().getSis();
        if (sis == null) return null;
        for (SeriesImageModel si : sis.getSims()) {
            if (getSrn() == si.getSrsno() &&
                    getIin() == si.getImgno()) {
                if (getSegKey() != null) {
                    if (getSegKey().getType() == si.getmgViewPosition()) {
                        return si;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets bool is image large or not.
     *
     * @return the bis Large Image
     */
    public boolean isLargeImage() {
        return (this.ow > LARGE_PIXEL || this.oh > LARGE_PIXEL);
    }

    /**
     * 영상의 한쪽이 큰 경우, 썸네일화 조건을 검토할 수 있다.
     */
    public boolean exchangeToThumb() {
        if (this.thumbnailed) return false;
        // The thumbnail is THUMB_RATIO (0.1) of the source size, so the zoom is scaled up by 10 to
        // keep the same on-screen size. For example, 0.2 becomes 2.0. Zoom and pan are read before
        // setDcmImg replaces the source size.
        double zoom = getZoomRate() / THUMB_RATIO;
        double px = getPanX();
        double py = getPanY();
        DicomImage dcmImg = this.getImgCur();
        BufferedImage thumb = this.getThumbnail(dcmImg.getBi());
        List<BufferedImage> thumbs = new ArrayList<>();
        thumbs.add(thumb);
        // Must run before setBi, so that restore() in exchangeToOriginal brings back the full-size
        // image rather than the thumbnail. This throws when there is no current image.
        this.backup();
        dcmImg.setBi(thumb);
        // setDcmImg clears the list and keeps only this image, so a stack is reduced to its
        // current image. fit=false avoids a refit, because zoom and pan are set explicitly just
        // below.
        this.setDcmImg(dcmImg, false);
        this.imn = 0;
        this.setZoomRate(zoom);
        this.setPan(px, py);
        this.thumbnailed = true;
        return true;
    }

    /**
     * 영상의 썸네일 화를 복귀한다.
     */
    public boolean exchangeToOriginal() {
        if (!this.thumbnailed) return false;
        // Reverses the factor applied in exchangeToThumb, for example 2.0 back to 0.2. restore()
        // also resets brightness and contrast to 0.
        double zoom = getZoomRate() * THUMB_RATIO;
        double px = getPanX();
        double py = getPanY();
        this.restore();
        this.setDcmImg(this.getImgCur(), false);
        this.setZoomRate(zoom);
        this.setPan(px, py);
        this.thumbnailed = false;
        return true;
    }

    /**
     * THUMB_RATIO 비율로 축소한 영상을 만든다.
     */
    private BufferedImage getThumbnail(BufferedImage bi) {
        // The size is truncated toward zero, for example 2500x3000 becomes 250x300. A side under
        // 10 px gives 0, and BufferedImage rejects a zero width or height.
        BufferedImage resizedImage = new BufferedImage((int) (bi.getWidth() * THUMB_RATIO), (int) (bi.getHeight() * THUMB_RATIO),
                bi.getType());
        Graphics2D g2d = resizedImage.createGraphics();
        AffineTransform transform = AffineTransform.getScaleInstance(THUMB_RATIO, THUMB_RATIO);
        AffineTransformOp scaleOp = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
        scaleOp.filter(bi, resizedImage);
        g2d.dispose();
        return resizedImage;
    }

    /**
     * set click point
     */
    public void click(double x, double y) {
        this.mx = x;
        this.my = y;
    }

    /**
     * 화상을 이동한다.
     * x, y : mouse event value in !!!!component의 left top origin부터의 distance!!!!임을 활용한다.
     */
    @Override
    public void pan(double x, double y) {
        // The offset is taken from the last point, and mx and my are then updated, so each call
        // moves the image only by the new increment.
        double offsx = x - this.mx;
        double offsy = y - this.my;
        super.pan(offsx, offsy);
        this.mx = x;
        this.my = y;  // 변화폭이 설정되었으므로, 기준점을 새로 잡는다.
    }

    /**
     * pan setting. direct setting.
     */
    @Override
    public void setPan(double x, double y) {
        super.setPan(x, y);
        // A later pan() measures its offset from this (x, y).
        this.mx = x;
        this.my = y;  // 기준점을 새로 잡는다.
    }

    /**
     * component에 맞추어 영상을 다시 맞춘다 - zoom, pan
     */
    @Override
    public void fit(boolean fitVertOnly) {
        super.fit(fitVertOnly);
    }

    /**
     * zoom을 delta값 만큼 조절한다.
     */
    @Override
    public void zoom(double delta) {
        // 적당한 값을 찾기 위해서 조절된 pow 함수
        double zoffs = Math.pow(1.001, delta);
        double z = super.getZoomRate() * zoffs;
        super.zoom(z);
    }

    /**
     * zoom setting. direct setting.
     */
    public void setZoomRate(double delta) {
        super.zoom(delta);
    }

    /**
     * zoom setting. direct setting, pan using mouse point.
     */
    public void setZoomRate(double delta, double dx, double dy) {
        if (getCoordinateAnchor() == 1 ||
                getCoordinateAnchor() == 2) {
            setZoomRate(delta);
        } else {
            // Keeps the screen point (dx, dy) over the same source point. It maps the point to
            // source before the zoom and back to screen after, then pans by the difference.
            // Anchors 1 and 2 zoom without this correction.
            Pt src = dst2src(dx, dy, getRotate90Count());
            super.zoom(delta);
            Pt nd = src2dst(src.x, src.y, getRotate90Count());
            double diffx = dx - nd.x;
            double diffy = dy - nd.y;
            // pan() subtracts mx and my, so passing mx+diffx and my+diffy moves the image by
            // exactly diffx and diffy.
            this.pan(this.mx + diffx, this.my + diffy);
        }
    }

    /**
     * 화면의 dx, dy 부터 dw * dh까지의 영역을 최대크기로 맞추어라
     * dx, dy, dw, dh : 화면의 픽셀 좌표계이다.
     * 중심을 정하고, zoom을 결정하는 과정이다.
     */
    public void setZoomArea(double dx, double dy, double dw, double dh) {
        // A zero or negative view size would divide by zero or flip the sign, so no zoom happens
        // then.
        if (this.dw <= 0.0 || this.dh <= 0.0) return;
        double deltaw = dw / this.dw;
        double deltah = dh / this.dh;
        // Divides the current zoom rate by the larger of the two ratios. Example: an area of 200x100
        // on a 800x600 view gives 0.25 and about 0.167, so the zoom grows by 4. The centre of the
        // area is the anchor point.
        double delta = getZoomRate() / Math.max(deltaw, deltah);
        log.trace("setZoomArea zoomrate : w{} h{}, zoom {}", deltaw, deltah, delta);
        setZoomRate(delta, dx + dw * 0.5, dy + dh * 0.5);
    }

    private int rotate90Count = 0;

    public void rotateCW() {
        for (DicomImage dcmImage : this.dcmImages) {
            dcmImage.setBi(ImgProc.rotate_90cw(dcmImage.getBi()));
        }
        // Rotation swaps width and height, so the source size is reset from the rotated current
        // image and refitted. This throws when the list is empty or imn is past its end.
        this.setSorc(this.dcmImages.get(imn).getBi().getWidth(), this.dcmImages.get(imn).getBi().getHeight(), true);
        this.rotate90Count++;
        // Keeps the count in -2..1. The +6 keeps the left operand of % positive, because Java's %
        // gives negative results for negative operands. Example: 1 turned CW becomes 2, and
        // (2+6)%4-2 = -2, so a half turn reads as -2. -2 turned CCW becomes -3, and (-3+6)%4-2 =
        // 1.
        this.rotate90Count = (this.rotate90Count + 6) % 4 - 2;
    }

    public void rotateCCW() {
        for (DicomImage dcmImage : this.dcmImages) {
            dcmImage.setBi(ImgProc.rotate_90ccw(dcmImage.getBi()));
        }
        this.setSorc(this.dcmImages.get(imn).getBi().getWidth(), this.dcmImages.get(imn).getBi().getHeight(), true);
        this.rotate90Count--;
        this.rotate90Count = (this.rotate90Count + 6) % 4 - 2;
    }

    public double getBrightness() {
        return this.caBrightness;
    }

    public void setBrightness(double d) {
        // Clamped to -1.0..1.0, which is the range ColorAdjust accepts.
        d = Math.min(Math.max(d, -1.0), 1.0);
        this.caBrightness = d;
    }

    public double getContrast() {
        return this.caContrast;
    }

    public void setContrast(double d) {
        d = Math.min(Math.max(d, -1.0), 1.0);
        this.caContrast = d;
    }

    public void backupBrightnessContrast() {
        this.caBrightness_backup = this.caBrightness;
        this.caContrast_backup = this.caContrast;
        this.hasBackupBrightnessContrast = true;
    }

    public void restoreBrightnessContrast() {
        // Does nothing until a backup exists. The flag is never cleared, so later calls restore
        // the same saved values again.
        if (!this.hasBackupBrightnessContrast) return;
        this.caBrightness = this.caBrightness_backup;
        this.caContrast = this.caContrast_backup;
    }

    /**
     * 밝기, 대비를 ImageView에 ColorAdjust 효과로 적용한다.
     */
    protected void setColorAdjust(ImageView iv) {
        ColorAdjust ca = new ColorAdjust();
        // ColorAdjust already defaults to 0, so only non-zero values are set. A new effect
        // replaces the previous one on every call.
        if (this.caBrightness != 0.0) ca.setBrightness(this.caBrightness);
        if (this.caContrast != 0.0) ca.setContrast(this.caContrast);
        iv.setEffect(ca);
    }

    /**
     * 현재 DicomImage를 백업한다.
     */
    public void backup() {
        for (DicomImage dcmImg : this.dcmImages) {
            dcmImg.backup();
        }
        this.backuped = true;
    }

    /**
     * 백업한 DicomImage를 복귀한다.
     */
    public void restore() {
        // Does nothing until backup() has run. The flag is never cleared, and brightness and
        // contrast return to 0, not to their backed-up values.
        if (!this.backuped) return;
        this.caBrightness = 0.0;
        this.caContrast = 0.0;
        for (DicomImage dcmImg : this.dcmImages) {
            dcmImg.restore();
        }
    }

    /**
     * 이미지 invert.
     */
    public void invert() {
        for (DicomImage dcmImg : this.dcmImages) {
            dcmImg.invert();
        }
    }

    /**
     * 히스토그램 평준화
     */
    public void histoEqual() {
        for (DicomImage dcmImg : this.dcmImages) {
            dcmImg.histoEqual();
        }
    }

    /**
     * DcmDataSet으로부터 생성될 수 있는 것들을 읽는다.
     */
    public void updateFromDS(DcmDataSet ds) {
        if (ds == null) {
            log.trace("updateFromDS failed. ds is empty");
            return;
        }
        String s;
        double dThickness = 0.0;

        // The first token (row spacing) becomes y and the second x. An optional third token is kept only as a
        // fallback thickness. Example: "0.07\0.07" sets both to 0.07. A single token sets both to
        // 0.1, and a zero value is replaced by 0.1.
        s = ds.findValue("PixelSpacing", "");
        if (!s.isEmpty()) {
            StringTokenizer st = new StringTokenizer(s, "\\,");
            int stCnt = st.countTokens();
            if (stCnt > 1) {
                String sx = null;
                String sy = null;
                String tk = null;
                if (st.hasMoreTokens()) sx = st.nextToken();
                if (st.hasMoreTokens()) sy = st.nextToken();
                if (st.hasMoreTokens()) tk = st.nextToken();
                this.pxlspc_y = NumberUtil.safeCastDouble(sx);
                this.pxlspc_x = NumberUtil.safeCastDouble(sy);
                this.pxlspc_x = this.pxlspc_x == 0.0 ? 0.1 : this.pxlspc_x;
                this.pxlspc_y = this.pxlspc_y == 0.0 ? 0.1 : this.pxlspc_y;
                if (tk != null) {
                    dThickness = NumberUtil.safeCastDouble(tk);
                    dThickness = Math.max(dThickness, 0.0);
                }
            } else {
                this.pxlspc_x = 0.1;
                this.pxlspc_y = 0.1;
            }
        } else {
            String strPhysicalDeltaX = ds.findValue("PhysicalDeltaX", "");
            String strPhysicalUnitsX = ds.findValue("PhysicalUnitsXDirection", "");
            String strPhysicalDeltaY = ds.findValue("PhysicalDeltaY", "");
            String strPhysicalUnitsY = ds.findValue("PhysicalUnitsYDirection", "");
            double dUnitMultX = 1.0;
            double dUnitMultY = 1.0;
            if (!strPhysicalUnitsX.isEmpty()) {
                // Only the unit code "3" is scaled by 10, for example a delta of 0.02 becomes 0.2.
                // Any other code leaves the value unscaled.
                if (strPhysicalUnitsX.equals("3")) dUnitMultX = 10.0;
            }
            if (!strPhysicalUnitsY.isEmpty()) {
                if (strPhysicalUnitsY.equals("3")) dUnitMultY = 10.0;
            }
            // When a delta is absent, the spacing keeps whatever value the previous dataset left.
            if (!strPhysicalDeltaX.isEmpty()) {
                this.pxlspc_x = NumberUtil.safeCastDouble(strPhysicalDeltaX) * dUnitMultX;
                this.pxlspc_x = this.pxlspc_x == 0.0 ? 0.1 : this.pxlspc_x;
            }
            if (!strPhysicalDeltaY.isEmpty()) {
                this.pxlspc_y = NumberUtil.safeCastDouble(strPhysicalDeltaY) * dUnitMultY;
                this.pxlspc_y = this.pxlspc_y == 0.0 ? 0.1 : this.pxlspc_y;
            }
        }

        String slicethk = ds.findValue("SliceThickness", "");
        // The order of preference is SliceThickness, then SpacingBetweenSlices, then the third
        // PixelSpacing token if it is positive. A zero value becomes 1.0. When none of these is
        // present, the previous thickness is kept.
        if (slicethk.isEmpty()) slicethk = ds.findValue("SpacingBetweenSlices", "");
        if (!slicethk.isEmpty()) {
            this.thickness = NumberUtil.safeCastDouble(slicethk);
            this.thickness = this.thickness == 0.0 ? 1.0 : this.thickness;
        } else {
            if (dThickness > 0.0) this.thickness = dThickness;
        }
        String strBodypart = ds.findValue("BodyPartExamined", "");
        // Needs an exact match, ignoring case. Any other body part clears the flag.
        this.bIsMammous2Data = (strBodypart.compareToIgnoreCase("BREAST-MAMMOUS") == 0);

        this.setSegKey(SegKey.fromDS(ds));
    }
}
