/*
 * Models one 3D lesion segment as a list of measurement lines, each a pair of 3D endpoints, and
 * derives its bounds, center, axis lengths, volume and area from those lines. It also holds a VTK
 * surface, the actor that draws it and a stencil mask cut from the parent's volume, plus a
 * Mass3DModel record that is kept in step with this item. Lines are added, or removed by endpoint
 * matching, through addData and deleteData, and makeSegmentation turns the item into polydata and
 * a mask. The nipple-based position and distance queries read that surface, so it must be built
 * first, and they also read the parent Seg3D. getMass refreshes the mass record on every call, and
 * toJson and fromJson save and restore the item.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.scene.paint.Color;

import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.etc.Pair;
import elbelor.fx.MyFxGui;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkDataSetMapper;
import vtk.vtkImageData;
import vtk.vtkImageStencilData;
import vtk.vtkMath;
import vtk.vtkPolyData;
import vtk.vtkStaticPointLocator;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;

/**
 * Two items are equal when their segment IDs match; name, lines and color are not compared.
 */
public class Seg3DItem {
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Owning Seg3D; it may be null, but the nipple, position, breast-bound and JSON-loading paths
     * read it without a check.
     */
    Seg3D parent = null;

    int segID = 0;
    String name = "";

    /**
     * Measurement lines as (first endpoint, second endpoint); every endpoint array is expected to
     * hold x, y, z.
     */
    List<Pair<double[], double[]>> segdata = new ArrayList<>();

    vtkPolyData segmentation = null;
    vtkDataSetMapper segmentationMapper = new vtkDataSetMapper();
    vtkActor segmentationActor = new vtkActor();
    Color segmentationColor;
    /**
     * Stencil produced by makeSegmentation from the current surface and a volume; it stays null
     * until then.
     */
    vtkImageStencilData segmentationMask = null;

    Mass3DModel mass = new Mass3DModel();

    /**
     * The mass record gets the same ID and the parent's segment key up front, so it matches this
     * item before the first updateMass.
     */
    public Seg3DItem(Seg3D parent, final int nID, final String name) {
        this.parent = parent;

        this.segID = nID;
        mass.setSegID(nID);
        mass.setModifiableCategory(Enums.Category.C3);
        if (parent!=null) mass.setSegKey(parent.getSegKey());

        this.name = name;

        segmentationColor = MyFxGui.getColor(nID);

        segmentationMapper.ScalarVisibilityOn();
        segmentationMapper.SetColorModeToDefault();
        segmentationActor.SetMapper(segmentationMapper);
        segmentationActor.GetProperty().SetRepresentationToSurface();
        segmentationActor.GetProperty().SetAmbient(0.8);
        segmentationActor.GetProperty().SetDiffuse(0.8);
        segmentationActor.GetProperty().SetSpecular(0.8);
        segmentationActor.PickableOn();

        // Pushes the initial color into the actor's surface properties; assigning the field alone
        // would not change the rendering.
        setSegmentationColor(segmentationColor);
    }

    /**
     * Delegates to the four-point overload; it returns false when either pair is null and
     * assertions are off.
     */
    public static boolean isSameline(Pair<double[], double[]> line1 , Pair<double[], double[]> line2) {
        assert(line1!=null);
        assert(line2!=null);

        if (line1 != null && line2 != null) return isSameline(line1.getK(), line1.getV(), line2.getK(), line2.getV());
        return false;
    }

