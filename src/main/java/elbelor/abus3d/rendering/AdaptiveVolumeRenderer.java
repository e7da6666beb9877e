package elbelor.abus3d.rendering;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkAbstractVolumeMapper;
import vtk.vtkFixedPointVolumeRayCastMapper;
import vtk.vtkGPUVolumeRayCastMapper;
import vtk.vtkImageData;
import vtk.vtkRenderWindow;
import vtk.vtkRenderer;
import vtk.vtkVolumeProperty;

/**
 * Adaptive Volume Renderer
 * 
 * GPU/CPU 자동 전환을 지원하는 볼륨 렌더러.
 * 
 * 주요 기능:
 * - GPU 가용성 자동 확인 (vtkRenderWindow.ReportCapabilities)
 * - AUTO 모드: GPU 우선, 실패 시 CPU 폴백
 * - 설정 기반 명시적 모드 선택 지원
 * 
 */
public class AdaptiveVolumeRenderer {
	private static final Logger log = LoggerFactory.getLogger(AdaptiveVolumeRenderer.class);

	/**
	 * 렌더링 모드
	 */
	public enum RenderingMode {
		/** GPU 우선 사용 */
		GPU_PREFERRED,
		
		/** CPU 명시적 사용 */
		CPU_ONLY,
		
		/** 자동 감지 (GPU 확인 후 선택) */
		AUTO
	}

	private vtkAbstractVolumeMapper currentMapper;
	private RenderingMode currentMode;
	/**
	 * Once set, every later call skips the GPU path until resetGPUFailedFlag() is called.
	 */
	private volatile boolean gpuFailed = false;

	/**
	 * 볼륨 렌더링에 적합한 Mapper 생성
	 * 
	 * @param volumeData 렌더링할 볼륨 데이터
	 * @return 생성된 vtkAbstractVolumeMapper
	 */
	public vtkAbstractVolumeMapper createVolumeMapper(vtkImageData volumeData) {
		// 1단계: 설정 우선 확인
		String preferredModeStr = Config.getInstance().getString("abus3d/rendering/mode",
				"AUTO");
		RenderingMode preferredMode;

		try {
			// valueOf is case-sensitive, so "auto" also ends up as AUTO. Apart from CPU_ONLY,
			// every mode takes the same GPU-first path.
			preferredMode = RenderingMode.valueOf(preferredModeStr);
		} catch (IllegalArgumentException e) {
			log.warn("[Render] 알 수 없는 렌더링 모드 '{}' - AUTO로 대체", preferredModeStr);
			preferredMode = RenderingMode.AUTO;
		}

		// 2단계: CPU 강제 요청 확인
		if (preferredMode == RenderingMode.CPU_ONLY) {
			log.info("[Render] CPU 렌더링 사용 (사용자 설정)");
			this.currentMode = RenderingMode.CPU_ONLY;
			vtkFixedPointVolumeRayCastMapper cpuOnlyMapper = createCPUMapper();
			cpuOnlyMapper.SetInputData(volumeData);
			this.currentMapper = cpuOnlyMapper;
			return cpuOnlyMapper;
		}

		// 3단계: GPU 우선 시도 (CPU_ONLY가 아닌 경우)
		if (!gpuFailed) {
			try {
				// The mapper is created and given its input before the availability probe.
				vtkGPUVolumeRayCastMapper gpuMapper = createGPUMapper();
				gpuMapper.SetInputData(volumeData);

				// GPU 가용성 확인
				if (isGPUAvailable()) {
					log.info("[Render] GPU 렌더링 사용");
					// The mode is recorded as GPU_PREFERRED even when the configured mode was
					// AUTO.
					this.currentMode = RenderingMode.GPU_PREFERRED;
					this.currentMapper = gpuMapper;
					return gpuMapper;
				} else {
					log.warn("[Render] GPU 사용 불가 - CPU로 전환");
				}
			} catch (Throwable e) {
				log.error("[Render] GPU 렌더링 실패 - CPU로 전환", e);
				gpuFailed = true;
			}
		}

		// 4단계: CPU 폴백
		log.info("[Render] CPU 렌더링 사용 (폴백)");
		// The fallback also records CPU_ONLY, so isCPUMode() and adjustQualityForCPU apply to it.
		this.currentMode = RenderingMode.CPU_ONLY;

		vtkFixedPointVolumeRayCastMapper cpuMapper = createCPUMapper();
		cpuMapper.SetInputData(volumeData);
		this.currentMapper = cpuMapper;
		return cpuMapper;
	}

