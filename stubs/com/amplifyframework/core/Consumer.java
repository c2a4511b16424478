/*
 * Stand-in for com.amplifyframework.core.Consumer (Amplify Android core): the result callback
 * type of the Amplify.Auth calls.
 */
package com.amplifyframework.core;

public interface Consumer<T> {
    void accept(T value);
}
