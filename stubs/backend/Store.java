// Stand-in for the app's backend and sign-in service (part of it): the backend's in-memory data
// behind BackendServer (matches, team pools, customers, credit ledger, orders), seeded from
// /backend/seed.json at each start.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Matches and player squads are loaded from the seed once, and each match's start is set relative
 * to the minute the server starts. Customers, orders and the credit ledger exist only in memory,
 * and amounts are converted between the seed's rupees and the ledger's paise.
 */
final class Store {

    static final long REFERRAL_BONUS = 10000; // paise (₹100)
    static final long AD_REWARD = 20;         // paise (₹0.20)
    static final String[] LEAGUES = {"SL", "GL"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Seed shapes (read with Gson; money in the seed is in rupees, the ledger keeps paise).
    static final class Seed {
        Map<String, String> teamNames;
        Map<String, List<Player>> squads;
        List<Match> matches;
        List<Message> messages;
    }

    static final class Player {
        String id, name, type, team;
        double credit;
    }

    static final class Bundle {
        int teams;
        double price;
    }

    static final class Price {
        double pricePerTeam;
        Bundle discountedPrice;
        int maximumAllowedTeams;
    }

    static final class Match {
        String id, teamA, teamB, tournamentName, flag, preBookEnabled;
        int investmentScale;
        long startInMinutes;
        transient OffsetDateTime start;
        Map<String, Price> pricing;
        Map<String, Double> points = new HashMap<>();
        Map<String, List<String>> pool = new HashMap<>(); // league -> "C VC and 9 more" player ids
    }

    static final class Message {
        long daysFromToday;
        String message;
    }

    static final class Order {
        String id, reference, customer, paymentId;
        long amount;
    }

    static final class Customer {
        String id, email, firstName, lastName, inviteCode, referralCode, registrationToken;
        long balance;
        boolean registered, bonusGiven;
        final List<Map<String, Object>> txns = new ArrayList<>(); // oldest first
        final Map<String, List<Integer>> teams = new HashMap<>(); // "match|league" -> pool indices
        final Map<String, Integer> preRegs = new HashMap<>();      // "match|league" -> teams count
    }

    final Seed seed;
    final Map<String, Player> players = new HashMap<>();
    final Map<String, Match> matches = new LinkedHashMap<>();
    final Map<String, Customer> customers = new HashMap<>();
    final Map<String, String> referralCodes = new HashMap<>(); // code -> customer id
    final Map<String, Order> orders = new HashMap<>();
    private int orderSeq;

    Store(InputStream in) {
        seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        seed.squads.forEach((side, squad) -> squad.forEach(p -> {
            p.team = side;
            players.put(p.id, p);
        }));
        OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        for (Match m : seed.matches) {
            m.start = now.plusMinutes(m.startInMinutes);
            matches.put(m.id, m);
        }
    }

    static long paise(double rupees) {
        return Math.round(rupees * 100);
    }

    static double rupees(long paise) {
        return paise / 100.0;
    }

    static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIME);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> result(String status, String message) {
        return map("status", status, "message", message);
    }

    private static String random(int length) {
        return RANDOM.ints(length, 0, CODE_CHARS.length()).mapToObj(i -> String.valueOf(CODE_CHARS.charAt(i)))
                .collect(Collectors.joining());
    }

    // ---- customers and ledger ----

