/*
 * Stand-in for dcm4che's org.dcm4che3.data.Tag (dcm4che is served by no registry here):
 * the DICOM tags the program and the other stand-in classes name, with their real values (group << 16 | element).
 */
package org.dcm4che3.data;

/**
 * Holds only a subset of the constants in dcm4che's Tag and none of its static helper methods,
 * such as toString(int). ItemDelimitationItem and SequenceDelimitationItem are in group 0xFFFE,
 * which DicomInputStream reads as item headers with no VR.
 */
public final class Tag {
	public static final int FileMetaInformationGroupLength = 0x00020000;
	public static final int FileMetaInformationVersion = 0x00020001;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImplementationClassUID = 0x00020012;
	public static final int ImplementationVersionName = 0x00020013;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int AccessionNumber = 0x00080050;
	public static final int Modality = 0x00080060;
	public static final int ConversionType = 0x00080064;
	public static final int Manufacturer = 0x00080070;
	public static final int InstitutionName = 0x00080080;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int StudyDescription = 0x00081030;
	public static final int SeriesDescription = 0x0008103E;
	public static final int OperatorsName = 0x00081070;
	public static final int ManufacturerModelName = 0x00081090;
	public static final int ReferencedSeriesSequence = 0x00081115;
	public static final int ReferencedImageSequence = 0x00081140;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int StudyID = 0x00200010;
	public static final int SeriesNumber = 0x00200011;
	public static final int InstanceNumber = 0x00200013;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int NumberOfFrames = 0x00280008;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int HighBit = 0x00280102;
	public static final int BurnedInAnnotation = 0x00280301;
	public static final int DocumentTitle = 0x00420010;
	public static final int EncapsulatedDocument = 0x00420011;
	public static final int MIMETypeOfEncapsulatedDocument = 0x00420012;
	public static final int PixelData = 0x7FE00010;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	private Tag() {
	}
}
