package elbelor.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.etc.ProgressListener;
import elbelor.img.ImgProc;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkImageData;
import vtk.vtkImageMedian3D;
import vtk.vtkIntArray;
import vtk.vtkMatrix4x4;
import vtk.vtkPointData;
import vtk.vtkUnsignedCharArray;

/**
 * MPR library using VTK.
 */
public class MprVtkLib {

  protected Logger log = LoggerFactory.getLogger(this.getClass());
  static final int VTK_LINEAR_INTERPOLATION = 1;

  protected vtkImageData volume = null;

  protected double pixelspacingX = 1.0;
  protected double pixelspacingY = 1.0;
  protected double sliceThickness = 1.0;
  /**
   * These are the x, y, z lengths measured from MPR slices by createVolume. They stay at 1 until
   * then, and a null slice leaves its entry unchanged.
   */
  protected int[] imgExt = new int[] {1, 1, 1};

  /**
   * 3D volume에 median filter 적용 여부 (default는 false)
   */
  protected boolean bApplyMedianToVolume = false;

  protected List<DicomImage> dcmImgs = new ArrayList<DicomImage>();

  /**
   * VTK의 median filter 적용
   *
   * @param vol
   * @param kernalSize3D
   * @return
   */
  private static vtkImageData applyVtkImageMedian3D(vtkImageData vol, int[] kernalSize3D) {

    // This returns null when the volume is missing or the kernel does not give exactly three
    // sizes. A null kernel array throws here.
    if (vol == null || kernalSize3D.length != 3) return null;

    vtkImageMedian3D vtkMed = new vtkImageMedian3D();
    vtkMed.SetInputData(vol);
    vtkMed.SetKernelSize(kernalSize3D[0], kernalSize3D[1], kernalSize3D[2]);
    vtkMed.Update();
    // The returned volume is the filter output, not the input.
    vol = vtkMed.GetOutput();
    vtkMed.Delete();

    return vol;
  }

  /**
   * VTKvolume을 release한다.
   *
   */
  public void release() {
    if (volume != null) {
      volume.Delete();
      volume = null;
    }
  }

  /**
   * 픽셀 간격, 슬라이스 두께 등 설정
   *
   * @param pxlspcx
   * @param pxlspcy
   * @param thickness
   */
  public void setAspect(double pxlspcx, double pxlspcy, double thickness) {
    pixelspacingX = pxlspcx;
    pixelspacingY = pxlspcy;
    sliceThickness = thickness;
  }

  /**
   * 수평 단면 MPR
   *
   * @param z
   * @return
   */
  public java.awt.image.BufferedImage z2xy(int z) {

    // create a slice matrix in order to get MPR
    vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XY, z, volume);

