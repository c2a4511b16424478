package com.ne.prediction11.ui.framework.view;

/**
 * A page that plays its animation when it becomes visible.
 */
public interface Animate {
    void animate();
}
