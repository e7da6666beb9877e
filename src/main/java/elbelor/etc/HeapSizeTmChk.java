package elbelor.etc;

import java.util.TimerTask;

/**
 * Heap size 재는 timer check
 *
 */
public class HeapSizeTmChk extends TimerTask {

  IHeapSizeTmChkListener lsnr = null;
  private long heapSz = 0;  // 현재 할당된용량
  private long freeSz = 0;  // 여유공간

  public long getHeapSz() {
    return heapSz;
  }

  public long getFreeSz() {
    return freeSz;
  }

  public long getUsageSz() {
    return (heapSz - freeSz);
  }

  /**
   * This is a fraction, not a percent: 150 MB used of a 200 MB heap gives 0.75. It is 0 before the
   * first run.
   */
  public double getUsagePercent() {
    if (getHeapSz() == 0) return 0;
    return (double) getUsageSz() / (double) getHeapSz();
  }

  public void setListener(IHeapSizeTmChkListener lsnr) {
    this.lsnr = lsnr;
  }

  public void run() {
    // totalMemory is the heap reserved now, not the most it may grow to, so usage is relative to
    // that.
    heapSz = Runtime.getRuntime().totalMemory(); // 전체 할당된 메모리
    freeSz = Runtime.getRuntime().freeMemory(); // 할당된메모리 중 여유 메모리
    if (lsnr != null) lsnr.onCheck(heapSz, (heapSz - freeSz), freeSz);
  }

  /**
   * Heapsize timer check listener
   *
   */
  public interface IHeapSizeTmChkListener {
    public void onCheck(long heapSz, long usageSz, long freeSz);
  }
}
