/*
 * Central, non-instantiable holder of fixed values for the ABUS 3D views. It groups 3D rendering
 * colors and opacities (colors as RGB triples of doubles below or at 1.0), layout gaps and
 * background colors, pixel rectangles and points for the front, side and MLO views, and table
 * sizes. It also holds histogram thresholds with opacity and standard-deviation coefficients,
 * opacity control points and a timing delay. Everything is a public static final field read
 * directly by name, so no call order or shared mutable state is involved, although the array
 * fields remain mutable in content.
 */
package elbelor.abus3d;

import java.awt.Color;

/**
 * ABUS 3D 관련 상수 정의
 */
public final class Abus3DConstants {
    
    /**
     * 유틸리티 클래스이므로 인스턴스 생성 방지
     */
    private Abus3DConstants() {
        // Throwing here, instead of only keeping the constructor private, also makes a reflective
        // call that bypasses the access check fail with an AssertionError.
        throw new AssertionError("Utility class cannot be instantiated");
    }
    
    // ========================================================================
    // 3D 렌더링 관련 상수
    // ========================================================================
    
    /**
     * 3D 모델 투명도
     */
    public static final double MODEL_OPACITY = 0.4;
    
    /**
     * 3D 모델 색상 (RGB)
     */
    public static final double[] MODEL_COLOR = { 0.909, 0.745, 0.674 };
    
    /**
     * 3D 모델 배경 색상 (RGB)
     */
    public static final double[] MODEL_BACKCOLOR = { 0.529, 0.403, 0.353 };
    
    /**
     * 3D 유두 투명도
     */
    public static final double NIPPLE_OPACITY = 1.0;
    
    /**
     * 3D 유두 배경 색상 (RGB)
     */
    public static final double[] NIPPLE_BACKCOLOR = { 0.529, 0.403, 0.353 };
    
    /**
     * 포커스된 유두 색상
     */
    public static final Color FOCUSED_COLOR = Color.BLACK;
    
    /**
     * 포커스된 유두 폭
     */
    public static final double FOCUSED_WIDTH = 0.05;
    
    /**
     * At 0.5 this default opacity lies between MODEL_OPACITY (0.4) and NIPPLE_OPACITY (1.0).
     */
    public static final double DEFAULT_OPACITY = 0.5;
    
    /**
     * Every channel is at 1.0, the top of the 0..1 scale the other RGB arrays use, so this triple
     * is white.
     */
    public static final double[] DEFAULT_COLOR = { 1.0, 1.0, 1.0 };
    
    // ========================================================================
    // UI 정렬 및 레이아웃 관련 상수
    // ========================================================================
    
    /**
     * 정렬 갭 X
     */
    public static final int ALIGN_GAP_X = 5;
    
    /**
     * 정렬 갭 Y
     */
    public static final int ALIGN_GAP_Y = 5;
    
    /**
     * 경계 갭 X
     */
    public static final int BOUND_GAP_X = 5;
    
    /**
     * 경계 갭 Y
     */
    public static final int BOUND_GAP_Y = 5;
    
    /**
     * 기본 배경 색상
     */
    public static final Color BACK_COLOR_NORMAL = new Color(255, 255, 255);
    
    /**
     * 반전 배경 색상
     */
    public static final Color BACK_COLOR_INVERSE = new Color(0, 0, 0);
    
    // ========================================================================
    // 2D 뷰 좌표 관련 상수
    // ========================================================================
    
    /**
     * 전면 뷰 좌표
     */
    public static final int FRONT_BG_X = 105;
    /**
     * The front background rectangle spans x 105..726 (105 + 621) and y 24..200 (24 + 176).
     */
    public static final int FRONT_BG_Y = 24;
    public static final int FRONT_BG_WIDTH = 621;
    public static final int FRONT_BG_HEIGHT = 176;

