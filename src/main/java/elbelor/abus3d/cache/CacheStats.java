package elbelor.abus3d.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 캐시 통계 정보를 담는 클래스
 */
public class CacheStats {
    
    private static final Logger log = LoggerFactory.getLogger(CacheStats.class);
    
    private final int entryCount;
    private final long usedMemory;
    private final long maxMemory;
    
    /**
     * 캐시 통계 생성자
     * 
     * @param entryCount 현재 캐시된 엔트리 수
     * @param usedMemory 사용 중인 메모리 (바이트)
     * @param maxMemory 최대 사용 가능 메모리 (바이트)
     */
    public CacheStats(int entryCount, long usedMemory, long maxMemory) {
        this.entryCount = entryCount;
        this.usedMemory = usedMemory;
        this.maxMemory = maxMemory;
    }
    
    /**
     * 메모리 사용률 계산
     * 
     * @return 메모리 사용률 (0-100%)
     */
    public double getUsagePercent() {
        // A zero maximum returns 0% instead of dividing by zero. There is no upper clamp, so usage
        // above the maximum reports more than 100.
        if (maxMemory == 0) {
            return 0.0;
        }
        // For example, 1536 MB used of 2048 MB gives 75.0.
        return ((double) usedMemory / maxMemory) * 100.0;
    }
    
    /**
     * 캐시 상태에 따라 로그 레벨 결정
     */
    public void logStats() {
        double usage = getUsagePercent();
        
        // Both bounds are strict, so exactly 90% logs at info and exactly 75% at debug. MB figures
        // are truncated by integer division, so 1.9 MB shows as 1.
        if (usage > 90) {
            // 90% 이상 사용 시 경고
            log.warn("[ABUS3D] 볼륨 캐시 메모리 위험: {}% ({}/{}MB), {}개", 
                String.format("%.1f", usage),
                usedMemory / (1024 * 1024), 
                maxMemory / (1024 * 1024), 
                entryCount);
        } else if (usage > 75) {
            // 75% 이상 사용 시 정보
            log.info("[ABUS3D] 볼륨 캐시 메모리 높음: {}% ({}/{}MB), {}개", 
                String.format("%.1f", usage),
                usedMemory / (1024 * 1024), 
                maxMemory / (1024 * 1024), 
                entryCount);
        } else {
            // 그 외는 디버그 로그
            log.debug("[ABUS3D] 볼륨 캐시 메모리: {}% ({}/{}MB), {}개", 
                String.format("%.1f", usage),
                usedMemory / (1024 * 1024), 
                maxMemory / (1024 * 1024), 
                entryCount);
        }
    }
    
    // Getters
    
    /**
     * 캐시된 엔트리 수 반환
     */
    public int getEntryCount() {
        return entryCount;
    }
    
    /**
     * 사용 중인 메모리 크기 반환 (바이트)
     */
    public long getUsedMemory() {
        return usedMemory;
    }
    
    /**
     * 최대 사용 가능 메모리 크기 반환 (바이트)
     */
    public long getMaxMemory() {
        return maxMemory;
    }
    
    @Override
    public String toString() {
        return String.format("CacheStats{entries=%d, used=%dMB, max=%dMB, usage=%.1f%%}", 
            entryCount, 
            usedMemory / (1024 * 1024), 
            maxMemory / (1024 * 1024), 
            getUsagePercent());
    }
}
