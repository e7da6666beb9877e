/*
 * Java binding that adds a native Clear call to a medical image properties object; GetClassName,
 * IsA and Clear each forward to a private native method with a numbered suffix.
 */
package vtk;

public class vtkGDCMMedicalImageProperties extends vtkMedicalImageProperties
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

  private native void Clear_2();
  public void Clear()
  {
    Clear_2();
  }

  public vtkGDCMMedicalImageProperties()
  {
  }

  public vtkGDCMMedicalImageProperties(long pointer)
  {
    super(pointer);
  }

  public native long VTKInit();

}