    /**
     * The right nipple point (169, 97) falls inside the right breast box, which spans x 51..288
     * and y 38..152. The axilla box spans x 19..121 and y 17..86, overlapping the breast box at
     * its upper-left corner.
     */
    public static final int FRONT_RIGHT_NIPPLE_X = 169;
    public static final int FRONT_RIGHT_NIPPLE_Y = 97;
    public static final int FRONT_RIGHT_BREAST_X = 51;
    public static final int FRONT_RIGHT_BREAST_Y = 38;
    public static final int FRONT_RIGHT_BREAST_WIDTH = 237;
    public static final int FRONT_RIGHT_BREAST_HEIGHT = 114;
    public static final int FRONT_RIGHT_AXILLA_X = 19;
    public static final int FRONT_RIGHT_AXILLA_Y = 17;
    public static final int FRONT_RIGHT_AXILLA_WIDTH = 102;
    public static final int FRONT_RIGHT_AXILLA_HEIGHT = 69;
    
    /**
     * The left side uses the same widths and heights as the right. The breast box spans x 335..572
     * and holds the nipple X of 455, and the axilla box spans x 503..605, toward the far end of
     * the 621-wide background.
     */
    public static final int FRONT_LEFT_NIPPLE_X = 455;	
    public static final int FRONT_LEFT_NIPPLE_Y = 97;
    public static final int FRONT_LEFT_BREAST_X = 335;
    public static final int FRONT_LEFT_BREAST_Y = 38;
    public static final int FRONT_LEFT_BREAST_WIDTH = 237;
    public static final int FRONT_LEFT_BREAST_HEIGHT = 114;
    public static final int FRONT_LEFT_AXILLA_X = 503;
    public static final int FRONT_LEFT_AXILLA_Y = 17;
    public static final int FRONT_LEFT_AXILLA_WIDTH = 102;
    public static final int FRONT_LEFT_AXILLA_HEIGHT = 69;

    /**
     * 측면 뷰 좌표
     */
    public static final int SIDE_BG_X = 237;
    /**
     * The side background spans x 237..596 and y 225..474, so it starts 25 pixels below the front
     * background's bottom edge at 200.
     */
    public static final int SIDE_BG_Y = 225;
    public static final int SIDE_BG_WIDTH = 359;
    public static final int SIDE_BG_HEIGHT = 249;
    
    /**
     * The right breast box spans x 30..151 and y 12..236, and the nipple sits at y 128 near the
     * box's left edge.
     */
    public static final int SIDE_RIGHT_NIPPLE_X = 29;
    public static final int SIDE_RIGHT_NIPPLE_Y = 128;
    public static final int SIDE_RIGHT_BREAST_X = 30;
    public static final int SIDE_RIGHT_BREAST_Y = 12;
    public static final int SIDE_RIGHT_BREAST_WIDTH = 121;
    public static final int SIDE_RIGHT_BREAST_HEIGHT = 224;
    
    /**
     * The left breast box spans x 209..330, toward the far end of the 359-wide side background,
     * with the nipple X at 331.
     */
    public static final int SIDE_LEFT_NIPPLE_X = 331;
    public static final int SIDE_LEFT_NIPPLE_Y = 128;
    public static final int SIDE_LEFT_BREAST_X = 209;
    public static final int SIDE_LEFT_BREAST_Y = 12;
    public static final int SIDE_LEFT_BREAST_WIDTH = 121;
    public static final int SIDE_LEFT_BREAST_HEIGHT = 224;

    /**
     * MLO 뷰 좌표
     */
    public static final int MLO_FRONT_BG_X = 157;
    /**
     * The MLO front background spans x 157..663 and y 483..792, which places it below the side
     * background's bottom edge at 474.
     */
    public static final int MLO_FRONT_BG_Y = 483;
    public static final int MLO_FRONT_BG_WIDTH = 506;
    public static final int MLO_FRONT_BG_HEIGHT = 309;
    public static final double MLO_FRONT_SLOPE = 4.016666666666667;
    
