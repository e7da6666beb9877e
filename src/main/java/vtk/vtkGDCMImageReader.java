/*
 * Java binding for a native image reader: each public method forwards to a private native method
 * of the same stem plus a numbered suffix and returns its result untouched. Object getters receive
 * a native address as a long, turn 0 into null, and otherwise fetch the Java object for that
 * address from the shared object manager and cast it. The class holds no fields, so all state
 * lives on the native side.
 */
package vtk;

public class vtkGDCMImageReader extends vtkMedicalImageReader2
{
  /**
   * Each native declaration is bound by JNI through its class and method name, so renaming one, or
   * changing its suffix, breaks the link to the native library.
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
   * Returns the native int verdict as is; the file name, even null, is passed on without any
   * Java-side check.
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
    // A zero address is returned as null without a lookup, so callers must handle null.
    if (_addr == 0)
      return null;
    // The object manager maps the address to its Java object; the cast expects that object to be a
    // vtkMatrix4x4.
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkMatrix4x4)_obj;
  }

  private native void SetMedicalImageProperties_6(vtkMedicalImageProperties medicalImageProperties);
  public void SetMedicalImageProperties(vtkMedicalImageProperties medicalImageProperties)
  {
    SetMedicalImageProperties_6(medicalImageProperties);
  }

  /**
   * Int flags such as this come with a getter, setter and On/Off pair, each a separate native
   * call, so the Java object caches nothing between them.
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
   * A count to check indices against before calling GetOverlay, which does no range check in Java.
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

  private native long GetOverlay_21(int i);
  public vtkImageData GetOverlay(int i)
  {
    // Index i goes straight to native; a zero address coming back yields null, as with the other
    // object getters.
    long _addr = GetOverlay_21(i);
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkImageData)_obj;
  }

  private native long GetIconImage_22();
  public vtkImageData GetIconImage()
  {
    long _addr = GetIconImage_22();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkImageData)_obj;
  }

  private native int GetApplyLookupTable_23();
  public int GetApplyLookupTable()
  {
    return GetApplyLookupTable_23();
  }

  private native void SetApplyLookupTable_24(int i);
  public void SetApplyLookupTable(int i)
  {
    SetApplyLookupTable_24(i);
  }

  private native void ApplyLookupTableOn_25();
  public void ApplyLookupTableOn()
  {
    ApplyLookupTableOn_25();
  }

  private native void ApplyLookupTableOff_26();
  public void ApplyLookupTableOff()
  {
    ApplyLookupTableOff_26();
  }

  private native int GetApplyYBRToRGB_27();
  public int GetApplyYBRToRGB()
  {
    return GetApplyYBRToRGB_27();
  }

  private native void SetApplyYBRToRGB_28(int i);
  public void SetApplyYBRToRGB(int i)
  {
    SetApplyYBRToRGB_28(i);
  }

  private native void ApplyYBRToRGBOn_29();
  public void ApplyYBRToRGBOn()
  {
    ApplyYBRToRGBOn_29();
  }

  private native void ApplyYBRToRGBOff_30();
  public void ApplyYBRToRGBOff()
  {
    ApplyYBRToRGBOff_30();
  }

  private native int GetImageFormat_31();
  public int GetImageFormat()
  {
    return GetImageFormat_31();
  }

  private native int GetPlanarConfiguration_32();
  public int GetPlanarConfiguration()
  {
    return GetPlanarConfiguration_32();
  }

  private native double[] GetImagePositionPatient_33();
  public double[] GetImagePositionPatient()
  {
    // The array comes from native as is; Java checks neither null nor length.
    return GetImagePositionPatient_33();
  }

  private native double[] GetImageOrientationPatient_34();
  public double[] GetImageOrientationPatient()
  {
    return GetImageOrientationPatient_34();
  }

  private native long GetCurve_35();
  public vtkPolyData GetCurve()
  {
    // Same address-to-object path as GetDirectionCosines, cast to vtkPolyData instead.
    long _addr = GetCurve_35();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkPolyData)_obj;
  }

  private native void SetCurve_36(vtkPolyData polyData);
  public void SetCurve(vtkPolyData polyData)
  {
    SetCurve_36(polyData);
  }

  private native double GetShift_37();
  public double GetShift()
  {
    return GetShift_37();
  }

  private native double GetScale_38();
  public double GetScale()
  {
    return GetScale_38();
  }

  /**
   * Empty body: the superclass no-argument constructor runs implicitly.
   */
  public vtkGDCMImageReader()
  {
  }

  public vtkGDCMImageReader(long pointer)
  {
    // Passes an existing native address up to the superclass instead of relying on the no-argument
    // path.
    super(pointer);
  }

  /**
   * Public native method returning a long, the same type this class uses for native addresses.
   */
  public native long VTKInit();

}
