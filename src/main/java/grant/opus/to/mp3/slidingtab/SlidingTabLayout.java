/*
 * Draws a row of clickable tab labels taken from a ViewPager's adapter and paints an indicator bar
 * along the bottom that follows the pager as it scrolls. setViewPager builds the tabs and
 * registers one page-change listener. That listener updates selected_position and selection_offset
 * and asks for a redraw, and dispatchDraw reads those two fields to place the bar.
 * setDistributeEvenly only affects tabs built afterwards, so it must be called before
 * setViewPager. The listener from setOnPageChangeListener receives each pager callback after the
 * strip has updated itself.
 */
package grant.opus.to.mp3.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one TextView per page, a bar under the selected tab, and the pager's
 * page changes forwarded to the listener given by setOnPageChangeListener.
 */
public class SlidingTabLayout extends LinearLayout {

    private boolean distribute_evenly = false;
    private int[] indicator_colors = {Color.WHITE};
    private ViewPager view_pager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * The page at the left edge of the current scroll. It is also the index of the child tab under
     * which the bar starts.
     */
    private int selected_position = 0;
    /**
     * Fraction of the way, from 0 up to but not including 1, that the scroll has moved from
     * selected_position toward the next page.
     */
    private float selection_offset = 0f;
    private final Paint paint = new Paint();
    private final float density;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
    }

    public void setDistributeEvenly(boolean distribute_evenly) {
        this.distribute_evenly = distribute_evenly;
    }

    /**
     * Colors repeat by page index: with two colors, pages 0, 2 and 4 use the first one.
     */
    public void setSelectedIndicatorColors(int... colors) {
        indicator_colors = colors;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the children lets this be called again. Each call adds one more listener to the
     * pager it is given.
     */
    public void setViewPager(ViewPager pager) {
        removeAllViews();
        view_pager = pager;
        // The pager's adapter must already be set, because its count and titles are read right
        // away.
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (12 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view_pager.setCurrentItem(position);
                }
            });
            // When even, width 0 with weight 1 shares the strip equally among the tabs. Otherwise
            // each tab is as wide as its text and padding.
            addView(tab, distribute_evenly ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // The bar starts under the pager's current page. The offset keeps its last value until the
        // pager reports a scroll.
        selected_position = pager.getCurrentItem();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging from page 1 toward page 2, position stays 1 and the offset grows
                // from 0 toward 1. Dragging back toward page 0 reports position 0 with an offset
                // near 1.
                selected_position = position;
                selection_offset = positionOffset;
                invalidate();
                if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                selected_position = position;
                // Resetting the offset snaps the bar under the chosen tab before the scroll has
                // settled.
                selection_offset = 0f;
                invalidate();
                if (listener != null) listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt gives null for an index past the last tab, for example before setViewPager
        // has added any, so nothing is drawn.
        View tab = getChildAt(selected_position);
        if (tab == null) return;
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(selected_position + 1);
        // while swiping, the bar slides toward the next tab
        if (selection_offset > 0f && next != null) {
            // Linear interpolation between the two tabs: with the tab at 0–100px, the next at
            // 100–250px and an offset of 0.4, the bar spans 40 to 160.
            left += selection_offset * (next.getLeft() - left);
            right += selection_offset * (next.getRight() - right);
        }
        // The color comes from the left page, so it changes only when position changes, not during
        // the slide.
        paint.setColor(indicator_colors[selected_position % indicator_colors.length]);
        // A bar 3dp high against the bottom edge, for example 6px at density 2.
        canvas.drawRect(left, getHeight() - 3 * density, right, getHeight(), paint);
    }
}
