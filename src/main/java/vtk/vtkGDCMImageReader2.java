/*
 * Java binding for a native image reader with the same shape as vtkGDCMImageReader, plus getters
 * that return output port objects for overlays and the icon image. Each public method forwards to
 * a private native method with a numbered suffix and returns its result unchanged. Object getters
 * turn a zero address into null and otherwise fetch and cast the Java object that the shared
 * object manager holds for that address. No fields are kept on the Java side.
 */
package vtk;

public class vtkGDCMImageReader2 extends vtkMedicalImageReader2
{
  /**
   * Suffixes count from 0 in this class and follow declaration order; after GetNumberOfIconImages
   * they run two higher than in vtkGDCMImageReader, so numbers cannot be copied across.
   */
  private native String GetClassName_0();
  public String GetClassName()
  {
    return GetClassName_0();
  }

  private native int IsA_1(String string);
  public int IsA(String string)
  {
    return IsA_1(string);
  }

  /**
   * The native int result is returned as is; the file name is not checked in Java.
   */
  private native int CanReadFile_2(String string);
  public int CanReadFile(String string)
  {
    return CanReadFile_2(string);
  }

  private native String GetFileExtensions_3();
  public String GetFileExtensions()
  {
    return GetFileExtensions_3();
  }

  private native String GetDescriptiveName_4();
  public String GetDescriptiveName()
  {
    return GetDescriptiveName_4();
  }

