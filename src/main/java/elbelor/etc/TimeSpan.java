package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 경과시간을 알아내기 위한 class입니다.<br>
 * 시작, 경과, 종료를 사용할 수 있으며 출력은 logger.trace로 합니다.
 */
public class TimeSpan implements AutoCloseable {

    /** logger */
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /** 시작과 종료 생성자에서 사용하는 시간 타이틀입니다. */
    private String title;
    /** 시작 시간 값 */
    private long tsbeg = 0;
    /** 직전 경과 시점의 시간 값 */
    private long tsterm = 0;

    /**
     * 시간 측정을 시작합니다.
     * @param t 타이틀
     * @return Timer
     */
    public static TimeSpan start(String t) {
        // The no-arg constructor does not start timing; this factory does.
        return new TimeSpan(t);
    }

    /**
     * 생성자입니다.
     */
    public TimeSpan() {
        // default constructor
    }

    /**
     * 생성자입니다.<br>
     * 시간 측정을 시작합니다.
     * @param t 타이틀
     */
    public TimeSpan(String t) {
        this.beg(t);
    }

    /**
     * 시간 측정을 시작합니다.
     * @param t 타이틀
     */
    public void beg(String t) {
        // 이미 실행됨
        if (this.isTiming()) {
            // Restarting discards the earlier start time; only a warning is logged.
            log.warn("[elapsed] Previous timing '{}' was not ended properly. Overwriting.", title);
        }

        this.tsbeg = System.currentTimeMillis();
        // The split point starts at the same instant, so the first elapsed() equals the total so
        // far.
        this.tsterm = tsbeg;
        this.title = t;
        String s = String.format("[elapsed start] %s start.", this.title);
        log.trace(s);
    }

    public boolean isTiming() {
        // Zero marks "not timing". end() resets it to zero, so close() reports only once.
        return this.tsbeg > 0;
    }

    /**
     * 이전 호출로부터 현재까지의 시간과 시작부터 현재까지의 시간을 보고합니다.
     * @param comment 부가설명
     */
    public void elapsed(String comment) {
        double telps = (System.currentTimeMillis() - this.tsterm) / 1000.0;
        // Each call moves the split point, so the next call reports time since this one.
        this.tsterm = System.currentTimeMillis();
        double telps2 = (System.currentTimeMillis() - this.tsbeg) / 1000.0;
        String s = String.format("[elapsed] %s (%s) %.02f sec. (%.02f sec.)", this.title, comment, telps, telps2);
        log.trace(s);
    }

    /**
     * 총 업무의 시간을 보고합니다.
     * @return 총 시간
     */
    public String end() {
        double telps = (System.currentTimeMillis() - this.tsbeg) / 1000.0;
        String s = String.format("[elapsed end] %s end. total elapsed time = %.02f sec.", this.title, telps);
        log.trace(s);

        // Resetting makes isTiming() false, so a later close() does not log the end twice.
        this.tsbeg = 0;
        this.tsterm = 0;
        
        return s;
    }

    @Override
    public void close() {
        // Calling end() before close(), as in try-with-resources, produces one report only.
        if (this.isTiming()) {
            this.end();
        }
    }
}
