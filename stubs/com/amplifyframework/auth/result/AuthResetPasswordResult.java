/*
 * Stand-in for com.amplifyframework.auth.result.AuthResetPasswordResult (Amplify Android auth):
 * the app only waits for it; the code goes to the mailbox of the sign-in service.
 */
package com.amplifyframework.auth.result;

public class AuthResetPasswordResult {
}