    /**
     * The right breast box spans x 66..152 and y 43..284, and it holds the nipple point (141,
     * 166). The axilla box spans x 22..80 and y 17..158.
     */
    public static final int MLO_FRONT_RIGHT_NIPPLE_X = 141;	
    public static final int MLO_FRONT_RIGHT_NIPPLE_Y = 166;	
    public static final int MLO_FRONT_RIGHT_BREAST_X = 66;	
    public static final int MLO_FRONT_RIGHT_BREAST_Y = 43;	
    public static final int MLO_FRONT_RIGHT_BREAST_WIDTH = 86;
    public static final int MLO_FRONT_RIGHT_BREAST_HEIGHT = 241;
    public static final int MLO_FRONT_RIGHT_AXILLA_X = 22;
    public static final int MLO_FRONT_RIGHT_AXILLA_Y = 17;
    public static final int MLO_FRONT_RIGHT_AXILLA_WIDTH = 58;
    public static final int MLO_FRONT_RIGHT_AXILLA_HEIGHT = 141;
    
    /**
     * The left values are not a vertical copy of the right: the nipple Y is 161 against 166, and
     * the breast Y is 38 against 43. The axilla box spans x 422..480 and y 12..153.
     */
    public static final int MLO_FRONT_LEFT_NIPPLE_X = 362;	
    public static final int MLO_FRONT_LEFT_NIPPLE_Y = 161;
    public static final int MLO_FRONT_LEFT_BREAST_X = 290;
    public static final int MLO_FRONT_LEFT_BREAST_Y = 38;
    public static final int MLO_FRONT_LEFT_BREAST_WIDTH = 86;
    public static final int MLO_FRONT_LEFT_BREAST_HEIGHT = 241;
    public static final int MLO_FRONT_LEFT_AXILLA_X = 422;
    public static final int MLO_FRONT_LEFT_AXILLA_Y = 12;
    public static final int MLO_FRONT_LEFT_AXILLA_WIDTH = 58;
    public static final int MLO_FRONT_LEFT_AXILLA_HEIGHT = 141;

    /**
     * The MLO side background spans x 255..579 and y 829..1109, below the MLO front background's
     * bottom edge at 792.
     */
    public static final int MLO_SIDE_BG_X = 255;
    public static final int MLO_SIDE_BG_Y = 829;
    public static final int MLO_SIDE_BG_WIDTH = 324;
    public static final int MLO_SIDE_BG_HEIGHT = 280;
    
    /**
     * The right breast box spans x 22..147 and y 12..272, with the nipple at x 23 just inside its
     * left edge.
     */
    public static final int MLO_SIDE_RIGHT_NIPPLE_X = 23;
    public static final int MLO_SIDE_RIGHT_NIPPLE_Y = 197;
    public static final int MLO_SIDE_RIGHT_BREAST_X = 22;
    public static final int MLO_SIDE_RIGHT_BREAST_Y = 12;
    public static final int MLO_SIDE_RIGHT_BREAST_WIDTH = 125;
    public static final int MLO_SIDE_RIGHT_BREAST_HEIGHT = 260;

    /**
     * The left breast box spans x 177..302 (177 + 125), so the nipple X of 302 lies on its right
     * edge.
     */
    public static final int MLO_SIDE_LEFT_NIPPLE_X = 302;
    public static final int MLO_SIDE_LEFT_NIPPLE_Y = 197;
    public static final int MLO_SIDE_LEFT_BREAST_X = 177;
    public static final int MLO_SIDE_LEFT_BREAST_Y = 12;
    public static final int MLO_SIDE_LEFT_BREAST_WIDTH = 125;
    public static final int MLO_SIDE_LEFT_BREAST_HEIGHT = 260;

    /**
     * 테이블 관련 상수
     */
    public static final int TABLE_BUTTON_MAX_WIDTH = 11;
    /**
     * A button capped at 11x11 fits within the 25-pixel default row height, leaving 14 pixels.
     */
    public static final int TABLE_BUTTON_MAX_HEIGHT = 11;
    public static final int DEFAULT_TABLE_ROW_HEIGHT = 25;
    
