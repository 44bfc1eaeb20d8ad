/*
 * Builds a vertical list with one row per mode and adds it to the given parent. A tap on a row
 * removes the whole list, then passes that row's mode to the listener.
 */
package mesi.macroshooting.whiteballance;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mesi.macroshooting.R;

/**
 * Lists the modes inside a parent view, the current one marked. Tapping a mode removes the list and
 * tells the listener.
 */
public class EffectsDialog {

    public interface OnDismissListener {
        void onDismiss(EffectItem selectedItem);
    }

    /**
     * Read at tap time, so it may be set after setParentView; when it is null, a tap only closes
     * the list.
     */
    private OnDismissListener onDismissListener;

    public void setParentView(final ViewGroup parent, EffectsContainer container) {

        final LinearLayout list = new LinearLayout(parent.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundResource(R.color.bar);

        List<EffectItem> items = container.getItems();
        // Converts 12 dp to pixels: at density 2.0 the padding is 24 px.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);

        for (int i = 0; i < items.size(); i++) {

            final EffectItem item = items.get(i);

            TextView txtItem = new TextView(parent.getContext());
            txtItem.setText(item.getDisplayName());
            txtItem.setTextColor(Color.WHITE);
            txtItem.setPadding(padding, padding, padding, padding);
            txtItem.setBackgroundResource(R.drawable.toggle_background);
            // An index of -1 matches no row, so no row is marked.
            txtItem.setSelected(i == container.getSelectedIndex());
            txtItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The list is removed before the listener runs, so the listener sees the
                    // parent without it.
                    parent.removeView(list);

                    if (onDismissListener != null) onDismissListener.onDismiss(item);
                }
            });

            list.addView(txtItem);
        }

        // Each call adds another list to the parent.
        parent.addView(list);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {

        this.onDismissListener = onDismissListener;
    }
}
