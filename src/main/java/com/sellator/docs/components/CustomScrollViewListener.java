/*
 * Callback that receives a CustomScrollView and its new and previous scroll offsets.
 */
package com.sellator.docs.components;

public interface CustomScrollViewListener {

    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);

}
