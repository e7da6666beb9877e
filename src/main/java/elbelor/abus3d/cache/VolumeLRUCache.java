package elbelor.abus3d.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ABUS 3D 볼륨을 캐시하는 LRU 캐시 관리 클래스
 * 최대 엔트리 수와 메모리 제한을 모두 고려한 이중 제한 방식 사용
 */
public class VolumeLRUCache {
    
    private static final Logger log = LoggerFactory.getLogger(VolumeLRUCache.class);
    
    /**
     * 기본 캐시 크기 (엔트리 수)
     */
    private static final int DEFAULT_MAX_ENTRIES = 10;
    
    /**
     * 최대 메모리 사용량 (바이트) - 2GB
     */
    private static final long MAX_MEMORY_USAGE = 2048L * 1024 * 1024;
    
    private final Map<String, VolumeData> cache;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Read and written only while the write lock is held. It is compared against MAX_MEMORY_USAGE,
     * which is 2048L × 1024 × 1024 = 2,147,483,648 bytes. The L suffix matters, because in int
     * that product is one past Integer.MAX_VALUE and wraps negative.
     */
    private long currentMemoryUsage = 0;
    private final int maxEntries;
    
    /**
     * 기본 생성자 (기본 크기 10으로 설정)
     */
    public VolumeLRUCache() {
        this(DEFAULT_MAX_ENTRIES);
    }
    
    /**
     * 지정된 크기로 캐시 생성
     * 
     * @param maxEntries 최대 캐시 엔트리 수
     */
    public VolumeLRUCache(int maxEntries) {
        this.maxEntries = maxEntries;
        
        // LinkedHashMap with accessOrder=true for LRU behavior
        this.cache = new LinkedHashMap<String, VolumeData>(16, 0.75f, true) {
            // LinkedHashMap.put calls this after inserting a new key, and never when it replaces
            // an existing key's value. Each call can remove at most one entry, the least recently
            // accessed.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, VolumeData> eldest) {
                // Remove if either entry count exceeds limit OR memory exceeds limit
                boolean shouldRemove = size() > maxEntries || 
                                     currentMemoryUsage > MAX_MEMORY_USAGE;
                
                if (shouldRemove) {
                    VolumeData data = eldest.getValue();
                    // 해제 전에 크기를 구해 두어야 함 (해제 후에는 0)
                    long releasedSize = data.getEstimatedSize();
                    // The size is subtracted here because the map removes the entry itself once
                    // this returns true, and no other code path accounts for it.
                    currentMemoryUsage -= releasedSize;
                    releaseVolumeMemory(data);
                    log.info("[ABUS3D] 볼륨 캐시 제거: {} (해제 {}MB)", 
                        eldest.getKey(), releasedSize / (1024 * 1024));
                }
                return shouldRemove;
            }
        };
        
