package com.ne.prediction11.ui.framework.view;

/**
 * Told when the last row of a list is bound, with its position.
 */
@FunctionalInterface
public interface OnBottomReachedListener {
    void onBottomReached(int position);
}
