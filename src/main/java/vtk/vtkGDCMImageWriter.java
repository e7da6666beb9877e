/*
 * Java binding for a native image writer: setters and getters pass values such as file names,
 * direction cosines, shift, scale, image format, UIDs and compression type to native calls, and
 * Write hands control to the native side. Each public method forwards to a private native method
 * with a numbered suffix. Object getters map a zero address to null and otherwise fetch and cast
 * the Java object from the shared object manager. No state is held in Java, so every setting lives
 * in the native object.
 */
package vtk;

public class vtkGDCMImageWriter extends vtkImageWriter
{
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

  private native long GetMedicalImageProperties_2();
  public vtkMedicalImageProperties GetMedicalImageProperties()
  {
    long _addr = GetMedicalImageProperties_2();
    // A zero address is returned as null; otherwise the object manager supplies the Java object,
    // cast to vtkMedicalImageProperties.
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkMedicalImageProperties)_obj;
  }

  private native void SetMedicalImageProperties_3(vtkMedicalImageProperties medicalImageProperties);
  public void SetMedicalImageProperties(vtkMedicalImageProperties medicalImageProperties)
  {
    SetMedicalImageProperties_3(medicalImageProperties);
  }

  private native void SetFileNames_4(vtkStringArray stringArray);
  /**
   * The string array object is handed to native as is; this class keeps no reference to it.
   */
  public void SetFileNames(vtkStringArray stringArray)
  {
    SetFileNames_4(stringArray);
  }

  private native long GetFileNames_5();
  public vtkStringArray GetFileNames()
  {
    long _addr = GetFileNames_5();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkStringArray)_obj;
  }

  private native int GetLossyFlag_6();
  public int GetLossyFlag()
  {
    return GetLossyFlag_6();
  }

  private native void SetLossyFlag_7(int i);
  public void SetLossyFlag(int i)
  {
    SetLossyFlag_7(i);
  }

  private native void LossyFlagOn_8();
  public void LossyFlagOn()
  {
    LossyFlagOn_8();
  }

  private native void LossyFlagOff_9();
  public void LossyFlagOff()
  {
    LossyFlagOff_9();
  }

  private native void Write_10();
  /**
   * Runs the native write with whatever settings the native object holds at call time; no
   * Java-side checks run first.
   */
  public void Write()
  {
    Write_10();
  }

  private native String GetFileExtensions_11();
  public String GetFileExtensions()
  {
    return GetFileExtensions_11();
  }

  private native String GetDescriptiveName_12();
  public String GetDescriptiveName()
  {
    return GetDescriptiveName_12();
  }

  private native void SetDirectionCosines_13(vtkMatrix4x4 matrix4x4);
  public void SetDirectionCosines(vtkMatrix4x4 matrix4x4)
  {
    SetDirectionCosines_13(matrix4x4);
  }

  private native long GetDirectionCosines_14();
  public vtkMatrix4x4 GetDirectionCosines()
  {
    long _addr = GetDirectionCosines_14();
    if (_addr == 0)
      return null;
    vtkObjectBase _obj = vtkObjectBase.JAVA_OBJECT_MANAGER.getJavaObject(_addr);
    return (vtkMatrix4x4)_obj;
  }

  private native void SetDirectionCosinesFromImageOrientationPatient_15(double[] doubles);
  /**
   * The array goes to native unchanged, with no length or null check in Java.
   */
  public void SetDirectionCosinesFromImageOrientationPatient(double[] doubles)
  {
    SetDirectionCosinesFromImageOrientationPatient_15(doubles);
  }

  private native void SetShift_16(double v);
  public void SetShift(double v)
  {
    SetShift_16(v);
  }

  private native double GetShift_17();
  public double GetShift()
  {
    return GetShift_17();
  }

  private native void SetScale_18(double v);
  public void SetScale(double v)
  {
    SetScale_18(v);
  }

  private native double GetScale_19();
  public double GetScale()
  {
    return GetScale_19();
  }

  private native int GetImageFormat_20();
  public int GetImageFormat()
  {
    return GetImageFormat_20();
  }

  private native void SetImageFormat_21(int i);
  public void SetImageFormat(int i)
  {
    SetImageFormat_21(i);
  }

  /**
   * FileLowerLeft has both On/Off calls and an int get/set pair, each a separate native call.
   */
  private native void FileLowerLeftOn_22();
  public void FileLowerLeftOn()
  {
    FileLowerLeftOn_22();
  }

  private native void FileLowerLeftOff_23();
  public void FileLowerLeftOff()
  {
    FileLowerLeftOff_23();
  }

  private native int GetFileLowerLeft_24();
  public int GetFileLowerLeft()
  {
    return GetFileLowerLeft_24();
  }

  private native void SetFileLowerLeft_25(int i);
  public void SetFileLowerLeft(int i)
  {
    SetFileLowerLeft_25(i);
  }

  private native void SetPlanarConfiguration_26(int i);
  public void SetPlanarConfiguration(int i)
  {
    SetPlanarConfiguration_26(i);
  }

  private native int GetPlanarConfiguration_27();
  public int GetPlanarConfiguration()
  {
    return GetPlanarConfiguration_27();
  }

  /**
   * UID strings pass to native unchecked; an empty or null string is not filtered here.
   */
  private native void SetStudyUID_28(String string);
  public void SetStudyUID(String string)
  {
    SetStudyUID_28(string);
  }

  private native String GetStudyUID_29();
  public String GetStudyUID()
  {
    return GetStudyUID_29();
  }

  private native void SetSeriesUID_30(String string);
  public void SetSeriesUID(String string)
  {
    SetSeriesUID_30(string);
  }

  private native String GetSeriesUID_31();
  public String GetSeriesUID()
  {
    return GetSeriesUID_31();
  }

  /**
   * Compression is chosen by a plain int forwarded to native; Java validates no range.
   */
  private native void SetCompressionType_32(int i);
  public void SetCompressionType(int i)
  {
    SetCompressionType_32(i);
  }

  private native int GetCompressionType_33();
  public int GetCompressionType()
  {
    return GetCompressionType_33();
  }

  /**
   * Empty body; the superclass no-argument constructor runs implicitly.
   */
  public vtkGDCMImageWriter()
  {
  }

  public vtkGDCMImageWriter(long pointer)
  {
    // Wraps an existing native address via the superclass constructor.
    super(pointer);
  }

  /**
   * Public native method returning a long, the type used here for native addresses.
   */
  public native long VTKInit();

}
