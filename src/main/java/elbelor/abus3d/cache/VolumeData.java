/*
 * Holds one cached volume entry: a VTK volume, its image data, patient name, modality and a
 * last-access timestamp. Its memory size is estimated lazily from the image data and kept until
 * setImageData resets it.
 */
package elbelor.abus3d.cache;

import vtk.vtkImageData;
import vtk.vtkVolume;

/**
 * 볼륨 캐시에 저장되는 개별 데이터 항목
 * VTK 볼륨 객체와 이미지 데이터를 포함
 */
public class VolumeData {
    
    private vtkVolume vtkVolume;
    private vtkImageData imageData;
    private long estimatedSize;
    private long lastAccessTime;
    private String patientName;
    private String modality;
    
    /**
     * 기본 생성자
     */
    public VolumeData() {
        // The timestamp starts at construction time and moves forward only through
        // updateAccessTime.
        this.lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * 추정된 메모리 사용량 계산
     * 
     * @return 메모리 사용량 (바이트)
     */
    public long getEstimatedSize() {
        // A stored 0 means the size has not been computed yet, so with no image data the result
        // stays 0. A volume whose true size is 0 is recomputed on every call.
        if (estimatedSize == 0 && imageData != null) {
            int[] dims = imageData.GetDimensions();
            int components = imageData.GetNumberOfScalarComponents();
            int bytesPerPixel = getBytesPerPixel(imageData.GetScalarType());
            
            // Casting the first factor to long keeps the whole product in long. For example,
            // 512x512x300 with 1 component of unsigned short gives 512*512*300*1*2 = 157,286,400
            // bytes (150 MB), and larger volumes would overflow int.
            estimatedSize = (long)dims[0] * dims[1] * dims[2] * components * bytesPerPixel;
        }
        return estimatedSize;
    }
    
    /**
     * VTK 스칼라 타입에 따른 픽셀당 바이트 수 반환
     */
    private int getBytesPerPixel(int scalarType) {
        // The codes follow VTK's scalar type numbering. Any code not listed, such as unsigned
        // char, counts as 1 byte.
        switch (scalarType) {
            case 2: return 1;  // VTK_CHAR
            case 4: return 2;  // VTK_SHORT
            case 5: return 2;  // VTK_UNSIGNED_SHORT
            case 6: return 4;  // VTK_INT
            case 7: return 4;  // VTK_UNSIGNED_INT
            case 10: return 4; // VTK_FLOAT
            case 11: return 8; // VTK_DOUBLE
            default: return 1;
        }
    }
    
    // Getters and Setters
    
    public vtkVolume getVtkVolume() {
        return vtkVolume;
    }
    
    public void setVtkVolume(vtkVolume vtkVolume) {
        this.vtkVolume = vtkVolume;
    }
    
    public vtkImageData getImageData() {
        return imageData;
    }
    
    public void setImageData(vtkImageData imageData) {
        this.imageData = imageData;
        this.estimatedSize = 0; // Reset to recalculate
    }
    
    public long getLastAccessTime() {
        return lastAccessTime;
    }
    
    public void updateAccessTime() {
        this.lastAccessTime = System.currentTimeMillis();
    }
    
    public String getPatientName() {
        return patientName;
    }
    
    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }
    
    public String getModality() {
        return modality;
    }
    
    public void setModality(String modality) {
        this.modality = modality;
    }
}
