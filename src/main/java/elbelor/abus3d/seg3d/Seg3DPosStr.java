/*
 * Turns the centre of a 3D segmentation, a nipple location and a six-plane bounding box into
 * readable position text for mammography-style views. GetPositionStr checks the arrays, puts each
 * bound pair into ascending order in place, and hands off to one builder per view. Each builder
 * works in the Z/Y plane, with Z as horizontal and Y as vertical. It takes a distance band from
 * position2d (which uses extendline2d), a quadrant from degree2d and a clock hour from clockpos,
 * adds a depth term, and joins the results with ", ". GetSimplePositionStr returns a short side,
 * distance and clock label instead. All methods are static and share only the constants and the
 * logger.
 */
package elbelor.abus3d.seg3d;

import java.util.StringJoiner;

import elbelor.cmn.Enums;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper functions that describe the position of a segmentation as text
 * 
 *
 */
public class Seg3DPosStr
{
    /**
     * Distance from the nipple, in the same units as the coordinates, within which position2d
     * answers "Subareolar"; it is also taken off the edge distance before that distance is split
     * into thirds.
     */
    public static final double nippleRadius = 5.0;
    /**
     * Returned for bad input, and by position2d and the depth methods when no term applies; the
     * builders test results against this constant by reference, so those methods must return this
     * very constant for the term to be dropped.
     */
    public static final String strERROR = "";
    /**
     * Matches the "-" literal that position2d returns when the segmentation lies beyond the edge
     * point, which the MLO builders test for before relabelling.
     */
    public static final String strOUTOFRANGE = "-";
    public static final double angleMLO = 45.0;
    
    /**
     * Used only for the trace messages in extendline2d.
     */
    protected static Logger log = LoggerFactory.getLogger(Seg3DPosStr.class);
    
    /**
     * Get a string position of center of a segmentation
     * 
     * @param mode :  view mode
     * @param segXYZ : 3D location of center of a segmentation
     * @param nippleXYZ : 3D location of nipple in data coordinate system
     * @param boundXYZ : 6 plan boundary - depth min, depth max, Y min, Y max, Z min, Z max
     * @return position text, or an empty string on invalid input
     */
    public static String GetPositionStr(Enums.MGViewPosition mode, double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        // Null or wrongly sized arrays return strERROR before any element is read; mode is not
        // checked here, and a null mode makes the switch below throw NullPointerException.
        if(nippleXYZ == null || segXYZ == null || boundXYZ == null || (nippleXYZ.length != 3 || segXYZ.length != 3 || boundXYZ.length != 6))
            return Seg3DPosStr.strERROR;
        
        // depth
        if(boundXYZ[1] < boundXYZ[0])
        {
            // The swaps change the caller's array itself, so the caller sees the reordered bounds
            // afterwards; once all three blocks run, each min is at most its max, which the range
            // checks in the depth methods and extendline2d rely on.
            double temp = boundXYZ[1];
            boundXYZ[1] = boundXYZ[0];
            boundXYZ[0] = temp;
        }
        // Y
        if(boundXYZ[3] < boundXYZ[2])
        {
            double temp = boundXYZ[3];
            boundXYZ[3] = boundXYZ[2];
            boundXYZ[2] = temp;
        }
        // Z
        if(boundXYZ[5] < boundXYZ[4])
        {
            double temp = boundXYZ[5];
            boundXYZ[5] = boundXYZ[4];
            boundXYZ[4] = temp;
        }
        
        // Each of the six listed views has its own builder; any other enum value falls through to
        // the literal text below.
        switch(mode)
        {
            case LAP:
                return Seg3DPosStr.GetLAPPositionStr(segXYZ, nippleXYZ, boundXYZ);
            case LCC:
                return Seg3DPosStr.GetLCCPositionStr(segXYZ, nippleXYZ, boundXYZ);
            case LMLO:
                return Seg3DPosStr.GetLMLOPositionStr(segXYZ, nippleXYZ, boundXYZ);
            case RAP:
                return Seg3DPosStr.GetRAPPositionStr(segXYZ, nippleXYZ, boundXYZ);
            case RCC:
                return Seg3DPosStr.GetRCCPositionStr(segXYZ, nippleXYZ, boundXYZ);
            case RMLO:
                // The right MLO view is served by GetRLMOPositionStr.
                return Seg3DPosStr.GetRLMOPositionStr(segXYZ, nippleXYZ, boundXYZ);
        }
        
        return "not implemented yet";
    }
    public static String GetSimplePositionStr(Enums.MGViewPosition mode, double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        if(nippleXYZ == null || segXYZ == null || boundXYZ == null || (nippleXYZ.length != 3 || segXYZ.length != 3 || boundXYZ.length != 6))
            return Seg3DPosStr.strERROR;
        
        // depth
        if(boundXYZ[1] < boundXYZ[0])
        {
            double temp = boundXYZ[1];
            boundXYZ[1] = boundXYZ[0];
            boundXYZ[0] = temp;
        }
        // Y
        if(boundXYZ[3] < boundXYZ[2])
        {
            double temp = boundXYZ[3];
            boundXYZ[3] = boundXYZ[2];
            boundXYZ[2] = temp;
        }
        // Z
        if(boundXYZ[5] < boundXYZ[4])
        {
            double temp = boundXYZ[5];
            boundXYZ[5] = boundXYZ[4];
            boundXYZ[4] = temp;
        }
        
        // Distance and clock hour are both measured in the Z/Y plane; a segmentation at the nipple
        // in that plane gives length 0 and clock 0, so the label reads "0-0" after any side
        // prefix.
        double lengthseg = Seg3DPosStr.length2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        int posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
                
        StringBuilder sb = new StringBuilder();
        
        // A mode that is neither left nor right gets no prefix; for example, a left view with the
        // nipple at (z 50, y 50) and the segmentation at (z 50, y 84) gives length 34, round(3.4)
        // = 3 and clock 12, so the result is "L 3-12".
        if(mode.isLeft())
            sb.append("L ");
        else if(mode.isRight())
            sb.append("R ");
        // Math.round rounds half up before the cast, so a length of 35 gives 4 and a length of
        // 34.9 gives 3.
        sb.append((int)Math.round(lengthseg/10.0) + "-");
        sb.append(posClock);
        
        return sb.toString();
    }
    
