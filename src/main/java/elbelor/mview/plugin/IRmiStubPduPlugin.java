/*
 * RMI remote interface through which a plugin process reads data from the host application and
 * triggers actions in it. Reads cover study and patient DICOM attributes, series UIDs and their
 * images, file paths, reports and user details; actions include a worklist refresh and
 * digital-signature generation and verification. Every method declares RemoteException, as
 * java.rmi requires of methods on a Remote interface. PluginStubClt obtains an implementation from
 * the local RMI registry and keeps it for later calls.
 */
package elbelor.mview.plugin;

import java.awt.image.BufferedImage;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import elbelor.cmn.SerializableDicomImage;
import elbelor.geom.Sz;
import elbelor.rpt.LoadedReport;

public interface IRmiStubPduPlugin extends Remote{
    public String plugin_getStdinstuid() throws RemoteException;
    public String plugin_getPatientSex() throws RemoteException;
    public String plugin_getPatientAge() throws RemoteException;
    public String plugin_getRefPhysicianName() throws RemoteException;
    public String plugin_getInstitutionName() throws RemoteException;
    public String plugin_getManufacturer() throws RemoteException;
    
    public String plugin_getManufacturerModelname() throws RemoteException;
    public String plugin_getPatientName() throws RemoteException;
    public String plugin_getPatientId() throws RemoteException;
    public String plugin_getModality() throws RemoteException;
    public String plugin_getBodyPart() throws RemoteException;

    public String plugin_getStudyDate() throws RemoteException;
    public String plugin_getStudyTime() throws RemoteException;
    public String plugin_getStudyDescription() throws RemoteException;
    public String plugin_getSeriesDescription() throws RemoteException;
    
    public java.util.List<LoadedReport> plugin_getUserReportToShow() throws RemoteException;
    /**
     * Returns user details as a flat string map rather than as a UserModel.
     */
    public java.util.Map<String, String> plugin_getUserInfo() throws RemoteException;

    public Sz plugin_getPixelSpacing() throws RemoteException;
    public java.util.List<String> plugin_getListSrsinstuid() throws RemoteException;
    /**
     * Takes a series instance UID, such as one returned by plugin_getListSrsinstuid, and returns
     * that series' images as serializable wrappers.
     */
    public java.util.List<SerializableDicomImage> plugin_getDcmImgs(String srsinstuid) throws RemoteException;
    public java.util.List<String> plugin_getListFilePath() throws RemoteException;
    public java.util.List<java.util.Map<Object, Object>> plugin_getDicomPathList() throws RemoteException;
    public int plugin_isMammousN() throws RemoteException;
    /**
     * Despite its is-prefixed name, this sends a flag to the remote side and returns nothing.
     */
    public void plugin_isABUSOpened(boolean abus) throws RemoteException;
    public int plugin_getMaxSeriesNo() throws RemoteException;
    public void plugin_clearUserReportToShow() throws RemoteException;
    public Map<String, Object> plugin_getSelectedViewports2() throws RemoteException;
    public void plugin_refrehWorklist(String pkid) throws RemoteException;
    /**
     * Signature generation and verification return untyped maps, so callers must use the key names
     * the implementation writes.
     */
    public Map<String, Object> plugin_GenerateDigitalSignature(String filepath, String pin) throws RemoteException;
    public Map<String, Object> plugin_VerifyDigitalSignature(String filepath, String compare_file, String pin) throws RemoteException;
    public List<String> plugin_getImagePathsFromMViewToMgAi() throws RemoteException;
    public List<BufferedImage> plugin_getBufferedImagesFromMViewToMgAi() throws RemoteException;
    public List<Map<String, Object>> plugin_getHistoryFromMViewToMgAi() throws RemoteException;
    public List<String> plugin_getUsImagePathsFromMViewToMgAi_iView(String plugin_studyUid) throws RemoteException;
    public List<String> plugin_getUsImagePathsFromMViewToMgAi_mView(String plugin_studyUid) throws RemoteException;
}
