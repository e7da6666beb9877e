package elbelor.vm;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.fx.MyFxGui;
import elbelor.geom.Rc;
import elbelor.geom.Sz;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a horizontal ruler near the bottom of the canvas and a vertical one at the left or right
 * edge as JavaFX nodes. Both are scaled by zoom and the sample pixel size psx/psy, where 10 / psx
 * is taken as pixels per cm at zoom 1. Labels always print "cm" or "mm".
 */
public class Ruler {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private final Rc dstRc = new Rc(0.0, 0.0, 100.0, 100.0);

    /**
     * 눈금점과 눈금선의 그림자 유무
     */
    protected enum RULER_SHADOW_TYPE {
        none,
        singleLine,
        doubleLine
    };

    private final RULER_SHADOW_TYPE drawShadow = RULER_SHADOW_TYPE.singleLine;
    /// 그림자 눈금점 또는 눈금선의 옵셋 거리 (px)
    private final double gapShadow = 1.0;
    /// 눈금점 또는 눈금선의 그림자 색
    private final Color colorShadow = Color.BLACK;
    /// <summary>
    /// double Line일때 
    /// 선의 옵셋위치에 그려지는 선의 색
    /// </summary>
    private final Color colorShadow2 = Color.DIMGRAY;

    /// RULER 그리는 형식( dot(점), line(선) )
    RULER_DRAW_TYPE drawType = RULER_DRAW_TYPE.line;

    public enum RULER_DRAW_TYPE {
        dot,
        line
    };

    /// 줌 비율(default:1.0)
    private double zoom = 1.0;
    /// x축의 샘플 픽셀크기 (default:1.0)
    private double psx = 1.0;
    /// y축의 샘플 픽셀크기 (default:1.0)
    private double psy = 1.0;
    /// 길이 단위 문자열 (ex: mm, cm)
    private String dimUnit = "mm";

    public Ruler() {

    }

    public Ruler(double psx, double psy, String dimUnit) {
        this.psx = psx;
        this.psy = psy;
        this.dimUnit = dimUnit;
    }

    public Sz getPixelSpace() {
        return new Sz(psx, psy);
    }

    /**
     * The values are the size of one sample pixel in the measured unit. A zero value makes the
     * pixel-per-cm step infinite.
     */
    public void setPixelSpace(double w, double h) {
        this.psx = w;
        this.psy = h;
    }

    public String getDimUnit() {
        return this.dimUnit;
    }

    public void setDimUnit(String s) {
        this.dimUnit = s;
    }

    /// 캔버스 panel의 크기 변경
    public void resize(double w, double h) {
        // Only the size changes, and the origin stays at 0,0. The new size is used on the next
        // draw.
        this.dstRc.w = w;
        this.dstRc.h = h;
    }

    /// 줌 비율 설정
    /// <param name="z">커다랗면 확대됨</param>
    public void zoom(double z) {
        // Larger values enlarge the ruler, and values of 0 or less make both ruler styles draw
        // nothing.
        this.zoom = z;
    }

    /// RULER 그리기 
    /// <param name="bRightAlign">true: 오른쪽 세로 ruler, false: 왼쪽 세로 ruler</param>
    public void draw(List<Node> listNode, boolean bRightAlign) {
        // Only the line style draws shadows, and any type other than line falls through to the dot
        // ruler.
        switch (this.drawType) {
            case line:
                drawLineRuler(listNode, bRightAlign);
                break;
            case dot:
            default:
                drawDotRuler(listNode, bRightAlign);
                break;
        }
    }