    /** Finds the customer of the ID-token claims, creating it from the claims on first sight. */
    Customer customer(JsonObject claims) {
        String sub = claims.get("sub").getAsString();
        Customer c = customers.get(sub);
        if (c == null) {
            c = new Customer();
            c.id = sub;
            c.email = str(claims, "email");
            c.firstName = str(claims, "given_name");
            c.lastName = str(claims, "family_name");
            c.inviteCode = str(claims, "profile");
            do {
                c.referralCode = random(6);
            } while (referralCodes.containsKey(c.referralCode));
            referralCodes.put(c.referralCode, sub);
            customers.put(sub, c);
        }
        return c;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    void ledger(Customer c, long change) {
        if (change != 0) {
            c.balance += change;
            c.txns.add(map("newBalance", rupees(c.balance), "changedCredits", rupees(change), "updatedTime", now()));
        }
    }

    /** The id of the customer whose referral code this is (any case, spaces around), or null. */
    String codeOwner(String code) {
        return code == null ? null : referralCodes.get(code.trim().toUpperCase(Locale.ROOT));
    }

    boolean validCode(String code) {
        return codeOwner(code) != null;
    }

    /**
     * Upsert; a valid invite code that is not the customer's own earns the bonus once, for
     * the customer and for the code's owner.
     */
    void register(Customer c, JsonObject body) {
        if (str(body, "emailId") != null) c.email = str(body, "emailId");
        if (str(body, "firstName") != null) c.firstName = str(body, "firstName");
        if (str(body, "lastName") != null) c.lastName = str(body, "lastName");
        String code = str(body, "inviteCode");
        if (code != null && !code.isBlank()) c.inviteCode = code.trim();
        c.registered = true;
        String owner = codeOwner(c.inviteCode);
        if (!c.bonusGiven && owner != null && !owner.equals(c.id)) {
            c.bonusGiven = true;
            ledger(c, REFERRAL_BONUS);
            ledger(customers.get(owner), REFERRAL_BONUS);
        }
    }

    List<Object> transactions(Customer c, int pageNo, int pageSize) {
        List<Object> page = new ArrayList<>();
        long from = c.txns.size() - 1 - (long) pageNo * pageSize;
        for (long i = from; i >= 0 && i > from - pageSize; i--) {
            page.add(c.txns.get((int) i));
        }
        return page;
    }

    Order createOrder(Customer c, long amount) {
        Order o = new Order();
        o.id = "order_" + random(14);
        o.reference = String.format(Locale.ROOT, "P11-%06d", ++orderSeq);
        o.customer = c.id;
        o.amount = amount;
        orders.put(o.id, o);
        return o;
    }

    // ---- matches, prices, teams ----

    private static String key(Match m, String league) {
        return m.id + "|" + league;
    }

    int owned(Customer c, Match m, String league) {
        return c.teams.getOrDefault(key(m, league), List.of()).size();
    }

    int preRegistered(Customer c, Match m, String league) {
        return c.preRegs.getOrDefault(key(m, league), 0);
    }

    int allowed(Customer c, Match m, String league) {
        return Math.max(0, m.pricing.get(league).maximumAllowedTeams - owned(c, m, league) - preRegistered(c, m, league));
    }

    /** The buy sheet's formula (bundle price up to the bundle size, then per team). */
    static long price(Price p, int count) {
        Bundle b = p.discountedPrice;
        if (b != null && b.teams > 0) {
            return paise(count <= b.teams ? b.price : b.price + (count - b.teams) * p.pricePerTeam);
        }
        return paise(count * p.pricePerTeam);
    }

    boolean started(Match m) {
        return !OffsetDateTime.now().isBefore(m.start);
    }

    List<Object> amounts(Customer c, Match m) {
        List<Object> list = new ArrayList<>();
        for (String league : LEAGUES) {
            Price p = m.pricing.get(league);
            list.add(map("league", league, "allowedTeams", allowed(c, m, league), "maximumAllowedTeams", p.maximumAllowedTeams,
                    "preRegisteredTeams", preRegistered(c, m, league), "availableCredit", rupees(c.balance),
                    "pricePerTeam", p.pricePerTeam, "discountedPrice", p.discountedPrice));
        }
        return list;
    }

    /** Buys teams: null when done, else the refusal. */
    String assign(Customer c, Match m, String league, int count) {
        if (m == null || !m.pricing.containsKey(league)) return "2";
        if (!"Y".equals(m.flag) || started(m) || count < 1 || count > allowed(c, m, league)) return "2";
        List<Integer> mine = c.teams.computeIfAbsent(key(m, league), k -> new ArrayList<>());
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < pool(m, league).size() && free.size() < count; i++) {
            if (!mine.contains(i)) free.add(i);
        }
        long total = price(m.pricing.get(league), count);
        if (free.size() < count || c.balance < total) return "2";
        ledger(c, -total);
        mine.addAll(free);
        return null;
    }

