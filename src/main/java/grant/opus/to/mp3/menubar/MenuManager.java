/*
 * Builds the bottom menu bar at runtime. Each addMenu call appends one equal-width column with an
 * optional icon above an optional white label, and keeps it so it can be shown or hidden by its
 * 1-based position. Clicks report that position to a single listener. The listener is read at
 * click time, so it may be set after the items are added.
 */
package grant.opus.to.mp3.menubar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bottom menu bar: icon + label items added in order, positions counted from 1. -123456789 as
 * both ids adds an empty slot.
 */
public class MenuManager {

    public interface MenuClickListener {
        void onMenuItemClicked(int position);
    }

    public static final int EMPTY = -123456789;

    Activity activity;
    LinearLayout bar;
    ArrayList<View> items = new ArrayList<>();
    MenuClickListener listener;

    public MenuManager(Activity activity, LinearLayout bar) {
        this.activity = activity;
        this.bar = bar;
        bar.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void addMenu(int stringRes, int drawableRes) {
        // The position is fixed from the item count at creation, so the first item is 1. Hiding an
        // item later does not renumber the others.
        final int position = items.size() + 1;
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // 4dp in pixels: at density 2.0 the padding is 8px and the icon, six times that, is 48px
        // (24dp).
        int padding = (int) (4 * activity.getResources().getDisplayMetrics().density);
        item.setPadding(0, padding, 0, padding);

        if (drawableRes != EMPTY) {
            ImageView image = new ImageView(activity);
            image.setImageResource(drawableRes);
            int size = padding * 6;
            item.addView(image, new LinearLayout.LayoutParams(size, size));
        }
        if (stringRes != EMPTY) {
            TextView text = new TextView(activity);
            text.setText(stringRes);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            item.addView(text);
        }
        // An empty slot gets no click listener, but it still takes a position and a weighted
        // column, so it spaces the other items.
        if (stringRes != EMPTY || drawableRes != EMPTY) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onMenuItemClicked(position);
                }
            });
        }
        items.add(item);
        // Width 0 with weight 1 splits the bar evenly among all items, empty slots included.
        bar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setMenuClickListener(MenuClickListener listener) {
        this.listener = listener;
    }

    public void showMenu() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hideMenu() {
        bar.setVisibility(View.GONE);
    }

    public void showMenu(int position) {
        // position - 1 turns the position into a list index. A position outside 1..count throws
        // IndexOutOfBoundsException.
        items.get(position - 1).setVisibility(View.VISIBLE);
    }

    public void hideMenu(int position) {
        items.get(position - 1).setVisibility(View.GONE);
    }
}