	/**
	 * GPU Mapper 생성 (vtkGPUVolumeRayCastMapper)
	 */
	private vtkGPUVolumeRayCastMapper createGPUMapper() {
		vtkGPUVolumeRayCastMapper mapper = new vtkGPUVolumeRayCastMapper();
		mapper.SetBlendModeToComposite();
		mapper.SetAutoAdjustSampleDistances(1);
		mapper.SetSampleDistance(0.5f);
		return mapper;
	}

	/**
	 * CPU Mapper 생성 (vtkFixedPointVolumeRayCastMapper)
	 */
	private vtkFixedPointVolumeRayCastMapper createCPUMapper() {
		vtkFixedPointVolumeRayCastMapper mapper = new vtkFixedPointVolumeRayCastMapper();
		mapper.SetBlendModeToComposite();
		mapper.SetSampleDistance(1.0f);  // CPU는 더 높은 간격 (성능)
		mapper.SetInteractiveSampleDistance(2.0f);  // 인터랙션 중 더 빠른 렌더링
		mapper.SetImageSampleDistance(1.0f);  // ImageSampleDistance 설정 (CPU mapper 전용)
		return mapper;
	}

	/**
	 * GPU 가용성 확인 (ReportCapabilities 사용)
	 * 실제 OpenGL 초기화 문자열을 기반으로 GPU 렌더링 가능 여부 확인
	 * 
	 * @return GPU 사용 가능 여부
	 */
	private boolean isGPUAvailable() {
		vtkRenderWindow testWindow = null;
		vtkRenderer testRenderer = null;

		try {
			testWindow = new vtkRenderWindow();
			// An offscreen 1x1 window avoids showing anything on screen. Render() forces context
			// creation before the capabilities are read.
			testWindow.SetOffScreenRendering(1);
			testWindow.SetSize(1, 1);

			testRenderer = new vtkRenderer();
			testWindow.AddRenderer(testRenderer);
			testWindow.Render();

			// ReportCapabilities 사용 - OpenGL 초기화 로그 확인
			String capabilities = testWindow.ReportCapabilities();

			// capabilities 문자열이 있으면 OpenGL이 초기화되었음
			boolean hasOpenGL = capabilities != null && !capabilities.isEmpty();

			return hasOpenGL;
		} catch (Throwable e) {
			log.warn("[Render] GPU 가용성 확인 실패: {}", e.getMessage());
			return false;
		} finally {
			// 명시적 자원 정리
			try {
				if (testRenderer != null) {
					testRenderer.Delete();
				}
				if (testWindow != null) {
					testWindow.Delete();
				}
			} catch (Throwable e) {
				log.warn("[Render] GPU 확인 정리 실패: {}", e.getMessage());
			}
		}
	}

	/**
	 * 현재 렌더링 모드 반환
	 */
	public RenderingMode getCurrentMode() {
		return currentMode;
	}

	/**
	 * CPU 모드인지 확인
	 */
	public boolean isCPUMode() {
		return currentMode == RenderingMode.CPU_ONLY;
	}

	/**
	 * GPU 실패 플래그 확인
	 */
	public boolean isGPUFailed() {
		return gpuFailed;
	}

	/**
	 * CPU 모드에서의 품질 조정 (선택적)
	 * 
	 * CPU는 Shading을 크게 사용하지 않음 (성능).
	 * GPU 모드에서는 기본 설정 유지.
	 * 
	 * @param volumeProperty vtkVolumeProperty
	 */
	public void adjustQualityForCPU(vtkVolumeProperty volumeProperty) {
		// This is a no-op before the first createVolumeMapper call, because currentMode is still
		// null then.
		if (!isCPUMode())
			return;

		try {
			// CPU 모드에서 성능을 위해 Shading 비활성화
			// GPU 모드에서는 사용자가 원하는 대로 설정할 수 있음
			volumeProperty.ShadeOff();  // Shading 비활성화 (성능)
			volumeProperty.SetAmbient(0.3);  // Ambient 증가
			volumeProperty.SetDiffuse(1.0);  // Diffuse 유지
			volumeProperty.SetSpecular(0.0);  // Specular 비활성화 (성능)

			// 선형 보간 사용
			volumeProperty.SetInterpolationTypeToLinear();

			log.debug("[Render] CPU 모드: 성능을 위해 품질 조정됨");
		} catch (Throwable e) {
			log.error("[Render] Failed to adjust quality for CPU mode", e);
		}
	}

	/**
	 * 현재 Mapper 반환
	 */
	public vtkAbstractVolumeMapper getCurrentMapper() {
		return currentMapper;
	}

	/**
	 * GPU 실패 플래그 초기화
	 */
	public void resetGPUFailedFlag() {
		this.gpuFailed = false;
		log.debug("[Render] GPU 실패 플래그 초기화");
	}
}