    /// <summary>
    /// dot (점)으로 된 눈금을 그린다.
    /// </summary>
    /// <param name="bRightAlign">true: 오른쪽 세로 ruler, false: 왼쪽 세로 ruler</param>
    protected void drawDotRuler(List<Node> listNode, boolean bRightAlign) {

        // Nodes are appended to listNode directly in drawing order. Here only the cm label text
        // gets a black shadow.
        Font defaultFont = Font.font("Arial", FontWeight.NORMAL, 10.0);

        double dw = dstRc.w;
        double dh = dstRc.h;

        double LEFTBORDER = 50.0;	// 최소한 왼쪽라인으로 부터 이정도 공간을 주고 ruler를 그린다.
        double TOPBORDER = 50.0;	// 최소한 위쪽라인으로 부터 이정도 공간을 주고 ruler를 그린다.
        double RIGHTBORDER = 50;
        double BOTTOMBORDER = 50;

        double RULER_GAP = 15.0;	// 가장자리와 ruler 사이의 여백.
        double DOT_SIZE_CM_SMALL = 2.0;  // cm 단위 눈금점
        double DOT_SIZE_MM_BIG = 1.5;  // mm 단위 큰 눈금점 (5mm 마다)
        double DOT_SIZE_MM_SMALL = 1.0;  // mm 단위 작은 눈금점

        double TICK_LENGTH = 3.0;

        Color cmColor = Color.rgb(0, 255, 0);
        Color mmColor = Color.MEDIUMSEAGREEN;

        int hcp = 2;
        int vcp = 2;
        double aspect = dw / dh;
        // On tall canvases the horizontal ruler needs only 2 cm to switch to a cm label. On wide
        // canvases the same holds for the vertical ruler. If both sizes are 0 the aspect is NaN,
        // and both thresholds stay at 2.
        if (aspect < 0.75) {
            hcp = 1;
            vcp = 2;
        } else if (aspect > 1.33) {
            hcp = 2;
            vcp = 1;
        }

        // With a zoom of 0 or less nothing is drawn, which also avoids dividing by zero in tw /
        // zoom.
        if (zoom > 0) {
            // 가로 ruler를 그리기 위해 가로성분값만 사용
            double tw = dw * 2.0 / 3.0; //2/3정도만 사용
            // rw is the length in the measured unit covered by two thirds of the canvas width.
            // Example: dw=900, zoom=2 and psx=0.5 give tw=600, rw=150, uw=15 cm, pw=40 px per cm
            // and hw=600 px.
            double rw = (tw / zoom) * psx; //전체 표현길이
            int uw = (int) (rw / 10.0); //cm 단위로 표시. rw를 cm값으로 변환
            if (uw >= 5) {
                // Counts of 5 or more are cut down to a multiple of 5, so 17 becomes 15. Counts
                // below 5 keep their value, and uw may be 0 because it is not clamped the way uh
                // is.
                uw = (uw / 5) * 5;  //여기선 5단위로 짜른다. 즉 눈금단위를 5cm로 그려질 수 있도록 한다.
            }
            double pw = (10.0 / psx) * zoom; //px단위의 1cm 길이
            double hw = pw * uw; //가로 cm ruler의 길이	 (전체 길이)
            double hx = (dw / 2.0) - (hw / 2.0); //가로 ruler의 시작좌표

            // The horizontal ruler sits RULER_GAP px above the bottom edge and is centred
            // horizontally by hx.
            double hy = dh - (RULER_GAP);

            double vx = 0.0;
            double vy = 0.0;

            double hy1, vx1;
            double vh, vw;
            double ph;
            double pdw;
            int uww;
            int uh;

            //가로 눈금자 그리기 (cm).
            // 전체 라인의 시작좌표선
            Line line = new Line(hx, hy, hx + (pw / 2.0), hy);
            line.setStroke(cmColor);
            line.setStrokeWidth(1);
            listNode.add(line);

            // 전체 라인의 끝좌표선	
            Line line2 = new Line(hx + hw, hy, (hx + hw) - (pw / 2.0), hy);
            line2.setStroke(cmColor);
            line2.setStrokeWidth(1);
            listNode.add(line2);

            // 전체 라인의 시작좌표에 세로로 긋는 선
            Line lineVert = new Line(hx, hy - 3, hx, hy + 3);
            lineVert.setStroke(cmColor);
            lineVert.setStrokeWidth(1);
            listNode.add(lineVert);

            // 전체 라인의 끝좌표에 세로로 긋는 선
            Line lineVert2 = new Line(hx + hw, hy - 3, hx + hw, hy + 3);
            lineVert2.setStroke(cmColor);
            lineVert2.setStrokeWidth(1);
            listNode.add(lineVert2);

            // 가로한칸 (cm)의 눈금점 그리기
            for (int i = 0; i <= uw; i++) { //1cm 간격
                vx = hx + (pw * i);
                // Marks within 50 px of the left or right edge are skipped. dstRc.x stays 0
                // because resize sets only w and h.
                if ((vx + RIGHTBORDER) >= (dstRc.x + dstRc.w) ||
                        (vx - LEFTBORDER) <= dstRc.x) {
                    continue;
                }

                // cm표시하는 눈금점. 
                {
                    Circle circleVert = new Circle(vx, hy, 2);
                    circleVert.setFill(cmColor);
                    listNode.add(circleVert);
                }
            }
            // A ruler longer than hcp cm gets only cm marks and a cm label. A shorter one also
            // gets mm marks, and its label is given in mm. vx still holds the last cm position
            // from the loop even when that mark was skipped, so the label sits just right of the
            // ruler end.
            if (uw > hcp) { //cm 눈금이 충분하면 cm값을 출력
                if ((vx + 60 + RIGHTBORDER) < (dstRc.x + dstRc.w) &&
                        (vx + 10 - LEFTBORDER) > dstRc.x) {

                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uw), vx + 7, hy + 4);
                    MyFxGui.shadowText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
                }
            } else {

                // mm 눈금점
                uww = (uw * 10);
                pdw = (1.0 / psx) * zoom;
                vw = 0.0;
                // i covers the inner mm positions only: i=0 and i=uww are the ruler ends, and
                // every tenth mm already has a cm mark. Every fifth mm gets the larger dot.
                for (int i = 1; i < uww; i++) {
                    if ((i % 10) == 0) {
                        continue; // 10단위는 cm로 그려지므로 여기선 생략
                    }
                    vw = hx + (pdw * i);

                    if ((vw + RIGHTBORDER) >= (dstRc.x + dstRc.w) ||
                            (vw - LEFTBORDER) <= dstRc.x) {
                        continue;
                    }

                    {
                        double thickness = (i % 5) == 0 ? DOT_SIZE_MM_BIG : DOT_SIZE_MM_SMALL;
                        Circle circleMm = new Circle(vw, hy, thickness);
                        circleMm.setFill(mmColor);
                        listNode.add(circleMm);
                    }
                }

                if ((vx + 60 + RIGHTBORDER) < (dstRc.x + dstRc.w) &&
                        (vx + 10 - LEFTBORDER) > dstRc.x) {
                    // The mm label prints uww, ten times the cm count, so 2 cm gives "20 mm".
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uww), vx + 7, hy + 4);
                    MyFxGui.shadowText(listNode, defaultFont, mmColor, null, ptxt);
                }
            }

            // 세로 눈금자 그리기 (mm).
            // 전체 눈금라인
            double th = (dh * 2.0) / 3.0; //2/3정도만 사용
            double rh = (th / zoom) * psy; //전체 표현길이
            uh = (int) (rh / 10.0); //cm 단위로 표시. rh를 cm값으로 변환
            if (uh >= 5) {
                uh = (uh / 5) * 5;  //여기선 5단위로 짜른다. 즉 눈금단위를 5cm로 그려질 수 있도록 한다.
            }
            // The vertical count is clamped to at least 1 cm, so the vertical ruler never has zero
            // length, unlike the horizontal one.
            if (uh < 1) uh = 1;

            ph = (10.0 / psy) * zoom; // 1cm 단위의 픽셀 수
            vh = ph * uh; //세로 cm ruler의 픽셀기준길이
            vy = (dh / 2.0) - (vh / 2.0); //세로 ruler의 시작좌표
            vx1 = RULER_GAP;
            // The vertical ruler sits RULER_GAP px in from the chosen side edge and is centred
            // vertically by vy.
            if (bRightAlign) {
                vx1 = (dw - RULER_GAP);
            }

            // 세로ruler 시작선.			
            Line line1 = new Line(vx1, vy, vx1, vy + (ph / 2.0));
            line1.setStroke(cmColor);
            line1.setStrokeWidth(1);
            listNode.add(line1);

            // 세로ruler 끝선.
            Line line21 = new Line(vx1, vy + vh, vx1, (vy + vh) - (ph / 2.0));
            line21.setStroke(cmColor);
            line21.setStrokeWidth(1);
            listNode.add(line21);

            // 세로 cm의 시작선
            Line lineVert1 = new Line(vx1 - 3, vy, vx1 + 3, vy);
            lineVert1.setStroke(cmColor);
            lineVert1.setStrokeWidth(1);
            listNode.add(lineVert1);

            // 세로 cm의 끝선
            Line lineVert21 = new Line(vx1 - 3, vy + vh, vx1 + 3, vy + vh);
            lineVert21.setStroke(cmColor);
            lineVert21.setStrokeWidth(1);
            listNode.add(lineVert21);

            hy1 = 0.0;

            for (int i = 0; i <= uh; i++) {
                hy1 = vy + (ph * i);

                if ((hy1 + BOTTOMBORDER) >= (dstRc.y + dstRc.h) ||
                        (hy1 - TOPBORDER) <= dstRc.y) {
                    continue;
                }

                // cm표시하는 눈금점. 세로. 
                {
                    Circle circleHor = new Circle(vx1, hy1, DOT_SIZE_CM_SMALL);
                    circleHor.setFill(cmColor);
                    listNode.add(circleHor);
                }
            }

            if (uh > vcp) {

                // The vertical label is placed 20 px below the last cm position computed in the
                // loop, whether or not that mark was drawn.
                if ((hy1 + 20) < (dstRc.y + dstRc.h) &&
                        (hy1 + 20 - TOPBORDER) > dstRc.y) {
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uh), vx1, hy1 + 20);
                    MyFxGui.shadowVerticalText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
                }
            } else {
                // mm 눈금점
                uh = (int) (uh * 10);
                ph = (1.0 / psy) * zoom;

                double hhy = 0;
                for (int i = 1; i < uh; i++) {
                    if ((i % 10) == 0) {
                        continue; // 10단위는 cm로 그려지므로 여기선 생략
                    }
                    hhy = vy + (ph * i);

                    if ((hhy + BOTTOMBORDER) >= (dstRc.y + dstRc.h) ||
                            (hhy - TOPBORDER) <= dstRc.y) {
                        continue;
                    }

                    {
                        double thickness = (i % 5) == 0 ? DOT_SIZE_MM_BIG : DOT_SIZE_MM_SMALL;
                        Circle circleMm = new Circle(vx1, hhy, thickness);
                        circleMm.setFill(mmColor);
                        listNode.add(circleMm);
                    }

                }

                if ((hy1 + 20) < (dstRc.y + dstRc.h) &&
                        (hy1 + 20 - TOPBORDER) > dstRc.y) {
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uh), vx1, hy1 + 20);
                    MyFxGui.shadowVerticalText(listNode, defaultFont, mmColor, null, ptxt);
                }
            }
        } // end of if zoom > 0.0
    }

    /// <summary>
    /// 그림자 설정에 따라 그림자 선과 함께 선 하나를 추가한다.
    /// </summary>
    private void add_line(List<Node> realNode, List<Node> shadowNode,
            double x1, double y1, double x2, double y2, double linewidth, Color color) {
        // Shadow copies are offset by 1 px, plus a second copy at 2 px for doubleLine. They always
        // use width 1 whatever linewidth is. With none, only the real line is added.
        if (drawShadow == RULER_SHADOW_TYPE.singleLine) {
            Line line = new Line(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
            line.setStroke(colorShadow);
            line.setStrokeWidth(1);
            shadowNode.add(line);

        } else if (drawShadow == RULER_SHADOW_TYPE.doubleLine) {
            // 선그림자
            Line line2 = new Line(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
            line2.setStroke(colorShadow2);
            line2.setStrokeWidth(1);
            shadowNode.add(line2);

            Line line = new Line(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
            line.setStroke(colorShadow);
            line.setStrokeWidth(1);
            shadowNode.add(line);
        }

        Line line = new Line(x1, y1, x2, y2);
        line.setStroke(color);
        line.setStrokeWidth(linewidth);
        realNode.add(line);
    }

    /// <summary>
    /// 눈금선으로 눈금자를 그린다.
    /// </summary>
    /// <param name="bRightAlign">true: 오른쪽 세로 ruler, false: 왼쪽 세로 ruler</param>	
    protected void drawLineRuler(List<Node> listNode, boolean bRightAlign) {
        Font defaultFont = Font.font("Arial", FontWeight.NORMAL, 10.0);
        Color defaultStrokeColor = Color.MEDIUMSEAGREEN;
        // Nodes are collected in separate shadow and real lists and only appended to listNode at
        // the end. A caller therefore receives them in one block, and an empty block when zoom is
        // 0 or less.
        List<Node> shadowNode = new ArrayList<>();
        List<Node> realNode = new ArrayList<>();

        double dw = dstRc.w;
        double dh = dstRc.h;

        double LEFTBORDER = 50;	// 최소한 왼쪽라인으로 부터 이정도 공간을 주고 ruler를 그린다.
        double TOPBORDER = 50;	// 최소한 위쪽라인으로 부터 이정도 공간을 주고 ruler를 그린다.
        double RIGHTBORDER = 50;
        double BOTTOMBORDER = 50;

        final double RULER_GAP = 15.0;	// 가장자리와 ruler 사이의 여백.

        final double TICK_LENGTH = 3.0;
        final double MAIN_WIDTH = 1.0;
        final double SUB_WIDTH = 0.25;

        Color cmColor = Color.rgb(0, 255, 0);
        Color mmColor = Color.MEDIUMSEAGREEN;

        int hcp = 2;
        int vcp = 2;
        double aspect = dw / dh;
        if (aspect < 0.75) {
            hcp = 1;
            vcp = 2;
        } else if (aspect > 1.33) {
            hcp = 2;
            vcp = 1;
        }

        if (zoom > 0.0) {
            // 가로 ruler를 그리기 위해 가로성분값만 사용
            double tw = dw * 2.0 / 3.0; //2/3정도만 사용
            double rw = (tw / zoom) * psx; //전체 표현길이
            int uw = (int) (rw / 10.0); //cm 단위로 표시. rw를 cm값으로 변환
            if (uw >= 5) {
                uw = (uw / 5) * 5;  //여기선 5단위로 짜른다. 즉 눈금단위를 5cm로 그려질 수 있도록 한다.
            }
            double pw = (10.0 / psx) * zoom; //px단위의 1cm 길이
            double hw = pw * uw; //가로 cm ruler의 길이	 (전체 길이)
            double hx = (dw / 2.0) - (hw / 2.0); //가로 ruler의 시작좌표

            double hy = dh - (RULER_GAP);

            double vx = 0.0;
            double vy = 0.0;

            double hy1, vx1;
            double vh;
            double ph;
            int uww;
            int uh;

            //가로 눈금자 그리기 (cm).
            // 전체 라인
            add_line(realNode, shadowNode, hx, hy, hx + hw, hy, MAIN_WIDTH, defaultStrokeColor);

            // 가로한칸 (cm)의 눈금선 그리기
            for (int i = 0; i <= uw; i++) { //1cm 간격
                vx = hx + (pw * i);
                if ((vx + RIGHTBORDER) >= (dstRc.x + dstRc.w) ||
                        (vx - LEFTBORDER) <= dstRc.x) {
                    continue;
                }

                // cm표시하는 눈금선. 
                {
                    add_line(realNode, shadowNode, vx, hy - TICK_LENGTH, vx, hy + TICK_LENGTH, MAIN_WIDTH, defaultStrokeColor);
                }
            }
            if (uw > hcp) { //cm 눈금이 충분하면 cm값을 출력

                if ((vx + 60 + RIGHTBORDER) < (dstRc.x + dstRc.w) &&
                        (vx + 10 - LEFTBORDER) > dstRc.x) {

                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uw), vx + 7, hy + 4);
                    MyFxGui.shadowText(realNode, defaultFont, cmColor, (drawShadow != RULER_SHADOW_TYPE.none) ? colorShadow : null, ptxt);
                }
            } else {

                // mm 눈금선
                uww = uw * 10;
                double ppw = (1.0 / psx) * zoom;
                double vvx = 0.0;
                for (int i = 1; i < uww; i++) {
                    if ((i % 10) == 0) {
                        continue; // 10단위는 cm로 그려지므로 여기선 생략
                    }
                    vvx = hx + (ppw * i);

                    if ((vvx + RIGHTBORDER) >= (dstRc.x + dstRc.w) ||
                            (vvx - LEFTBORDER) <= dstRc.x) {
                        continue;
                    }

                    {
                        //그림자 기능을 추가한다.
                        add_line(realNode, shadowNode, vvx, hy - TICK_LENGTH, vvx, hy + TICK_LENGTH, SUB_WIDTH, defaultStrokeColor);

                    }
                }

                if ((vx + 60 + RIGHTBORDER) < (dstRc.x + dstRc.w) &&
                        (vx + 10 - LEFTBORDER) > dstRc.x) {
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uww), vx + 7, hy + 4);
                    MyFxGui.shadowText(realNode, defaultFont, mmColor, (drawShadow != RULER_SHADOW_TYPE.none) ? colorShadow : null, ptxt);
                }
            }

            // 세로 눈금자 그리기 (mm).
            // 전체 눈금라인
            double th = (dh * 2.0) / 3.0; //2/3정도만 사용
            double rh = (th / zoom) * psy; //전체 표현길이
            uh = (int) (rh / 10.0); //cm 단위로 표시. rh를 cm값으로 변환
            if (uh >= 5) {
                uh = (uh / 5) * 5;  //여기선 5단위로 짜른다. 즉 눈금단위를 5cm로 그려질 수 있도록 한다.
            }
            if (uh < 1) uh = 1;

            ph = (10.0 / psy) * zoom; // 1cm 단위의 픽셀 수
            vh = ph * uh; //세로 cm ruler의 픽셀기준길이
            vy = (dh / 2.0) - (vh / 2.0); //세로 ruler의 시작좌표
            vx1 = RULER_GAP;
            if (bRightAlign) {
                vx1 = (dw - RULER_GAP);
            }

            // 세로ruler 전체 라인.
            add_line(realNode, shadowNode, vx1, vy, vx1, vy + vh, MAIN_WIDTH, defaultStrokeColor);

            hy1 = 0.0;

            for (int i = 0; i <= uh; i++) {
                hy1 = vy + (ph * i);

                if ((hy1 + BOTTOMBORDER) >= (dstRc.y + dstRc.h) ||
                        (hy1 - TOPBORDER) <= dstRc.y) {
                    continue;
                }

                // cm표시하는 눈금선. 세로. 
                add_line(realNode, shadowNode, vx1 - TICK_LENGTH, hy1, vx1 + TICK_LENGTH, hy1, MAIN_WIDTH, defaultStrokeColor);

            }

            if (uh > vcp) {

                if ((hy1 + 20) < (dstRc.y + dstRc.h) &&
                        (hy1 + 20 - TOPBORDER) > dstRc.y) {
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uh), vx1, hy1 + 20);
                    MyFxGui.shadowVerticalText(realNode, defaultFont, cmColor, (drawShadow != RULER_SHADOW_TYPE.none) ? colorShadow : null, ptxt);
                }
            } else {
                // mm 눈금선
                uh = (int) (uh * 10);
                ph = (1.0 / psy) * zoom;

                double hhy = 0;
                for (int i = 1; i < uh; i++) {
                    if ((i % 10) == 0) {
                        continue; // 10단위는 cm로 그려지므로 여기선 생략
                    }
                    hhy = vy + (ph * i);

                    if ((hhy + BOTTOMBORDER) >= (dstRc.y + dstRc.h) ||
                            (hhy - TOPBORDER) <= dstRc.y) {
                        continue;
                    }

                    add_line(realNode, shadowNode, vx1 - TICK_LENGTH, hhy, vx1 + TICK_LENGTH, hhy, SUB_WIDTH, defaultStrokeColor);

                }

                if ((hy1 + 20) < (dstRc.y + dstRc.h) &&
                        (hy1 + 20 - TOPBORDER) > dstRc.y) {
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uh), vx1, hy1 + 20);
                    MyFxGui.shadowVerticalText(realNode, defaultFont, mmColor, (drawShadow != RULER_SHADOW_TYPE.none) ? colorShadow : null, ptxt);
                }
            }
        } // end of if zoom > 0

        // Shadows are appended before the real lines and labels so that every shadow lies beneath
        // all ruler strokes, not just beneath its own line, because JavaFX paints later children
        // on top.
        listNode.addAll(shadowNode);
        listNode.addAll(realNode);
    }
}
