/*
 * Stand-in for com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin (Amplify Android Cognito
 * auth plugin). Only marks that auth was added; the calls live in Amplify.Auth (AuthCategory).
 */
package com.amplifyframework.auth.cognito;

public class AWSCognitoAuthPlugin {
}
