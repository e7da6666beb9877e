package elbelor.abus3d.rendering;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkDataArray;
import vtk.vtkImageAccumulate;
import vtk.vtkImageData;
import vtk.vtkPiecewiseFunction;

/**
 * Adaptive Opacity Transfer Function
 * 
 * 볼륨의 히스토그램을 분석하여 최적화된 opacity 함수를 자동 생성.
 * 
 * 주요 기능:
 * - Histogram 분석 (mean, peak, variance 계산)
 * - 조직 타입 자동 감지 (연성/경성/혼합)
 * - Adaptive opacity curve 생성
 * - 프로파일 기반 최적화 (SOFT_TISSUE, DENSE_TISSUE, MIXED_TISSUE)
 * 
 */
public class AdaptiveOpacityTransferFunction {
	private static final Logger log = LoggerFactory.getLogger(AdaptiveOpacityTransferFunction.class);

	// Background region cutoff ratio (bottom 8% assumed as air/background)
	// Example: data range [60, 200] -> cutoff = 60 + 0.08*140 = 71.2
	private static final double BACKGROUND_CUTOFF_RATIO = 0.08;

	/**
	 * Opacity 프로파일 타입
	 */
	public enum OpacityProfile {
		/** 연조직 최적화 */
		SOFT_TISSUE("연조직 최적화", 0.3, 0.7),
		
		/** 고밀도 조직 최적화 */
		DENSE_TISSUE("고밀도 조직 최적화", 0.5, 0.9),
		
		/** 혼합 조직 균형 */
		MIXED_TISSUE("혼합 조직 균형", 0.4, 0.8),
		
		/** 사용자 정의 */
		CUSTOM("사용자 정의", 0.0, 1.0);

		private final String description;
		private final double minOpacity;
		private final double maxOpacity;

		OpacityProfile(String desc, double min, double max) {
			this.description = desc;
			this.minOpacity = min;
			this.maxOpacity = max;
		}

		public String getDescription() {
			return description;
		}

		public double getMinOpacity() {
			return minOpacity;
		}

		public double getMaxOpacity() {
			return maxOpacity;
		}
	}

	/**
	 * 조직 타입 분류
	 */
	public enum TissueType {
		/** 연성 조직 위주 - peak < 80, variance > 1000 */
		SOFT_DOMINANT,
		
		/** 경성 조직 위주 - peak > 120, variance < 500 */
		DENSE_DOMINANT,
		
		/** 혼합 조직 - 균형잡힌 분포 */
		MIXED
	}

	/**
	 * 히스토그램 분석 결과
	 */
	public static class DensityAnalysis {
		/** 평균 밀도 값 */
		public double mean;
		
		/** 피크 밀도 값 */
		public double peakDensity;
		
		/** 분산 */
		public double variance;
		
		/** 표준편차 */
		public double stdDev;
		
		/** 감지된 조직 타입 */
		public TissueType tissueType;
		
		/** Skewness (비대칭도) */
		public double skewness;

		@Override
		public String toString() {
			return String.format(
					"DensityAnalysis{mean=%.2f, peak=%.2f, stdDev=%.2f, skewness=%.2f, type=%s}",
					mean, peakDensity, stdDev, skewness, tissueType);
		}
	}

	/**
	 * Adaptive Opacity 함수 생성
	 * 
	 * @param volumeData 볼륨 데이터
	 * @param profile 최적화할 프로파일
	 * @return 생성된 vtkPiecewiseFunction
	 */
	public static vtkPiecewiseFunction createAdaptiveOpacity(vtkImageData volumeData, OpacityProfile profile) {
		// A null volume returns the fixed fallback curve rather than throwing.
		if (volumeData == null) {
			log.warn("[Render] 볼륨 데이터 null - 기본 opacity 함수 사용");
			return createDefaultOpacity();
		}

		try {
			// 1. 볼륨 스칼라 범위 획득
			double[] scalarRange = volumeData.GetScalarRange();
			double minScalar = scalarRange[0];
			double maxScalar = scalarRange[1];
			log.debug("[Render] 스칼라 범위: [{}, {}]", minScalar, maxScalar);

			// 2. 히스토그램 계산
			vtkImageAccumulate histogram = new vtkImageAccumulate();
			try {
				histogram.SetInputData(volumeData);
				// Builds 256 bins spanning the scalar range. The spacing of (max-min)/255 puts bin
				// 255 exactly on maxScalar; for example, range [0, 255] gives spacing 1.
				histogram.SetComponentExtent(0, 255, 0, 0, 0, 0);
				histogram.SetComponentOrigin(minScalar, 0, 0);
				histogram.SetComponentSpacing((maxScalar - minScalar) / 255.0, 1, 1);
				histogram.Update();

				vtkImageData histogramOutput = histogram.GetOutput();

				// 3. 히스토그램 분석
				DensityAnalysis analysis = analyzeHistogram(histogramOutput, minScalar, maxScalar);
				log.debug("[Render] 밀도 분석 결과: {}", analysis);

				// 4. 프로파일 기반 opacity 함수 생성
				vtkPiecewiseFunction adaptiveOpacity = buildOpacityFunction(analysis, profile, minScalar,
						maxScalar);

				log.debug("[Render] opacity 곡선 생성: {} ({})", profile.name(), analysis.tissueType.name());
				return adaptiveOpacity;

			} finally {
				// Frees the native accumulator on both the return path and the exception path. The
				// analysis is finished before this runs.
				histogram.Delete();
			}

		} catch (Exception e) {
			log.error("[Render] adaptive opacity 함수 생성 실패", e);
			return createDefaultOpacity();
		}
	}

