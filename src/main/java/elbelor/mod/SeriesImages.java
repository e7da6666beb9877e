/*
 * Holds the images of one series as a list of SeriesImageModel, inherited as ts. It adds helpers
 * that pick a dataset, filter images by series number and view position, and release pixel data.
 * clearImages disposes each valid image's graphics and detaches the image, after which getBi and
 * getDs on those models return null.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 한개의 Series에 속하는 이미지데이터를 관리하는 클래스
 */
public class SeriesImages extends elbelor.vm.MyModelList<SeriesImageModel> {
    protected Logger log = LoggerFactory.getLogger(getClass());

    public SeriesImages(){
        super();
    }

    public SeriesImages(List<SeriesImageModel> imos){
        // Wraps the caller's list rather than copying it, so later changes made through either
        // reference are shared.
        this.ts = Collections.synchronizedList(imos);
    }

    public void clearImages(){
        if( this.ts != null ){
            for(SeriesImageModel m : this.ts){
                if(m == null)
                    continue;
                BufferedImage bi = m.getBi();
                if( bi != null ){
                    // Models whose image is absent or invalid are skipped, since getBi returns
                    // null for them.
                    bi.getGraphics().dispose();
                    m.setDcmImg(null);
                }
            }
        }
    }

    @Override
    public synchronized SeriesImageModel get(String uid){
        // Lookup by UID is not supported; this always returns null.
        log.warn("not implemented.");
        return null;
    }

    @Override
    public synchronized void del(String uid){
        for(SeriesImageModel tmp : this.ts) {
            // Matches on series UID and removes only the first match. Leaving the loop right after
            // remove avoids a ConcurrentModificationException from the for-each iterator.
            if( tmp.getSrsinstuid().equals(uid) ){
                this.ts.remove(tmp);
                break;
            }
        }
    }

    public DcmDataSet get1stDs(){
        return !this.ts.isEmpty() ? this.ts.getFirst().getDs() : null;
    }

    public DcmDataSet getCenterDs() {
        if( this.ts.isEmpty() ) return null;
        // size/2 picks the middle element, or the upper of the two middle elements for an even
        // size: 5 images give index 2, and 4 images also give index 2.
        int centerIdx = Math.max(0, Math.min(this.ts.size()-1, this.ts.size()/2));
        return this.ts.get(centerIdx).getDs();
    }

    public java.util.List<SeriesImageModel> getSims() {
        return this.ts;
    }

    public List<DicomImage> getDcmImgs(int srn, Enums.MGViewPosition type){
        List<DicomImage> dcmImgs = new ArrayList<>();
        for(SeriesImageModel m : this.ts) {
            // Images of other series or other view positions are skipped. The returned list can
            // hold null entries for images that were cleared.
            if( m.getSrsno() != srn ) continue;
            if( m.getmgViewPosition() != type ) continue;
            dcmImgs.add( m.getDcmImg() );
        }
        return dcmImgs;
    }

    public BufferedImage getBi(int idx){
        // An out-of-range idx throws IndexOutOfBoundsException from the list.
        return this.ts.get(idx).getBi();
    }
}