    // ========================================================================
    // ABUS 렌더링 관련 상수
    // ========================================================================
    
    /**
     * 히스토그램 계산 관련
     */
    public static final int HISTOGRAM_NUM_BINS = 255;
    /**
     * The soft-tissue pair has a lower peak (80) but a higher variance limit (1000) than the
     * dense-tissue pair (120 and 500).
     */
    public static final double SOFT_TISSUE_PEAK_THRESHOLD = 80.0;
    public static final double SOFT_TISSUE_VARIANCE_THRESHOLD = 1000.0;
    public static final double DENSE_TISSUE_PEAK_THRESHOLD = 120.0;
    public static final double DENSE_TISSUE_VARIANCE_THRESHOLD = 500.0;
    
    /**
     * 불투명도 계산 관련 상수
     */
    public static final double SOFT_TISSUE_MIN_OPACITY_COEFF = 0.1;
    /**
     * The soft-tissue coefficients rise from 0.1 through 0.25 to 0.5, while the decay coefficient
     * is 0.15.
     */
    public static final double SOFT_TISSUE_PEAK_OPACITY_COEFF = 0.25;
    public static final double SOFT_TISSUE_MAX_OPACITY_COEFF = 0.5;
    public static final double SOFT_TISSUE_DECAY_OPACITY_COEFF = 0.15;
    
    /**
     * MAX (0.4) is below PEAK (0.5), so the order of these names does not match the order of their
     * values.
     */
    public static final double DENSE_TISSUE_MIN_OPACITY_COEFF = 0.1;
    public static final double DENSE_TISSUE_MID_OPACITY_COEFF = 0.3;
    public static final double DENSE_TISSUE_PEAK_OPACITY_COEFF = 0.5;
    public static final double DENSE_TISSUE_MAX_OPACITY_COEFF = 0.4;
    
    /**
     * The mixed-tissue coefficients, read in order, go 0.2, 0.25, 0.4, 0.35, 0.15, rising to the
     * peak and then falling below the starting value.
     */
    public static final double MIXED_TISSUE_MIN_OPACITY_COEFF = 0.2;
    public static final double MIXED_TISSUE_LOW_MID_OPACITY_COEFF = 0.25;
    public static final double MIXED_TISSUE_PEAK_OPACITY_COEFF = 0.4;
    public static final double MIXED_TISSUE_HIGH_MID_OPACITY_COEFF = 0.35;
    public static final double MIXED_TISSUE_MAX_OPACITY_COEFF = 0.15;
    
    /**
     * 표준편차 계산 관련 상수
     */
    public static final double STD_DEV_COEFF_1X = 1.0;
    /**
     * Each multiplier's name encodes its value: 1x, 1.5x, 2x and 0.5x.
     */
    public static final double STD_DEV_COEFF_1_5X = 1.5;
    public static final double STD_DEV_COEFF_2X = 2.0;
    public static final double STD_DEV_COEFF_0_5X = 0.5;
    
    /**
     * 기본 불투명도 설정값
     */
    public static final double DEFAULT_OPACITY_POINT_1 = 60.0626;

    /**
     * The four points ascend: 60.0626 < 78.2711 < 165.386 < 194.823. Only points 2 and 3 carry
     * paired values, 0.025 and 0.03.
     */
    public static final double DEFAULT_OPACITY_POINT_2 = 78.2711;
    public static final double DEFAULT_OPACITY_POINT_2_VALUE = 0.025;
    
    public static final double DEFAULT_OPACITY_POINT_3 = 165.386;
    public static final double DEFAULT_OPACITY_POINT_3_VALUE = 0.03;
    
    public static final double DEFAULT_OPACITY_POINT_4 = 194.823;
    
    /**
     * 시간 관련 상수
     */
    public static final int QUALITY_RESTORE_DELAY_MS = 500;
}
