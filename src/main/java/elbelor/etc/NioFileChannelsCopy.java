/*
 * Copies a list of files by reading each whole file into a heap buffer through an
 * AsynchronousFileChannel and writing it to a path made by replacing a directory name inside the
 * upper-cased source path. copy() starts one read per file on a fixed thread pool, and the read's
 * completion handler opens and starts the write. Every file ends in endProc or errProc, which
 * share totCnt, endCnt and the result lists under the object lock; when finished files reach the
 * total, they notify the listener and shut the pool down. copy_one does one file synchronously by
 * waiting on Futures.
 */
package elbelor.etc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * java.nio 패키지의 Channels를 이용하여 Non-Blocking 파일 복사부분을 구현한다.
 */
public class NioFileChannelsCopy {
  protected static Logger log = LoggerFactory.getLogger(NioFileChannelsCopy.class);

  /**
   * Being false, duplicate checks in copy() compare file sizes only, never hashes.
   */
  final boolean CHECK_HASH_FOR_SAME_FILE = false;
  /**
   * Paths reported as finished: destinations for written or skipped files, and the upper-cased
   * source for files that map onto themselves.
   */
  private final List<Path> endfs = new ArrayList<Path>();
  private final List<Path> errfs = new ArrayList<Path>();
  /**
   * Counts existing sources; errProc lowers it so the end test counts only files that can still
   * finish. Example: 3 files, one read fails, total becomes 2, so the second endProc ends the run.
   */
  int totCnt = 0;
  int endCnt = 0;
  private INioFChsCopyListener nioCpyLsner = null;
  private ExecutorService esvc = null;

  public NioFileChannelsCopy() {
    int cpuCnt = Runtime.getRuntime().availableProcessors();
    // Twice the processor count, e.g. 4 cores give 8 threads; every channel in copy() is bound to
    // this pool, so the completion handlers run on it.
    esvc = Executors.newFixedThreadPool(cpuCnt * 2);
    log.trace("NioFileChannelsCopy service is started... : tr-pool cnt = {}", cpuCnt * 2);
  }

