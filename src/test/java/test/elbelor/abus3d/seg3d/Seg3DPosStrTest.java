/*
 * Pins down, through JUnit 5 nested test classes, the behaviour of the static geometry helpers of
 * Seg3DPosStr: planar distance, direction angle, clock-hour direction, clipping a ray to a
 * rectangular bound, and the text that places a point relative to the nipple. Each case calls one
 * helper with literal coordinates and compares the result with a hand-computed value. The expected
 * numbers therefore also specify edge cases such as coincident points, which yield -1 for the
 * angle, 0 for the clock hour and null for the clipped point. The only values shared between cases
 * are the arrays held in two nested classes.
 */
package test.elbelor.abus3d.seg3d;

import elbelor.abus3d.seg3d.Seg3DPosStr;
import elbelor.geom.Pt;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nested classes group the cases by helper; JUnit creates a fresh instance for each test, so the
 * arrays held in the nested classes cannot carry changes from one case to another.
 */
@DisplayName("Seg3DPosStr 클래스")
public class Seg3DPosStrTest {

	/**
	 * length2d takes (x1, y1, x2, y2) and is expected to return the Euclidean distance; the
	 * axis-aligned pairs check each axis on its own, and the coincident pair checks zero.
	 */
	@Nested
	@DisplayName("length2d 함수는")
	class length2dTest {
		@Test
		@DisplayName("(1,1)-(1,0)일때 길이는 1이다")
		void degree1() {
			double length = Seg3DPosStr.length2d(1, 1, 1, 0);
			Assertions.assertEquals(1, length, "계산된 길이는 1이 아니다");
		}

		@Test
		@DisplayName("(1,1)-(1,1)일때 길이는 0이다")
		void degree2() {
			double length = Seg3DPosStr.length2d(1, 1, 1, 1);
			Assertions.assertEquals(0, length, "계산된 길이는 0이 아니다");
		}

		@Test
		@DisplayName("(1,1)-(1,3)일때 길이는 2이다")
		void degree3() {
			double length = Seg3DPosStr.length2d(1, 1, 1, 3);
			Assertions.assertEquals(2, length, "계산된 길이는 2이 아니다");
		}

		@Test
		@DisplayName("(1,1)-(3,1)일때 길이는 2이다")
		void degree4() {
			double length = Seg3DPosStr.length2d(1, 1, 3, 1);
			Assertions.assertEquals(2, length, "계산된 길이는 2이 아니다");
		}

		@Test
		@DisplayName("(1,1)-(-3,1)일때 길이는 4이다")
		void degree5() {
			double length = Seg3DPosStr.length2d(1, 1, -3, 1);
			Assertions.assertEquals(4, length, "계산된 길이는 4이 아니다");
		}

		@Test
		@DisplayName("(1,1)-(-3,-2)일때 길이는 5이다")
		void degree6() {
			// dx = -4 and dy = -3, so sqrt(16 + 9) = 5; negative deltas on both axes must not
			// change the result.
			double length = Seg3DPosStr.length2d(1, 1, -3, -2);
			Assertions.assertEquals(5, length, "계산된 길이는 5이 아니다");
		}

		@Test
		@DisplayName("(1,1)-(1, -0.5)일때 길이는 1.5이다")
		void degree7() {
			// dy = -1.5 gives 1.5, checking a result that is not a whole number.
			double length = Seg3DPosStr.length2d(1, 1, 1, -0.5);
			Assertions.assertEquals(1.5, length, "계산된 길이는 1.5이 아니다");
		}

	}

	/**
	 * degree2d measures the vector from the first point to the second in degrees,
	 * counter-clockwise from the positive x-axis, within [0, 360); below the axis the tests expect
	 * 225 and 315 rather than negative angles.
	 */
	@Nested
	@DisplayName("degree2d 함수는")
	class degree2dTest {
		@Nested
		@DisplayName("원점을 기준으로")
		class degree2dOrgTest {

			@Test
			@DisplayName("(1,0)일때 각도는 0도 이다")
			void degree1() {
				double degree = Seg3DPosStr.degree2d(0, 0, 1, 0);
				Assertions.assertEquals(0, degree, "계산된 각도는 0도가 아니다");
			}

