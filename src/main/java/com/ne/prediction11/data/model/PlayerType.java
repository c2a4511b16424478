/*
 * Four constants classifying players; TeamView groups its players by these.
 */
package com.ne.prediction11.data.model;

public enum PlayerType {
    WK,
    BA,
    AR,
    BO
}