    /**
     * Builds up to four terms, for example "Middle, Upper Outer quadrant, 2 o'clock position from
     * nipple, Anterior-Medial"; being public, it can be called without GetPositionStr, and then
     * the bounds must already be ascending.
     */
    public static String GetLCCPositionStr(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        StringJoiner sj = new StringJoiner(", ");
        // Reorders the six planes into extendline2d's xmin, xmax, ymin, ymax with Z as x and Y as
        // y, matching the (index 2, index 1) argument order used for the points.
        double[] bound = new double[]{boundXYZ[4], boundXYZ[5], boundXYZ[2], boundXYZ[3]};
        
        String posXY = Seg3DPosStr.position2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1], bound);
        // degree2d returns -1 when the segmentation sits on the nipple in this plane, and that
        // value falls to the final else below.
        double degree = Seg3DPosStr.degree2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        int posClock;
        String quadrantXY = "";
        
        // For the left side, 0 to 90 degrees points toward larger Z and larger Y and is named
        // Upper Outer; the -1 sentinel ends up as Lower Outer.
        if(degree >= 0 && degree < 90)
            quadrantXY = "Upper Outer quadrant";
        else if(degree >= 90 && degree < 180)
            quadrantXY = "Upper Inner quadrant";
        else if(degree >= 180 && degree < 270)
            quadrantXY = "Lower Inner quadrant";
        else
            quadrantXY = "Lower Outer quadrant";
        
        // XY position?
        if(posXY != strERROR)
        {
            sj.add(posXY);
            if(!quadrantXY.isBlank())
                sj.add(quadrantXY);
            posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
            sj.add(String.format("%d o'clock position from nipple", posClock));
        }
        
        // Z position
        String posZ = Seg3DPosStr.depthcc(segXYZ, nippleXYZ, boundXYZ);
        if(posZ != strERROR)
            sj.add(posZ);
        
        return sj.toString();
    }
    /**
     * Follows the same steps as the left craniocaudal builder, except that the inner and outer
     * quadrant names are mirrored.
     */
    protected static String GetRCCPositionStr(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        StringJoiner sj = new StringJoiner(", ");
        double[] bound = new double[]{boundXYZ[4], boundXYZ[5], boundXYZ[2], boundXYZ[3]};
        
        String posXY = Seg3DPosStr.position2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1], bound);
        double degree = Seg3DPosStr.degree2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        int posClock;
        String quadrantXY = "";
        
        // A segmentation at 45 degrees is named Upper Inner here but Upper Outer on the left side.
        if(degree >= 0 && degree < 90)
            quadrantXY = "Upper Inner quadrant";
        else if(degree >= 90 && degree < 180)
            quadrantXY = "Upper Outer quadrant";
        else if(degree >= 180 && degree < 270)
            quadrantXY = "Lower Outer quadrant";
        else
            quadrantXY = "Lower Inner quadrant";
        
        // XY position?
        if(posXY != strERROR)
        {
            sj.add(posXY);
            if(!quadrantXY.isBlank())
                sj.add(quadrantXY);
            posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
            sj.add(String.format("%d o'clock position from nipple", posClock));
        }
        
        // Z position
        String posZ = Seg3DPosStr.depthcc(segXYZ, nippleXYZ, boundXYZ);
        if(posZ != strERROR)
            sj.add(posZ);
        
        return sj.toString();
    }
    /**
     * Uses the left quadrant naming and depthcc, plus an Axillar relabelling for points past the
     * edge.
     */
    protected static String GetLMLOPositionStr(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        StringJoiner sj = new StringJoiner(", ");
        double[] bound = new double[]{boundXYZ[4], boundXYZ[5], boundXYZ[2], boundXYZ[3]};
        
        String posXY = Seg3DPosStr.position2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1], bound);        
        double degree = Seg3DPosStr.degree2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        int posClock;
        String quadrantXY = "";

        if(degree >= 0 && degree < 90)
            quadrantXY = "Upper Outer quadrant";
        else if(degree >= 90 && degree < 180)
            quadrantXY = "Upper Inner quadrant";
        else if(degree >= 180 && degree < 270)
            quadrantXY = "Lower Inner quadrant";
        else
            quadrantXY = "Lower Outer quadrant";

        // Only an out-of-range band strictly between 0 and 90 degrees becomes "Axillar"; its
        // quadrant is cleared so the isBlank check skips it, while exactly 0 or 90 degrees stays
        // "-".
        if(posXY == strOUTOFRANGE)
        {
            if(degree > 0 && degree < 90)
            {   // Axillar position
                posXY = "Axillar";
                quadrantXY = "";
            }
        }
        
        // XY position?
        if(posXY != strERROR)
        {
            sj.add(posXY);
            if(!quadrantXY.isBlank())
                sj.add(quadrantXY);
            posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
            sj.add(String.format("%d o'clock position from nipple", posClock));
        }
        
        // Z position
        String posZ = Seg3DPosStr.depthcc(segXYZ, nippleXYZ, boundXYZ);
        if(posZ != strERROR)
            sj.add(posZ);
        
        return sj.toString();
    }
    /**
     * Uses the mirrored right-side quadrant names and depthcc, with its own Axillar window.
     */
    protected static String GetRLMOPositionStr(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        StringJoiner sj = new StringJoiner(", ");
        double[] bound = new double[]{boundXYZ[4], boundXYZ[5], boundXYZ[2], boundXYZ[3]};
        
        String posXY = Seg3DPosStr.position2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1], bound);        
        double degree = Seg3DPosStr.degree2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        int posClock;
        String quadrantXY = "";
        
        if(degree >= 0 && degree < 90)
            quadrantXY = "Upper Inner quadrant";
        else if(degree >= 90 && degree < 180)
            quadrantXY = "Upper Outer quadrant";
        else if(degree >= 180 && degree < 270)
            quadrantXY = "Lower Outer quadrant";
        else
            quadrantXY = "Lower Inner quadrant";
        
        if(posXY == strOUTOFRANGE)
        {
            // The window here is 90 to 180 degrees, both ends excluded, which the right-side
            // naming above calls Upper Outer; for example, an out-of-range point at 120 degrees
            // reads "Axillar, 11 o'clock position from nipple" followed by any depth term.
            if(degree > 90 && degree < 180)
            {   // Axillar position
                posXY = "Axillar";
                quadrantXY = "";
            }
        }
        
        // XY position?
        if(posXY != strERROR)
        {
            sj.add(posXY);
            if(!quadrantXY.isBlank())
                sj.add(quadrantXY);
            posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
            sj.add(String.format("%d o'clock position from nipple", posClock));
        }
        
        // Z position
        String posZ = Seg3DPosStr.depthcc(segXYZ, nippleXYZ, boundXYZ);
        if(posZ != strERROR)
            sj.add(posZ);
        
        return sj.toString();
    }
    
    /**
     * Same assembly as the left craniocaudal builder, with the depth term taken from depthap.
     */
    protected static String GetLAPPositionStr(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        StringJoiner sj = new StringJoiner(", ");
        double[] bound = new double[]{boundXYZ[4], boundXYZ[5], boundXYZ[2], boundXYZ[3]};
        
        String posXY = Seg3DPosStr.position2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1], bound);
        double degree = Seg3DPosStr.degree2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        String quadrantXY = "";
        int posClock;
        
        if(degree >= 0 && degree < 90)
            quadrantXY = "Upper Outer quadrant";
        else if(degree >= 90 && degree < 180)
            quadrantXY = "Upper Inner quadrant";
        else if(degree >= 180 && degree < 270)
            quadrantXY = "Lower Inner quadrant";
        else
            quadrantXY = "Lower Outer quadrant";
        
        // XY position?
        if(posXY != strERROR)
        {
            sj.add(posXY);
            if(!quadrantXY.isBlank())
                sj.add(quadrantXY);
            posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
            sj.add(String.format("%d o'clock position from nipple", posClock));
        }
        
        // Z position
        String posZ = Seg3DPosStr.depthap(segXYZ, nippleXYZ, boundXYZ);
        if(posZ != strERROR)
            sj.add(posZ);
        
        return sj.toString();
    }
    /**
     * Mirrors the left AP builder's quadrant names and also uses depthap.
     */
    protected static String GetRAPPositionStr(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        StringJoiner sj = new StringJoiner(", ");
        double[] bound = new double[]{boundXYZ[4], boundXYZ[5], boundXYZ[2], boundXYZ[3]};
        
        String posXY = Seg3DPosStr.position2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1], bound);
        double degree = Seg3DPosStr.degree2d(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
        String quadrantXY = "";
        int posClock;
        
        if(degree >= 0 && degree < 90)
            quadrantXY = "Upper Inner quadrant";
        else if(degree >= 90 && degree < 180)
            quadrantXY = "Upper Outer quadrant";
        else if(degree >= 180 && degree < 270)
            quadrantXY = "Lower Outer quadrant";
        else
            quadrantXY = "Lower Inner quadrant";
        
        // XY position?
        if(posXY != strERROR)
        {
            sj.add(posXY);
            if(!quadrantXY.isBlank())
                sj.add(quadrantXY);
            posClock = Seg3DPosStr.clockpos(nippleXYZ[2], nippleXYZ[1], segXYZ[2], segXYZ[1]);
            sj.add(String.format("%d o'clock position from nipple", posClock));
        }
        
        // Z position
        String posZ = Seg3DPosStr.depthap(segXYZ, nippleXYZ, boundXYZ);
        if(posZ != strERROR)
            sj.add(posZ);
        
        return sj.toString();
    }
    
    /**
     * Get lenght between two points
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return - length between two points
     */
    public static double length2d(double x1, double y1, double x2, double y2)
    {
        // Plain Euclidean distance; for example, (0, 0) to (3, 4) gives 5.
        return Math.sqrt(Math.pow(Math.abs(y2-y1), 2) + Math.pow(Math.abs(x2-x1), 2));
    }
    
    /**
     * Angle of the vector from (xo, yo) to (x, y), counterclockwise from the positive x axis, in
     * the range [0, 360); -1 marks coincident points, which callers treat as a sentinel.
     */
    public static double degree2d(double xo, double yo, double x, double y)
    {
        double degree;
        
        if(xo == x && yo == y)
            return -1;
        
        // range : -180 to 180
        degree = Math.toDegrees(Math.atan2(y-yo, x-xo));
        // range : 0 to 360
        while(360 <= degree)
            degree -= 360;
        // atan2 yields (-180, 180], so at most one pass of either loop runs; for example, a vector
        // of (-1, -1) gives -135, which becomes 225.
        while(degree < 0)
            degree += 360;
        
        return degree;
    }
    
    public static int clockpos(double xo, double yo, double x, double y)
    {
        // Straight up (+y) maps to 12 o'clock and +x maps to 3 o'clock; coincident points return
        // 0, a value outside 1 to 12.
        double degree = degree2d(xo, yo, x, y);
        
        if(degree == -1)
            return 0;
        
        // range : 0 to 360
        // illustrate angle on clock plate
        degree *= -1.0;
        // Negating the angle and adding 90 turns a counterclockwise angle from +x into a clockwise
        // angle from +y, giving a value in (-270, 90].
        degree += 90;
        
        // round(d/30) lies between -9 and 3, so adding 11 keeps the operand of % positive and the
        // result in 1 to 12; for example, 0 degrees gives 90, 3, 14%12+1 = 3, and 315 degrees
        // gives -7.5, which rounds half up to -7, then 4+1 = 5 o'clock.
        return ((int)Math.round(degree / 30.0)+11) % 12 + 1;
    }
    
    /**
     * To get depth of a point
     * 
     * @param segXYZ - location of a segmentation
     * @param nippleXYZ - location of nipple
     * @param boundXYZ - breast volume (surrounded plane) boundaries
     * 
     */
    protected static String depthcc(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        // Splits the box at the middle of the depth range (index 0) and of the Y range (index 1);
        // a point outside either range keeps strERROR.
        String posZ = strERROR;
        // Z position
        double halfdepth = (boundXYZ[1] - boundXYZ[0]) / 2 + boundXYZ[0];
        // Midpoint of the Y range; Y values up to and including it count as lateral, and larger
        // values count as medial.
        double hlafheight = (boundXYZ[3] - boundXYZ[2]) / 2 + boundXYZ[2];
                
        // The posterior test runs first, so a point exactly at the depth midpoint is posterior;
        // for example, depth 0 to 40 and Y 10 to 90 give midpoints 20 and 50, and a point at depth
        // 30, Y 60 is "Anterior-Medial".
        if(boundXYZ[0] <= segXYZ[0] && segXYZ[0] <= halfdepth)
        {   // posterior
            if(boundXYZ[2] <= segXYZ[1] && segXYZ[1] <= hlafheight)
            {   // lateral
                posZ = "Posterior-Lateral";
            }
            else if(hlafheight < segXYZ[1] && segXYZ[1] <= boundXYZ[3])
            {   // medial
                posZ = "Posterior-Medial";
            }
        }
        else if(halfdepth <= segXYZ[0] && segXYZ[0] <= boundXYZ[1])
        {   // anterior
            if(boundXYZ[2] <= segXYZ[1] && segXYZ[1] <= hlafheight)
            {   // lateral
                posZ = "Anterior-Lateral";
            }
            else if(hlafheight < segXYZ[1] && segXYZ[1] <= boundXYZ[3])
            {   // medial
                posZ = "Anterior-Medial";
            }
        }
        
        return posZ;
    }

    /**
     * To get depth of a point
     * 
     * @param segXYZ - location of a segmentation
     * @param nippleXYZ - location of nipple
     * @param boundXYZ - breast volume (surrounded plane) boundaries
     * 
     */
    protected static String depthml(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        // Same rule as depthcc, but the lateral/medial split uses Z (index 2) with bounds 4 and 5.
        String posZ = strERROR;
        // Z position
        double halfdepth = (boundXYZ[1] - boundXYZ[0]) / 2 + boundXYZ[0];
        double hlafheight = (boundXYZ[5] - boundXYZ[4]) / 2 + boundXYZ[4];
                
        if(boundXYZ[0] <= segXYZ[0] && segXYZ[0] <= halfdepth)
        {   // posterior
            if(boundXYZ[4] <= segXYZ[2] && segXYZ[2] <= hlafheight)
            {   // lateral
                posZ = "Posterior-Lateral";
            }
            else if(hlafheight < segXYZ[2] && segXYZ[2] <= boundXYZ[5])
            {   // medial
                posZ = "Posterior-Medial";
            }
        }
        else if(halfdepth <= segXYZ[0] && segXYZ[0] <= boundXYZ[1])
        {   // anterior
            if(boundXYZ[4] <= segXYZ[2] && segXYZ[2] <= hlafheight)
            {   // lateral
                posZ = "Anterior-Lateral";
            }
            else if(hlafheight < segXYZ[2] && segXYZ[2] <= boundXYZ[5])
            {   // medial
                posZ = "Anterior-Medial";
            }
        }
        
        return posZ;
    }

    /**
     * To get depth of a point
     * 
     * @param segXYZ - location of a segmentation
     * @param nippleXYZ - location of nipple
     * @param boundXYZ - breast volume (surrounded plane) boundaries
     * 
     */
    protected static String depthmlo(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        // Same depth and Y split as depthcc.
        String posZ = strERROR;
        // Z position
        double halfdepth = (boundXYZ[1] - boundXYZ[0]) / 2 + boundXYZ[0];
        double hlafheight = (boundXYZ[3] - boundXYZ[2]) / 2 + boundXYZ[2];
                
        if(boundXYZ[0] <= segXYZ[0] && segXYZ[0] <= halfdepth)
        {   // posterior
            if(boundXYZ[2] <= segXYZ[1] && segXYZ[1] <= hlafheight)
            {   // lateral
                posZ = "Posterior-Lateral";
            }
            else if(hlafheight < segXYZ[1] && segXYZ[1] <= boundXYZ[3])
            {   // medial
                posZ = "Posterior-Medial";
            }
        }
        else if(halfdepth <= segXYZ[0] && segXYZ[0] <= boundXYZ[1])
        {   // anterior
            if(boundXYZ[2] <= segXYZ[1] && segXYZ[1] <= hlafheight)
            {   // lateral
                posZ = "Anterior-Lateral";
            }
            else if(hlafheight < segXYZ[1] && segXYZ[1] <= boundXYZ[3])
            {   // medial
                posZ = "Anterior-Medial";
            }
        }
        
        return posZ;
    }

    /**
     * To get depth of a point
     * 
     * @param segXYZ - location of a segmentation
     * @param nippleXYZ - location of nipple
     * @param boundXYZ - breast volume (surrounded plane) boundaries
     * 
     */
    protected static String depthap(double[] segXYZ, double[] nippleXYZ, double[] boundXYZ)
    {
        // Same depth and Y split as depthcc, used by the AP builders.
        String posZ = strERROR;
        // Z position
        double halfdepth = (boundXYZ[1] - boundXYZ[0]) / 2 + boundXYZ[0];
        double hlafheight = (boundXYZ[3] - boundXYZ[2]) / 2 + boundXYZ[2];
                
        if(boundXYZ[0] <= segXYZ[0] && segXYZ[0] <= halfdepth)
        {   // posterior
            if(boundXYZ[2] <= segXYZ[1] && segXYZ[1] <= hlafheight)
            {   // lateral
                posZ = "Posterior-Lateral";
            }
            else if(hlafheight < segXYZ[1] && segXYZ[1] <= boundXYZ[3])
            {   // medial
                posZ = "Posterior-Medial";
            }
        }
        else if(halfdepth <= segXYZ[0] && segXYZ[0] <= boundXYZ[1])
        {   // anterior
            if(boundXYZ[2] <= segXYZ[1] && segXYZ[1] <= hlafheight)
            {   // lateral
                posZ = "Anterior-Lateral";
            }
            else if(hlafheight < segXYZ[1] && segXYZ[1] <= boundXYZ[3])
            {   // medial
                posZ = "Anterior-Medial";
            }
        }
        
        return posZ;
    }

    /**
     * Bands are measured along the ray from the nipple through the point out to the bound edge:
     * within nippleRadius the point is Subareolar, and the rest of the way to the edge, less
     * nippleRadius, is split into thirds.
     */
    protected static String position2d(double xo, double yo, double x, double y, double[] boundXY)
    {
        Pt bnd = extendline2d(xo, yo, x, y, boundXY);
        // This check runs before the Subareolar test, so a point exactly on the nipple gets
        // strERROR rather than "Subareolar", as does a nipple on or outside the bounds.
        if(bnd == null)
            return strERROR;
        
        double lengthbound = length2d(xo, yo, bnd.x, bnd.y);
        double lengthseg = length2d(xo, yo, x, y);
        
        if(lengthseg <= nippleRadius)
            return "Subareolar";
        else
        {
            // With an edge 65 away, (65 - 5)/3 = 20 and 40 are the limits: 15 is Center, 30 is
            // Middle, 60 is Peripheral and 70 is out of range.
            if(lengthseg <= (lengthbound-nippleRadius)/3)
                return "Center";
            else if(lengthseg <= (lengthbound-nippleRadius)*2/3)
                return "Middle";
            else if(lengthseg <= lengthbound)
                return "Peripheral";
            else
                return "-";         // out of range
        }
    }
    
    /**
     * Get a intersection point of outside the points of breast plan bound. 
     * xo, yo should be in the bound
     * 
     * @param xo
     * @param yo
     * @param x
     * @param y
     * @param boundXY
     * @return intersection point on the bound, or null if none
     */
    public static Pt extendline2d(double xo, double yo, double x, double y, double[] boundXY)
    {   // bound : xmin, xmax, ymin, ymax
        // The nipple must lie strictly inside the box; a nipple exactly on an edge is also
        // rejected and returns null.
        if(xo <= boundXY[0] || boundXY[1] <= xo)
        {
            log.trace(String.format("extendline2d : xo(%.1f) is out of range (%.1f ~ %.1f)", xo, boundXY[0], boundXY[1]));
            return null;
        }
        if(yo <= boundXY[2] || boundXY[3] <= yo)
        {
            log.trace(String.format("extendline2d : yo(%.1f) is out of range (%.1f ~ %.1f)", yo, boundXY[2], boundXY[3]));
            return null;
        }
        // Coincident points give no direction for the ray.
        if(x == xo && y == yo)
        {
            log.trace(String.format("extendline2d : xo(%.1f), yo(%.1f) is same point with x(%.1f), y(%.1f)", xo, yo, x, y));
            return null;
        }
        
        Pt pto = new Pt(xo, yo);
        Pt pt = new Pt();
        // The vertical and horizontal cases are handled on their own so that no slope with a zero
        // denominator, or zero slope later used as a divisor, is ever computed.
        if((x - xo) == 0)
        {   // line is vertical
            pt.x = x;
            if(y > yo)
                pt.y = boundXY[3];
            else
                pt.y = boundXY[2];
            return pt;
        }
        else if((y - yo) == 0)
        {   // line is horizontal
            // A horizontal ray meets the left or right edge at the same y, chosen by the ray's
            // direction.
            pt.y = y;
            if(x > xo)
                pt.x = boundXY[1];
            else
                pt.x = boundXY[0];
            return pt;
        }
        
        // y = slope * x + b
        // b = yo - slope * xo
        double slope = (y - yo) / (x - xo);
        // Intercept of the line through both points, so y = slope * x + b holds for every point on
        // it.
        double b = yo - slope * xo;
                
        // Edges are tried in a fixed order: min x, max x, min y, max y. The first intersection
        // inside the edge's span, on the side the line points toward, is returned.
        pt.x = boundXY[0];
        // For example, nipple (50, 50), point (60, 55) and bounds 0 to 100 give slope 0.5 and b
        // 25; the xmin test fails since x > xo, and the xmax test gives y 75, within range, so
        // (100, 75) is returned.
        pt.y = slope * pt.x + b;
        if(pt != pto && x < xo && pt.y >= boundXY[2] && pt.y <= boundXY[3])
            return pt;
        
        pt.x = boundXY[1];
        pt.y = slope * pt.x + b;
        if(pt != pto && x > xo && pt.y >= boundXY[2] && pt.y <= boundXY[3])
            return pt;

        pt.y = boundXY[2];
        // Slope is non-zero here because the horizontal case returned earlier; for example, nipple
        // (50, 50) and point (55, 70) give slope 4 and b -150, so the ymax edge is met at x =
        // 62.5.
        pt.x = (pt.y - b) / slope;
        if(pt != pto && y < yo && pt.x >= boundXY[0] && pt.x <= boundXY[1])
            return pt;

        pt.y = boundXY[3];
        pt.x = (pt.y - b) / slope;
        if(pt != pto && y > yo && pt.x >= boundXY[0] && pt.x <= boundXY[1])
            return pt;
        
        return null;
    }
        
}