			@Test
			@DisplayName("(1,1)일때 각도는 45도 이다")
			void degree2() {
				double degree = Seg3DPosStr.degree2d(0, 0, 1, 1);
				Assertions.assertEquals(degree, 45, "계산된 각도는 45도가 아니다");
			}

			@Test
			@DisplayName("(0,1)일때 각도는 90도 이다")
			void degree3() {
				double degree = Seg3DPosStr.degree2d(0, 0, 0, 1);
				Assertions.assertEquals(90, degree, "계산된 각도는 90도가 아니다");
			}

			@Test
			@DisplayName("(-1,1)일때 각도는 135도 이다")
			void degree4() {
				double degree = Seg3DPosStr.degree2d(0, 0, -1, 1);
				Assertions.assertEquals(135, degree, "계산된 각도는 135도가 아니다");
			}

			@Test
			@DisplayName("(-1,0)일때 각도는 180도 이다")
			void degree5() {
				double degree = Seg3DPosStr.degree2d(0, 0, -1, 0);
				Assertions.assertEquals(180, degree, "계산된 각도는 180도가 아니다");
			}

			@Test
			@DisplayName("(-1,-1)일때 각도는 225도 이다")
			void degree6() {
				double degree = Seg3DPosStr.degree2d(0, 0, -1, -1);
				Assertions.assertEquals(225, degree, "계산된 각도는 225도가 아니다");
			}

			@Test
			@DisplayName("(0,-1)일때 각도는 270도 이다")
			void degree7() {
				double degree = Seg3DPosStr.degree2d(0, 0, 0, -1);
				Assertions.assertEquals(270, degree, "계산된 각도는 270도가 아니다");
			}

			@Test
			@DisplayName("(1,-1)일때 각도는 315도 이다")
			void degree8() {
				double degree = Seg3DPosStr.degree2d(0, 0, 1, -1);
				Assertions.assertEquals(315, degree, "계산된 각도는 315도가 아니다");
			}

			@Test
			@DisplayName("(0, 0)일때 각도는 계산할 수 없어서 -1이다")
			void degree9() {
				// Identical points have no direction, and the helper must report that with the
				// sentinel -1 instead of an angle.
				double degree = Seg3DPosStr.degree2d(0, 0, 0, 0);
				Assertions.assertEquals(-1, degree, "각도를 계산할 수 없어서 -1이 나와야 하지만, 다른 값이 나온다");
			}
		}
	}

	/**
	 * Same helper with the first point moved to (1,1), showing that the angle depends only on the
	 * difference of the two points.
	 */
	@Nested
	@DisplayName("degree2d 함수는")
	class degree2dTest2 {
		@Nested
		@DisplayName("(1,1)을 기준으로")
		class degree2dOrgTest {

			@Test
			@DisplayName("(1,0)일때 각도는 270도 이다")
			void degree1() {
				// The target lies straight below the start (dx 0, dy -1), hence 270.
				double degree = Seg3DPosStr.degree2d(1, 1, 1, 0);
				Assertions.assertEquals(270, degree, "계산된 각도는 270도가 아니다");
			}

			@Test
			@DisplayName("(1,1)일때 각도는 계산할 수 없어서 -1이다")
			void degree2() {
				double degree = Seg3DPosStr.degree2d(1, 1, 1, 1);
				Assertions.assertEquals(-1, degree, "각도를 계산할 수 없어서 -1이 나와야 하지만, 다른 값이 나온다");
			}

			@Test
			@DisplayName("(0,1)일때 각도는 180도 이다")
			void degree3() {
				double degree = Seg3DPosStr.degree2d(1, 1, 0, 1);
				Assertions.assertEquals(180, degree, "계산된 각도는 180도가 아니다");
			}
		}
	}

	/**
	 * clockpos maps the same direction onto a clock face with 12 along +y and 3 along +x, so hour
	 * h sits at (3 - h) * 30 degrees, for example 2 o'clock at 30.
	 */
	@Nested
	@DisplayName("clockpos 함수는")
	class clockPosTest {
		@Nested
		@DisplayName("원점을 기준으로")
		class degree2dOrgTest {

