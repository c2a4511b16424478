package com.ne.prediction11.data.model;

/**
 * A player of a DreamTeam. The player belongs to the first side of the match when match (e.g.
 * "IND vs AUS") starts with team (e.g. "IND").
 */
public class DreamPlayer {
    private String id;
    private String name;
    private String team;
    private String match;
    private PlayerType type;
    /**
     * C or VC, null for the other players.
     */
    private Role attribute;
    /**
     * Credit value before the match is completed, fantasy points once its flag is "T".
     */
    private String point;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTeam() {
        return team;
    }

    public String getMatch() {
        return match;
    }

    public PlayerType getType() {
        return type;
    }

    public Role getAttribute() {
        return attribute;
    }

    public String getPoint() {
        return point;
    }
}
