/*
 * Static helpers for processing java.awt BufferedImages: colour conversions between AWT and
 * JavaFX, RGB/HSI/YUV pixel maths, per-pixel adjustments, two-image blends, 3x3 filters, Gaussian
 * blur, resizing, rotations and flips, mask building, and PNG/Base64 encoding. Most pixel methods
 * first pass the input through convert(bi, type) to get a known layout, usually TYPE_INT_BGR,
 * whose raster bands read as red, green and blue. They then read every pixel from the source
 * raster and write the result into a newly allocated image, so the caller's image is left as it
 * was. Most of them clamp each channel to 0..255 before writing. The geometric methods instead
 * hand the work to AffineTransformOp and keep the input's image type. The class holds no state
 * beyond a shared logger, so its methods can be called in any order.
 */
package elbelor.img;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImgProc {
    /**
     * Shared class-wide logger; the methods that use it log rejected input at trace level and a
     * failed copy at warn level.
     */
    protected static Logger log = LoggerFactory.getLogger(ImgProc.class);
    
    
    /*
     * Convert Image to BufferedImage
     */
    public static BufferedImage convert(Image im) {
        // Draws any AWT Image into a new TYPE_INT_RGB image of the size it reports. That type has
        // no alpha band, so transparency is not carried over, and the caller always gets a new
        // image.
        BufferedImage bi = new BufferedImage(im.getWidth(null),
                im.getHeight(null), BufferedImage.TYPE_INT_RGB);
      
        Graphics bg = bi.getGraphics();
        bg.drawImage(im, 0, 0, null);
        bg.dispose();
        return bi;
    }
    
    
    
    
    /*
     * Color conversion
     */
    public static java.awt.Color convert(javafx.scene.paint.Color color) {
        // The AWT float constructor takes each component in 0.0..1.0, the same range JavaFX
        // colours use, so the values pass through unscaled apart from narrowing double to float.
        // Opacity becomes the AWT alpha.
        java.awt.Color awtColor = new java.awt.Color(
            (float)color.getRed(),
            (float)color.getGreen(),
            (float)color.getBlue(),
            (float)color.getOpacity());
        return awtColor;
    }
    public static javafx.scene.paint.Color convert(java.awt.Color color) {
        // Scales each 0..255 AWT component to the 0.0..1.0 range JavaFX expects: an AWT red of 255
        // becomes 1.0 and 51 becomes 0.2. Alpha is mapped to opacity the same way.
        javafx.scene.paint.Color fxcolor = new javafx.scene.paint.Color(
            color.getRed() / 255.0,
            color.getGreen() / 255.0,
            color.getBlue() / 255.0,
            color.getAlpha() / 255.0);
        return fxcolor;
    }
    
    
    
    
    /*
     * Change color model of BufferedImage
     * BufferedImage.TYPE_INT_RGB = 1
     * BufferedImage.TYPE_USHORT_GRAY = 11
     * BufferedImage.TYPE_INT_BGR = 4
     * BufferedImage.TYPE_4BYTE_ABGR = 6
     * BufferedImage.TYPE_3BYTE_BGR = 5
     * BufferedImage.TYPE_BYTE_BINARY = 12
     * BufferedImage.TYPE_BYTE_GRAY = 10
     * BufferedImage.TYPE_CUSTOM = 0
     * BufferedImage.TYPE_USHORT_555_RGB = 9
     */
    public static BufferedImage convert(BufferedImage bi, int type) {
        // Null input gives null output.
        if (null == bi)
            return null;
        int w = bi.getWidth();
        int h = bi.getHeight();
        // When the type already matches, the same instance comes back with no copy, so a caller
        // that writes into the result also changes the input; the pixel methods here only read
        // from it. Otherwise a new image of the requested type is allocated and the source is
        // drawn into it, which lets Java2D do the colour conversion; an RGB image asked for as
        // TYPE_BYTE_GRAY comes back with a single luminance band.
        if (bi.getType() != type) {
            BufferedImage bi2 = new BufferedImage(w, h, type);
            Graphics g2 = bi2.getGraphics();
            g2.drawImage(bi, 0, 0, null);
            g2.dispose();
            return bi2;
        }
        return bi;
    }
    /**
     * Treats element 0 of the pixel array as the value to pass to the colour model, which fits
     * single-band pixels such as indexed or gray data. getRGB returns packed ARGB; red, green and
     * blue are split out into bytes 0, 1 and 2, and alpha is dropped. Any array that is not byte[]
     * is cast to short[], so another array type throws ClassCastException.
     */
    public static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object pixel) {
        byte [] b = new byte[3];
            int pix;
        if (pixel instanceof byte[]) {
            pix = cm.getRGB(((byte[]) pixel)[0]);
        } else {
            short [] sPixel = (short[])pixel;
            pix = cm.getRGB(sPixel[0]);
        }
            b[0] = (byte)((pix >> 16)&0xff);
            b[1] = (byte)((pix >> 8)&0xff);
            b[2] = (byte)(pix&0xff);
            return b;
    }
    
    
    
    
    /*
     * Applies a color to grayscale image
     */
    public static BufferedImage applyGrayMapColor(BufferedImage biGrayInput, int[] iGrayMap) {
        // The map needs at least 256 entries so every 8-bit gray level has one. A longer map is
        // accepted and entries past 255 are never read. A shorter one is logged at trace level and
        // null is returned.
        if (iGrayMap.length < 256) {
            log.trace("ImgProc.applyGrayMapColor(): byteGrayMap length must be 256.");
            return null;
        }
        // Converting to TYPE_BYTE_GRAY gives a one-band raster with samples 0..255, which is what
        // makes oc1[0] a valid index into the map.
        biGrayInput = convert(biGrayInput, BufferedImage.TYPE_BYTE_GRAY);
        int w = biGrayInput.getWidth();
        int h = biGrayInput.getHeight();
        Raster rasterSource = biGrayInput.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster rasterResult = bi.getRaster();
        // One-element buffers match the single gray band and are reused for every pixel, so no
        // array is allocated per pixel.
        int[] oc1 = new int[1];
        int[] nc = new int[1];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = rasterSource.getPixel(x, y, oc1);
                // Pure table lookup: an input level of 10 with iGrayMap[10] = 200 writes 200. The
                // result is still a one-band gray image, not a colour one.
                nc[0] = iGrayMap[oc1[0]];
                rasterResult.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    
    /*
     * Gets inverted image
     */
    public static BufferedImage invert(BufferedImage bi) {
        // Works on TYPE_INT_BGR so every pixel reads as three 0..255 bands, and writes into a
        // separate image; (10, 200, 255) becomes (245, 55, 0). Any alpha in the input is lost in
        // the conversion.
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster outRaster = bi2.getRaster();
        int[] oc = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                nc[0] = 255 - oc[0];
                nc[1] = 255 - oc[1];
                nc[2] = 255 - oc[2];
                outRaster.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    /*
     * Gets inverted image
     */
    public static BufferedImage invert_otherfn(BufferedImage bi) {
        // Keeps the input's own type instead of converting it. The input must therefore have a
        // predefined type, since the BufferedImage constructor rejects TYPE_CUSTOM, and it needs
        // at least three bands, because bands 0..2 are inverted.
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] oc = null;
        Raster rasterR = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, bi.getType());
        WritableRaster rasterW = bi2.getRaster();
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                // Passing null on the first call lets getPixel allocate an array sized to the band
                // count, which is then reused. On a four-band ARGB-style image the last band,
                // alpha, is copied through unchanged.
                oc = rasterR.getPixel(x, y, oc);
                oc[0] = 255 - oc[0];
                oc[1] = 255 - oc[1];
                oc[2] = 255 - oc[2];
                rasterW.setPixel(x, y, oc);
            }
        }
        return bi2;
    }
    
    
    /*
     * Converts BGR color to RGB color
     */
    public static BufferedImage convertBGR2RGB(BufferedImage bi) {
        // Converts to TYPE_3BYTE_BGR, whose raster bands read as red, green and blue. It then
        // writes bands 0 and 2 swapped into a new image of the same type, so red and blue trade
        // places in the stored pixels: (255, 0, 0) comes out as (0, 0, 255).
        bi = convert(bi, BufferedImage.TYPE_3BYTE_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        WritableRaster outRaster = bi2.getRaster();
        int[] oc = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                nc[0] = oc[2];
                nc[1] = oc[1];
                nc[2] = oc[0];
                outRaster.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    
    /*
     * Computes histogram of gray image
     */
    public static int[] getHistogram8(BufferedImage bi) {
        // Counts the pixels at each of the 256 gray levels after conversion to TYPE_BYTE_GRAY; the
        // counts always add up to width times height.
        bi = convert(bi, BufferedImage.TYPE_BYTE_GRAY);
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] histo = new int[256];
        for(int i=0; i<256; i++)
            histo[i] = 0;
        Raster raster = bi.getRaster();
        // The array has room for three values, but a one-band gray raster fills only element 0,
        // and that is the only element read.
        int[] oc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                ++histo[oc[0]];
            }
        }
        return histo;
    }
    public static int[][] getHistogram24(BufferedImage bi) {
        // Returns three 256-bin histograms from the TYPE_INT_BGR raster, indexed [band][level].
        // Band 0 is red, 1 is green and 2 is blue, and each histogram sums to width times height.
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[][] histo = new int[3][];
        for(int i=0; i<3; i++) {
            histo[i] = new int[256];
            for (int j=0; j<256; j++)
                histo[i][j] = 0;
        }
        Raster raster = bi.getRaster();
        int[] oc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                ++histo[0][oc[0]];
                ++histo[1][oc[1]];
                ++histo[2][oc[2]];
            }
        }
        return histo;
    }
    
    
    
    /*
     * Equalizes histogram of gray image
     */
    public static BufferedImage histogramEqualization(BufferedImage bi) {
        // Equalizes contrast by mapping each gray level through the scaled cumulative histogram.
        // This spreads the levels so that the brightest level present lands on 255.
        bi = convert(bi, BufferedImage.TYPE_BYTE_GRAY);
        int w = bi.getWidth();
        int h = bi.getHeight();
        int tot = w * h;
        BufferedImage bi2 = new BufferedImage(bi.getWidth(),
            bi.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Raster raster = bi.getRaster();
        WritableRaster raster2 = bi2.getRaster();
        
        // bi is already gray at this point, so convert inside getHistogram8 hands it back without
        // making another copy.
        int[] histo = getHistogram8(bi);
        // cdf[i] counts the pixels at level i or below, so cdf[255] always equals tot.
        int[] cdf = new int[256];
        cdf[0] = histo[0];
        for(int i=1; i<256; ++i) {
            cdf[i] = cdf[i-1] + histo[i];
        }
        float[] f = new float[256];
        for(int i=0; i<256; i++) {
            // Worked case: four pixels at levels 0, 0, 100 and 200 give cdf values 2, 3 and 4 at
            // those levels, and f values 127.5, 191.25 and 255.
            f[i] = (float)(cdf[i] * 255.0 / (float)tot);
        }
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                int c = raster.getSample(x, y, 0);
                // The cast truncates rather than rounds, so the example above writes 127, 191 and
                // 255.
                int c2 = (int)f[c];
                raster2.setSample(x, y, 0, c2);
            }
        }
        return bi2;
    }
    
    
    
    
    /*
     * Copies image
     */
    public static BufferedImage copyImage(BufferedImage bi) {
        try {
            // Makes a deep copy. copyData fills a fresh raster made compatible with the source,
            // and that raster is wrapped with the same colour model and premultiplied flag, so
            // later writes to one image do not appear in the other. Image properties are not
            // carried over, because null is passed.
            ColorModel cm = bi.getColorModel();
            boolean isAlphaPremultiplied
                = cm.isAlphaPremultiplied();
            WritableRaster raster
                = bi.copyData(bi.getRaster()
                        .createCompatibleWritableRaster());
            return new BufferedImage(cm, raster,
                isAlphaPremultiplied, null);
        } catch (Exception e) {
            // Any exception, including the one from a null input, is logged and turned into a null
            // result instead of being thrown.
            log.warn("copyImage failed. ", e);
            return null;
        }
    }
    public static BufferedImage copyImage(BufferedImage orgimg,
            double w, double h, java.awt.Color bgc) {
        // Fits the original inside a w by h canvas filled with bgc, keeping its aspect ratio, not
        // scaling it up, and placing it in the centre.
        double ow = (double) orgimg.getWidth ();
        double oh = (double) orgimg.getHeight ();

        double ovph, tvph;
        int tw, th;
        ovph = ow / oh;   //original aspect ratio (width/height)
        tvph = w / h;     //target aspect ratio (canvas)
        tw = (int)w;      //target w,h
        th = (int)h;
        // Worked case: a 400x200 original (ratio 2) on a 300x300 canvas (ratio 1) takes the first
        // branch, giving tw 300 and th 150.
        if (tvph < ovph)  // target canvas is less wide than the original
            th = (int)(tw / ovph);        // target height scaled to target width
        else
            tw = (int)(th * ovph);        // target width scaled to target height
        // Neither dimension of that example is smaller than its target, so it is drawn at 300x150.
        // A 100x50 original on the same canvas hits the first case and keeps its own 100x50 size.
        if (ow < tw && oh < th) {
            tw = (int) ow;
            th = (int) oh;
        }  //original is smaller than the target, so keep its size
        else if (ow < tw) 
            tw = (int) ow;
        else if (oh < th)
            th = (int) oh;
        // The canvas always has the requested size and is an opaque TYPE_INT_BGR image, so any
        // alpha in the original is blended over bgc.
        BufferedImage bi = new BufferedImage((int)w, (int)h,
                BufferedImage.TYPE_INT_BGR);  // target image
        Graphics2D g2d = bi.createGraphics();
        // Only the paint colours the fillRect below; the background colour is what clearRect would
        // use, and clearRect is not called here.
        g2d.setBackground(bgc);
        g2d.setPaint(bgc); // to fill the boundary color
        g2d.fillRect(0, 0, (int)w, (int)h);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Centres the drawn area: 300x150 on a 300x300 canvas starts at (0, 75), and 100x50 starts
        // at (100, 125). Bilinear interpolation smooths the scaling.
        g2d.drawImage(orgimg, (int)(w/2.0 - tw/2.0), (int)(h/2.0 - th/2.0), tw, th, null);
            // draw the original image on to the canvas, in the center of the canvas
        g2d.dispose();
        return bi;
    }
    
    
    /*
     * Make gray scale image
     */
    public static int rgb2grayscale(double r, double g, double b) {
        // The weights sum to 1.0, so inputs in 0..255 give results in 0..255. The sum is
        // truncated, so pure red 255 gives 76 (from 76.245); the clamp only matters for inputs
        // outside 0..255.
        int c = (int)(0.299 * (double)r + 0.587 * (double)g + 0.114 * (double)b);
        return c > 255 ? 255 : Math.max(c, 0);
    }
    public static BufferedImage grayscale(BufferedImage bi) {
        // Writes the same gray value into all three bands of a new TYPE_INT_BGR image, so the
        // result is still a three-band colour image that only looks gray. The raster yields bands
        // in red, green, blue order, which matches the argument order of rgb2grayscale.
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        Raster raster = bi.getRaster();
        WritableRaster raster2 = bi2.getRaster();
        int[] oc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                int nc = rgb2grayscale(oc[0], oc[1], oc[2]);
                raster2.setPixel(x, y, new int[] {nc, nc, nc});
            }
        }
        return bi2;
    }

    ////////////////////////////////////////////////////////////

    static public double[] rgb2hsi(double r, double g, double b) {
      // Converts RGB values in 0.0..1.0 to hue, saturation and intensity, each also in 0.0..1.0,
      // with hue expressed as a fraction of a full turn.
      double h = 0.0, s = 0.0, i = 0.0;
      double m;
      i = (r + g + b) / 3.0;           // 0.0 - 1.0

      // Equal components, black included, have no hue and would divide by zero below, so they are
      // given hue 0 and saturation 0.
      if (r == g && g == b) {
          s = 0.0;
          h = 0.0;
      }
      else {
        m = Math.min(Math.min(r, g), b);
        s = 1.0 - m / i;              // 0.0 - 1.0
        double tmp = 0.0;
        // The arccosine form only spans 0..180 degrees, so the angle is mirrored when blue exceeds
        // green. Worked: pure blue (0, 0, 1) gives tmp -0.5, which is 120 degrees, mirrored to 240
        // and returned as 0.667; pure red gives tmp 1 and hue 0.
        tmp = (r-g+(r-b)) / (Math.sqrt((r-g)*(r-g)+(r-b)*(g-b)) * 2.0);
        h = Math.acos(tmp) * 180 / Math.PI;    // 0-180
        if (b > g)
            h = 360.0 - h;            // 0-360
        h /= 360.0;                   // 0.0 - 1.0
      }
      // The final clamps keep all three outputs inside 0.0..1.0 despite rounding.
      h = Math.min(Math.max(h, 0), 1.0);
      s = Math.min(Math.max(s, 0), 1.0);
      i = Math.min(Math.max(i, 0), 1.0);
      return new double[]{h, s, i}; 
    }
    static public double[] hsi2rgb(double h, double s, double i) {
        // Inverse of rgb2hsi, working in three 120-degree sectors. In each sector the lowest
        // component is i(1-s), the leading component comes from the cosine ratio, and the third is
        // whatever keeps the sum at 3i.
        double r = 0.0, g = 0.0, b = 0.0;

        // Zero intensity means black and zero saturation means gray. Both cases set the result
        // directly, and the condition below skips the sector maths for them.
        if (i == 0.0) {
            r = 0.0;
            g = 0.0;
            b = 0.0;
        }
        if (s == 0.0) {
            r = i;
            g = i;
            b = i;
        }
        if (i != 0.0 && s != 0.0) {
            double cos_h;
            double cos_1047_h;
            h = h * 360.0;
            // Worked: hue 0, saturation 1 and intensity 1/3 give b = 0, r = 1/3 * (1 + 1/0.5) = 1
            // and g = 1 - 1 = 0, which is pure red.
            if (h <= 120.0) {
                b = i * (1.0 - s);
                cos_h = Math.cos(h * Math.PI / 180);
                cos_1047_h = Math.cos((60.0 - h) * Math.PI / 180);
                r = i * (1.0 + (s * cos_h) / cos_1047_h);
                r = Math.min(Math.max(r, 0), 1.0);
                // Only the leading component is clamped, not the derived one, so it can fall
                // slightly outside 0.0..1.0; colorChannel clamps after scaling.
                g = 3 * i - (r + b);
            }
            else if (h > 120.0 && h <= 240.0) {
                // Shifting the hue back by 120 degrees reuses the first sector's formulas, with
                // green now leading and red lowest.
                h = h - 120.0;
                r = i * (1.0 - s);
                cos_h = Math.cos(h * Math.PI / 180);
                cos_1047_h = Math.cos((60.0 - h) * Math.PI / 180);
                g = i * (1.0 + (s * cos_h) / cos_1047_h);
                g = Math.min(Math.max(g, 0), 1.0);
                b = 3 * i - (g + r);
            }
            else {
                // The same rotation again for the last sector, with blue leading and green lowest.
                h = h - 240.0;
                g = i * (1.0 - s);
                cos_h = Math.cos(h * Math.PI / 180);
                cos_1047_h = Math.cos((60.0 - h) * Math.PI / 180);
                b = i * (1.0 + (s * cos_h) / cos_1047_h);
                b = Math.min(Math.max(b, 0), 1.0);
                r = 3 * i - (b + g);
            }
        }
        return new double[]{r, g, b};
    }  
    static public int[] rgb2yuv(int r, int g, int b) {
      int y, u, v;

      // Integer YUV with u and v offset by 128 so they fit in 0..255; adding 0.5 before the cast
      // rounds to the nearest integer. White (255, 255, 255) gives y 255 and u and v of 128,
      // because each chroma row's weights sum to zero.
      y = (int)(0.299 * (double)r + 0.587 * (double)g + 0.114 * (double)b + 0.5);
      u = (int)(-0.169 * (double)r - 0.331 * (double)g + 0.5 * (double)b + 128 + 0.5); /* B - Y */
      v = (int)(0.5 * (double)r - 0.419 * (double)g - 0.081 * (double)b + 128 + 0.5); /* R - Y */
      /* The values should have been naturaly between 0 and 255 but lesser or higher values
        * can happen (due to sampling problems) -> Avoid any over/underflows. */
      y = Math.max(0, Math.min(255, y));
      u = Math.max(0, Math.min(255, u));
      v = Math.max(0, Math.min(255, v));
      return new int[]{y, u, v};
    }     
    static public int[] yuv2rgb(int y, int u, int v) {
      int r, g, b;
      // Removes the 128 offsets before applying the inverse weights, and rounds the same way;
      // (255, 128, 128) returns white.
      r = (int)(y + 1.4075 * (v-128) + 0.5);                                                   /* R */
      g = (int)(y - (0.3455 * (u-128)) - (0.7169 * (v-128)) + 0.5);       /* G */
      b = (int)(y + 1.7790 * (u-128) + 0.5);                                                         /* B */
      /* The values should have been naturaly between 0 and 255 but lesser or higher values
        * can happen (due to sampling problems) -> Avoid any over/underflows. */
      r = Math.max(0, Math.min(255, r));
      g = Math.max(0, Math.min(255, g));
      b = Math.max(0, Math.min(255, b));
      return new int[]{r, g, b};
    }    
    public static BufferedImage colorChannel(BufferedImage bi, double cdeg) {
      // Recolours every pixel to one hue, given in degrees, while keeping its own saturation and
      // intensity, so gray pixels (saturation 0) come out unchanged. Values go through rgb2hsi and
      // hsi2rgb in 0.0..1.0 and are scaled back to 0..255 with rounding and clamping.
      bi = convert(bi, BufferedImage.TYPE_INT_BGR);
      int w = bi.getWidth();
      int h = bi.getHeight();
      int r, g, b;
      int[] oc = new int[3];
      BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
      Raster raster = bi.getRaster();
      WritableRaster raster2 = bi2.getRaster();
      for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
              oc = raster.getPixel(x, y, oc);
              double[] hsi = rgb2hsi(oc[0]/(double)255, oc[1]/(double)255, oc[2]/(double)255); 
              // A cdeg of 120 gives hue 1/3. In hsi2rgb that makes red and blue both i(1-s) and
              // green the remainder, so coloured pixels turn green.
              hsi[0] = cdeg / 360.0;
              double[] rgb = hsi2rgb(hsi[0], hsi[1], hsi[2]); 
              r = (int)(rgb[0] * 255 + 0.5);
              g = (int)(rgb[1] * 255 + 0.5);
              b = (int)(rgb[2] * 255 + 0.5);
              r = (r > 255) ? 255 : (r < 0 ? 0 : r);
              g = (g > 255) ? 255 : (g < 0 ? 0 : g);
              b = (b > 255) ? 255 : (b < 0 ? 0 : b);
              raster2.setPixel(x, y, new int[] {r, g, b});
          }
      }
      return bi2;
    }

    ////////////////////////////////////////////////////////////
    
    /*
     * Adjusts brightness of image
     * 
     * input : parameter value ranged in -255 to 255
     *         0 will make no change
     */
    public static BufferedImage brightness(BufferedImage bi, int n) {
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        // The shift is clamped to -255..255 first. Each band then has n added and is clamped, so
        // with n = 50 a band of 230 becomes 255 and a band of 10 becomes 60.
        n = Math.max(-255, Math.min(255, n));
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        int[] oc = new int[3];
        int[] nc = new int[3];
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                nc[0] = oc[0] + n;
                nc[1] = oc[1] + n;
                nc[2] = oc[2] + n;
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    /*
     * Adjusts contrast of image
     * 
     * input : parameter value ranged in -100 to 100
     *         0 will make no change
     */
    public static BufferedImage contrast(BufferedImage bi, int n) {
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        // The percentage is clamped to -100..100. Each band then moves away from the midpoint 128
        // (positive n) or toward it (negative n) by n percent of its distance, truncated toward
        // zero. With n = 50, 200 becomes 236 and 50 becomes 11; n = -100 pulls every band to 128.
        n = Math.max(-100, Math.min(100, n));
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        int[] oc = new int[3];
        int[] nc = new int[3];
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                nc[0] = oc[0] + (int)((double)(oc[0]-128) * (double)n / 100);  // 128: 0.5*255
                nc[1] = oc[1] + (int)((double)(oc[1]-128) * (double)n / 100);
                nc[2] = oc[2] + (int)((double)(oc[2]-128) * (double)n / 100);
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    /*
     * Adjusts gamma correction of image
     * 
     * input : parameter value ranged in 0.0 to 1.0
     *         1.0 will make no change
     */
    public static BufferedImage gammaCorrection(BufferedImage bi, double gamma) {
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        // Gamma is clamped to 0.0..1.0, so this curve can only brighten. Each band becomes 255 *
        // (v/255)^gamma, rounded: gamma 0.5 turns 64 into 128. Gamma 0 turns every band, 0
        // included, into 255, because Math.pow(0, 0) is 1.
        gamma = Math.max(0.0, Math.min(1.0, gamma));
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        int[] oc = new int[3];
        int[] nc = new int[3];
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                nc[0] = (int)(255.0 * Math.pow((oc[0]/255.0), gamma) + 0.5);
                nc[1] = (int)(255.0 * Math.pow((oc[1]/255.0), gamma) + 0.5);
                nc[2] = (int)(255.0 * Math.pow((oc[2]/255.0), gamma) + 0.5);
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    /*
     * ADD two images
     */
    public static BufferedImage add(BufferedImage bi1, BufferedImage bi2) {
        // Adds the two images band by band, saturating at 255, so 200 + 100 gives 255. The output
        // takes bi1's size, and bi2 must be at least as wide and as tall or getPixel throws
        // ArrayIndexOutOfBoundsException.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();      // should be same dimension as bi2...
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                nc[0] = oc1[0] + oc2[0];
                nc[1] = oc1[1] + oc2[1];
                nc[2] = oc1[2] + oc2[2];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }

    /*
     * SUB two images
     */
    public static BufferedImage sub(BufferedImage bi1, BufferedImage bi2) {
        // Subtracts bi2 from bi1 band by band, clamping negative results to 0, so 100 - 200 gives
        // 0. The same size rule as add applies.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                nc[0] = oc1[0] - oc2[0];
                nc[1] = oc1[1] - oc2[1];
                nc[2] = oc1[2] - oc2[2];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    /*
     * AVERAGE two images
     */
    public static BufferedImage avg(BufferedImage bi1, BufferedImage bi2) {
        // Takes the band-wise mean, truncated, so 3 and 4 give 3. Two 0..255 values sum to at most
        // 510, so the clamp never changes the result.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                nc[0] = (int)((double)(oc1[0] + oc2[0]) / 2);
                nc[1] = (int)((double)(oc1[1] + oc2[1]) / 2);
                nc[2] = (int)((double)(oc1[2] + oc2[2]) / 2);
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    /*
     * Apply mask
     * 
     * input: bi1 = background image
     *        bi2 = mask image
     *
     */
    public static BufferedImage applyMask(BufferedImage bi1, BufferedImage bi2,
             java.awt.Color transparentColor) {
        // When one image is missing, the other is returned as it is, without conversion or
        // copying; when both are missing the result is null.
        if (null == bi1 && null == bi2)
            return null;
        if (null == bi1)
            return bi2;
        if (null == bi2)
            return bi1;
        // Mask pixels that exactly match transparentColor let the background through unchanged,
        // and all other mask pixels are blended. The output takes bi1's size, so the mask must be
        // at least as large.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        int[] tc = new int[3];
        // Only the red, green and blue of transparentColor are compared, so its alpha has no
        // effect.
        tc[0] = transparentColor.getRed();
        tc[1] = transparentColor.getGreen();
        tc[2] = transparentColor.getBlue();
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                if (oc2[0]==tc[0] && oc2[1]==tc[1] && oc2[2]==tc[2]) {  // transparent color
                    nc[0] = oc1[0];
                    nc[1] = oc1[1];
                    nc[2] = oc1[2];
                }
                else {
                    // Elsewhere the mask outweighs the background 4 to 1, truncated: a background
                    // of 100 under a mask of 200 gives (100 + 800) / 5 = 180.
                    nc[0] = (int)((double)(oc1[0] + oc2[0]*4) / 5);
                    nc[1] = (int)((double)(oc1[1] + oc2[1]*4) / 5);
                    nc[2] = (int)((double)(oc1[2] + oc2[2]*4) / 5);
                    nc[0] = Math.max(0, Math.min(255, nc[0]));
                    nc[1] = Math.max(0, Math.min(255, nc[1]));
                    nc[2] = Math.max(0, Math.min(255, nc[2]));
                }
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    /*
     * DIF two images
     */
    public static BufferedImage dif(BufferedImage bi1, BufferedImage bi2) {
        // Absolute band-wise difference, so 50 and 200 give 150 in either order. The value is
        // already in 0..255, so the clamp changes nothing.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                nc[0] = oc1[0] - oc2[0];
                nc[1] = oc1[1] - oc2[1];
                nc[2] = oc1[2] - oc2[2];
                nc[0] = nc[0] >= 0 ? nc[0] : -nc[0];
                nc[1] = nc[1] >= 0 ? nc[1] : -nc[1];
                nc[2] = nc[2] >= 0 ? nc[2] : -nc[2];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    /*
     * AND two images
     */
    public static BufferedImage and(BufferedImage bi1, BufferedImage bi2) {
        // Bitwise AND per band, so 240 & 60 gives 48. As with the other two-image methods, the
        // result has bi1's size.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                nc[0] = oc1[0] & oc2[0];
                nc[1] = oc1[1] & oc2[1];
                nc[2] = oc1[2] & oc2[2];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    /*
     * OR two images
     */
    public static BufferedImage or(BufferedImage bi1, BufferedImage bi2) {
        // Bitwise OR per band, so 240 | 60 gives 252.
        bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
        bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        Raster raster2 = bi2.getRaster();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster = bi.getRaster();
        int[] oc1 = new int[3];
        int[] oc2 = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc1 = raster1.getPixel(x, y, oc1);
                oc2 = raster2.getPixel(x, y, oc2);
                nc[0] = oc1[0] | oc2[0];
                nc[1] = oc1[1] | oc2[1];
                nc[2] = oc1[2] | oc2[2];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster.setPixel(x, y, nc);
            }
        }
        return bi;
    }
    
    
    /*
     * Applies 3x3 mean filter to image
     */
    public static BufferedImage mean(BufferedImage bi) {
        // 3x3 box average over interior pixels only. The loops skip the outermost rows and
        // columns, so those stay 0 (black) in the new image, and an image less than 3 pixels wide
        // or tall comes out all black.
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        // Nine reusable three-band buffers, one per neighbour, in row order from top-left to
        // bottom-right, so index 4 is the centre pixel.
        int[][] oc = new int[9][];
        for (int i=0; i<9; i++)
            oc[i] = new int[3];
        int[] nc = new int[3];
        for (int y=1; y<h-1; y++) {
            for (int x=1; x<w-1; x++) {
                oc[0] = raster.getPixel(x-1, y-1, oc[0]);
                oc[1] = raster.getPixel(x, y-1, oc[1]);
                oc[2] = raster.getPixel(x+1, y-1, oc[2]);
                oc[3] = raster.getPixel(x-1, y, oc[3]);
                oc[4] = raster.getPixel(x, y, oc[4]);
                oc[5] = raster.getPixel(x+1, y, oc[5]);
                oc[6] = raster.getPixel(x-1, y+1, oc[6]);
                oc[7] = raster.getPixel(x, y+1, oc[7]);
                oc[8] = raster.getPixel(x+1, y+1, oc[8]);
                nc[0] = 0;
                nc[1] = 0;
                nc[2] = 0;
                for (int i=0; i<9; i++)
                    nc[0] = nc[0] + oc[i][0];
                for (int i=0; i<9; i++)
                    nc[1] = nc[1] + oc[i][1];
                for (int i=0; i<9; i++)
                    nc[2] = nc[2] + oc[i][2];
                // Adding 0.5 rounds the mean to the nearest integer. Nine values in 0..255 average
                // to a value in 0..255, so the clamp does not change it.
                nc[0] = (int)((double)nc[0] / 9.0 + 0.5);
                nc[1] = (int)((double)nc[1] / 9.0 + 0.5);
                nc[2] = (int)((double)nc[2] / 9.0 + 0.5);
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    /*
     * Applies 3x3 median filter to image
     */
    public static BufferedImage median(BufferedImage bi) {
        // 3x3 median per band, leaving the same black one-pixel border as mean. Each band is
        // sorted separately, so an output colour can combine bands taken from different
        // neighbours.
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        int[][] oc = new int[9][];
        for (int i=0; i<9; i++)
            oc[i] = new int[3];
        int[] nc = new int[3];
        int[] r, g, b;
        for (int y=1; y<h-1; y++) {
            for (int x=1; x<w-1; x++) {
                oc[0] = raster.getPixel(x-1, y-1, oc[0]);
                oc[1] = raster.getPixel(x, y-1, oc[1]);
                oc[2] = raster.getPixel(x+1, y-1, oc[2]);
                oc[3] = raster.getPixel(x-1, y, oc[3]);
                oc[4] = raster.getPixel(x, y, oc[4]);
                oc[5] = raster.getPixel(x+1, y, oc[5]);
                oc[6] = raster.getPixel(x-1, y+1, oc[6]);
                oc[7] = raster.getPixel(x, y+1, oc[7]);
                oc[8] = raster.getPixel(x+1, y+1, oc[8]);
                // Fresh arrays are made for each pixel because medianSort reorders them in place.
                r = new int[9];
                g = new int[9];
                b = new int[9];
                for (int i=0; i<9; i++) {
                    r[i] = oc[i][0];
                    g[i] = oc[i][1];
                    b[i] = oc[i][2];
                }
                medianSort(r, 9);  // sort
                medianSort(g, 9);
                medianSort(b, 9);
                // After sorting the nine values in ascending order, index 4 holds the fifth
                // smallest, which is the median: for 1, 9, 3, 7, 5, 2, 8, 4, 6 it is 5.
                nc[0] = r[4];
                nc[1] = g[4];
                nc[2] = b[4];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    // sorting function of median, insertion sort
    public static void medianSort(int d[], int n)    { 
        int i,j,tmp;
        tmp=0;
        for(i=1;i<n;i++)
        {
            tmp=d[i];
            for(j=i-1;j>-1 && d[j]>tmp;j--)
                d[j+1]=d[j];
            d[j+1]=tmp;
        }
    }
    
    
    /*
     * Applies salt & pepper noise
     */
    public static BufferedImage noise(BufferedImage bi) {
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        // Each pixel draws its own uniform random number. Below amount/2 (0.01) it turns black,
        // from there up to amount (0.02) it turns white, and otherwise it is copied, so about 1%
        // of pixels go black and about 1% go white. Math.random cannot be seeded here, so results
        // differ from run to run.
        double amount = 0.02;  // parameter
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        int[] oc = new int[3];
        int[] nc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                double r = Math.random();
                if (r < amount / 2) {
                    nc[0] = 0;
                    nc[1] = 0;
                    nc[2] = 0;
                }
                else if (r >= amount / 2  &&  r < amount) {
                    nc[0] = 255;
                    nc[1] = 255;
                    nc[2] = 255;
                }
                else {
                    nc[0] = oc[0];
                    nc[1] = oc[1];
                    nc[2] = oc[2];
                }
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    
    /*
     * Sharpens the image by applying 3x3 filter
     */
    public static BufferedImage sharpen(BufferedImage bi) {
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        // Five-point high-boost kernel: the centre is weighted 4 + hb = 5.5 and the four edge
        // neighbours are subtracted. This strengthens edges and also scales flat areas by hb, so a
        // uniform region of 100 becomes 150. The border rows and columns stay black, as in mean.
        double hb = 1.5;          // high boost parameter   1.0 ~ 2.0
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        int[][] oc = new int[5][];
        for (int i=0; i<5; i++)
            oc[i] = new int[3];
        int[] nc = new int[3];
        for (int y=1; y<h-1; y++) {
            for (int x=1; x<w-1; x++) {
                oc[0] = raster.getPixel(x, y-1, oc[0]);
                oc[1] = raster.getPixel(x-1, y, oc[1]);
                oc[2] = raster.getPixel(x, y, oc[2]);
                oc[3] = raster.getPixel(x+1, y, oc[3]);
                oc[4] = raster.getPixel(x, y+1, oc[4]);
                // The centre term is truncated to an int before the neighbours are subtracted;
                // results outside 0..255 are clamped just below.
                nc[0] = (int)((4.0 + hb) * oc[2][0]) - oc[0][0] - oc[1][0] - oc[3][0] - oc[4][0];
                nc[1] = (int)((4.0 + hb) * oc[2][1]) - oc[0][1] - oc[1][1] - oc[3][1] - oc[4][1];
                nc[2] = (int)((4.0 + hb) * oc[2][2]) - oc[0][2] - oc[1][2] - oc[3][2] - oc[4][2];
                nc[0] = Math.max(0, Math.min(255, nc[0]));
                nc[1] = Math.max(0, Math.min(255, nc[1]));
                nc[2] = Math.max(0, Math.min(255, nc[2]));
                raster2.setPixel(x, y, nc);
            }
        }
        return bi2;
    }
    
    
    
    
    
    /*
     * Directional separable convolution of RBG picture with a 1-d Gaussian
     * mask of one pixel wide. first vertical then horizontal
     */
    public static BufferedImage gaussianblur(BufferedImage bi, double sigma) {
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int w = bi.getWidth();
        int h = bi.getHeight();
        // The kernel length is at least 3 and about 8 sigma + 1, forced odd so there is a centre
        // tap: sigma 1 gives 9, and sigma 1.2 gives 10, which is bumped to 11.
        int dim = (int)Math.max(3.0, 8.0 * sigma + 1.0);     // dimension, odd number 
        if (dim % 2 == 0)
            ++dim;
        // dim2 is the number of taps on each side of the centre.
        int dim2 = dim / 2;                             // half dim.
        
        // compute 1D mask array
        double[] mask = new double[dim];
        for (int i=0; i<dim; i++) {
            int x = i - dim2;
            // The Gaussian's normalizing factor cancels out, because every sum below is divided by
            // the sum of the weights actually used.
            mask[i] = Math.exp( -(double)(x * x) / (double)(2.0 * sigma * sigma))
                    / (Math.sqrt(2*Math.PI) * sigma); 
        }
        
        // create intermediate buffer to hold the values of the first convolution
        double[][][] buf = new double[h][][];   // [Y][X][Chn]
        // Doubles keep the vertical pass unrounded, so the horizontal pass works on exact
        // intermediate values. Java already fills new arrays with zeros.
        for (int j=0; j<h; j++) {
            buf[j] = new double[w][];           // [X][Chn]
            for (int i=0; i<w; i++) {
                buf[j][i] = new double[3];      // [Chn]
                for (int k=0; k<3; k++)
                    buf[j][i][k] = 0.0;
            }
        }
        
        // create output image
        Raster raster = bi.getRaster();
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        WritableRaster raster2 = bi2.getRaster();
        
        // apply vertical directional convolution to generate intermediate buffer
        int[] oc = new int[3];
        double sum1 = 0.0;
        double[] sum2 = new double[3];
        // Vertical pass, one column at a time, writing into buf[y][x].
        for (int x=0; x<w; x++) {
            for (int y=0; y<h; y++) {
                sum1 = 0.0;
                for (int n=0; n<3; n++)
                    sum2[n] = 0.0;
                for (int n=0; n<dim; n++) {
                    int j = (n - dim2) + y;     // Y sampling coordinate
                    if (j < 0 || j >= h) continue;  // at boundary, ignore the sample.
                    oc = raster.getPixel(x, j, oc);
                    // Only the weights of in-range taps are added, so the division renormalizes at
                    // the image edges and border pixels keep their brightness instead of fading
                    // toward black.
                    sum1 += mask[n];
                    sum2[0] += mask[n] * oc[0];
                    sum2[1] += mask[n] * oc[1];
                    sum2[2] += mask[n] * oc[2];
                }
                for (int z=0; z<3; z++)
                    buf[y][x][z] = sum2[z] / sum1;
            }
        }
        
        
        // apply horizontal directional convolution and output the output image
        for (int y=0; y<h; y++) {
            // Horizontal pass over the intermediate buffer, using the same mask and the same edge
            // renormalization.
            for (int x=0; x<w; x++) {
                sum1 = 0.0;
                for (int n=0; n<3; n++)
                    sum2[n] = 0.0;
                for (int n=0; n<dim; n++) {
                    int i = (n - dim2) + x;     // X sampling coordinate
                    if (i < 0 || i >= w) continue;  // boundary overflow
                    sum1 += mask[n];
                    sum2[0] += mask[n] * buf[y][i][0];
                    sum2[1] += mask[n] * buf[y][i][1];
                    sum2[2] += mask[n] * buf[y][i][2];
                }
                // The result is truncated, not rounded, before clamping.
                int r = (int)(sum2[0] / sum1);
                int g = (int)(sum2[1] / sum1);
                int b = (int)(sum2[2] / sum1);
                r = Math.max(0, Math.min(255, r));
                g = Math.max(0, Math.min(255, g));
                b = Math.max(0, Math.min(255, b));
                raster2.setPixel(x, y, new int[] {r, g, b});
            }
        }
        return bi2;
    }
    
    
    
    
    
    /*
     * Resizes image
     */
    public static BufferedImage resizeBilinear_g(BufferedImage bi1,
                   int rw, int rh) {
        // The output keeps bi1's type, so a TYPE_CUSTOM input is rejected by the constructor. Each
        // output row y samples source row h*y/rh and blends it with the next row. Columns are not
        // blended: each output column takes source column floor(w*x/rw).
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        int numChn = raster1.getNumBands();
        BufferedImage bi2 = new BufferedImage(rw, rh, bi1.getType());
        WritableRaster raster2 = bi2.getRaster();
        for (int y=0; y<rh; y++) {
            // Worked: h 4 and rh 8 at y 3 give ry 1.5, rows 1 and 2, and p 0.5, so the output is
            // the even average of the two rows.
            double ry = (double)h * y / rh;        // find the floating point address
            int y1 = (int)ry;
            int y2 = y1 + 1;
            // The last source row has no next row, so it is paired with itself.
            y2 = (y2 == h) ? y1 : y2;
            double p = ry - y1;

            for (int x=0; x<rw; x++) {
                double rx = (double)w * x / rw;    // find the floating point address
                int x1 = (int)rx;
                // Every band, including alpha on types that have it, gets the same treatment.
                for (int chn=0; chn<numChn; chn++) {    // interpolation for each color channel
                    int c11 = (int)raster1.getSample(x1, y1, chn);   // find the color at original address
                    int c12 = (int)raster1.getSample(x1, y2, chn);
                    int c = (int)((1.0 - p) * c11 + p * c12);    // vertical linear interpolation of color
                    raster2.setSample(x, y, chn, c & 0xFF);     // save color
                }
            }
        }
        return bi2;
    }
    
    
    /*
     * Resizes image with x-directional interpolation, flipped left-right
     */
    public static BufferedImage resizeBilinear_g_x2yz(BufferedImage bi1,
                   int rw, int rh) {
        // Horizontal counterpart of resizeBilinear_g. Rows are picked as floor(h*y/rh) without
        // blending, and columns are blended with their right neighbour. Every read is mirrored
        // through w-1-x, so the output is the resized image flipped left to right.
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        Raster raster1 = bi1.getRaster();
        int numChn = raster1.getNumBands();
        BufferedImage bi2 = new BufferedImage(rw, rh, bi1.getType());
        WritableRaster raster2 = bi2.getRaster();
        for (int y=0; y<rh; y++) {
            double ry = (double)h * y / rh;        // find the floating point address
            int y1 = (int)ry;
            for (int x=0; x<rw; x++) {
                double rx = (double)w * x / rw;    // find the floating point address
                int x1 = (int)rx;
                int x2 = x1 + 1;
                // The last column is paired with itself, just as the last row is in
                // resizeBilinear_g.
                x2 = (x2 == w) ? x1 : x2;
                double p = rx - x1;

                for (int chn=0; chn<numChn; chn++) {    // interpolation for each color channel
                    // Worked: w 4 and rw 8 at x 3 give rx 1.5, x1 1 and x2 2. These read mirrored
                    // columns 2 and 1, each with weight 0.5.
                    int c11 = (int)raster1.getSample(w-1-x1, y1, chn);
                    int c21 = (int)raster1.getSample(w-1-x2, y1, chn);
                    int c = (int)((1.0 - p) * c11 + p * c21);    // horizontal linear interpolation of color
                    raster2.setSample(x, y, chn, c & 0xFF);     // save color
                }
            }
        }
        return bi2;
    }
    

        public static BufferedImage resize(BufferedImage img, int newW, int newH) {
            // Scales the two axes independently, so the aspect ratio changes unless newW/newH
            // matches the original. The output shares the input's type, which must be a predefined
            // one.
            BufferedImage scaledImage = new BufferedImage(newW, newH, img.getType());
            
            double wScale = (double)newW / img.getWidth();
            double hScale = (double)newH / img.getHeight();
            AffineTransform at = AffineTransform.getScaleInstance(wScale, hScale);
            
            // AffineTransformOp with TYPE_BILINEAR does the interpolation and writes straight into
            // scaledImage.
            AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
            ato.filter(img, scaledImage);
            
            return scaledImage;
        }
        
        public static BufferedImage resize_Bicubic(BufferedImage img, int newW, int newH) {
            int nType = img.getType();
            // A TYPE_CUSTOM image cannot be used to size a new BufferedImage, so it is first
            // redrawn as TYPE_3BYTE_BGR, which drops any alpha. Other types are scaled as they
            // are.
            if (nType == BufferedImage.TYPE_CUSTOM)
                img = convert(img, BufferedImage.TYPE_3BYTE_BGR);
            BufferedImage scaledImage = new BufferedImage(newW, newH, img.getType());
            
            double wScale = (double)newW / img.getWidth();
            double hScale = (double)newH / img.getHeight();
            AffineTransform at = AffineTransform.getScaleInstance(wScale, hScale);
            
            // Same scaling as resize, but with bicubic interpolation.
            AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
            ato.filter(img, scaledImage);
            
            return scaledImage;
        }
        

    /*
     * Rotates image by 90 clockwise
     */
    public static BufferedImage rotate_90cw(BufferedImage img) {
        // The output swaps width and height. Rotating about the source centre alone would leave
        // part of a non-square result outside the output, so the source is first shifted by half
        // the width-height difference. For a 400x200 image the offset is 100, and the source
        // top-left (0, 0) lands at (200, 0), the top-right corner of the 200x400 output.
        // Nearest-neighbour sampling moves pixel values without blending them.
        BufferedImage rotatedImage = new BufferedImage(img.getHeight(), img.getWidth(), img.getType());
        
        AffineTransform transform = new AffineTransform();
        transform.rotate(Math.PI / 2, img.getWidth() / 2.0, img.getHeight() / 2.0);
        double offset = (img.getWidth() - img.getHeight()) / 2.0;
        transform.translate(offset, offset);
        
        AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        ato.filter(img, rotatedImage);
        
        return rotatedImage;
    }
    
    /*
     * Flips image horizontally
     */
    public static BufferedImage flip_hor(BufferedImage img) {
        // Scales x by -1 and then shifts by the width, mapping x to w - x; for a width of 100, the
        // pixel spanning 0..1 moves to 99..100.
        BufferedImage flippedImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        
        AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);
        transform.translate(-img.getWidth(), 0);
        
        AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        ato.filter(img, flippedImage);
        
        return flippedImage;
    }

    /*
     * Flips image vertically
     */
    public static BufferedImage flip_ver(BufferedImage img) {
        // Same as flip_hor but along y, mapping y to h - y.
        BufferedImage flippedImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        
        AffineTransform transform = AffineTransform.getScaleInstance(1, -1);
        transform.translate(0, -img.getHeight());
        
        AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        ato.filter(img, flippedImage);
        
        return flippedImage;
    }

    /*
     * Rotates image by 90 counterclockwise
     */
    public static BufferedImage rotate_90ccw(BufferedImage img) {
        // Mirror image of rotate_90cw. The offset uses height minus width, so a 400x200 image gets
        // -100, and its top-left (0, 0) lands at (0, 400), the bottom-left corner of the 200x400
        // output.
        BufferedImage rotatedImage = new BufferedImage(img.getHeight(), img.getWidth(), img.getType());
        
        AffineTransform transform = new AffineTransform();
        transform.rotate(-Math.PI / 2, img.getWidth() / 2.0, img.getHeight() / 2.0);
        double offset = (img.getHeight() - img.getWidth()) / 2.0;
        transform.translate(offset, offset);
        
        AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        ato.filter(img, rotatedImage);
        
        return rotatedImage;
    }
    
    /*
     * Rotates image by 180
     */
    public static BufferedImage rotate_180(BufferedImage img) {
        // Half a turn about the centre maps the image onto its own area, so no offset is needed
        // and the size stays the same.
        BufferedImage rotatedImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        
        AffineTransform transform = new AffineTransform();
        transform.rotate(Math.PI, img.getWidth() / 2.0, img.getHeight() / 2.0);
        
        AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        ato.filter(img, rotatedImage);
        
        return rotatedImage;
        
    }
    
    
    
    
    /*
     * Make mask image from a transparent background image
     * using the mask color
     */
    public static BufferedImage makeMask(BufferedImage bi, java.awt.Color transparentcolor,
            java.awt.Color maskcolor) {
        // Builds an ARGB mask: pixels matching transparentcolor become fully transparent, and all
        // other pixels are averaged with maskcolor while keeping their own alpha.
        if (null == bi)
            return null;
        // RGBImageFilter calls filterRGB for each pixel while the source image is produced through
        // the filter.
        ImageFilter filter = new RGBImageFilter() {
            // the color we are looking for... Alpha bits are set to opaque
            public final int markerRGB = transparentcolor.getRGB() | 0xFF000000;

            // The mask colour's red, green and blue are extracted once, when the filter is
            // created; its alpha is not used.
            final int mr = (maskcolor.getRGB() & 0xFF0000) >> 16;
            final int mg = (maskcolor.getRGB() & 0xFF00) >> 8;
            final int mb = (maskcolor.getRGB() & 0xFF);
            @Override
            public int filterRGB(int x, int y, int rgb) {
                // Forcing alpha to opaque on both sides means the match compares only red, green
                // and blue, so a semi-transparent pixel in the marker colour also matches.
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0x00FFFFFF & rgb;
                } else {
                    // Blend with the mask color
                    int r = (rgb & 0xFF0000) >> 16;
                    int g = (rgb & 0xFF00) >> 8;
                    int b = (rgb & 0xFF);
                    // Integer halves: pixel (200, 100, 0) with mask colour (0, 0, 255) gives (100,
                    // 50, 127).
                    r = (r + mr) / 2;
                    g = (g + mg) / 2;
                    b = (b + mb) / 2;
                    return (rgb & 0xFF000000) | (r << 16 | g << 8 | b);
                }
            }
        };
        
        // A FilteredImageSource feeds the source pixels through the filter, and the Toolkit image
        // built from it is drawn once into the new mask.
        ImageProducer ip = new FilteredImageSource(bi.getSource(), filter);
        // Drawn into an ARGB image, so the transparent pixels keep their zero alpha.
        BufferedImage mask = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = mask.getGraphics();
        g.drawImage(Toolkit.getDefaultToolkit().createImage(ip), 0, 0, null);
        g.dispose();
        return mask;
    }
    
    
    
    
    
    /*
     * BufferedImage to String
     */
    public static String bi2str(BufferedImage bi) {
        // A null input returns the empty string after a trace log, not null.
        if (null == bi) {
            log.trace("ImgProc.bi2str : bi is null.");
            return "";
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String data = null;
        try {
            // Encodes the image as PNG and then as standard Base64, the form that str2bi reads
            // back.
            ImageIO.write(bi, "png", os);
            os.flush();
            data = Base64.getEncoder().encodeToString(os.toByteArray());
            return data;
            
        }
        catch (IOException ioe) {
            // Write failures come out as UncheckedIOException, so callers need no throws clause.
            throw new UncheckedIOException(ioe);
        }
    }
    
    
    /*
     * String(base64) to BufferedImage
     */
    public static BufferedImage str2bi(String data) {
        // Null, empty or whitespace-only input returns null.
        if (data == null || data.isBlank()) {
            log.trace("ImgProc.str2bi : string data is null.");
            return null;
        }
        // Uses the standard Base64 alphabet, matching bi2str.
        byte[] decodeBytes = Base64.getDecoder().decode(data);
        
        // check if successful decoding
        if (decodeBytes.length > 0) {
            ByteArrayInputStream is = new ByteArrayInputStream(decodeBytes);
            try {
                // ImageIO.read returns null when no installed reader recognizes the bytes. A null
                // result can therefore mean an unrecognized format as well as a read failure
                // caught below.
                return ImageIO.read(is);
            }
            catch (Exception e) {
                log.trace("str2bi failed.", e);
                return null;
            }
        }
        // Input that decodes to zero bytes also yields null.
        return null;
    }
    
    
    
    /*
     * Gets images metadata list
     */
    public static JSONArray getImagesMetaData(List<BufferedImage> lbi) {
        // Builds one JSON object per image, in list order, holding an empty projection string and
        // the pixel width and height; each object is also printed to standard output.
        JSONArray metaDataArray = new JSONArray();
        for (BufferedImage bi : lbi) {
            JSONObject metadata = new JSONObject();
            metadata.put("projection", "");
            metadata.put("width", bi.getWidth());
            metadata.put("height", bi.getHeight());
            metaDataArray.add(metadata);
            System.out.println("added to metaDataArray : " + metadata);
        }
        return metaDataArray;
    }
    
    
    
    /*
     * Puts BufferedImage to byte array
     */
    public static byte[] BufferedImageToByte(BufferedImage bi) throws Exception {
        // Returns the image as PNG bytes; the catch only rethrows, so any exception reaches the
        // caller unchanged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(bi, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            throw e;
        }
    }
    
    
    
    /*
     * Puts BufferedImage List to byte array of List
     */
    public static List<byte[]> BufferedImagesToBytes(List<BufferedImage> lbi) throws Exception {
        // Encodes each image with BufferedImageToByte, keeping list order. The first failure
        // propagates, and the bytes already encoded are discarded.
        List<byte[]> encodedImages = new ArrayList<>();
        for (BufferedImage bi : lbi) {
            encodedImages.add(BufferedImageToByte(bi));
        }
        return encodedImages;
    }
    
    
    /*
     * Counts non-black image pixels
     */
    public static int count(BufferedImage bi) {
        // Counts the pixels whose three bands are not all zero after conversion to TYPE_INT_BGR,
        // so (0, 0, 1) counts and only pure black is skipped. Alpha is not considered.
        bi = convert(bi, BufferedImage.TYPE_INT_BGR);
        int count = 0;
        int w = bi.getWidth();
        int h = bi.getHeight();
        Raster raster = bi.getRaster();
        int[] oc = new int[3];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                oc = raster.getPixel(x, y, oc);
                // ORing the bands gives a nonzero value exactly when at least one band is nonzero.
                if ((oc[0] | oc[1] | oc[2]) != 0) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    
        public static boolean save(BufferedImage img, String filepath) {
            // A null image or a blank path returns false before the file system is touched.
            if (img == null || filepath.isBlank()) {
                return false;
            }

            try {
                File file = new File(filepath);
                File parentDir = file.getParentFile();
                // Missing parent directories are created first, so that the write below has a
                // folder to write into.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // The format name is the lowercased extension, so "out/photo.PNG" gives "png"; a
                // path without a usable extension returns false.
                String format = getFileExtension(filepath);
                if (format == null) {
                    return false;
                }

                // ImageIO.write returns false when no writer exists for that format name, and that
                // value is passed on as the result. I/O errors are printed and also give false.
                return ImageIO.write(img, format, file);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        private static String getFileExtension(String filename) {
            // Takes the text after the last dot and lowercases it; a trailing dot or no dot gives
            // null, so "a.png" gives "png" while "a." and "a" give null.
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex >= 0 && dotIndex < filename.length() - 1) {
                return filename.substring(dotIndex + 1).toLowerCase();
            }
            return null;
        }    
}
