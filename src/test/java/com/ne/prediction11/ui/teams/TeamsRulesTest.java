/*
 * Checks the backend replacement's refusals by calling it directly through AppDriver.backend,
 * without any screen. A newly signed-in user, with no credit, asks to buy or pre-book teams in
 * cases that break the league limit, the balance or the match state. Every refusal must come back
 * with status ERROR, and the test also checks its message code. Buy refusals give "2", pre-book
 * refusals give "-1", and the balance stays at 0.0 throughout.
 */
package com.ne.prediction11.ui.teams;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ne.prediction11.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The backend replacement's limit and balance refusals for buying and pre-booking teams. */
@RunWith(RobolectricTestRunner.class)
public class TeamsRulesTest {

    @Test
    public void buyAndPreBookAreRefusedOverTheLimitOrTheBalance() throws Exception {
        AppDriver.host();
        String email = AppDriver.signIn("Meera", "Shah");
        // Signs in with the shared test password, which returns the idToken passed to every later
        // call.
        String token = call("/auth/signIn", null, "{\"username\":\"" + email + "\",\"password\":\"" + AppDriver.PASSWORD
                + "\"}").getAsJsonObject().get("idToken").getAsString();
        // The token is a JWT. Its second dot-separated part is base64url JSON, and the sub claim
        // in it gives the user id used in the paths.
        String sub = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                StandardCharsets.UTF_8)).getAsJsonObject().get("sub").getAsString();

        // Before any purchase, M102's first league entry reads SL with 5 allowed of 5 teams and
        // 0.0 available credit.
        JsonArray amounts = call("/staging/order/v2/amount/" + sub + "/M102", token, null).getAsJsonArray();
        assertEquals("SL 5 5 0.0", amounts.get(0).getAsJsonObject().get("league").getAsString() + " "
                + amounts.get(0).getAsJsonObject().get("allowedTeams") + " "
                + amounts.get(0).getAsJsonObject().get("maximumAllowedTeams") + " "
                + amounts.get(0).getAsJsonObject().get("availableCredit"));
        // Each buy refusal gives the same "2" and each pre-book refusal "-1", so the codes show
        // the kind of request, not which rule refused it.
        assertEquals("2", refusal(token, "/staging/teams/" + sub, "M101", "SL", 1));          // no credit
        assertEquals("2", refusal(token, "/staging/teams/" + sub, "M101", "GL", 7));          // over the limit
        assertEquals("2", refusal(token, "/staging/teams/" + sub, "M102", "SL", 1));          // not on sale
        assertEquals("-1", refusal(token, "/staging/teams/preorder/" + sub, "M102", "SL", 1)); // no credit
        assertEquals("-1", refusal(token, "/staging/teams/preorder/" + sub, "M102", "SL", 6)); // over the limit
        assertEquals("-1", refusal(token, "/staging/teams/preorder/" + sub, "M101", "SL", 1)); // on sale already
        assertEquals("0.0", call("/staging/credits/" + sub + "/balance", token, null).getAsJsonObject().get("credits")
                .getAsString());
    }

    /**
     * Posts count, match and leagueType as JSON, checks that the status is ERROR and returns the
     * message.
     */
    private static String refusal(String token, String path, String match, String league, int count) throws Exception {
        JsonObject result = call(path, token, "{\"count\":" + count + ",\"match\":\"" + match + "\",\"leagueType\":\""
                + league + "\"}").getAsJsonObject();
        assertEquals("ERROR", result.get("status").getAsString());
        return result.get("message").getAsString();
    }

    private static JsonElement call(String path, String token, String body) {
        // A null body selects GET and any body selects POST; the reply is parsed as JSON.
        return JsonParser.parseString(AppDriver.backend(body == null ? "GET" : "POST", path, token, body));
    }
}
