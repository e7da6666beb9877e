package elbelor.util.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hardware utility class for system hardware information retrieval.
 * 
 * This class provides functionality for:
 * - Motherboard serial number retrieval
 * - Hard disk serial number retrieval
 */
public class HardwareUtil {
    
    private static final Logger log = LoggerFactory.getLogger(HardwareUtil.class);
    
    /**
     * Gets the motherboard serial number.
     * 
     * This method uses VBScript execution to retrieve the motherboard serial number
     * from Windows Management Instrumentation (WMI). The method creates a temporary
     * VBScript file, executes it, and collects its output as the serial number.
     * 
     * @return The motherboard serial number, or empty string if retrieval fails
     */
    public static String getMotherboardSerialNumber() {
        StringBuilder result = new StringBuilder();
        
        try {
            // cscript runs scripts from files, so the query is written out first. The file stays
            // on disk until the JVM exits.
            File tempVbsFile = File.createTempFile("motherboard_query", ".vbs");
            tempVbsFile.deleteOnExit();
            
            String vbsScript = 
                "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n" +
                "Set colItems = objWMIService.ExecQuery _ \n" +
                "   (\"Select * from Win32_BaseBoard\") \n" +
                "For Each objItem in colItems \n" +
                "    Wscript.Echo objItem.SerialNumber \n" +
                "    exit for  ' do the first cpu only! \n" +
                "Next \n";
            
            try (FileWriter fw = new FileWriter(tempVbsFile)) {
                fw.write(vbsScript);
            }
            
            // This depends on Windows cscript being on the PATH; elsewhere exec throws and an
            // empty string is returned. The argument array keeps the temp path from being split on
            // spaces.
            Process process = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", tempVbsFile.getPath()});
            
            // Output is read to the end before waitFor, so the child cannot block on a full pipe.
            // Standard error is not read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator; the script stops after the first board,
                    // so there is normally one line.
                    result.append(line);
                }
            }
            
            // A nonzero exit is only logged; any output already collected is still returned.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.warn("VBScript execution failed with exit code: {}", exitCode);
            }
            
        } catch (Exception e) {
            log.error("Failed to get motherboard serial number", e);
        }
        
        // Never null: every failure yields whatever was collected, usually an empty string.
        return result.toString().trim();
    }
    
    /**
     * Gets the volume serial number for a specific drive.
     * 
     * This method uses VBScript execution with the Scripting.FileSystemObject to
     * retrieve the serial number of the given drive. The method creates a temporary
     * VBScript file, executes it, and collects its output as the serial number.
     * 
     * @param drive The drive letter (e.g., "C", "D") without colon
     * @return The hard disk serial number, or empty string if retrieval fails
     */
    public static String getHardDiskSerialNumber(String drive) {
        // Blank input returns "" without starting a process.
        if (drive == null || drive.trim().isEmpty()) {
            return "";
        }
        
        StringBuilder result = new StringBuilder();
        
        try {
            File tempVbsFile = File.createTempFile("disk_query", ".vbs");
            tempVbsFile.deleteOnExit();
            
            // Quotes are doubled so the drive stays inside the VBScript string literal
            String vbsScript = String.format(
                "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n" +
                "Wscript.Echo objFSO.getdrive(\"%s:\").SerialNumber",
                drive.toUpperCase().replace("\"", "\"\"")
            );
            
            try (FileWriter fw = new FileWriter(tempVbsFile)) {
                fw.write(vbsScript);
            }
            
            Process process = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", tempVbsFile.getPath()});
            
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }
            
            // As with the motherboard query, a nonzero exit does not discard collected output.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.warn("VBScript execution failed with exit code: {}", exitCode);
            }
            
        } catch (Exception e) {
            log.error("Failed to get hard disk serial number for drive: {}", drive, e);
        }
        
        return result.toString().trim();
    }
    
    /**
     * Gets comprehensive hardware information as a formatted string.
     * 
     * This method combines motherboard and hard disk serial numbers into
     * a single formatted string for logging or display purposes.
     * 
     * @return Formatted string containing hardware information
     */
    public static String getSystemHardwareInfo() {
        StringBuilder info = new StringBuilder();
        
        String motherboardSerial = getMotherboardSerialNumber();
        // Each entry is added only when non-empty and ends with "\n", so the result can be an
        // empty string.
        if (!motherboardSerial.isEmpty()) {
            info.append("Motherboard SN: ").append(motherboardSerial).append("\n");
        }
        
        // Get C drive serial number (most common)
        String cDriveSerial = getHardDiskSerialNumber("C");
        if (!cDriveSerial.isEmpty()) {
            info.append("C Drive SN: ").append(cDriveSerial).append("\n");
        }
        
        return info.toString();
    }
}