    /**
     * Two lines match when their endpoints agree within DELTA on every coordinate, in either
     * order. The direct pairing is tested first, then the reversed one.
     */
    public static boolean isSameline(double[] pt1, double[] pt2, double[] pto1, double[] pto2) {
        assert(pt1!=null);
        assert(pt1.length == 3);
        assert(pt2!=null);
        assert(pt2.length == 3);
        assert(pto1!=null);
        assert(pto1.length == 3);
        assert(pto2!=null);
        assert(pto2.length == 3);

        final double DELTA = 0.00001;

        // The first branch requires all six coordinates to match in the direct order; the later
        // checks inside it repeat tests already passed. For example, (0,0,0)-(1,1,1) against
        // (1,1,1)-(0,0,0) fails here and moves on to the reversed test.
        if (Math.abs(pt1[0]-pto1[0]) < DELTA && Math.abs(pt1[1]-pto1[1]) < DELTA && Math.abs(pt1[2]-pto1[2]) < DELTA
                && Math.abs(pt2[0]-pto2[0]) < DELTA && Math.abs(pt2[1]-pto2[1]) < DELTA && Math.abs(pt2[2]-pto2[2]) < DELTA) {
            if (Math.abs(pt1[1]-pto1[1]) >= DELTA) return false;
            if (Math.abs(pt1[2]-pto1[2]) >= DELTA) return false;
            if (Math.abs(pt2[0]-pto2[0]) >= DELTA) return false;
            if (Math.abs(pt2[1]-pto2[1]) >= DELTA) return false;
            if (Math.abs(pt2[2]-pto2[2]) >= DELTA) return false;
            return true;
        } else if (Math.abs(pt1[0]-pto2[0]) < DELTA) {
            if (Math.abs(pt1[1]-pto2[1]) >= DELTA) return false;
            if (Math.abs(pt1[2]-pto2[2]) >= DELTA) return false;
            if (Math.abs(pt2[0]-pto1[0]) >= DELTA) return false;
            if (Math.abs(pt2[1]-pto1[1]) >= DELTA) return false;
            if (Math.abs(pt2[2]-pto1[2]) >= DELTA) return false;
            return true;
        }

        return false;
    }

    public Color getSegmentationColor() {
        return  segmentationColor;
    }

    public void setSegmentationColor(Color segmentationColor) {
        this.segmentationColor = segmentationColor;
        // JavaFX color components run from 0 to 1, the same range VTK property colors take, so
        // they pass through without scaling.
        segmentationActor.GetProperty().SetColor(segmentationColor.getRed(), segmentationColor.getGreen(), segmentationColor.getBlue());
        segmentationActor.GetProperty().SetDiffuseColor(segmentationColor.getRed(), segmentationColor.getGreen(), segmentationColor.getBlue());
        segmentationActor.GetProperty().SetSpecularColor(1, 1, 1);
        segmentationActor.GetProperty().SetSpecularPower(20);
    }

    public int getSegID() {
        return segID;
    }

