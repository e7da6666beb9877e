package elbelor.etc;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile layout과 아이템 커서 기능에 기초한 Paging class
 */
public class TilePaging {
    // logging
    private final boolean bEnableLog = false;
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /** 그리드 열 */
    private int tw = 1;
    /** 그리드 행 */
    private int th = 1;
    /** 선택된 아이템 인덱스 */
    private int itemCur = 0;
    /** 총 아이템 갯수 */
    private int itemCnt = 0;

    /** ctor */
    public TilePaging() {
        // default ctor
    }

    /** ctor */
    public TilePaging(int w, int h) {
        this.tw = w;
        this.th = h;
    }

    public int getTileW() {
        return this.tw;
    }

    public int getTileH() {
        return this.th;
    }

    /** total tile count */
    public int getTileCnt() {
        // A zero-area layout counts as one tile, so the page and tile divisions below never divide
        // by zero. For example, a 3x0 layout gives 1.
        return ((tw * th) == 0) ? 1 : tw * th;
    }

    public int getTileCur() {
        // Cursor position inside its page, 0..tileCnt-1. For example, item 14 in a 4x3 layout
        // gives 14 % 12 = 2.
        return this.itemCur % this.getTileCnt();
    }

    /** input event에 의한 스크롤 갯수를 계산한다. */
    public int getScrollCur() {
        // Row of the cursor. With tw 4, item 5 gives 5/4 = 1 and item 0 gives 0. A zero column
        // count counts as one column.
        return this.itemCur / Math.max(1, this.tw);
    }

    /** input event에 의한 스크롤 갯수를 계산한다. */
    public int getScrollCnt() {
        // Ceiling of itemCnt/tw: 10 items in 4 columns need 3 rows.
        return (this.itemCnt + Math.max(1, tw) - 1) / Math.max(1, this.tw);
    }

    public int getItemCur() {
        return this.itemCur;
    }

    public void setItemCur(int n) {
        this.itemCur = n;
        this._bound();
    }

    public int getItemCnt() {
        return this.itemCnt;
    }

    public int getItemBeg() {
        return (this.getPageCur() - 1) * this.getTileCnt();
    }

    public int getPageCur() {
        this._bound();
        // Pages are 1-based. For example, itemCur 14 with 12 tiles is page 2.
        return this.itemCur / this.getTileCnt() + 1;
    }

    public int getPageCnt() {
        // There is always at least one page, even with no items. Otherwise this is the ceiling of
        // itemCnt/tiles: 24 items over 12 tiles give 2 pages, and 25 give 3.
        return Math.max(1, (this.itemCnt - 1) / this.getTileCnt() + 1);
    }

    public boolean isLastPage() {
        return this.getPageCur() == this.getPageCnt();
    }

    public int getPageHasItemCnt() {
        if(this.isLastPage()) {
            // 마지막 페이지가 꽉 찬 경우 나머지는 0이 된다.
            int rem = this.itemCnt % this.getTileCnt();
            // A full last page leaves remainder 0 but still holds every tile. With 24 items and 12
            // tiles this returns 12; with no items it returns 0.
            return (rem == 0 && this.itemCnt > 0) ? this.getTileCnt() : rem;
        } else {
            return this.getTileCnt();
        }
    }

    public void setTileCurInPage(int n) {
        // n is relative to the first item of the current page. An n past the last item clamps to
        // the last item.
        itemCur = this.getItemBeg() + n;
        this._bound();
    }

    /**
     * Does not re-clamp the cursor. Page values follow the new tile count on the next read.
     */
    public void setTile(int w, int h) {
        this.tw = w;
        this.th = h;
    }

    public void setItemCnt(int n, int cur) {
        this.itemCnt = n;

        // A negative cur keeps the current cursor, which is still clamped to the new count.
        if(cur >= 0) {
            this.itemCur = cur;
        }

        this._bound();
    }

    public void incItemCur() {
        this.itemCur += 1;
        this._bound();
    }

    public void decItemCur() {
        this.itemCur -= 1;
        this._bound();
    }

    public void dn() {
        // Moves one row. A zero column count still moves by one.
        final int inc = Math.max(1, tw);

        itemCur += inc;
        this._bound();
    }

    public void up() {
        final int inc = Math.max(1, tw);

        itemCur -= inc;
        this._bound();
    }

    public void pgDn() {
        // Moves a whole page, stopping at the first or last item instead of wrapping.
        final int inc = Math.max(1, this.getTileCnt());
        this.itemCur += inc;
        this._bound();
    }

    public void pgUp() {
        final int inc = Math.max(1, this.getTileCnt());
        this.itemCur -= inc;
        this._bound();
    }

    public void home() {
        this.itemCur = 0;
    }

    public void end() {
        // This is not clamped, so with no items itemCur stays -1 until the next bounded call.
        this.itemCur = this.getItemCnt() - 1;
    }

    /** 아이템의 인덱스, 위치, 스크롤링이 총 아이템 갯수의 범위 안에 있도록 한다. */
    private void _bound() {
        // Keeps itemCur within 0..itemCnt-1. With no items the upper bound is -1, so max() yields
        // 0.
        this.itemCur = Math.max(0, Math.min(this.itemCur, itemCnt - 1));
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ");
        sj.add("Layout: " + tw + "x" + th);
        sj.add("Item: " + itemCur + "/" + itemCnt);
        sj.add("Tile: " + getTileCur() + "/" + getTileCnt());
        sj.add("Scroll: " + getScrollCur() + "/" + getScrollCnt());
        sj.add("Page: " + getPageCur() + "/" + getPageCnt());
        sj.add("isLastPage:" + (isLastPage() ? "Y" : "N"));
        return sj.toString();
    }
}
