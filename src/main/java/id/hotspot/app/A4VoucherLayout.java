/*
 * Places vouchers on an A4 page measured in points, as a 3-by-6 grid of 18 cards. pages gives the
 * page count, and x and y give a card's top-left offset from its index within one page.
 */
package id.hotspot.app;

public final class A4VoucherLayout {
    public static final int PAGE_WIDTH = 595;
    public static final int PAGE_HEIGHT = 842;
    public static final int COLUMNS = 3;
    public static final int ROWS = 6;
    public static final int PER_PAGE = COLUMNS * ROWS;

    public static final float WIDTH = 182.33333f;
    public static final float HEIGHT = 118f;

    public static int pages(int total) {
        if (total < 1 || total > 500) {
            throw new IllegalArgumentException("Jumlah voucher 1–500");
        }
        // Rounds up, so 19 vouchers give (19 + 17) / 18 = 2 pages.
        return (total + PER_PAGE - 1) / PER_PAGE;
    }

    // Margin kiri 18 pt, jarak antarkolom 6 pt.
    public static float x(int index) {
        int column = index % COLUMNS;
        return 18f + column * (WIDTH + 6f);
    }

    // Margin atas 28 pt, jarak antarbaris 7 pt.
    public static float y(int index) {
        int row = index / COLUMNS;
        return 28f + row * (HEIGHT + 7f);
    }
}
