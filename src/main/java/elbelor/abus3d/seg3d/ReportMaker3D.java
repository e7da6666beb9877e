/*
 * Turns a list of 3D segmented masses into report entries. Make stores the report data, the mass
 * list and the study in fields, then runs the inherited makeReport. AnalyzeData walks the masses
 * in list order. For each mass it gathers the inserted captures as DICOM images, replaces every
 * unchecked descriptor with EMPTY and parses side, clock direction and distance from the position
 * text. It then asks the base class for a BI-RADS sentence and files a numbered item under an
 * axilla or breast list for left, right or error. MakeBreastImage renders the quadrant diagram for
 * the current segment.
 */
package elbelor.abus3d.seg3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.mod.StudyModel;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.RMItem;
import elbelor.util.core.NumberUtil;

public class ReportMaker3D extends BaseReportMaker {
  /**
   * AnalyzeData reads this list without a null check, so Make must supply it before AnalyzeData
   * runs.
   */
  ObservableList<Mass3DModel> mass3d = null;

  /**
   * Stores the inputs in fields before makeReport runs, and returns true in every case.
   */
  public Boolean Make(ReportData3D srdm, ObservableList<Mass3DModel> data, StudyModel smo) {

    reportdata = srdm;

    mass3d = data;
    study = smo;

    makeReport();
    return true;
  }



@Override
protected void AnalyzeData() {

      // The study's first dataset is shared by every DicomImage built below, so captures of all
      // masses carry that same dataset.
      DcmDataSet ds = study.getSis().get1stDs();

      for (int i=0; i< mass3d.size(); i++) {
          Mass3DModel dataModel = mass3d.get(i);

          // collect the captured segment images that were marked as inserted
          ArrayList<DicomImage> dcmImgs = new ArrayList<>();
          // Only captures whose isInserted is true reach the report; a mass with none still gets
          // its text entry, with an empty image list.
          ObservableList<Seg3DCaptured> captured = dataModel.getCaptured();
          for (Seg3DCaptured cap : captured) {
            if (!cap.isInserted()) {
              continue;
            }

            dcmImgs.add(new DicomImage(cap.getCaptured(), ds, null));
          }

          Enums.Nature enumNature = dataModel.getNature();
          Enums.Category enumCategory = dataModel.getModifiableCategory();

          // Nature and category above are passed without any check, but each of these descriptors
          // is used only when its matching _B flag is set. An unchecked one is passed as EMPTY,
          // whatever value the model still stores.
          Enums.EchoPattern enumEchoPattern = (dataModel.getEcho_pattern_B().get()) ? dataModel.getEchoPattern() : Enums.EchoPattern.EMPTY; // ECHO PATTERN
          Enums.Shape enumShape = (dataModel.getShape_B().get()) ? dataModel.getShape() : Enums.Shape.EMPTY; // SHAPE
          Enums.Orientation enumOrientation = (dataModel.getOrientation_B().get()) ? dataModel.getOrientation() : Enums.Orientation.EMPTY; // Orientation

          Enums.Margin enumMargin = (dataModel.getMargin_B().get()) ? dataModel.getMargin() : Enums.Margin.EMPTY; // Margin

          Enums.LesionBoundary enumLesionBoundary = (dataModel.getLesion_boundary_B().get()) ? dataModel.getLesionBoundary() : Enums.LesionBoundary.EMPTY; // Lesion boundary

          Enums.AcousticPosterior enumAcoustic = (dataModel.getAcoustic_posterior_B().get()) ? dataModel.getAcousticPosterior() : Enums.AcousticPosterior.EMPTY; //Posterior features ACOUSTIC

          Enums.Calcification enumCalcification = (dataModel.getCalcifications_B().get()) ? dataModel.getCalcifications() : Enums.Calcification.EMPTY; // Calcification

          Enums.LymphNode enumLymphNode = (dataModel.getLymph_nodes_B().get()) ? dataModel.getLymphNodes() : Enums.LymphNode.EMPTY; // Lymph Node

          Enums.Vascularity enumVascularity = (dataModel.getVascularity_B().get()) ? dataModel.getVascularity() : Enums.Vascularity.EMPTY; // Vascularity


          //--------------------
          String strPosition = dataModel.getPosition().get();  // (l/r)(clock)-(dist.)
          String strSize = dataModel.getSizeAsMm_UserDefined().get();

          // Only the first character decides the side, in any letter case: "l" gives 1, "r" gives
          // 2, and anything else gives 0, including an empty position. A 0 later routes the item
          // to the error list.
          String iLr  = "";
          if (strPosition.length() >0)
            iLr = strPosition.substring(0, 1);
          int idxLR = 0;
          if (iLr.equalsIgnoreCase("l"))
            idxLR = 1;
          else if (iLr.equalsIgnoreCase("r"))
            idxLR = 2;
          else
            idxLR = 0;

          String otherPositionInfo = "";
          double dMassDirectionClock = 0.0;
          double dMassDistance = 0.0;
          // Everything after the first two characters is split on "-". For "R 10-3" this yields
          // "10" and "3", so clock is 10.0 and distance is 3.0. A position shorter than two
          // characters, or one with no "-", throws here. The exception is only logged, and
          // whichever values were not yet set stay 0.0.
          try {
            otherPositionInfo = strPosition.substring(2);
            String[] iInfo = otherPositionInfo.split("-");

            dMassDirectionClock = NumberUtil.safeCastDouble(iInfo[0]);  // mass position
            dMassDistance = NumberUtil.safeCastDouble(iInfo[1]);
          } catch (Exception ex) {
            log.trace("string to double : " + ex.getMessage());
            ex.printStackTrace();
          }

          // Surrounding tissue flags are copied only when that attribute is checked; otherwise an
          // empty list is passed on.
          List<Enums.SurroundingTissue> listTissue = new ArrayList<>();
          if (dataModel.getSurrounding_tissue_B().get()) {
             listTissue.addAll(dataModel.getSurroundingTissueFlags());
          }


          boolean sa_position_chk = mass3d.get(i).getSAArea_B().get();
          boolean ax_position_chk = mass3d.get(i).getAXArea_B().get();

          // The mass counts as a scar when the raw position's text contains "scar" in any letter
          // case.
          boolean scar = mass3d.get(i).getRawPosition().toString().toLowerCase().contains("scar");


          // All the parsed and filtered values go into the base class's BI-RADS text builder, and
          // the segment comment is appended directly after that text.
          String strBiRadsTerm = BaseReportMaker.getBiRadsDescription(idxLR, dMassDirectionClock, dMassDistance, strSize, enumNature, enumCategory, enumEchoPattern, enumShape, enumOrientation, enumMargin, enumLesionBoundary, enumAcoustic, enumVascularity, enumCalcification, enumLymphNode, listTissue, sa_position_chk, ax_position_chk, scar);
          String cmt = GetSegmentComment(dataModel.getSegmentComment());

          //------- ax_right   ,, mass_desc_ax_left   ,, mass_desc_ax_right
          if (ax_position_chk) {
            if (idxLR == 1) {   // left breast
                          RMItem item = new RMItem(RMItem.Type.CONTEXT, String.format("axleft-%d", i));
                          item.text.set(String.format("%d.", i+1) + " " + strBiRadsTerm + cmt);
                          item.font.set(SmallFont);
                          item.setImages(dcmImgs);
                          item.indent.set(4);

                          mass_desc_ax_left.add(item);
            }
            else   if (idxLR == 2) {   //  right breast
                          RMItem item = new RMItem(RMItem.Type.CONTEXT, String.format("axright-%d", i));
                          item.text.set(String.format("%d.", i+1) + " " + strBiRadsTerm + cmt);
                          item.font.set(SmallFont);
                          item.setImages(dcmImgs);
                          item.indent.set(4);

                          mass_desc_ax_right.add(item);
            } else {
              RMItem item = new RMItem(RMItem.Type.CONTEXT, String.format("error-%d", i));
              item.text.set(String.format("%d.", i+1) + " " + strBiRadsTerm + cmt);
              item.font.set(SmallFont);
              item.setImages(dcmImgs);
              item.indent.set(4);

              mass_desc_error.add(item);
            }
          } else {
            //------- br_right   ,, mass_desc_left   ,, mass_desc_right
            if (idxLR == 1) {   // left breast
                          RMItem item = new RMItem(RMItem.Type.CONTEXT, String.format("brleft-%d", i));
                          item.text.set(String.format("%d.", i+1) + " " + strBiRadsTerm + cmt);
              item.font.set(SmallFont);
              item.setImages(dcmImgs);
              item.indent.set(4);

              mass_desc_left.add(item);
            }
            else   if (idxLR == 2) { //  right breast
                          RMItem item = new RMItem(RMItem.Type.CONTEXT, String.format("brright-%d", i));
                          item.text.set(String.format("%d.", i+1) + " " + strBiRadsTerm + cmt);
              item.font.set(SmallFont);
              item.setImages(dcmImgs);
              item.indent.set(4);

              mass_desc_right.add(item);
            } else {
              // An unknown side lands in the same error list from both branches, under the same
              // "error-i" ID scheme.
              RMItem item = new RMItem(RMItem.Type.CONTEXT, String.format("error-%d", i));
              item.text.set(String.format("%d.", i+1) + " " + strBiRadsTerm + cmt);
              item.font.set(SmallFont);
              item.setImages(dcmImgs);
              item.indent.set(4);

              mass_desc_error.add(item);
            }
          }
      }
}