	/**
	 * 히스토그램 통계 분석
	 */
	private static DensityAnalysis analyzeHistogram(vtkImageData histogram, double minScalar,
			double maxScalar) {
		DensityAnalysis analysis = new DensityAnalysis();

		vtkDataArray scalars = histogram.GetPointData().GetScalars();
		int numBins = (int) scalars.GetNumberOfTuples();

		// 1. 평균 계산
		double totalVoxels = 0;
		double weightedSum = 0;
		double maxCount = 0;
		double peakBin = 0;

		for (int i = 0; i < numBins; i++) {
			double count = scalars.GetTuple1(i);
			// Bin centres are recomputed with numBins-1 so they match the spacing set on the
			// accumulator when numBins is 256.
			double binValue = minScalar + i * (maxScalar - minScalar) / (numBins - 1);

			totalVoxels += count;
			weightedSum += count * binValue;

			// The strict comparison means that on equal counts the lowest bin is kept as the peak.
			if (count > maxCount) {
				maxCount = count;
				peakBin = binValue;
			}
		}

		analysis.mean = weightedSum / totalVoxels;
		analysis.peakDensity = peakBin;

		// 2. 분산 및 표준편차 계산
		double varianceSum = 0;
		double skewnessSum = 0;

		for (int i = 0; i < numBins; i++) {
			double count = scalars.GetTuple1(i);
			double binValue = minScalar + i * (maxScalar - minScalar) / (numBins - 1);
			double deviation = binValue - analysis.mean;

			varianceSum += count * Math.pow(deviation, 2);
			skewnessSum += count * Math.pow(deviation, 3);
		}

		analysis.variance = varianceSum / totalVoxels;
		analysis.stdDev = Math.sqrt(analysis.variance);
		// This is the third central moment divided by stdDev cubed, so the value has no units.
		analysis.skewness = skewnessSum / (totalVoxels * Math.pow(analysis.stdDev, 3));

		// 3. 조직 타입 감지
		if (analysis.peakDensity < 80 && analysis.variance > 1000) {
			analysis.tissueType = TissueType.SOFT_DOMINANT;
		} else if (analysis.peakDensity > 120 && analysis.variance < 500) {
			analysis.tissueType = TissueType.DENSE_DOMINANT;
		} else {
			analysis.tissueType = TissueType.MIXED;
		}

		return analysis;
	}

	/**
	 * 분석 결과와 프로파일 기반 opacity 함수 생성
	 */
	private static vtkPiecewiseFunction buildOpacityFunction(DensityAnalysis analysis, OpacityProfile profile,
			double minScalar, double maxScalar) {
		vtkPiecewiseFunction opacity = new vtkPiecewiseFunction();

		// 배경 완전 투명
		double range = maxScalar - minScalar;
		double backgroundCutoff = minScalar + BACKGROUND_CUTOFF_RATIO * range;
		
		// These two points hold opacity at 0 from minScalar up to the cutoff. Example: range [60,
		// 200] gives zero up to 71.2.
		opacity.AddPoint(minScalar, 0.0);
		opacity.AddPoint(backgroundCutoff, 0.0);

		// 분석된 장기 영역과 profile에 따른 opacity 조정
		// 주의: mean이 아닌 peak 값과 그 주변의 opacity 곡선을 사용
		// 분석에 사용한 peak가 backgroundCutoff 이하인 경우, 이를 무시하고
		// mean과 (backgroundCutoff + 5) 중 큰 값을 peak로 대체함
		DensityAnalysis effectiveAnalysis = analysis;
		// Example: range [60, 200], cutoff 71.2, peak 65 and mean 68 give an effective peak of
		// max(68, 76.2) = 76.2. Only the peak is replaced; the other statistics are copied
		// unchanged.
		if (analysis.peakDensity <= backgroundCutoff) { // 경우에 따라 backgroundCutoff (8% + minScalar) 가 데이터 범위에 비해 너무 좁아, distribution 을 반영하지 못하는 경우가 발생할 수 있음
			// peak가 배경 영역 내라면, mean을 대체로 사용하되 범위 하단 근처는 피한다.
			effectiveAnalysis = new DensityAnalysis();
			effectiveAnalysis.mean = analysis.mean;
			effectiveAnalysis.peakDensity = Math.max(analysis.mean, backgroundCutoff + 5);
			effectiveAnalysis.stdDev = analysis.stdDev;
			effectiveAnalysis.variance = analysis.variance;
			effectiveAnalysis.skewness = analysis.skewness;
			effectiveAnalysis.tissueType = analysis.tissueType;
			log.debug("[Render] 배경 영역의 peak ({} <= {}) - mean={} 를 조직 중심으로 대체",
					analysis.peakDensity, backgroundCutoff, effectiveAnalysis.peakDensity);
		}

		// The curve shape is chosen by tissue type, while the profile only scales the heights.
		switch (analysis.tissueType) {
		case SOFT_DOMINANT:
			buildSoftTissueOpacity(opacity, effectiveAnalysis, profile);
			break;
		case DENSE_DOMINANT:
			buildDenseTissueOpacity(opacity, effectiveAnalysis, profile);
			break;
		default:
			buildMixedTissueOpacity(opacity, effectiveAnalysis, profile);
			break;
		}

		// 최대 범위 투명 (배경 재확인)
		opacity.AddPoint(maxScalar, 0.0);

		return opacity;
	}