    // create a MPR at the slice location
    vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
    // The slice methods always pass an Undefined view position, whereas createVolume uses the
    // caller's type.
    BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
    return slice;
  }

  /**
   * X축 사이드 MPR
   *
   * @param x
   * @return
   */
  public java.awt.image.BufferedImage x2yz(int x) {

    // create a slice matrix in order to get MPR
    vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.ZY, x, volume);

    // create a MPR at the slice location
    vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
    BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
    return slice;
  }

  /**
   * Y축 사이드 MPR
   *
   * @param y
   * @return
   */
  public java.awt.image.BufferedImage y2zx(int y) {

    // create a slice matrix in order to get MPR
    vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XZ, y, volume);

    // create a MPR at the slice location
    vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
    BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
    return slice;
  }

  /**
   * 볼륨의 X 길이를 반환한다.
   *
   * @return
   */
  public int xlen() {
    return imgExt[0];
  }

  /**
   * 볼륨의 Y 길이를 반환한다.
   *
   * @return
   */
  public int ylen() {
    return imgExt[1];
  }

  /**
   * 볼륨의 Z 길이를 반환한다.
   *
   * @return
   */
  public int zlen() {
    return imgExt[2];
  }

  /**
   * 볼륨을 가지고 있는지 체크
   *
   * @return
   */
  public boolean hasVolume() {
    return volume != null;
  }

  /**
   * 수평 slice 이미지들을 설정한다.
   *
   * @param dcmImgs
   */
  public void setSliceImages(List<DicomImage> dcmImgs) {
    // The elements are copied into the held list, so later changes to the caller's list are not
    // seen.
    this.dcmImgs.clear();
    this.dcmImgs.addAll(dcmImgs);
  }

  /**
   * 수평 slice 이미지를 추가한다.
   *
   * @param dcmImg
   */
  public void addSliceImage(DicomImage dcmImg) {
    this.dcmImgs.add(dcmImg);
  }

  /**
   * 볼륨을 반환한다.
   *
   * @return
   */
  public vtkImageData getVolume() {
    if (!hasVolume()) return null;

    return volume;
  }

  /**
   * 대표 DicomDataSet 가져오기
   *
   * @return
   */
  public DcmDataSet getDs() {
    if (dcmImgs.isEmpty() || !hasVolume()) return null;

    int size = dcmImgs.size();
    // This picks the middle slice: 4 slices give index 2, and 1 slice gives index 0.
    int nMid = Math.min(size - 1, Math.max(0, (size / 2)));
    DicomImage dcmImg = dcmImgs.get(nMid);
    if (dcmImg == null) return null;

    return dcmImg.getDs();
  }

  /**
   * volume 생성. dicom slice 개수가 너무 크면(가로, 세로, slice-num 세가지 곱이 2,147,483,647 보다 크면) 일단 실패로 간주하자.
   *
   * @param type
   * @param lsnr
   * @return 볼륨 생성 성공과 실패 여부 반환
   * @see ProgressListener
   */
  public boolean createVolume(Enums.MGViewPosition type, ProgressListener lsnr) {

    // dicom slice 순서를 z축 방향에 맞게 뒤집는다.
    Collections.reverse(dcmImgs);

    // Width, height and band count come from the first slice, so the list must not be empty and
    // every slice is taken to be the same size. The reverse above flips dcmImgs in place, so each
    // call flips the stored order again.
    int w = dcmImgs.getFirst().getBi().getWidth();
    int h = dcmImgs.getFirst().getBi().getHeight();
    int d = dcmImgs.size();

    // The product is taken in double so it cannot overflow. For example, 512 x 512 x 9000 =
    // 2,359,296,000 is over the int limit and is refused. Passing this check keeps w*h*d and
    // imgNum*w*h within int below.
    double size = (double) w * (double) h * (double) d;
    if (size > 2147483647) {
      log.warn("volume size is too big");
      if (lsnr != null) lsnr.failed("volume size is too big");
      return false;
    }

    if (lsnr != null) lsnr.beg();

    // create a volume
    volume = new vtkImageData();
    int imgNum = 0;
    int numChn = dcmImgs.getFirst().getBi().getRaster().getNumBands();

    // volume dimension and size
    volume.SetDimensions(w, h, d);
    // pixel aspect
    volume.SetSpacing(pixelspacingX, pixelspacingY, sliceThickness);

    // add volume data 3D set
    vtkPointData pointData = volume.GetPointData();

    // Three or more bands go through packed TYPE_INT_RGB, one int tuple per pixel. One band is
    // stored as unsigned bytes.
    if (numChn >= 3) {
      long ms_beg = System.currentTimeMillis();
      vtkIntArray va = new vtkIntArray();
      va.Resize(w * h * d);
      vtkIntArray vaImg = new vtkIntArray();

      for (Iterator<DicomImage> it = dcmImgs.iterator(); it.hasNext();) {
        DicomImage dcmImg = it.next();
        BufferedImage biConv = ImgProc.convert(dcmImg.getBi(), BufferedImage.TYPE_INT_RGB);
        int[] ai = ((DataBufferInt) biConv.getRaster().getDataBuffer()).getData();
        vaImg.SetJavaArray(ai);
        // This copies one slice of w*h tuples to offset imgNum*w*h. With 512 x 512 slices, the
        // third slice (imgNum 2) starts at 524,288.
        va.InsertTuples(imgNum * w * h, w * h, 0, vaImg);

        ai = null;

        // memory 관리 할 필요가 있음.
        if (imgNum % 100 == 0) {
          // This runs on the first slice and on every 100th after it (imgNum 0, 100, 200, ...).
          System.gc();
        }

        imgNum++;

        // This reports the fraction done: slice 50 of 200 gives 0.25, and the last slice gives
        // 1.0.
        if (lsnr != null) lsnr.run((double) imgNum / (double) d);

      }
      vaImg.Delete();
      pointData.SetScalars(va);
      va.Delete();

      double sec_elps = (System.currentTimeMillis() - ms_beg) / 1E3;
      log.trace(
          "MprVtkImpl.createVolume takes {} sec. slice size = {}", sec_elps, dcmImgs.size());
    } else if (numChn == 1) {
      vtkUnsignedCharArray va = new vtkUnsignedCharArray();
      va.Resize(w * h * d);
      vtkUnsignedCharArray vaImg = new vtkUnsignedCharArray();

      for (Iterator<DicomImage> it = dcmImgs.iterator(); it.hasNext();) {
        DicomImage dcmImg = it.next();
        BufferedImage biConv = null;
        // Gray byte images are used as they are, so their own byte array is handed to VTK.
        if (dcmImg.getBi().getType() == BufferedImage.TYPE_BYTE_GRAY)
          biConv = dcmImg.getBi();
        else
          biConv = ImgProc.convert(dcmImg.getBi(), BufferedImage.TYPE_BYTE_GRAY);
        byte[] ab = ((DataBufferByte) biConv.getRaster().getDataBuffer()).getData();

        vaImg.SetJavaArray(ab);
        va.InsertTuples(imgNum * w * h, w * h, 0, vaImg);

        ab = null;

        // memory 관리 할 필요가 있음.
        if (imgNum % 100 == 0) {
          System.gc();
        }

        imgNum++;

        if (lsnr != null) lsnr.run((double) imgNum / (double) d);

      }
      vaImg.Delete();
      pointData.SetScalars(va);
      va.Delete();
    }

    System.gc();

    // 3D volume에 median filter 적용 여부 테스트
    if (bApplyMedianToVolume) {
      log.trace("MprVtkImpl.createVolume(): Apply median filter to all MPR volume!");
      // The 3 x 1 x 3 kernel filters across x and z only. Size 1 along y takes no neighbours in
      // that direction.
      volume = MprVtkLib.applyVtkImageMedian3D(volume, new int[] {3, 1, 3});
    }

    // create a slice matrix in order to get MPR
    vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(type, ViewportMpr.MPRPLANE.XY, 0, volume);

    // create a MPR at the slice location
    BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(vtk3DUtil.sliceImage(volume, m), volume);

    if (slice != null) {
      imgExt[0] = slice.getWidth();
      imgExt[1] = slice.getHeight();
    }

    // Only the height of the XZ slice is used, and it is taken as the z length.
    vtkMatrix4x4 m1 = vtk3DUtil.CreateSliceMatrix(type, ViewportMpr.MPRPLANE.XZ, 0, volume);

    BufferedImage slice1 = vtk3DUtil.vtkImageData2BufferedImage(vtk3DUtil.sliceImage(volume, m1), volume);

    if (slice1 != null) {
      imgExt[2] = slice1.getHeight();
    }

    int[] dim = volume.GetDimensions();
    double[] bound = volume.GetBounds();
    log.trace(
        "MprVtkImple.createVolume() : the volume creation is complete!!! w:{}, h:{}, d:{}",
        dim[0], dim[1], dim[2]);
    log.trace("volume bound : {}, {},  {}, {},  {}, {}",
        bound[0], bound[1], bound[2], bound[3], bound[4], bound[5]);

    pointData.Delete();

    return true;
  }

}