  private native long GetDirectionCosines_5();
  public vtkMatrix4x4 GetDirectionCosines()
  {
    long _addr = GetDirectionCosines_5();
    // A zero address is returned as null without a lookup.
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkMatrix4x4)_obj;
  }

  private native void SetMedicalImageProperties_6(vtkMedicalImageProperties medicalImageProperties);
  public void SetMedicalImageProperties(vtkMedicalImageProperties medicalImageProperties)
  {
    SetMedicalImageProperties_6(medicalImageProperties);
  }

  /**
   * Flag groups like this are an int get/set plus On/Off, each its own native call; nothing is
   * cached in Java.
   */
  private native int GetLoadOverlays_7();
  public int GetLoadOverlays()
  {
    return GetLoadOverlays_7();
  }

  private native void SetLoadOverlays_8(int i);
  public void SetLoadOverlays(int i)
  {
    SetLoadOverlays_8(i);
  }

  private native void LoadOverlaysOn_9();
  public void LoadOverlaysOn()
  {
    LoadOverlaysOn_9();
  }

  private native void LoadOverlaysOff_10();
  public void LoadOverlaysOff()
  {
    LoadOverlaysOff_10();
  }

  private native int GetLoadIconImage_11();
  public int GetLoadIconImage()
  {
    return GetLoadIconImage_11();
  }

  private native void SetLoadIconImage_12(int i);
  public void SetLoadIconImage(int i)
  {
    SetLoadIconImage_12(i);
  }

  private native void LoadIconImageOn_13();
  public void LoadIconImageOn()
  {
    LoadIconImageOn_13();
  }

  private native void LoadIconImageOff_14();
  public void LoadIconImageOff()
  {
    LoadIconImageOff_14();
  }

  private native int GetLossyFlag_15();
  public int GetLossyFlag()
  {
    return GetLossyFlag_15();
  }

  private native void SetLossyFlag_16(int i);
  public void SetLossyFlag(int i)
  {
    SetLossyFlag_16(i);
  }

  private native void LossyFlagOn_17();
  public void LossyFlagOn()
  {
    LossyFlagOn_17();
  }

  private native void LossyFlagOff_18();
  public void LossyFlagOff()
  {
    LossyFlagOff_18();
  }

  /**
   * Count to bound the index given to GetOverlayPort and GetOverlay, neither of which checks range
   * in Java.
   */
  private native int GetNumberOfOverlays_19();
  public int GetNumberOfOverlays()
  {
    return GetNumberOfOverlays_19();
  }

  private native int GetNumberOfIconImages_20();
  public int GetNumberOfIconImages()
  {
    return GetNumberOfIconImages_20();
  }

  private native long GetOverlayPort_21(int i);
  /**
   * Returns the vtkAlgorithmOutput for overlay i, for connecting to downstream pipeline stages,
   * where GetOverlay returns the image data itself.
   */
  public vtkAlgorithmOutput GetOverlayPort(int i)
  {
    long _addr = GetOverlayPort_21(i);
    if (_addr == 0)
      return null;
    // The object manager maps the address to its Java object, which the cast expects to be a
    // vtkAlgorithmOutput.
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkAlgorithmOutput)_obj;
  }

  private native long GetIconImagePort_22();
  /**
   * Icon image counterpart of GetOverlayPort; takes no index and follows the same null rule.
   */
  public vtkAlgorithmOutput GetIconImagePort()
  {
    long _addr = GetIconImagePort_22();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkAlgorithmOutput)_obj;
  }

  private native long GetOverlay_23(int i);
  public vtkImageData GetOverlay(int i)
  {
    // Index i reaches native unchecked; a zero address yields null.
    long _addr = GetOverlay_23(i);
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkImageData)_obj;
  }

  private native long GetIconImage_24();
  public vtkImageData GetIconImage()
  {
    long _addr = GetIconImage_24();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkImageData)_obj;
  }

  private native int GetApplyLookupTable_25();
  public int GetApplyLookupTable()
  {
    return GetApplyLookupTable_25();
  }

  private native void SetApplyLookupTable_26(int i);
  public void SetApplyLookupTable(int i)
  {
    SetApplyLookupTable_26(i);
  }

  private native void ApplyLookupTableOn_27();
  public void ApplyLookupTableOn()
  {
    ApplyLookupTableOn_27();
  }

  private native void ApplyLookupTableOff_28();
  public void ApplyLookupTableOff()
  {
    ApplyLookupTableOff_28();
  }

  private native int GetApplyYBRToRGB_29();
  public int GetApplyYBRToRGB()
  {
    return GetApplyYBRToRGB_29();
  }

  private native void SetApplyYBRToRGB_30(int i);
  public void SetApplyYBRToRGB(int i)
  {
    SetApplyYBRToRGB_30(i);
  }

  private native void ApplyYBRToRGBOn_31();
  public void ApplyYBRToRGBOn()
  {
    ApplyYBRToRGBOn_31();
  }

  private native void ApplyYBRToRGBOff_32();
  public void ApplyYBRToRGBOff()
  {
    ApplyYBRToRGBOff_32();
  }

  private native int GetImageFormat_33();
  public int GetImageFormat()
  {
    return GetImageFormat_33();
  }

  private native int GetPlanarConfiguration_34();
  public int GetPlanarConfiguration()
  {
    return GetPlanarConfiguration_34();
  }

  private native double[] GetImagePositionPatient_35();
  public double[] GetImagePositionPatient()
  {
    // Arrays come back from native unchanged, with no null or length check here.
    return GetImagePositionPatient_35();
  }

  private native double[] GetImageOrientationPatient_36();
  public double[] GetImageOrientationPatient()
  {
    return GetImageOrientationPatient_36();
  }

  private native long GetCurve_37();
  public vtkPolyData GetCurve()
  {
    // Same address lookup as the other object getters, cast to vtkPolyData.
    long _addr = GetCurve_37();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkPolyData)_obj;
  }

  private native void SetCurve_38(vtkPolyData polyData);
  public void SetCurve(vtkPolyData polyData)
  {
    SetCurve_38(polyData);
  }

  private native double GetShift_39();
  public double GetShift()
  {
    return GetShift_39();
  }

  private native double GetScale_40();
  public double GetScale()
  {
    return GetScale_40();
  }

  /**
   * Empty body; the superclass no-argument constructor runs implicitly.
   */
  public vtkGDCMImageReader2()
  {
  }

  public vtkGDCMImageReader2(long pointer)
  {
    // Wraps an existing native address by handing it to the superclass constructor.
    super(pointer);
  }

  /**
   * Public native method returning a long, the type used here for native addresses.
   */
  public native long VTKInit();

}
