package elbelor.util.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utility class for file system operations.
 * 
 * This class provides methods for:
 * - File existence checking
 * - Directory existence checking
 * - Resource file operations
 * - Old file cleanup
 * - Directory copying
 */
public class FileUtil {
    
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);
    
    /**
     * Checks if a file exists in the filesystem.
     * 
     * @param filename Path to the file
     * @return true if file exists and is a file, false otherwise
     */
    public static boolean fileExists(String filename) {
        if (filename == null || filename.trim().isEmpty()) {
            return false;
        }
        
        File file = new File(filename);
        return file.exists() && file.isFile();
    }
    
    /**
     * Checks if a directory exists in the filesystem.
     * 
     * @param dirname Path to the directory
     * @return true if directory exists and is a directory, false otherwise
     */
    public static boolean directoryExists(String dirname) {
        if (dirname == null || dirname.trim().isEmpty()) {
            return false;
        }
        
        File dir = new File(dirname);
        return dir.exists() && dir.isDirectory();
    }
    
    /**
     * Creates a temporary file from a resource.
     * 
     * This method extracts a resource from the classpath and writes it to a temporary file.
     * The temporary file is marked for deletion on JVM exit.
     * 
     * @param resourcePath Path to the resource on the classpath
     * @return File object pointing to the temporary file, or null if resource not found
     */
    public static File getResourceAsFile(String resourcePath) {
        if (resourcePath == null || resourcePath.trim().isEmpty()) {
            return null;
        }
        
        // Names given to a ClassLoader take no leading "/". The stream is closed on every exit,
        // including the not-found return.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                log.warn("Resource not found: {}", resourcePath);
                return null;
            }
            
            // createTempFile adds its own unique part to the prefix, so repeated calls do not
            // share a file.
            File tempFile = File.createTempFile(String.valueOf(in.hashCode()), ".tmp");
            // Each call leaves a new file on disk until the JVM exits.
            tempFile.deleteOnExit();
            
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            
            return tempFile;
        } catch (Exception e) {
            // I/O failures also return null, so callers cannot tell them from a missing resource.
            log.error("Failed to create temp file from resource: {}", resourcePath, e);
            return null;
        }
    }
    

    
    /**
     * Removes old log files in the directory older than specified number of days.
     * 
     * The method looks for ".log" files whose names contain a date (yyyy-MM-dd)
     * and deletes those older than the specified number of days.
     * 
     * @param path The directory path to clean
     * @param oldDays Number of days to keep files
     * @return true if files were removed, false otherwise
     */
    public static boolean removeOldLogFiles(String path, int oldDays) {
        // A null path throws NullPointerException here instead of returning false.
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        
        // If today is day 10 and oldDays is 7, the limit is day 3: a file dated day 3 is kept and
        // one dated day 2 is deleted. A negative oldDays moves the limit into the future.
        LocalDate limitDate = LocalDate.now().minusDays(oldDays);
        List<File> deletedFiles = new ArrayList<>();
        
        FilenameFilter filter = (f, name) -> {
            if (!name.toLowerCase().endsWith(".log")) {
                return false;
            }
            
            // "serverYYYY-MM-DD.log" splits into "serverYYYY", "MM" and "DD.log". A prefix that
            // itself contains "-" shifts the parts and the file is never matched.
            String[] nameParts = name.split("-");
            if (nameParts.length < 3) {
                return false;
            }
            
            try {
                String yearPart = nameParts[0];
                if (yearPart.length() < 4) return false;
                
                // Only the last four characters are read, so any text may come before the year.
                int year = Integer.parseInt(yearPart.substring(yearPart.length() - 4));
                int month = Integer.parseInt(nameParts[1]);
                
                String dayPart = nameParts[2];
                if (dayPart.length() < 2) return false;
                // Only the first two characters are read, so anything after the day is ignored and
                // a single-digit day is skipped.
                int day = Integer.parseInt(dayPart.substring(0, 2));
                
                LocalDate logDate = LocalDate.of(year, month, day);
                
                return logDate.isBefore(limitDate);
            } catch (Exception e) {
                // Unparsable or impossible dates such as month 13 keep the file instead of
                // deleting it.
                return false;
            }
        };
        
        File[] oldLogFiles = dir.listFiles(filter);
        if (oldLogFiles != null) {
            for (File oldLog : oldLogFiles) {
                // Failed deletes are skipped silently, so the result counts only files actually
                // removed.
                if (oldLog.delete()) {
                    deletedFiles.add(oldLog);
                    log.trace("Removed old log file: {}", oldLog.getName());
                }
            }
        }
        
        return !deletedFiles.isEmpty();
    }
    
    /**
     * Removes old date files in the directory older than specified number of days.
     * 
     * The method looks for files starting with a specific date format (yyyyMMdd_)
     * and deletes those older than the specified number of days.
     * 
     * @param path The directory path to clean
     * @param oldDays Number of days to keep files
     * @return true if files were removed, false otherwise
     */
    public static boolean removeOldDateFiles(String path, int oldDays) {
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        
        LocalDate limitDate = LocalDate.now().minusDays(oldDays);
        List<File> deletedFiles = new ArrayList<>();
        
        FilenameFilter filter = (f, name) -> {
            // No extension check is made: any name starting "YYYYMMDD_" matches, including
            // directories, which delete removes only when empty.
            String[] nameParts = name.split("_");
            // At least one "_" is required, and characters after the first eight of the leading
            // part are ignored.
            if (nameParts.length < 2 || nameParts[0].length() < 8) {
                return false;
            }
            
            try {
                String datePart = nameParts[0];
                int year = Integer.parseInt(datePart.substring(0, 4));
                int month = Integer.parseInt(datePart.substring(4, 6));
                int day = Integer.parseInt(datePart.substring(6, 8));
                
                LocalDate fileDate = LocalDate.of(year, month, day);
                
                return fileDate.isBefore(limitDate);
            } catch (Exception e) {
                return false;
            }
        };
        
        File[] oldFiles = dir.listFiles(filter);
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                if (oldFile.delete()) {
                    deletedFiles.add(oldFile);
                    log.trace("Removed old date file: {}", oldFile.getName());
                }
            }
        }
        
        return !deletedFiles.isEmpty();
    }
    
    /**
     * Copies all files from source directory to destination directory.
     * 
     * @param sourcePath Source directory path
     * @param destinationPath Destination directory path
     * @param overWrite Whether to overwrite existing files
     * @param excludePaths List of paths to exclude from copying
     * @throws IOException If copying operation fails
     */
    public static void copyDirectory(String sourcePath, String destinationPath, boolean overWrite, List<String> excludePaths) throws IOException {
        File sourceDir = new File(sourcePath);
        File destinationDir = new File(destinationPath);

        // Excludes are matched as exact strings against paths built by this method, with no
        // normalization, so entries must be spelled the same way.
        if (excludePaths != null && excludePaths.contains(sourcePath)) {
            return;
        }

        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            return;
        }
        
        String[] sourceDirFiles = sourceDir.list();
        if (sourceDirFiles == null) {
            return;
        }
        
        if (!destinationDir.exists()) {
            // A failed mkdirs is not checked; it surfaces as an IOException from the first
            // Files.copy.
            destinationDir.mkdirs();
        }

        for (String fileName : sourceDirFiles) {
            // A sourcePath ending in a separator yields a doubled separator here, which then won't
            // match exclude entries.
            String sourceFilePath = sourcePath + File.separatorChar + fileName;
            String destFilePath = destinationPath + File.separatorChar + fileName;

            if (excludePaths != null && excludePaths.contains(sourceFilePath)) {
                continue;
            }

            File sourceFile = new File(sourceFilePath);
            File destFile = new File(destFilePath);

            if (sourceFile.isDirectory()) {
                // The recursive call checks the subdirectory itself against the exclude list
                // before copying.
                copyDirectory(sourceFilePath, destFilePath, overWrite, excludePaths);
            } else {
                // REPLACE_EXISTING only takes effect when overWrite is true; otherwise existing
                // destination files are left untouched.
                if (!destFile.exists() || overWrite) {
                    Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
    
    /**
     * Reads the content of a file as a string.
     * 
     * @param filePath Path to the file
     * @return File content as string, or null if reading fails
     */
    public static String readFileAsString(String filePath) {
        try {
            // Files.readString decodes UTF-8, and invalid bytes raise an IOException, so such
            // files also return null.
            return Files.readString(Paths.get(filePath));
        } catch (IOException e) {
            log.error("Failed to read file: {}", filePath, e);
            return null;
        }
    }
    
    /**
     * Writes a string to a file.
     * 
     * @param filePath Path to the file
     * @param content Content to write
     * @return true if writing succeeds, false otherwise
     */
    public static boolean writeStringToFile(String filePath, String content) {
        try {
            // Writes UTF-8 and creates or truncates the file. The parent directory must already
            // exist, or false is returned.
            Files.writeString(Paths.get(filePath), content);
            return true;
        } catch (IOException e) {
            log.error("Failed to write file: {}", filePath, e);
            return false;
        }
    }
}
