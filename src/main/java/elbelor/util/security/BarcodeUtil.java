package elbelor.util.security;

import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;

import java.awt.Color;
import java.awt.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Barcode utility class for Code 128 barcode generation operations.
 * 
 * This class provides functionality for:
 * - Generating Code 128 barcodes
 * - Barcode image creation
 */
public class BarcodeUtil {
    
    private static final Logger log = LoggerFactory.getLogger(BarcodeUtil.class);
    
    /**
     * Generates a Code 128 barcode image.
     * 
     * Creates a barcode image from the provided text using the Code 128 format.
     * The barcode is generated in black and white with default size settings.
     * 
     * @param code The text to encode in the barcode
     * @return java.awt.Image of the generated barcode, or null if generation fails
     */
    public static Image generateCode128Barcode(String code) {
        // Whitespace-only text is rejected along with null and empty, so callers get null instead
        // of a barcode of blanks.
        if (code == null || code.trim().isEmpty()) {
            log.warn("Barcode code is null or empty");
            return null;
        }
        
        try {
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(code);
            // The type is set explicitly so the text is encoded as plain Code 128 rather than one
            // of the other Code 128 variants the library offers.
            barcode128.setCodeType(Barcode.CODE128);
            
            return barcode128.createAwtImage(Color.BLACK, Color.WHITE);
        } catch (Exception e) {
            // Any failure is logged with the offending text and turned into null, so callers must
            // always check the result.
            log.error("Failed to generate Code 128 barcode for code: {}", code, e);
            return null;
        }
    }
    
    /**
     * Generates a Code 128 barcode image with custom colors.
     * 
     * Creates a barcode image from the provided text using the Code 128 format.
     * The barcode is generated with specified foreground and background colors.
     * 
     * @param code The text to encode in the barcode
     * @param foregroundColor The color of the barcode bars
     * @param backgroundColor The background color of the barcode
     * @return java.awt.Image of the generated barcode, or null if generation fails
     */
    public static Image generateCode128Barcode(String code, Color foregroundColor, Color backgroundColor) {
        if (code == null || code.trim().isEmpty()) {
            log.warn("Barcode code is null or empty");
            return null;
        }
        
        // Null colors fall back to the same black-on-white pair the one-argument overload uses.
        if (foregroundColor == null) {
            foregroundColor = Color.BLACK;
        }
        
        if (backgroundColor == null) {
            backgroundColor = Color.WHITE;
        }
        
        try {
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(code);
            barcode128.setCodeType(Barcode.CODE128);
            
            return barcode128.createAwtImage(foregroundColor, backgroundColor);
        } catch (Exception e) {
            log.error("Failed to generate Code 128 barcode for code: {}", code, e);
            return null;
        }
    }
    
    /**
     * Validates if a string can be encoded in Code 128.
     * 
     * Checks if the provided string contains only characters that can be
     * encoded in the Code 128 barcode format.
     * 
     * @param code The text to validate
     * @return true if the string can be encoded in Code 128, false otherwise
     */
    public static boolean isValidCode128String(String code) {
        // Unlike the generators, blank text passes here because the string is not trimmed; only
        // null and empty fail.
        if (code == null || code.isEmpty()) {
            return false;
        }
        
        // Code 128 supports all 128 characters of the ASCII set
        for (char c : code.toCharArray()) {
            // Each UTF-16 unit is checked, so "é" (233) fails, and a character outside the BMP
            // fails through its surrogate pair.
            if (c < 0 || c > 127) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Sanitizes a string for Code 128 encoding.
     * 
     * Removes characters that cannot be encoded in Code 128.
     * Note: This method removes characters outside the ASCII 0-127 range.
     * 
     * @param code The text to sanitize
     * @return Sanitized string safe for Code 128 encoding
     */
    public static String sanitizeCode128String(String code) {
        // Never returns null, but the result can be empty, which the generators reject.
        if (code == null) {
            return "";
        }
        
        StringBuilder sanitized = new StringBuilder();
        
        for (char c : code.toCharArray()) {
            // Keep only characters that can be encoded in Code 128 (0-127)
            if (c >= 0 && c <= 127) {
                // Kept characters stay in order, so "Aé1" becomes "A1".
                sanitized.append(c);
            }
        }
        
        return sanitized.toString();
    }
}