  /**
   * java.nio 패키지의 Channels를 이용하여 non-blocking 파일 복사를 동작하게 한다. bOverwrite가 false이고 대상 경로에 같은 크기의 파일이
   * 이미 있으면 복사하지 않는다.
   */
  public void copy(List<String> srsFiles, String replaceFrDirNm,
      String replaceToDirNm, boolean bOverwrite, INioFChsCopyListener nioCpyLsner) {
    // Stored on the instance so endProc and errProc can reach it; copy() calls it directly below,
    // so it must not be null here.
    this.nioCpyLsner = nioCpyLsner;

    List<Path> spaths = new ArrayList<Path>();

    for (String sf : srsFiles) {
      sf = sf.replace("$$", "$");
      Path spath = Paths.get(sf);
      if (spath.toFile().exists()) {
        spaths.add(spath);
        ++totCnt;
      }
    }

    if (totCnt <= 0) {

      // Fallback used only when no listed file exists: the lower-case name is swapped in the
      // directory prefix and the mixed-case name in each path, and the sources are checked again.
      replaceFrDirNm = replaceFrDirNm.replace("long_sav", "short_sav");

      for (String sf : srsFiles) {
        sf = sf.replace("$$", "$");
        sf = sf.replace("Long_Sav", "Short_Sav");
        Path spath = Paths.get(sf);
        if (spath.toFile().exists()) {
          spaths.add(spath);
          ++totCnt;
        }
      }
    }

    // With no sources the pool is shut down and the listener gets err with a null path; beg is
    // never called.
    if (totCnt <= 0) {
      esvc.shutdown();
      log.trace(
          "NioFileChannelsCopy.copy() : No Source Files!!! NioFileChannelsCopy service has been terminated...");
      nioCpyLsner.err("NioFileChannelsCopy.copy() : No Source Files!!!", null,
          new Exception("NioFileChannelsCopy.copy() : No Source Files!!!"));
      return;
    }

    // Effectively final copy so the anonymous read handler can capture it.
    final String replaceFrDirNm2 = replaceFrDirNm;
    int sn = 0;

    nioCpyLsner.beg();

    for (Path spath : spaths) {

      nioCpyLsner.run(sn, spaths.size(), null);

      // Checked between files only; interrupted() clears the flag, and reads already started keep
      // running.
      if (Thread.interrupted()) {
        esvc.shutdown();
        nioCpyLsner.cancel();
        log.trace("NioFileChannelsCopy.copy cancelled");
        return;
      }

      if (!bOverwrite) {

        String sspath = spath.toString();
        // The whole path is upper-cased before a literal substring replace, e.g. "C:\Data\a.dcm"
        // with "data" to "out" gives "C:\OUT\A.DCM".
        String sdpath = sspath.toUpperCase().replace(replaceFrDirNm.toUpperCase(), replaceToDirNm.toUpperCase());
        Path dpath = Paths.get(sdpath);

        if (Files.exists(dpath)) {
          if (isSameFile(spath, dpath, CHECK_HASH_FOR_SAME_FILE)) {
            // A skipped file still goes through endProc so the end count can reach the total.
            endProc(sn, "SAME", dpath);
            continue;
          }
        }
      }

      AsynchronousFileChannel r_afc = null;
      try {
        r_afc = AsynchronousFileChannel.open(spath, EnumSet.of(StandardOpenOption.READ), esvc);
      } catch (IOException e1) {
        log.trace("AsynchronousFileChannel.open : {}", e1.getMessage(), e1);
        errProc(0, "READ", spath, e1);
        continue;
      }

      long fsize = spath.toFile().length();
      MyAttachment r_atc = new MyAttachment(sn, spath, fsize, 0L, r_afc);
      // One buffer holds the whole file and a single read request starts at offset 0.
      ByteBuffer rbuf = ByteBuffer.allocate((int) fsize);
      r_afc.read(rbuf, 0L, r_atc, new CompletionHandler<Integer, MyAttachment>() {

        // Runs on a pool thread; the read channel is closed before any write starts.
        public void completed(Integer r, NioFileChannelsCopy.MyAttachment ra) {
          try {
            ra.getAfc().close();
          } catch (IOException e1) {
            log.trace("completed : {}", e1.getMessage(), e1);
          }

          String sspath = ra.getFpath().toString().toUpperCase();
          String sdpath = sspath.replace(replaceFrDirNm2.toUpperCase(), replaceToDirNm.toUpperCase());

          // If the replace changed nothing, source and destination are the same file, so it is
          // counted as done with sn -1 and nothing is written.
          if (!sspath.equals(sdpath)) {
            Path dpath = Paths.get(sdpath);
            Path ddir = dpath.getParent();
            if (!ddir.toFile().exists()) {
              ddir.toFile().mkdirs();
            }

            AsynchronousFileChannel w_afc = null;
            try {
              // TRUNCATE_EXISTING cuts an older, longer destination down to the new length.
              w_afc = AsynchronousFileChannel.open(dpath,
                  EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                      StandardOpenOption.TRUNCATE_EXISTING), esvc);
            } catch (IOException e1) {
              log.trace("AsynchronousFileChannel.open : {}", e1.getMessage(), e1);
              errProc(0, "WRITE", dpath, e1);
              return;
            }
            MyAttachment w_atc = new MyAttachment(ra.getSn(), dpath, ra.getFsize(), 0L, w_afc);
            // Sets the limit to the bytes read and the position to 0, so the write sends exactly
            // what was read.
            rbuf.flip();

            w_afc.write(rbuf, 0L, w_atc, new CompletionHandler<Integer, MyAttachment>() {

              public void completed(Integer r, NioFileChannelsCopy.MyAttachment wa) {
                try {
                  wa.getAfc().close();
                } catch (IOException e1) {
                  log.trace("AsynchronousFileChannel.write : completed : {}", e1.getMessage(), e1);
                }

                endProc(wa.getSn(), "WRITE", wa.getFpath());

              }

              public void failed(Throwable e, NioFileChannelsCopy.MyAttachment wa) {
                try {
                  wa.getAfc().close();
                } catch (IOException e1) {
                  log.trace("AsynchronousFileChannel.write : failed : {}", e1.getMessage(), e1);
                }
                errProc(wa.getSn(), "WRITE", wa.getFpath(), e);
              }
            });
          } else {
            endProc(-1, "SAME", Paths.get(sspath));
          }
        }

        // Reported before the channel is closed, so the listener hears of the failure even if
        // close throws.
        public void failed(Throwable e, NioFileChannelsCopy.MyAttachment ra) {
          errProc(ra.getSn(), "READ", ra.getFpath(), e);

          try {
            ra.getAfc().close();
          } catch (IOException e1) {
            log.trace("AsynchronousFileChannel.read : failed : {}", e1.getMessage(), e1);
          }
        }
      });
      // Advances only when a read was started; skipped or unopenable files leave the number
      // unchanged.
      ++sn;
    }
  }

  /**
   * Synchronous single-file copy that returns the destination path string, or null on failure; a
   * size match reported by isSameFile returns the destination without copying.
   */
  public String copy_one(String srsFile, String replaceFrDirNm, String replaceToDirNm, boolean bOverwrite) {
    srsFile = srsFile.replace("$$", "$");

    String sspath = srsFile.toUpperCase();
    String sdpath = sspath.replace(replaceFrDirNm.toUpperCase(), replaceToDirNm.toUpperCase());

    Path spath = Paths.get(srsFile);
    Path dpath = Paths.get(sdpath);

    if (isSameFile(spath, dpath, false)) {
      return dpath.toString();
    }

    // The pool is shut down here; the channels below are opened without it and use the default
    // group.
    esvc.shutdown();

    if (!spath.toFile().exists()) {
      return null;
    }

    AsynchronousFileChannel r_afc = null;
    try {
      r_afc = AsynchronousFileChannel.open(spath);
    } catch (IOException e1) {
      log.trace("copy_one read AsynchronousFileChannel failed. : {}", e1.getMessage(), e1);
      return null;
    }

    long fsize = spath.toFile().length();
    ByteBuffer rbuf = ByteBuffer.allocate((int) fsize);
    Future<Integer> readResult = r_afc.read(rbuf, 0);

    try {
      // Blocks until the read completes; on failure the read channel is closed before returning.
      readResult.get();
    } catch (Exception e) {
      log.trace("copy_one read AsynchronousFileChannel failed. : {}", e.getMessage(), e);
      closeQuietly(r_afc);
      return null;
    }

    rbuf.flip();

    Path ddir = dpath.getParent();
    if (!ddir.toFile().exists()) {
      ddir.toFile().mkdirs();
    }

    AsynchronousFileChannel w_afc = null;
    try {
      // Created first because the channel is opened with WRITE but without CREATE.
      if (!Files.exists(dpath)) {
        Files.createFile(dpath);
      }
      w_afc = AsynchronousFileChannel.open(dpath, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    } catch (IOException e1) {
      log.trace("copy_one AsynchronousFileChannel.open failed : {}", e1.getMessage(), e1);
      closeQuietly(r_afc);
      return null;
    }

    Future<Integer> writeResult = w_afc.write(rbuf, 0);

    // Kept as a flag so both channels are closed before the result is returned.
    boolean written = true;
    try {
      writeResult.get();
    } catch (Exception e) {
      log.trace("copy_one writeResult failed : {}", e.getMessage(), e);
      written = false;
    }

    try {
      r_afc.close();
    } catch (IOException e) {
      log.trace("copy_one AsynchronousFileChannel(read) close failed : {}", e.getMessage(), e);
    }
    try {
      w_afc.close();
    } catch (IOException e) {
      log.trace("copy_one AsynchronousFileChannel(write) close failed : {}", e.getMessage(), e);
    }

    return written ? dpath.toString() : null;
  }

  /**
   * Synchronized because write handlers on several pool threads call it at once; once endCnt
   * reaches totCnt the listener gets end and the pool is shut down gracefully.
   */
  public synchronized void endProc(int sn, String type, Path fpath) {
    endfs.add(fpath);
    ++endCnt;

    if (nioCpyLsner != null) {
      nioCpyLsner.run(endCnt, totCnt, fpath);
      if (endCnt >= totCnt) {
        nioCpyLsner.end(endfs);
        exit(false);
      }
    }
  }

  /**
   * Lowers the total instead of raising the end count, so the run can still finish when the last
   * pending file fails.
   */
  public synchronized void errProc(int sn, String type, Path fpath, Throwable e) {
    errfs.add(fpath);
    --totCnt;
    log.trace("NioFileChannelsCopy ERR({}) = {}", type, fpath.toString());

    if (nioCpyLsner != null) {
      nioCpyLsner.err(type, fpath, e);
      if (endCnt >= totCnt) {
        nioCpyLsner.end(endfs);
        exit(false);
      }
    }
  }

  /**
   * NioFileChannelsCopy 종료
   *
   * @param forced : true면 강제 종료
   */
  public void exit(boolean forced) {
    // Does nothing if the pool is already shut down; forced uses shutdownNow, which interrupts
    // running tasks.
    if (!esvc.isShutdown()) {
      if (forced) esvc.shutdownNow();
      else esvc.shutdown();

      log.trace("NioFileChannelsCopy service has been terminated...");
    }
  }

  /**
   * NioFileChannelsCopy - Timeout 설정 - parameter ms 이후에 서비스 강제 종료
   *
   * @param ms : 설정 시간
   */
  public void setTimeout(long ms) {
    // A separate thread sleeps and then forces exit; an interrupted sleep still reaches
    // exit(true). The log shows seconds, e.g. 5000 ms as 5.0.
    new Thread(() -> {
      log.trace("This NioFileChannelsCopy service will exist after {} seconds...", ms / 1E3f);
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        log.trace("setTimeout : {}", e.getMessage(), e);
      }
      exit(true);
    }).start();
  }

  /**
   * NioFileChannelsCopy 가 살아있는지 여부 가져오기
   *
   * @return
   */
  public boolean isAlive() {
    // False after any shutdown, whether by exit, timeout, copy_one or a finished run.
    return !esvc.isShutdown();
  }

  /**
   * 동일 파일 여부를 체크한다. 파일 크기를 먼저 비교하고, bCheckHash가 true면 SHA-256 해시도 비교한다.
   *
   * @param src
   * @param dst
   * @param bCheckHash
   * @return 소스가 없는 경우도 true로, 소스가 있지만 목적지가 없는 경우 false, 둘다 없는 경우 true 등
   */
  private boolean isSameFile(Path src, Path dst, boolean bCheckHash) {
    // A missing source counts as the same and a missing destination as different; size or hash
    // errors count as different.
    if (!Files.exists(src)) return true;
    if (!Files.exists(dst)) return false;

    try {
      if (Files.size(src) != Files.size(dst)) return false;
      if (!bCheckHash) return true;
    } catch (Exception e) {
      log.trace("isSameFile file size failed. {} vs {}",
          src.toAbsolutePath(), dst.toAbsolutePath(), e);
      return false;
    }

    // Both streams are closed by try-with-resources even when hashing throws.
    try (InputStream is1 = Files.newInputStream(src);
        InputStream is2 = Files.newInputStream(dst)) {
      return Arrays.equals(sha256(is1), sha256(is2));
    } catch (Exception e) {
      log.trace("isSameFile hash check failed. {} vs {}", src.toAbsolutePath(), dst.toAbsolutePath(), e);
      return false;
    }
  }

  private byte[] sha256(InputStream in) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Reads in 8 KB chunks until read returns -1, feeding only the bytes actually read.
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      digest.update(buffer, 0, read);
    }
    return digest.digest();
  }

  private void closeQuietly(AsynchronousFileChannel afc) {
    try {
      afc.close();
    } catch (IOException e) {
      log.trace("copy_one AsynchronousFileChannel close failed : {}", e.getMessage(), e);
    }
  }

  /**
   * NioFileChannel Listener
   *
   */
  public interface INioFChsCopyListener {
    /**
     * In copy(): beg once, run for progress, err per failed file, end once when all finish, or
     * cancel on interruption.
     */
    void beg();

    void run(int cnt, int total, Path fpath);

    void err(String type, Path fpath, Throwable e);

    void cancel();

    void end(List<Path> endfs);
  }

  /**
   * java.nio.Channel을 이용할 때의 이 클래스 객체 내에서의 어태치먼트 <br>
   * 주의 - sn properties는 파일을 배열 형식으로 처리했을 때의 index임을 유의 한다.
   *
   */
  public static class MyAttachment {
    private int sn = 0;
    private Path fpath = null;
    private long fsize = 0;
    /**
     * Always created as 0 in this class, since each read or write covers the whole file from the
     * start.
     */
    private long fp = 0;
    /**
     * The channel the completion handler closes when its read or write ends.
     */
    private AsynchronousFileChannel afc = null;

    public MyAttachment(int sn, Path fpath, long fsize, long fp, AsynchronousFileChannel afc) {
      this.sn = sn;
      this.fpath = fpath;
      this.fsize = fsize;
      this.fp = fp;
      this.afc = afc;
    }

    public int getSn() {
      return sn;
    }

    public Path getFpath() {
      return fpath;
    }

    public long getFsize() {
      return fsize;
    }

    public long getFp() {
      return fp;
    }

    public AsynchronousFileChannel getAfc() {
      return afc;
    }
  }
}