    /** Pre-books teams: null when done, else the refusal. */
    String preOrder(Customer c, Match m, String league, int count) {
        if (m == null || !m.pricing.containsKey(league)) return "-1";
        if ("Y".equals(m.flag) || "T".equals(m.flag) || !"Y".equals(m.preBookEnabled) || started(m)
                || count < 1 || count > allowed(c, m, league)) return "-1";
        long total = price(m.pricing.get(league), count);
        if (c.balance < total) return "-1";
        ledger(c, -total);
        c.preRegs.merge(key(m, league), count, Integer::sum);
        return null;
    }

    Map<String, Object> matchJson(Match m, Customer c) {
        List<Object> preRegs = new ArrayList<>();
        for (String league : LEAGUES) {
            int n = c == null ? 0 : preRegistered(c, m, league);
            if (n > 0) preRegs.add(map("teamsCount", n, "league", league));
        }
        return map("id", m.id, "teamA", map("id", m.teamA, "name", seed.teamNames.getOrDefault(m.teamA, m.teamA)),
                "teamB", map("id", m.teamB, "name", seed.teamNames.getOrDefault(m.teamB, m.teamB)),
                "tournamentName", m.tournamentName, "startTime", m.start.format(TIME), "flag", m.flag,
                "preBookEnabled", m.preBookEnabled, "investmentScale", m.investmentScale, "preRegistrations", preRegs);
    }

    List<Object> customerMatches(Customer c) {
        List<Object> list = new ArrayList<>();
        for (Match m : matches.values()) {
            if (Arrays.stream(LEAGUES).anyMatch(l -> owned(c, m, l) + preRegistered(c, m, l) > 0)) list.add(matchJson(m, c));
        }
        return list;
    }

    private static List<String> pool(Match m, String league) {
        return m.pool.getOrDefault(league, List.of());
    }

    private static String[] team(Match m, String league, int index) {
        return pool(m, league).get(index).trim().split("\\s+");
    }

    private double point(Match m, String playerId) {
        return "T".equals(m.flag) ? m.points.getOrDefault(playerId, 0.0) : players.get(playerId).credit;
    }

    private double total(Match m, String[] team) {
        return Arrays.stream(team).mapToDouble(id -> point(m, id)).sum();
    }

    private Map<String, Object> teamJson(Match m, String league, int index, int number) {
        String[] ids = team(m, league, index);
        DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            Player p = players.get(ids[i]);
            list.add(map("id", p.id, "name", p.name, "team", p.team, "match", m.teamA + " vs " + m.teamB,
                    "type", p.type, "attribute", i == 0 ? "C" : i == 1 ? "VC" : null, "point", df.format(point(m, p.id))));
        }
        return map("leagueType", league, "sequenceValue", String.format(Locale.ROOT, "%s-%s-%04d", m.id, league, index + 1),
                "players", list, "validFlag", number);
    }

    List<Object> customerTeams(Customer c, Match m) {
        List<Object> list = new ArrayList<>();
        for (String league : LEAGUES) {
            List<Integer> mine = c.teams.getOrDefault(key(m, league), List.of());
            for (int i = 0; i < mine.size(); i++) {
                list.add(teamJson(m, league, mine.get(i), i + 1));
            }
        }
        return list;
    }

    /** Every pool team of a completed match, best total points first (team numbers across both leagues). */
    List<Object> topTeams(Match m) {
        List<Object[]> ranked = new ArrayList<>();
        int number = 0;
        for (String league : LEAGUES) {
            for (int i = 0; i < pool(m, league).size(); i++) {
                ranked.add(new Object[]{league, i, ++number, total(m, team(m, league, i))});
            }
        }
        ranked.sort(Comparator.comparingDouble(r -> -(double) r[3]));
        List<Object> list = new ArrayList<>();
        for (Object[] r : ranked) {
            list.add(teamJson(m, (String) r[0], (int) r[1], (int) r[2]));
        }
        return list;
    }

    List<Object> dailyMessages() {
        List<Object> list = new ArrayList<>();
        OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (Message msg : seed.messages) {
            list.add(map("message", msg.message, "messageDate", now.plusDays(msg.daysFromToday).format(TIME)));
        }
        return list;
    }
}
