package com.ne.prediction11.data.model;

/**
 * Key of TeamView's players-by-role map, which holds one player per role.
 */
public enum Role {
    C,
    VC
}
