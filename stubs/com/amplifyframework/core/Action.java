/*
 * Stand-in for com.amplifyframework.core.Action (Amplify Android core): the no-value success
 * callback of the Amplify.Auth calls.
 */
package com.amplifyframework.core;

public interface Action {
    void call();
}