    /**
     * Keeps the mass record's ID in step with this item.
     */
    public void setSegID(int segID) {
        this.segID = segID;
        mass.setSegID(segID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each call recomputes the mass's raw size and position from the current lines before
     * returning it.
     */
    public Mass3DModel getMass() {
        updateMass();
        return mass;
    }

    public List<Pair<double[], double[]>> getAllData() {
        return  segdata;
    }

    public void clearData() {
        segdata.clear();
    }

    /**
     * Rejects zero-length lines under assertions, because a line whose endpoints coincide adds no
     * size.
     */
    public void addData(double[] pt1, double[] pt2 ) {
        assert(pt1!=null);
        assert(pt1.length == 3);
        assert(pt2!=null);
        assert(pt2.length == 3);
        assert(pt1[0] != pt2[0] || pt1[1] != pt2[1] || pt1[2] != pt2[2]);

        segdata.add(new Pair<>(pt1, pt2));
    }

    /**
     * Orders lines by squared length, which ranks them the same as true length without a square
     * root. The result is (shortest line, longest line), or null when there are no lines.
     */
    public Pair<Pair<double[], double[]>,Pair<double[], double[]>> getMinMax() {
        if (segdata.isEmpty()) return null;
        vtkMath vmath = new vtkMath();
        Comparator<Pair<double[], double[]>> comparatorDistance = (l1, l2) -> {
            double distance1 = vmath.Distance2BetweenPoints(l1.getK(), l1.getV());
            double distance2 = vmath.Distance2BetweenPoints(l2.getK(), l2.getV());
            return Double.compare(distance1, distance2);
        };

        Pair<double[], double[]> maxValue = segdata.stream().max(comparatorDistance).orElse(null);
        Pair<double[], double[]> minValue = segdata.stream().min(comparatorDistance).orElse(null);

        return new Pair<>(minValue, maxValue);
    }


    /**
     * Removes every stored line that matches in either endpoint order and returns true if at least
     * one was removed.
     */
    public boolean deleteData(double[] pt1, double[] pt2) {
        assert(pt1!=null);
        assert(pt1.length == 3);
        assert(pt2!=null);
        assert(pt2.length == 3);
        assert(pt1[0] != pt2[0] || pt1[1] != pt2[1] || pt1[2] != pt2[2]);

        // Predicate 사용
        return segdata.removeIf(p -> isSameline(p.getK(), p.getV(), pt1, pt2) );
    }

    /**
     * Starts from inverted sentinel bounds so the first endpoint sets each min and max; with no
     * lines the sentinels come back unchanged.
     */
    public double[] calcSegBounds() {
        double [] bounds = {Double.MAX_VALUE, -Double.MAX_VALUE,
                Double.MAX_VALUE, -Double.MAX_VALUE,
                Double.MAX_VALUE, -Double.MAX_VALUE};

        for(var segpt : segdata) {
            // pt1
            double[] pt1 = segpt.getK();
            if (pt1[0]<bounds[0]) bounds[0] = pt1[0];
            if (bounds[1]<pt1[0]) bounds[1] = pt1[0];
            if (pt1[1]<bounds[2]) bounds[2] = pt1[1];
            if (bounds[3]<pt1[1]) bounds[3] = pt1[1];
            if (pt1[2]<bounds[4]) bounds[4] = pt1[2];
            if (bounds[5]<pt1[2]) bounds[5] = pt1[2];

            // pt2
            double[] pt2 = segpt.getV();
            if (pt2[0]<bounds[0]) bounds[0] = pt2[0];
            if (bounds[1]<pt2[0]) bounds[1] = pt2[0];
            if (pt2[1]<bounds[2]) bounds[2] = pt2[1];
            if (bounds[3]<pt2[1]) bounds[3] = pt2[1];
            if (pt2[2]<bounds[4]) bounds[4] = pt2[2];
            if (bounds[5]<pt2[2]) bounds[5] = pt2[2];
        }

        // 만약 한줄로 이루어진 데이터와 같이 바운드의 부피가 너무 작을 경우엔 사이즈를 확장하여 작업한다.
        double minDistance = Double.MAX_VALUE;
        if (bounds[1]-bounds[0] > 0) minDistance = Math.min(minDistance, bounds[1]-bounds[0]);
        if (bounds[3]-bounds[2] > 0) minDistance = Math.min(minDistance, bounds[3]-bounds[2]);
        if (bounds[5]-bounds[4] > 0) minDistance = Math.min(minDistance, bounds[5]-bounds[4]);
        // An empty list or an all-zero extent leaves minDistance at its sentinel, and the bounds
        // are returned without padding, so a single point still yields a usable center.
        if (minDistance == Double.MAX_VALUE || minDistance <= 0.0) {
            // minDistance가 0이지만 CenterPos은 나오도록...
            return bounds;
        }

        // A flat axis is widened by the smallest positive extent, centered on its value. For
        // example, x spanning 0..4, y 0..2 and z fixed at 5 gives minDistance 2, so z becomes
        // 4..6.
        if (bounds[1]-bounds[0] <= 0) { bounds[0] -= minDistance/2; bounds[1] += minDistance/2; }
        if (bounds[3]-bounds[2] <= 0) { bounds[2] -= minDistance/2; bounds[3] += minDistance/2; }
        if (bounds[5]-bounds[4] <= 0) { bounds[4] -= minDistance/2; bounds[5] += minDistance/2; }

        return bounds;
    }

    /**
     * Midpoint of calcSegBounds on each axis; with no lines the sentinel bounds overflow to
     * negative infinity here, which is why isValid rejects that case.
     */
    public double[] getCenter() {
        double[] bounds = calcSegBounds();
        double center[] = new double[3];

        center[0] = bounds[0] + (bounds[1]-bounds[0])*0.5;
        center[1] = bounds[2] + (bounds[3]-bounds[2])*0.5;
        center[2] = bounds[4] + (bounds[5]-bounds[4])*0.5;

        return center;
    }

    public vtkImageStencilData getMask() {
        return segmentationMask;
    }

    /**
     * The mapper is given the polydata before the null test, and the mask is built from the same
     * polydata against vol.
     */
    protected boolean makeSegmentation(vtkPolyData polydata, vtkImageData vol) {
        segmentation = polydata;

        segmentationMapper.SetInputData(segmentation);
        segmentationMapper.Update();

        segmentationMask = vtk3DUtil.addPolydata2Volume(polydata, vol);
        return (segmentation!=null);
    }

    /**
     * Replaces any earlier surface with an oval built by Seg3DDisplay from this item and its
     * current color, then rebuilds the mask.
     */
    public boolean makeSegmentation(vtkImageData vol) {
        segmentation = Seg3DDisplay.createOval(this, segmentationColor);
        return makeSegmentation(segmentation, vol);
    }

    /**
     * Returns silently unless both arrays hold exactly three values. rotAngle is in degrees about
     * X, then Y, then Z.
     */
    public void setNipplePosition(final double[] pos, final double [] rotAngle, vtkImageData vol) {
        if (pos==null || rotAngle==null) return;
        if (pos.length!=3 || rotAngle.length!=3) return;

        final double MODEL_OPACITY = 1.0;
        segmentationActor.GetProperty().SetOpacity(MODEL_OPACITY);

        vtkPolyData nipple = vtk3DUtil.makeNipple();
        double[] center = nipple.GetCenter();

        vtkTransform trans = new vtkTransform();
        trans.Identity();
        // In PostMultiply mode each step applies after the one before: the nipple model is moved
        // so its center is at the origin, rotated in place, and only then moved to pos.
        trans.PostMultiply();

        trans.Translate(-center[0], -center[1], -center[2]);
        trans.RotateWXYZ(rotAngle[0], 1.0, 0.0, 0.0);	// rotate the model around X
        trans.RotateWXYZ(rotAngle[1], 0.0, 1.0, 0.0);	// rotate the model around Y
        trans.RotateWXYZ(rotAngle[2], 0.0, 0.0, 1.0);	// rotate the model around Z
        trans.Translate(pos[0], pos[1], pos[2]);

        vtkTransformPolyDataFilter trfilter = new vtkTransformPolyDataFilter();
        trfilter.SetInputData(nipple);
        trfilter.SetTransform(trans);
        trfilter.Update();

        // Stores the placed model as this item's surface and cuts the mask from vol with it.
        this.makeSegmentation(trfilter.GetOutput(), vol);

        segmentationMapper.SetInputData(trfilter.GetOutput());
        segmentationMapper.Update();
    }

    public vtkPolyData getSegmentation() {
        return segmentation;
    }

    public vtkActor getSegmentationActor() {
        return segmentationActor;
    }

    /**
     * Valid needs at least one line and bounds with no sentinel left in them.
     */
    public boolean isValid() {
        if (segdata.size()==0) return false;

        double [] bounds = calcSegBounds();

        for(double bound : bounds)
            if (bound == Double.MAX_VALUE || bound == -Double.MAX_VALUE)
                return false;

        return true;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Seg3DItem seg3DItem = (Seg3DItem) o;
        return Objects.equals(getSegID(), seg3DItem.getSegID());
    }

    public boolean capture3D(SegKey key) {
        BufferedImage bi= Seg3DSet.getInstance().get3DPane(key).capture();
        if (bi==null) return false;
        mass.addCapture("usercapture3d", bi, Seg3DCaptured.CaptureType.userappended);
        return true;
    }

    /**
     * Keeps the largest squared length and takes the root once at the end; lines of length 3 and 5
     * give 5. Invalid items give 0.
     */
    public double getLongAxis() {
        if (!isValid()) return 0;
        vtkMath math = new vtkMath();
        double longaxis = 0;

        for(var segpt : segdata) {
            final double pt1[] = segpt.getK();
            final double pt2[] = segpt.getV();
            longaxis = Math.max(math.Distance2BetweenPoints(pt1, pt2), longaxis);
        }

        return Math.sqrt(longaxis);
    }

    /**
     * Mirrors getLongAxis with the minimum, so lines of length 3 and 5 give 3.
     */
    public double getShortAxis() {
        if (!isValid()) return 0;
        vtkMath math = new vtkMath();
        double shortaxis = Double.MAX_VALUE;

        for(var segpt : segdata) {
            final double pt1[] = segpt.getK();
            final double pt2[] = segpt.getV();
            shortaxis = Math.min(math.Distance2BetweenPoints(pt1, pt2), shortaxis);
        }

        return Math.sqrt(shortaxis);
    }

    /**
     * Treats the bounding box extents as ellipsoid diameters: π·a·b·c/6 equals (4/3)π times the
     * three half-extents. Extents 2, 2, 2 give about 4.19, the volume of a unit sphere.
     */
    public double getMeasureVolume() {
        if (!isValid()) return 0;
        double[] size = calcSegBounds();
        return Math.PI*(size[1]-size[0])*(size[3]-size[2])*(size[5]-size[4])/6;
    }

    /**
     * Thomsen's ellipsoid surface-area approximation with p = 1.6075 on the half-extents;
     * half-extents of 1, 1, 1 give 4π, about 12.57.
     */
    public double getMeasureArea() {
        if (!isValid()) return 0;
        final double [] size = calcSegBounds();
        final double p=1.6075;
        double ap=Math.pow((size[1]-size[0])/2.,1.6075);
        double bp=Math.pow((size[3]-size[2])/2.,1.6075);
        double cp=Math.pow((size[5]-size[4])/2.,1.6075);

        final double sum = (ap*bp+ap*cp+bp*cp)/3;

        return  Math.pow(sum,1/p)*4*Math.PI;
    }

    public double[] getBreastBound() {
        assert(parent!=null);
        return parent.getBreastBound();
    }

    /**
     * Falls back to the parent's nipple position when none is given. The result is the surface
     * vertex closest to it, so the surface must already be built.
     */
    public double[] getNearPointFromNipple(double[] nipplePos) {
        if (!isValid()) return null;

        if (nipplePos==null) nipplePos = parent.getNipplePos();
        if (nipplePos==null) {
            log.trace("getNearPointFromNipple : nipplePos is null.");
            return null;
        }

        // specific point을 찾기 위함
        vtkStaticPointLocator loc = new vtkStaticPointLocator();
        loc.SetDataSet(segmentation);
        loc.BuildLocator();
        // An empty locator means the surface has no points to search, so there is no near point.
        if (loc.GetNumberOfBuckets() == 0) return null;
        // nipplePos와 가장 가까운 pos를 찾는다.
        int cellId = (int) loc.FindClosestPoint(nipplePos);
        assert(0 <= cellId);
        assert(cellId < segmentation.GetNumberOfPoints());
        double[] nearPt = segmentation.GetPoint(cellId);
        return nearPt;
    }

    /**
     * Straight-line distance from the nipple to the nearest surface vertex; 0 is returned both
     * when the item is invalid and when no vertex is found.
     */
    public double getDistanceFromNipple(double[] nipplePos ) {
        if (!isValid()) return 0;
        if (nipplePos==null) nipplePos = parent.getNipplePos();

        double[] nearPt = getNearPointFromNipple(nipplePos);
        if (nearPt==null) return 0;

        vtkMath math = new vtkMath();
        return Math.sqrt(math.Distance2BetweenPoints(nipplePos, nearPt));
    }

    /**
     * Needs a parent for its view type and breast bounds; the near point may be null when passed
     * on to Seg3DPosStr.
     */
    public String getPositionString(double[] nipplePos ) {
        if (nipplePos==null) nipplePos = parent.getNipplePos();
        Enums.MGViewPosition type = parent.getSegKey().getType();

        double[] nearPt = getNearPointFromNipple(nipplePos);
        double[] bounds = parent.getBreastBound();

        return Seg3DPosStr.GetPositionStr(type, nearPt, nipplePos, bounds);
    }

    public String getSimplePositionString(double[] nipplePos ) {
        if (nipplePos==null) nipplePos = parent.getNipplePos();
        Enums.MGViewPosition type = parent.getSegKey().getType();

        double[] nearPt = getNearPointFromNipple(nipplePos);
        double[] bounds = parent.getBreastBound();

        return Seg3DPosStr.GetSimplePositionStr(type, nearPt, nipplePos, bounds);
    }

    /**
     * Writes the ID, the name, the color as its JavaFX string form (which Color.valueOf reads back
     * in fromJson), the lines and the nested mass object.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();

        object.addProperty("SegID", getSegID());
        object.addProperty("Name", getName());

        Color col = getSegmentationColor();
        object.addProperty("Color", col.toString() );

        {
            JsonArray array = new JsonArray();
            for (var segpt : segdata) {
                String strPt1 = vtk3DUtil.point3d2str(segpt.getK());
                String strPt2 = vtk3DUtil.point3d2str(segpt.getV());
                // Each line is stored as one string, with its two points joined by "-". fromJson
                // splits on the "-" that follows a digit or "]" and expects exactly two parts.
                array.add(strPt1+"-"+strPt2);
            }
            object.add("SegData", array);
        }

        object.add("Mass", mass.toJson() );

        return object;
    }

    /**
     * Each key is optional and is applied only when present. The color is read before SegData, so
     * the oval rebuilt from the lines gets the loaded color.
     */
    public boolean fromJson(JsonObject data) {
        if (data==null) {
            log.trace("Seg3DItem fromJson : JsonObject is null");
            return false;
        }

        if (data.has("SegID")) setSegID(data.get("SegID").getAsInt());
        if (data.has("Name")) setName(data.get("Name").getAsString());
        if (data.has("Color")) {
            javafx.scene.paint.Color col = javafx.scene.paint.Color.valueOf(data.get("Color").getAsString());
            setSegmentationColor(col);
        }

        // Loaded lines replace the current ones and the surface and mask are rebuilt from the
        // parent's volume, so a parent must be set.
        if (data.has("SegData")) {
            clearData();

            // data.get("SegData") -> [0,0,0]-[1,1,1], [0,0,0]-[1,1,1] ...
            JsonArray array = data.get("SegData").getAsJsonArray();
            for(int n=0; n<array.size(); ++n) {
                // toString yields the JSON text of the element, with its quotes, so they are
                // stripped on the next line.
                String strSegData = array.get(n).toString();
                strSegData = strSegData.replace("\"", "");
                assert(!strSegData.isBlank());
                // The lookbehind splits only on a '-' that follows a digit or ']', so the minus of
                // a negative coordinate such as "[1,-2,3]-[4,5,6]" is not treated as the
                // separator.
                String[] strSegDatas= strSegData.split("(?<=[0-9\\]])-");
                assert (strSegDatas.length==2);

                double[] pt1 = vtk3DUtil.str2point3d(strSegDatas[0]);
                double[] pt2 = vtk3DUtil.str2point3d(strSegDatas[1]);

                addData(pt1,pt2);
            }

            // make polydata
            makeSegmentation( parent.getVolume());
        }

        // A mass that fails to load returns false after the lines have already been replaced. On
        // success, getMass refreshes the record, and an inserted mass is registered with Seg3DSet.
        if (data.has("Mass")) {
            JsonObject massdata = data.get("Mass").getAsJsonObject();
            if (!mass.fromJson(massdata)) {
                log.trace("Seg3DItem fromJson : mass fromJson failed");
                return false;
            }


            // able to insert mass
            if (getMass().isInserted())
                Seg3DSet.getInstance().addMass(this);
        }

        return true;
    }

    /**
     * Raw size and raw position are always recomputed from segdata. The user-defined size and
     * position are only filled while blank, so edits made elsewhere are kept. The segment comment
     * is likewise only filled while blank, with the position string. For example, la=12.345 and
     * sa=8 give "12.35x8.00", formatted in the default locale. Equal axes give one number, and a
     * zero axis gives "0".
     */
    protected void updateMass() {
        // The segment key is copied again on each refresh in case the parent's key has changed.
        if (parent!=null)
            mass.setSegKey(parent.getSegKey());

        double la = getLongAxis();
        double sa = getShortAxis();
        if (la == 0 || sa == 0) mass.setRawSize("0");
        else if (la==sa) mass.setRawSize(String.format("%.2f",la));
        else mass.setRawSize(String.format("%.2fx%.2f",la, sa));

        // check size of lesion
        {
            if (mass.getSizeAsMm_UserDefined().get().isBlank())
                mass.setSizeAsMm_UserDefined(mass.getRawSize());
        }

        // check position of lesion
        if (parent!=null) {
            // Position strings are computed only with a parent, because they read its nipple
            // position, view type and breast bounds.
            String strPos = getSimplePositionString(null);
            mass.setRawPosition(strPos);

            if (mass.getPosition().get().isBlank())
                mass.setPosition(mass.getRawPosition());
        }

        // Mass Comment - Position String으로 초기화
        if (parent!=null && mass.getSegmentComment().isBlank())
            mass.setSegmentComment(getPositionString(null));
    }
}