			@Test
			@DisplayName("(1,0)일때 3시 방향 이다")
			void degree1() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, 1, 0);
				Assertions.assertEquals(3, clockPos, "계산된 각도는 3시 방향이 아니다");
			}

			@Test
			@DisplayName("(1,1)일때 각도는 2시 방향 이다")
			void degree2() {
				// 45 degrees falls midway between 2 o'clock (30) and 1 o'clock (60); this case and
				// the other diagonals expect the hour with the smaller angle, so 135 gives 11, 225
				// gives 8 and 315 gives 5.
				int clockPos = Seg3DPosStr.clockpos(0, 0, 1, 1);
				Assertions.assertEquals(2, clockPos, "계산된 각도는 2시 방향이 아니다");
			}

			@Test
			@DisplayName("(0,1)일때 각도는 12시 방향 이다")
			void degree3() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, 0, 1);
				Assertions.assertEquals(12, clockPos, "계산된 각도는 12시 방향이 아니다");
			}

			@Test
			@DisplayName("(-1,1)일때 각도는 11시 방향 이다")
			void degree4() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, -1, 1);
				Assertions.assertEquals(11, clockPos, "계산된 각도는 11시 방향이 아니다");
			}

			@Test
			@DisplayName("(-1,0)일때 각도는 9시 방향 이다")
			void degree5() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, -1, 0);
				Assertions.assertEquals(9, clockPos, "계산된 각도는 9시 방향이 아니다");
			}

			@Test
			@DisplayName("(-1,-1)일때 각도는 8시 방향 이다")
			void degree6() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, -1, -1);
				Assertions.assertEquals(8, clockPos, "계산된 각도는 8시 방향이 아니다");
			}

			@Test
			@DisplayName("(0,-1)일때 각도는 6시 방향 이다")
			void degree7() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, 0, -1);
				Assertions.assertEquals(6, clockPos, "계산된 각도는 6시 방향이 아니다");
			}

			@Test
			@DisplayName("(1,-1)일때 각도는 5시 방향 이다")
			void degree8() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, 1, -1);
				Assertions.assertEquals(5, clockPos, "계산된 각도는 5시 방향이  아니다");
			}

			@Test
			@DisplayName("(0, 0)일때 각도는 계산할 수 없어서 0이다")
			void degree9() {
				int clockPos = Seg3DPosStr.clockpos(0, 0, 0, 0);
				// Unlike degree2d, the no-direction sentinel here is 0, which differs from every
				// hour the other cases expect, since those all lie between 1 and 12.
				Assertions.assertEquals(0, clockPos, "각도를 계산할 수 없어서 0시 방향이 나와야 하지만, 다른 값이 나온다");
			}
		}
	}

	/**
	 * extendline2d(ox, oy, px, py, bound) casts a ray from the start through the second point and
	 * returns, as a Pt, where the ray leaves the rectangle; the second point only fixes the
	 * direction, so (1,0) and (3,0) both reach (2,0).
	 */
	@Nested
	@DisplayName("extendline2d 함수는")
	class extendline2dTest {
		/**
		 * Start point used by most cases, the centre of the square.
		 */
		final double[] o = { 0, 0 };
		/**
		 * Bound laid out as { minX, maxX, minY, maxY }, a square from -2 to 2 on both axes; test6
		 * builds an outside point from the two maxima.
		 */
		final double[] b = { -2, 2, -2, 2 };

		@Test
		@DisplayName("(0,0) -> (1,0)일때 오른쪽 bound 좌표는 (2, 0)이다")
		void test1() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 1, 0.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(2, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(0, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (3,0)일때 오른쪽 bound 좌표는 (2, 0)이다")
		void test11() {
			// The second point lies beyond the right edge at x = 3, yet the result is still
			// clipped to x = 2 rather than returning the point itself.
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 3, 0.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(2, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(0, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (0,1)일때 위쪽 bound 좌표는 (0, 2)이다")
		void test2() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 0, 1.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(0, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(2, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (0,3)일때 위쪽 bound 좌표는 (0, 2)이다")
		void test22() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 0, 3.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(0, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(2, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (1,1)일때 오른쪽 위 bound 좌표는 (2, 2)이다")
		void test9() {
			// Along the diagonal the ray meets two edges at once and lands on the corner (2, 2).
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 1, 1, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(2, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(2, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (-1,0)일때 왼쪽 bound 좌표는 (-2, 0)이다")
		void test3() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], -1, 0.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(-2, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(0, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (-3,0)일때 왼쪽 bound 좌표는 (-2, 0)이다")
		void test33() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], -3, 0.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(-2, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(0, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (0,-1)일때 아래쪽 bound 좌표는 (0, -2)이다")
		void test4() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 0.0, -1.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(0, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(-2, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(0,0) -> (0,-3)일때 아래쪽 bound 좌표는 (0, -2)이다")
		void test44() {
			Pt rst = Seg3DPosStr.extendline2d(o[0], o[1], 0.0, -3.0, b);
			Assertions.assertNotNull(rst, "계산 실패");
			Assertions.assertEquals(0, rst.x, "계산된 X 좌표가 틀리다");
			Assertions.assertEquals(-2, rst.y, "계산된 Y 좌표가 틀리다");
		}

		@Test
		@DisplayName("(1,0) -> (1,0)일때 계산 실패")
		void test5() {
			// Start and second point coincide, so there is no direction and null is expected.
			Pt rst = Seg3DPosStr.extendline2d(1, 0.0, 1.0, 0.0, b);
			Assertions.assertNull(rst, "계산할 수 없는데 계산되었음");
		}

		@Test
		@DisplayName("기준점이 bound 안에 있지 않으면 계산 실패")
		void test6() {
			// (3, 3) lies outside the square, and a start outside the bound yields null.
			Pt rst = Seg3DPosStr.extendline2d(b[1] + 1, b[3] + 1, 1.0, 0.0, b);
			Assertions.assertNull(rst, "계산할 수 없는데 계산되었음");
		}

		@Test
		@DisplayName("기준점(2,2)이 bound 위에 있다면 계산 실패")
		void test7() {
			// A start on the corner (2, 2), on the boundary itself, is rejected with null even
			// though the direction toward (0,0) is non-zero.
			Pt rst = Seg3DPosStr.extendline2d(2, 2, 0.0, 0.0, b);
			Assertions.assertNull(rst, "계산할 수 없는데 계산되었음");
		}

		@Test
		@DisplayName("기준점이(-2, 2)이 bound 위에 있다면 계산 실패")
		void test8() {
			// The corner (-2, 2) is rejected too, so the check covers the minimum x edge as well
			// as the maxima.
			Pt rst = Seg3DPosStr.extendline2d(-2, 2, 0.0, 0.0, b);
			Assertions.assertNull(rst, "계산할 수 없는데 계산되었음");
		}
	}

	/**
	 * GetLCCPositionStr(seg, nipple, bound) returns text that must contain an "N o'clock position"
	 * direction and a distance zone; in these cases x always equals the nipple's, so only the y
	 * and z offsets vary, with +z at 3 o'clock and +y at 12 o'clock.
	 */
	@Nested
	@DisplayName("GetLCCPositionStr 함수는")
	class GetLCCPositionStrTest {
		/**
		 * Logger named after this nested class; results are written at trace level, so they appear
		 * only when trace logging is enabled for it.
		 */
		protected Logger log = LoggerFactory.getLogger(getClass());
		// x,y,z 최소/최대 범위
		double[] breastbound = { 0, 75.5, 0, 59.9, 0, 320.3 };
		// 유두 위치 nipple(x,y,z)
		double[] nipplePos = { 75.5, 32.2, 160 };

		/**
		 * Offsets of +2 on y and +2 on z give a 45 degree direction, the 2 o'clock case of
		 * clockpos, at about 2.83 from the nipple in the y-z plane, expected to be Subareolar.
		 */
		@Test
		@DisplayName("Subareolar,2 o'clock position from nipple")
		void test1() {
			double[] seg = { nipplePos[0], nipplePos[1] + 2, nipplePos[2] + 2 };
			String result = Seg3DPosStr.GetLCCPositionStr(seg, nipplePos, breastbound);
			log.trace(result);
			Assertions.assertNotNull(result, "Null이 리턴되면 안된다");
			Assertions.assertTrue(result.contains("2 o'clock position"), "2시 방향인데 다른 방향이 계산됨");
			Assertions.assertTrue(result.contains("Subareolar"), "Subareolar인데 다른 거리가 계산됨");
		}

		@Test
		@DisplayName("Subareolar,12 o'clock position from nipple")
		void test2() {
			// An offset of 5 along y is still expected to be Subareolar, while test3's offset of
			// 5.01 along z expects Center, so the two cases sit on either side of a limit near 5.
			double[] seg = { nipplePos[0], nipplePos[1] + 5, nipplePos[2] };
			String result = Seg3DPosStr.GetLCCPositionStr(seg, nipplePos, breastbound);
			log.trace(result);
			Assertions.assertNotNull(result, "Null이 리턴되면 안된다");
			Assertions.assertTrue(result.contains("12 o'clock position"), "12시 방향인데 다른 방향이 계산됨");
			Assertions.assertTrue(result.contains("Subareolar"), "Subareolar인데 다른 거리가 계산됨");
		}

		@Test
		@DisplayName("Center,9 o'clock position from nipple")
		void test3() {
			// -z maps to 9 o'clock, and the extra 0.01 puts the offset just past 5.
			double[] seg = { nipplePos[0], nipplePos[1], nipplePos[2] - 5 - 0.01 };
			String result = Seg3DPosStr.GetLCCPositionStr(seg, nipplePos, breastbound);
			log.trace(result);
			Assertions.assertNotNull(result, "Null이 리턴되면 안된다");
			Assertions.assertTrue(result.contains("9 o'clock position"), "9시 방향인데 다른 방향이 계산됨");
			Assertions.assertTrue(result.contains("Center"), "Center인데 다른 거리가 계산됨");
		}

		@Test
		@DisplayName("Peripheral,6 o'clock position from nipple")
		void test4() {
			// The y offset is one third of the y range, 59.9 * 2 / 6 ≈ 19.97 below the nipple, and
			// is expected at 6 o'clock and Peripheral.
			double[] seg = { nipplePos[0], nipplePos[1] - (breastbound[3] - breastbound[2]) * 2 / 6.0, nipplePos[2] };
			String result = Seg3DPosStr.GetLCCPositionStr(seg, nipplePos, breastbound);
			log.trace(result);
			Assertions.assertNotNull(result, "Null이 리턴되면 안된다");
			Assertions.assertTrue(result.contains("6 o'clock position"), "6시 방향인데 다른 방향이 계산됨");
			Assertions.assertTrue(result.contains("Peripheral"), "Peripheral인데 다른 거리가 계산됨");
		}

		@Test
		@DisplayName("-,3 o'clock position from nipple")
		void test5() {
			// The z offset is two thirds of the z range, 320.3 * 2 / 3 ≈ 213.5, and must be
			// reported with the "-" marker that the display name uses for this distance.
			double[] seg = { nipplePos[0], nipplePos[1], nipplePos[2] + (breastbound[5] - breastbound[4]) * 2 / 3.0 };
			String result = Seg3DPosStr.GetLCCPositionStr(seg, nipplePos, breastbound);
			log.trace(result);
			Assertions.assertNotNull(result, "Null이 리턴되면 안된다");
			Assertions.assertTrue(result.contains("3 o'clock position"), "3시 방향인데 다른 방향이 계산됨");
			Assertions.assertTrue(result.contains("-"), "out of range인데 다른 거리가 계산됨");
		}

		@Test
		@DisplayName("3 o'clock position from nipple")
		void test6() {
			// Adding 5 on y to the previous offset tilts the direction by only about 1.3 degrees
			// (atan(5 / 213.5)), so it must still read 3 o'clock; the zone is not checked here.
			double[] seg = { nipplePos[0], nipplePos[1] + 5,
					nipplePos[2] + (breastbound[5] - breastbound[4]) * 2 / 3.0 };
			String result = Seg3DPosStr.GetLCCPositionStr(seg, nipplePos, breastbound);
			log.trace(result);
			Assertions.assertNotNull(result, "Null이 리턴되면 안된다");
			Assertions.assertTrue(result.contains("3 o'clock position"), "약 3시 방향인데 다른 방향이 계산됨");
		}

	}
}
