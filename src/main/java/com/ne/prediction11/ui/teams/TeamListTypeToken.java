/*
 * Subclass that captures List<DreamTeam> as a Type for Gson.
 */
package com.ne.prediction11.ui.teams;

import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.data.model.DreamTeam;

import java.util.List;

class TeamListTypeToken extends TypeToken<List<DreamTeam>> {
}
