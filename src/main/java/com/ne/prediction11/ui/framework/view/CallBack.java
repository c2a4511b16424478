package com.ne.prediction11.ui.framework.view;

/**
 * An action to run later, e.g. after a sign-in or session check completes.
 */
@FunctionalInterface
public interface CallBack {
    void action();
}