        log.info("[ABUS3D] 볼륨 캐시 초기화: 최대 {}개, 최대 메모리 {}MB", 
            maxEntries, MAX_MEMORY_USAGE / (1024 * 1024));
    }
    
    /**
     * 볼륨 데이터를 캐시에 추가
     * 
     * @param key 캐시 키
     * @param volume 볼륨 데이터
     */
    public void put(String key, VolumeData volume) {
        lock.writeLock().lock();
        try {
            // 이미 존재하는 키면 메모리 업데이트
            if (cache.containsKey(key)) {
                VolumeData oldData = cache.get(key);
                // Read the old size before releasing the entry, since releasing clears its image
                // data and the size then reads as 0.
                currentMemoryUsage -= oldData.getEstimatedSize();
                if (oldData != volume) {
                    releaseVolumeMemory(oldData);
                }
            }
            
            // removeEldestEntry runs inside this put, before the next line adds this volume's
            // size. Its memory check therefore does not yet include the new volume.
            cache.put(key, volume);
            currentMemoryUsage += volume.getEstimatedSize();
            
            // 새 볼륨을 포함한 메모리가 제한을 넘으면 가장 오래된 항목부터 제거 (새 항목은 유지)
            Iterator<Map.Entry<String, VolumeData>> it = cache.entrySet().iterator();
            while (currentMemoryUsage > MAX_MEMORY_USAGE && cache.size() > 1) {
                Map.Entry<String, VolumeData> eldest = it.next();
                VolumeData data = eldest.getValue();
                long releasedSize = data.getEstimatedSize();
                currentMemoryUsage -= releasedSize;
                it.remove();
                releaseVolumeMemory(data);
                log.info("[ABUS3D] 볼륨 캐시 제거: {} (해제 {}MB)", 
                    eldest.getKey(), releasedSize / (1024 * 1024));
            }
            
            log.debug("[ABUS3D] 볼륨 캐시 추가: {} (크기: {}MB, 합계: {}MB)", 
                key, volume.getEstimatedSize() / (1024 * 1024),
                currentMemoryUsage / (1024 * 1024));
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * 볼륨 데이터를 캐시에서 조회
     * 
     * @param key 캐시 키
     * @return 볼륨 데이터 또는 null
     */
    public VolumeData get(String key) {
        lock.writeLock().lock(); // Using write lock because LinkedHashMap access order modifies structure
        try {
            VolumeData data = cache.get(key);
            if (data != null) {
                // The returned object is shared. A later eviction, replacement or clear nulls its
                // volume and image data in place, so holders can see those fields become null.
                data.updateAccessTime();
                log.debug("[ABUS3D] 볼륨 캐시 히트: {}", key);
            } else {
                log.debug("[ABUS3D] 볼륨 캐시 미스: {}", key);
            }
            return data;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * 캐시 키 생성
     * 
     * @param patientId 환자 ID
     * @param studyId 검사 ID
     * @param seriesId 시리즈 ID
     * @param viewPosition 뷰 위치
     * @return 캐시 키 문자열
     */
    public static String generateCacheKey(String patientId, String studyId, String seriesId, String viewPosition) {
        // For example ("P1","S1","R1","LAT") gives "P1_S1_R1_LAT". A null argument appears as the
        // text "null".
        return String.format("%s_%s_%s_%s", patientId, studyId, seriesId, viewPosition);
    }
    
    /**
     * 볼륨 메모리 명시적 해제
     * 
     * @param data 해제할 볼륨 데이터
     */
    private void releaseVolumeMemory(VolumeData data) {
        // A null argument is ignored. The object is changed in place rather than copied, so every
        // holder of it sees the cleared fields.
        if (data != null) {
            // vtkVolume null 설정 (GC가 처리하도록)
            if (data.getVtkVolume() != null) {
                // vtkVolume 정리
                data.setVtkVolume(null);
            }
            if (data.getImageData() != null) {
                // vtkImageData 정리
                data.setImageData(null);
            }
        }
    }
    
    /**
     * 캐시 통계 정보 반환
     * 
     * @return 캐시 통계
     */
    public CacheStats getStats() {
        lock.readLock().lock();
        try {
            // Count and memory are read under the same lock so the snapshot is consistent.
            return new CacheStats(cache.size(), currentMemoryUsage, MAX_MEMORY_USAGE);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * 캐시 전체 초기화
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            // 모든 볼륨 메모리 해제
            cache.values().forEach(this::releaseVolumeMemory);
            cache.clear();
            // Reset directly to zero instead of subtracting each entry, since every entry is gone.
            currentMemoryUsage = 0;
            log.info("[ABUS3D] 볼륨 캐시 전체 초기화");
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * 캐시 크기 반환
     * 
     * @return 현재 캐시된 항목 수
     */
    public int size() {
        lock.readLock().lock();
        try {
            return cache.size();
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * 캐시가 비어있는지 확인
     * 
     * @return 캐시가 비어있으면 true
     */
    public boolean isEmpty() {
        lock.readLock().lock();
        try {
            return cache.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }
}