    // builds the breast quadrant image from the current segment's view type
    @Override
    protected RMItem MakeBreastImage() {

        RMItem breastimageContext = new RMItem(RMItem.Type.CONTAINER, "breastimageContext");
        RMItem breastimage = new RMItem(RMItem.Type.BREASTIMAGE, "breast image");

        BreastQuadrants breastQuadrants = new BreastQuadrants();
        breastQuadrants.setQuadrantsAlignment(BreastQuadrants.QuadrantsAlign.horizontal);

        breastQuadrants.setDisplay_type(BreastQuadrants.QuadrantsDisplay.mass);
        breastQuadrants.setDisplay_color(BreastQuadrants.QuadrantsColor.category);

        // With no current segment, no view types are added and the diagram is snapshotted with
        // none.
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
        seg.ifPresent(s -> {
            Enums.MGViewPosition type = s.getSegKey().getType();

            //process according to view type
            if (type.isCC() || type.isAP()) {
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.front);
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.side);
            }
            if (type.isMLO()) {
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_front);
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_side);
            }
        });

        // The snapshot is stored in the inherited breastimg field; the returned container holds
        // the BREASTIMAGE item followed by a blank spacer item.
        breastimg = breastQuadrants.snapshot();

        breastimageContext.addChild(breastimage);
        breastimageContext.addChild(new RMItem(RMItem.Type.BLANK, ""));

        return breastimageContext;
    }
}
