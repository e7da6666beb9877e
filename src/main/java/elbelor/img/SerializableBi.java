/*
 * Copies a BufferedImage's pixels into plain arrays so it can go through Java serialization, and
 * getBi builds a new image from them. A TYPE_BYTE_GRAY source keeps its raw bytes, one per pixel.
 * Any other type is passed through ImgProc.convert with TYPE_INT_BGR and kept as getRGB ints.
 * getBi restores through the matching branch, and also runs the gray result through
 * ImgProc.convert with TYPE_INT_BGR.
 */
package elbelor.img;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class SerializableBi implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The type alone decides which one of the two arrays below is filled and which branch getBi
	 * takes.
	 */
	private final int bw, bh, type;
	private int[] pxls = null;
	private byte[] pxls_byte= null;
    public SerializableBi(BufferedImage bi) {
        // use ByteBuffer
        type = bi.getType();
        bw = bi.getWidth();
        bh = bi.getHeight();
        if (type == BufferedImage.TYPE_BYTE_GRAY) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(bw*bh);
            byte[] pixels = (byte[]) bi.getRaster().getDataElements(0, 0, bw, bh, null);
            // getDataElements gives exactly bw*bh bytes, so they always fit.
            if(pixels.length<=(bw*bh)) {
                byteBuffer.put(pixels);
            }
            pxls_byte = byteBuffer.array();
        }
        else{
        	bi = ImgProc.convert(bi, BufferedImage.TYPE_INT_BGR);
            // get RGB int buffer
            pxls = new int[bw*bh];
            bi.getRGB(0, 0, bw, bh, pxls, 0, bw);
        }
    }

    public BufferedImage getBi() {
    	BufferedImage image;
        if(type == BufferedImage.TYPE_BYTE_GRAY) {
            // create empty gray image
            image = new BufferedImage(bw, bh, type);
            if(pxls_byte!=null) {
                // copy to image
                ByteBuffer buffer = ByteBuffer.wrap(pxls_byte);
                // Copies the bytes straight into the new image's backing array in row order, with
                // no colour conversion.
                byte[] pixelData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                buffer.get(pixelData);
                image=ImgProc.convert(image, BufferedImage.TYPE_INT_BGR);
            }
        } else {
            image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_BGR);
            if(pxls!=null) {
	            // restore pxls into image
	            image.setRGB(0, 0, bw, bh, pxls, 0, bw);
            }
        }
        return image;
    }
}
