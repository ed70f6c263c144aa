/*
 * Horizontal scroll view that reports every scroll change to one registered listener, passing
 * itself and the new and old offsets. setScrollListenerState turns reporting off and on without
 * dropping the listener, and reporting starts on.
 */
package com.sellator.docs.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomScrollView extends HorizontalScrollView {

    private CustomScrollViewListener scrollListener = null;
    private boolean isOn = true;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(CustomScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    public void setScrollListenerState(boolean states) {
        this.isOn = states;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollListener != null && isOn) {
            scrollListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