	/**
	 * 스칼라가 minValid 보다 큰 경우에만 opacity 포인트 추가
	 */
	private static void addOpacityPoint(vtkPiecewiseFunction opacity, double scalar, double value, double minValid) {
		// The comparison is strict, so a point exactly at minValid is also dropped.
		if (scalar > minValid) {
			opacity.AddPoint(scalar, value);
		}
	}

	/**
	 * 연조직 위주 opacity 곡선
	 */
	private static void buildSoftTissueOpacity(vtkPiecewiseFunction opacity, DensityAnalysis analysis,
			OpacityProfile profile) {
		double peak = analysis.peakDensity;
		double std = analysis.stdDev;
		// minValid is 0.08*255 = 20.4 in all cases and does not depend on minScalar or maxScalar.
		// Any point at or below 20.4 is skipped.
		double minValid = BACKGROUND_CUTOFF_RATIO * 255.0;
		// Addition 사용 시 데이터 범위가 특정 region 에만 폭넓게 모인 경우, stdDev 크기만큼 더 커지면 Min/Max scalar 가 invalid 해질 수 있음
		// 이 region 을 포함하지 않도록 cut
		addOpacityPoint(opacity, peak - std, profile.minOpacity * 0.1, minValid);
		addOpacityPoint(opacity, peak, profile.maxOpacity * 0.25, minValid);
		addOpacityPoint(opacity, peak + std, profile.maxOpacity * 0.5, minValid);
		addOpacityPoint(opacity, peak + 2 * std, profile.minOpacity * 0.15, minValid);
	}

	/**
	 * 고밀도 조직 위주 opacity 곡선
	 */
	private static void buildDenseTissueOpacity(vtkPiecewiseFunction opacity, DensityAnalysis analysis,
			OpacityProfile profile) {
		double peak = analysis.peakDensity;
		double std = analysis.stdDev;
		double minValid = BACKGROUND_CUTOFF_RATIO * 255.0;
		// With DENSE_TISSUE (0.5/0.9) the heights are 0.05, 0.15, 0.45 and 0.36. This curve rises
		// slowly below the peak and tops out at the peak.
		addOpacityPoint(opacity, peak - 2 * std, profile.minOpacity * 0.1, minValid);
		addOpacityPoint(opacity, peak - std, profile.minOpacity * 0.3, minValid);
		addOpacityPoint(opacity, peak, profile.maxOpacity * 0.5, minValid);
		addOpacityPoint(opacity, peak + std, profile.maxOpacity * 0.4, minValid);
	}

	/**
	 * 혼합 조직 opacity 곡선
	 */
	private static void buildMixedTissueOpacity(vtkPiecewiseFunction opacity, DensityAnalysis analysis,
			OpacityProfile profile) {
		double peak = analysis.peakDensity;
		double std = analysis.stdDev;
		double minValid = BACKGROUND_CUTOFF_RATIO * 255.0;
		// The points are symmetric around the peak, and the maximum of 0.4*maxOpacity is at the
		// peak itself.
		addOpacityPoint(opacity, peak - 1.5 * std, profile.minOpacity * 0.2, minValid);
		addOpacityPoint(opacity, peak - 0.5 * std, profile.maxOpacity * 0.25, minValid);
		addOpacityPoint(opacity, peak, profile.maxOpacity * 0.4, minValid);
		addOpacityPoint(opacity, peak + 0.5 * std, profile.maxOpacity * 0.35, minValid);
		addOpacityPoint(opacity, peak + 1.5 * std, profile.minOpacity * 0.15, minValid);
	}

	/**
	 * 기본 opacity 함수 (Fallback)
	 */
	private static vtkPiecewiseFunction createDefaultOpacity() {
		log.warn("[Render] 기본(고정) opacity 함수 사용");
		vtkPiecewiseFunction opacity = new vtkPiecewiseFunction();

		// 기본값: 고정 opacity 곡선
		opacity.AddPoint(0, 0.0);
		opacity.AddPoint(60.0626, 0.0);      // Background
		opacity.AddPoint(78.2711, 0.025);    // Rising -> Low Opacity
		opacity.AddPoint(165.386, 0.03);     // 중요 영역 -> Low Opacity
		opacity.AddPoint(194.823, 0.0);      // Falling

		return opacity;
	}
}
