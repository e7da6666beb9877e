/*
 * Orders SeriesImageModel instances in two ways. As a Comparator, it sorts by the ImageSortType
 * chosen at construction: image numbers within series numbers, SOP UID text, slice location, or
 * study date and time. For slice location and study time, ties fall back to series and image
 * order. Two static helpers rearrange mammography lists by view position, but only when the first
 * entry's Modality tag is MG. One sorts each run of images whose view positions don't repeat, and
 * the other makes one pass of neighbour swaps over viewports. MGSortType chooses between the
 * right-left order list and the enum's declaration order.
 */
package elbelor.mod;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.util.core.NumberUtil;
import elbelor.vm.IFinalViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesImageModelSort implements Comparator<SeriesImageModel> {
    // Mammography view order: right side views first, then left side views
    private static final java.util.ArrayList<Enums.MGViewPosition> order_rightleft =  new java.util.ArrayList<>( java.util.Arrays.asList(
            Enums.MGViewPosition.RCC, //1. right cranio-caudal view
            Enums.MGViewPosition.RMLO, //2. right medio-lateral oblique view
            Enums.MGViewPosition.RAP, //3. right anterior posterior view
            Enums.MGViewPosition.LCC, //4. left cranio-caudal view
            Enums.MGViewPosition.LMLO, //5. left medio-lateral oblique view
            Enums.MGViewPosition.LAP, //6. left anterior posterior view
            Enums.MGViewPosition.Undefined
    ));

    /**
     * Fixed at construction; compare switches on it for every comparison.
     */
    private final Enums.ImageSortType sorttype;
    protected static Logger log = LoggerFactory.getLogger(SeriesImageModelSort.class);

    public SeriesImageModelSort(Enums.ImageSortType sorttype) {
        this.sorttype = sorttype;
    }

    private static int compare_mg_viewposition(SeriesImageModel first, SeriesImageModel second){
        // Uses the enum's declaration order, not the right-left list.
        return first.getmgViewPosition().compareTo(second.getmgViewPosition());
    }

    private static int compare_mg_viewposition_rightleft(SeriesImageModel first, SeriesImageModel second){
        // indexOf gives the rank. A position missing from the list gets -1 and so sorts ahead of
        // RCC.
        int order1 = order_rightleft.indexOf(first.getmgViewPosition());
        int order2 = order_rightleft.indexOf(second.getmgViewPosition());
        return Integer.compare(order1, order2);
    }

    private static int compare_ins_asc(SeriesImageModel first, SeriesImageModel second){
        if(first.getSrsno() == second.getSrsno()) {
            // Series 2 against series 1 gives a positive result, so series 1 comes first. Within
            // one series, image 3 against image 5 gives -2.
            return first.getImgno() - second.getImgno();
        }
        return first.getSrsno() - second.getSrsno();
    }

    private static int compare_ins_des(SeriesImageModel first, SeriesImageModel second){
        // Same keys with the operands swapped, so higher series and image numbers come first.
        if(second.getSrsno() == first.getSrsno()) {
            return second.getImgno() - first.getImgno();
        }
        return second.getSrsno() - first.getSrsno();
    }

    public static void sortSeriesImageModel_MGPosition(List<SeriesImageModel> sis, Enums.MGSortType sorttype){
        if( sorttype == Enums.MGSortType.none ){
            log.trace("sortSeriesImageModel_MGPosition skip. MGSortType is none");
            return;
        }
        if( sis == null || sis.size() <= 1 ){
            log.trace("sortSeriesImageModel_MGPosition skip. SeriesImageModel is empty");
            return;
        }

        // Only the first image's dataset decides whether the list counts as mammography; later
        // images are not checked.
        DcmDataSet ds = sis.getFirst().getDs();
        if( ds == null ) return;
        String strModality = ds.findValue("Modality", "");
        if( !strModality.equalsIgnoreCase("MG") ){
            log.trace("sortSeriesImageModel_MGPosition skip. modality is '{}'",strModality);
            return;
        }

        // Sort each run of images that has no repeated view position
        Set<Enums.MGViewPosition> mgpositions = new java.util.HashSet<>();
        // start_idx and end_idx bound the current run inclusively, and the set holds the view
        // positions already seen in it.
        int start_idx = 0;
        int end_idx = 0;
        for(int n=0; n< sis.size(); n++){
            SeriesImageModel si = sis.get(n);
            // A repeated position closes the run before it. For example, with right_left and
            // positions LCC, RCC, LCC, RMLO, the repeat at index 2 sorts indices 0 to 1 into RCC,
            // LCC. A new run then starts at index 2 and later becomes RMLO, LCC.
            if( mgpositions.contains(si.getmgViewPosition()) ) {
                List<SeriesImageModel> sub_si = sis.subList(start_idx, end_idx+1);
                // subList is a view, so sorting it reorders sis in place. Any other MGSortType
                // value compares as 0, which leaves the run as it is.
                sub_si.sort((SeriesImageModel first, SeriesImageModel second) -> {
                    if(sorttype == Enums.MGSortType.right_left) return compare_mg_viewposition_rightleft(first, second);
                    else if(sorttype == Enums.MGSortType.mg_order) return compare_mg_viewposition(first, second);
                    return 0;
                });

                // Writes the sorted run back into sis position by position.
                for(int m= start_idx; m<=end_idx; m++) {
                    sis.set(m, sub_si.get(m-start_idx));
                }
                mgpositions.clear();
                start_idx = n;
                end_idx = n;
                mgpositions.add(si.getmgViewPosition());
            }
            else {
                mgpositions.add(si.getmgViewPosition());
                end_idx = n;
            }
        }
        // The last run is sorted only when it spans more than one index; a single trailing image
        // needs nothing.
        if( start_idx != end_idx ){
            List<SeriesImageModel> sub_si = sis.subList(start_idx, end_idx+1);
            sub_si.sort((SeriesImageModel first, SeriesImageModel second) -> {
                if(sorttype == Enums.MGSortType.right_left) return compare_mg_viewposition_rightleft(first, second);
                else if(sorttype == Enums.MGSortType.mg_order) return compare_mg_viewposition(first, second);
                return 0;
            });

            for(int m= start_idx; m<=end_idx; m++){
                sis.set(m, sub_si.get(m-start_idx));
            }
        }
    }

    public static void sortViewport_MGPosition(java.util.List<IFinalViewport> ivps, Enums.MGSortType sorttype){
        if( sorttype == Enums.MGSortType.none ){
            log.trace("sortViewport_MGPosition skip. MGSortType is none");
            return;
        }
        if( ivps == null || ivps.size() <= 1 ){
            log.trace("sortViewport_MGPosition skip. viewport is empty");
            return;
        }

        // The first viewport's current image decides the modality check. Without an image or
        // dataset, nothing is reordered.
        SeriesImageModel tsim = ivps.getFirst().getCurrentSi();
        if( tsim == null ) return;
        DcmDataSet ds = tsim.getDs();
        if( ds == null ) return;
        String strModality = ds.findValue("Modality", "");
        if( !strModality.equalsIgnoreCase("MG") ){
            log.trace("sortViewport_MGPosition skip. modality is '{}'",strModality);
            return;
        }

        // Swap adjacent viewports out of order within a run of distinct view positions
        java.util.Set<Enums.MGViewPosition> mgpositions = new java.util.HashSet<>();
        mgpositions.add(ivps.getFirst().getCurrentSi().getmgViewPosition());
        // Walks adjacent pairs once. Within a run of distinct positions, a pair that is out of
        // order is swapped, so the larger entry moves on and is compared with the next viewport.
        // An entry moves toward the front by at most one slot per call. A repeated position starts
        // a new run, and its pair is not compared.
        for(int n=1; n<ivps.size(); n++){
            IFinalViewport ivp0 = ivps.get(n-1);
            IFinalViewport ivp1 = ivps.get(n);
            SeriesImageModel first = ivp0.getCurrentSi();
            SeriesImageModel second = ivp1.getCurrentSi();
            // Pairs where either viewport has no current image are skipped, and their positions
            // are not recorded.
            if(first == null || second == null) continue;
            if(mgpositions.contains(second.getmgViewPosition())){
                mgpositions.clear();
                mgpositions.add(second.getmgViewPosition());
            } else {
                mgpositions.add(second.getmgViewPosition());
                int mgResult = 0;
                if(sorttype == Enums.MGSortType.right_left) mgResult = compare_mg_viewposition_rightleft(first, second);
                else if(sorttype == Enums.MGSortType.mg_order) mgResult = compare_mg_viewposition(first, second);

                if (mgResult > 0) {
                    // Swaps the viewport objects themselves. For example, RMLO followed by RCC
                    // under right_left has ranks 1 and 0, so the two are swapped.
                    ivps.set(n - 1, ivp1);
                    ivps.set(n, ivp0);
                }
            }
        }
    }


	@Override
	public int compare(SeriesImageModel first, SeriesImageModel second) {
        // Nulls sort first; two nulls compare equal.
        if( first == null && second == null) return 0;
        if( first == null ) return -1;
        if( second == null ) return 1;

		switch (sorttype) {
			case instance_no_asc:
                return compare_ins_asc(first, second);
			case instance_no_des:
                return compare_ins_des(first, second);
			case sop_instance_asc:
                // Case-insensitive text order of the SOP UIDs, not numeric order per component, so
                // "1.10" sorts before "1.9".
                return first.getSopinstuid().compareToIgnoreCase(second.getSopinstuid());
			case sop_instance_des:
                return second.getSopinstuid().compareToIgnoreCase(first.getSopinstuid());
			case slice_location_asc: {
                double sl0 = first.getSliceLocation();
                double sl1 = second.getSliceLocation();
                // When doubleEquals reports the two locations equal within the 0.001 argument, the
                // order falls back to ascending series and image numbers.
                if( NumberUtil.doubleEquals(sl0, sl1, 0.001))
                    return compare_ins_asc(first, second);
                else if( sl0 > sl1 )
                    return 1;
                else if( sl0 < sl1 )
                    return -1;
				}
			case slice_location_des: {
                double sl0 = first.getSliceLocation();
                double sl1 = second.getSliceLocation();
                // Descending mirror: the larger location comes first, and equal locations use
                // descending series and image order.
                if( NumberUtil.doubleEquals(sl0, sl1, 0.001))
                    return compare_ins_des(first, second);
                else if( sl1 > sl0 )
                    return 1;
                else if( sl1 < sl0 )
                    return -1;
                break;
				}
			case study_time_asc: {
                // Compares the "date time" strings from getStudydatetime. DICOM DA and TM values
                // sort chronologically as text, and equal strings fall back to image order.
                if(first.getStudydatetime().equalsIgnoreCase(second.getStudydatetime()))
                    return compare_ins_asc(first, second);
                return first.getStudydatetime().compareToIgnoreCase(second.getStudydatetime());
				}
			case study_time_des: {
                if( second.getStudydatetime().equalsIgnoreCase(first.getStudydatetime()) )
                    return compare_ins_des(first, second);
                return second.getStudydatetime().compareToIgnoreCase(first.getStudydatetime());
				}
            default:
                // An unhandled sort type returns 0, which keeps the relative order under a stable
                // sort such as List.sort.
                return 0;
		}
		return first.getSopinstuid().compareToIgnoreCase(second.getSopinstuid());
	}
 
}
