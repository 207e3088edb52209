/*
 * The app's core, in the form gomobile gives a Go library: static calls that take and return JSON
 * text. run plans and analyses a week (meals, daily energy, nutrient rows, groceries, issues);
 * the other calls estimate energy needs, parse ingredient lines, give a recipe's nutrition per
 * portion, apply the library tools, resolve linked recipes, read and write recipe ZIP archives,
 * and hand out the shipped catalogue and starter recipes read from the class path.
 */
package mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members; the private constructor means no instance can be made.
 */
public abstract class Mobile {
    private Mobile() {}

    /**
     * Has no body; a call only causes the class to be initialised.
     */
    static void touch() {}

    /**
     * The order is shared: plan walks days, then these slots in this order, and SHARES is indexed
     * in parallel, so both arrays must keep the same length and order.
     */
    private static final String[] SLOTS = {"breakfast", "lunch", "dinner", "snack"};
    // Share of an adult's daily energy that each slot above is planned to give.
    private static final double[] SHARES = {0.25, 0.35, 0.3, 0.1};
    /**
     * importRecipeArchive prefixes every photo with this; exportRecipeArchive drops everything up
     * to the first comma, so this form reads back.
     */
    private static final String DATA_URI = "data:image/jpeg;base64,";
    /**
     * Filled once by foods(), keyed by food id in catalogue order; nutrients is set in the same
     * locked step.
     */
    private static Map<String, JSONObject> foods;
    private static List<JSONObject> nutrients;

    /**
     * Re-reads the class-path resource on every call; the parsed form is cached only inside
     * foods().
     */
    public static String catalog() { return resource("catalog.json"); }

    public static String starter() { return resource("starter.json"); }

    /**
     * Delegates to ReplicaEngine.open, which loads any saved state under path.
     */
    public static Replica openReplica(String path) throws Exception {
        return ReplicaEngine.open(path);
    }

    /**
     * The relative name resolves against the mobile package; a missing resource gives a null
     * stream, whose read fails and is rethrown as "missing " plus the name.
     */
    private static String resource(String name) {
        try (InputStream in = Mobile.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("missing " + name, e);
        }
    }

    /**
     * foods is assigned last, so a non-null cache means nutrients was also set; synchronized keeps
     * two first callers from both parsing.
     */
    private static synchronized Map<String, JSONObject> foods() throws Exception {
        if (foods == null) {
            JSONObject raw = new JSONObject(catalog());
            Map<String, JSONObject> byId = new LinkedHashMap<>();
            // On a duplicate id the later food replaces the earlier one but keeps its first
            // position in the map.
            for (JSONObject food : list(raw.getJSONArray("foods"))) byId.put(food.getString("id"), food);
            nutrients = list(raw.getJSONArray("nutrients"));
            foods = byId;
        }
        return foods;
    }

    /**
     * Calls foods() only for its side effect of loading the catalogue.
     */
    private static List<JSONObject> nutrients() throws Exception {
        foods();
        return nutrients;
    }

    /**
     * A null array gives an empty list; a non-object element makes getJSONObject throw.
     */
    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /**
     * Non-string elements are kept as their string form, and duplicates collapse into one.
     */
    private static Set<String> texts(JSONArray array) {
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    /**
     * Rounds to the nearest multiple of step, e.g. round(1.13, 0.25): 1.13 / 0.25 = 4.52, rounded
     * to 5, divided by 4 gives 1.25.
     */
    private static double round(double value, double step) { return Math.round(value / step) / (1 / step); }

    // Mifflin–St Jeor resting energy times 1.375 for light activity; 0 when a measure is missing.
    public static double estimateCalories(int age, double weight, double height, String group) {
        // Example: age 30, 70 kg, 175 cm, male: 700 + 1093.75 − 150 + 5 = 1648.75; × 1.375 =
        // 2267.03, returned as 2267.
        if (age <= 0 || weight <= 0 || height <= 0) return 0;
        // Every group other than these two takes the +5 term.
        boolean female = "adultF".equals(group) || "adultFHighIron".equals(group);
        double rest = 10 * weight + 6.25 * height - 5 * age + (female ? -161 : 5);
        return Math.round(rest * 1.375);
    }

    /**
     * A positive stored energy wins; otherwise the estimate; if a measure is missing, so the
     * estimate is 0, the default of 2000 is used.
     */
    private static double energyTarget(JSONObject adult) {
        double energy = adult.optDouble("energy", 0);
        if (energy > 0) return energy;
        double estimate = estimateCalories(adult.optInt("age"), adult.optDouble("weight", 0),
                adult.optDouble("height", 0), adult.optString("group"));
        return estimate > 0 ? estimate : 2000;
    }

    // Every food of the recipe must carry every diet; a food missing from the catalogue has none.
    private static boolean fitsDiets(JSONObject recipe, Set<String> diets) throws Exception {
        if (diets.isEmpty()) return true;
        // A recipe with no lines passes any diet set, because the loop never runs.
        for (JSONObject line : list(recipe.optJSONArray("lines"))) {
            JSONObject food = foods().get(line.optString("food"));
            if (food == null || !texts(food.optJSONArray("diets")).containsAll(diets)) return false;
        }
        return true;
    }

    /**
     * A recipe with no slot, or slot "any", fits every slot; it must also pass fitsDiets.
     */
    private static boolean fits(JSONObject recipe, String slot, Set<String> diets) throws Exception {
        String own = recipe.optString("slot");
        return (own.isEmpty() || own.equals("any") || own.equals(slot)) && fitsDiets(recipe, diets);
    }

    // Grams for a line's amount, or null when its unit can't be weighed for that food.
    private static Double grams(JSONObject line, JSONObject food) {
        double qty = line.optDouble("qty", 0);
        // Lower-cased first, so "G" or "Tbsp" match. Volumes count 1 ml as 1 g, e.g. 2 tbsp gives
        // 30.
        switch (line.optString("unit").toLowerCase()) {
            case "g": case "ml": return qty;
            case "kg": case "l": return qty * 1000;
            case "mg": return qty / 1000;
            case "cl": return qty * 10;
            case "dl": return qty * 100;
            case "tsp": return qty * 5;
            case "tbsp": return qty * 15;
            // An empty unit is weighed like a piece: 3 pieces of a food whose piece is 50 g give
            // 150.
            case "": case "piece": case "unit":
                return food != null && food.has("piece") ? qty * food.optDouble("piece") : null;
            default: return null;
        }
    }

    /** Per-portion values in catalogue nutrient order, and per nutrient the foods lacking data. */
    private static final class Portion {
        /**
         * Indexed like nutrients(); index 0 is read as energy by plan and analyze.
         */
        final double[] values;
        /**
         * One set per nutrient, holding the food id, or the line text when no food is set.
         */
        final List<Set<String>> missing = new ArrayList<>();

        Portion(JSONObject recipe) throws Exception {
            List<JSONObject> defs = nutrients();
            values = new double[defs.size()];
            for (int n = 0; n < defs.size(); n++) missing.add(new LinkedHashSet<>());
            // A missing, zero, negative or NaN yield counts as 1. Example: 200 g of a food with
            // 150 per 100 g and yield 4 adds 200/100 × 150 / 4 = 75 per portion.
            double yield = recipe.optDouble("yield", 1);
            if (!(yield > 0)) yield = 1;
            for (JSONObject line : list(recipe.optJSONArray("lines"))) {
                // Lines to taste are neither counted nor reported as missing.
                if (line.optBoolean("toTaste")) continue;
                JSONObject food = foods().get(line.optString("food"));
                Double grams = grams(line, food);
                String name = line.optString("food").isEmpty() ? line.optString("text") : line.optString("food");
                JSONObject per100 = food == null ? null : food.optJSONObject("per100g");
                for (int n = 0; n < defs.size(); n++) {
                    Object value = per100 == null ? null : per100.opt(defs.get(n).getString("id"));
                    // A line with no weight or no numeric value adds nothing to that nutrient, so
                    // a non-empty missing set means the total is a lower bound.
                    if (grams == null || !(value instanceof Number)) missing.get(n).add(name);
                    else values[n] += grams / 100 * ((Number) value).doubleValue() / yield;
                }
            }
        }
    }

    /**
     * Returns one object per catalogue nutrient, in catalogue order, with the value rounded to
     * 0.01 and the names lacking data.
     */
    public static String recipeNutrition(String recipeJson) throws Exception {
        Portion portion = new Portion(new JSONObject(recipeJson));
        JSONArray out = new JSONArray();
        List<JSONObject> defs = nutrients();
        for (int n = 0; n < defs.size(); n++) {
            out.put(new JSONObject().put("id", defs.get(n).getString("id"))
                    .put("value", round(portion.values[n], 0.01)).put("missing", new JSONArray(portion.missing.get(n))));
        }
        return out.toString();
    }

    public static String run(String payload) throws Exception {
        JSONObject in = new JSONObject(payload);
        // Any action other than "analyze" plans first; only "swap" swaps, and every other value,
        // such as "generate", refills the week.
        String action = in.optString("action", "analyze");
        List<JSONObject> recipes = list(in.optJSONArray("recipes"));
        List<JSONObject> adults = list(in.optJSONArray("adults"));
        List<JSONObject> meals = list(in.optJSONArray("meals"));
        // Shared by plan and analyze; insertion order keeps each issue code once, in the order
        // first raised.
        Set<String> issues = new LinkedHashSet<>();
        if (!action.equals("analyze")) {
            meals = plan(action.equals("swap"), in.optInt("day"), in.optString("slot"), recipes, adults, meals, issues);
        }
        JSONObject report = analyze(recipes, adults, meals, issues);
        // The meals key is returned only when planning, since analyze alone does not change them.
        if (!action.equals("analyze")) report.put("meals", new JSONArray(meals));
        return report.toString();
    }

    // Generate refills every slot that is neither locked nor part of a batch; swap refills only
    // day/slot with another recipe. Each new meal gives every adult their slot's share of energy.
    private static List<JSONObject> plan(boolean swap, int day, String slot, List<JSONObject> recipes,
            List<JSONObject> adults, List<JSONObject> meals, Set<String> issues) throws Exception {
        // Keyed by day and slot joined, e.g. "2lunch"; for a duplicate key the last meal wins.
        // Meals on days outside 0–6 or in other slots are never looked up, so they are absent from
        // the returned plan.
        Map<String, JSONObject> taken = new HashMap<>();
        for (JSONObject meal : meals) taken.put(meal.optInt("day") + meal.optString("slot"), meal);
        Set<String> diets = new LinkedHashSet<>();
        // The union of every adult's diets, so a picked recipe suits everyone at the table.
        for (JSONObject adult : adults) diets.addAll(texts(adult.optJSONArray("diets")));
        // Counts each recipe over the week, kept meals included, so picks spread across recipes.
        Map<String, Integer> uses = new HashMap<>();
        List<JSONObject> out = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            for (int s = 0; s < SLOTS.length; s++) {
                JSONObject meal = taken.get(d + SLOTS[s]);
                boolean fixed = meal != null && (meal.optBoolean("locked") || !meal.optString("batch").isEmpty());
                // A swap targets only the given day and slot, even when that meal is locked or
                // batched; generating targets every free slot, empty ones included.
                boolean target = swap ? d == day && SLOTS[s].equals(slot) : !fixed;
                if (!target) {
                    if (meal != null) {
                        out.add(meal);
                        uses.merge(meal.optString("recipe"), 1, Integer::sum);
                    }
                    continue;
                }
                String current = meal == null ? "" : meal.optString("recipe");
                JSONObject pick = null;
                // Takes the first fitting recipe with strictly fewer uses, so ties keep the
                // earlier recipe: with uses A=2, B=1, C=1, B is picked.
                for (JSONObject recipe : recipes) {
                    String id = recipe.optString("id");
                    if (fits(recipe, SLOTS[s], diets) && !(swap && id.equals(current))
                            && (pick == null || uses.getOrDefault(id, 0) < uses.getOrDefault(pick.optString("id"), 0))) pick = recipe;
                }
                // With no pick, a swap keeps the old meal, while generating leaves the slot empty
                // and drops any unlocked meal it held.
                if (pick == null) {
                    issues.add("no_eligible_recipe");
                    if (swap && meal != null) out.add(meal);
                    continue;
                }
                uses.merge(pick.optString("id"), 1, Integer::sum);
                // Example: energy target 2000 at lunch gives 2000 × 0.35 = 700; a 350 kcal portion
                // gives 2.0 portions, rounded to a quarter and never below 0.25. A recipe with no
                // known energy gives 1 portion.
                double kcal = new Portion(pick).values[0]; // energy is the catalogue's first nutrient
                JSONObject portions = new JSONObject();
                for (JSONObject adult : adults) {
                    double share = kcal > 0 ? energyTarget(adult) * SHARES[s] / kcal : 1;
                    portions.put(adult.optString("id"), Math.max(0.25, round(share, 0.25)));
                }
                out.add(new JSONObject().put("day", d).put("slot", SLOTS[s]).put("recipe", pick.optString("id")).put("portions", portions));
            }
        }
        return out;
    }

    private static JSONObject analyze(List<JSONObject> recipes, List<JSONObject> adults, List<JSONObject> meals,
            Set<String> issues) throws Exception {
        List<JSONObject> defs = nutrients();
        Map<String, JSONObject> byId = new HashMap<>();
        // Each recipe's portion is computed once here; for duplicate ids the last recipe wins in
        // both maps.
        Map<String, Portion> portions = new HashMap<>();
        for (JSONObject recipe : recipes) {
            byId.put(recipe.optString("id"), recipe);
            portions.put(recipe.optString("id"), new Portion(recipe));
        }
        int count = adults.size();
        // Indexed by adult, day and nutrient.
        double[][][] totals = new double[count][7][defs.size()];
        // Marks a day whose energy is uncertain: an unknown recipe, or a recipe with lines lacking
        // energy data.
        boolean[][] incomplete = new boolean[count][7];
        // Only days an adult eats on count toward that adult's weekly targets.
        boolean[][] planned = new boolean[count][7];
        List<List<Set<String>>> missing = new ArrayList<>();
        for (int a = 0; a < count; a++) {
            missing.add(new ArrayList<>());
            for (int n = 0; n < defs.size(); n++) missing.get(a).add(new LinkedHashSet<>());
        }
        Map<String, double[]> batches = new LinkedHashMap<>();
        Map<String, JSONObject> groceries = new LinkedHashMap<>();
        for (JSONObject meal : meals) {
            int day = meal.optInt("day");
            JSONObject recipe = byId.get(meal.optString("recipe"));
            // Portions are keyed by adult id; a meal without them feeds nobody.
            JSONObject shares = meal.optJSONObject("portions") == null ? new JSONObject() : meal.optJSONObject("portions");
            double eaten = 0;
            for (int a = 0; a < count; a++) {
                double share = shares.optDouble(adults.get(a).optString("id"), 0);
                // Missing, zero, negative or NaN shares and days outside 0–6 are skipped, so they
                // add nothing to eaten or to the groceries.
                if (!(share > 0) || day < 0 || day > 6) continue;
                eaten += share;
                planned[a][day] = true;
                if (recipe == null) {
                    incomplete[a][day] = true;
                    continue;
                }
                // Checked per adult with that adult's own diets, unlike plan, which uses the
                // table's union.
                if (!fitsDiets(recipe, texts(adults.get(a).optJSONArray("diets")))) issues.add("diet_mismatch");
                Portion portion = portions.get(recipe.optString("id"));
                for (int n = 0; n < defs.size(); n++) {
                    totals[a][day][n] += share * portion.values[n];
                    missing.get(a).get(n).addAll(portion.missing.get(n));
                }
                // Only energy, index 0, marks the day incomplete; gaps in other nutrients surface
                // through the missing lists.
                if (!portion.missing.get(0).isEmpty()) incomplete[a][day] = true;
            }
            // Reported even when no adult has a share of the meal.
            if (recipe == null) {
                issues.add("missing_recipe");
                continue;
            }
            String batch = meal.optString("batch");
            if (!batch.isEmpty()) {
                // Per batch: sums[0] adds the cooked portions set on its meals, and sums[1] adds
                // the portions eaten across all its meals.
                double[] sums = batches.computeIfAbsent(batch, k -> new double[2]);
                sums[0] += meal.optDouble("cooked", 0);
                sums[1] += eaten;
            }
            // A batch is bought for once, at its cooking meal; leftovers add nothing.
            double cooked = batch.isEmpty() ? eaten : meal.optDouble("cooked", 0);
            double yield = recipe.optDouble("yield", 1);
            if (cooked > 0) addGroceries(groceries, recipe, cooked / (yield > 0 ? yield : 1));
        }
        // A batch is invalid when none of its meals cooked a positive amount, or when more was
        // eaten than cooked; e.g. 4 cooked and 2.5 + 2 eaten. The 1e-9 margin absorbs
        // floating-point sums.
        for (double[] sums : batches.values()) if (!(sums[0] > 0) || sums[1] > sums[0] + 1e-9) issues.add("invalid_batch");
        JSONArray daily = new JSONArray();
        JSONArray rows = new JSONArray();
        // Each adult gets seven daily rows, unplanned days included, with energy rounded to whole
        // units.
        for (int a = 0; a < count; a++) {
            JSONObject adult = adults.get(a);
            int days = 0;
            for (int d = 0; d < 7; d++) {
                daily.put(new JSONObject().put("adult", adult.optString("id")).put("day", d)
                        .put("kcal", Math.round(totals[a][d][0])).put("incomplete", incomplete[a][d]));
                if (planned[a][d]) days++;
            }
            for (int n = 0; n < defs.size(); n++) {
                rows.put(nutrientRow(adult, defs.get(n), n, days, totals[a], missing.get(a).get(n), meals, byId, portions, adults));
            }
        }
        JSONArray grocery = new JSONArray();
        // put changes the shared row and returns it, so the stored quantity is rounded too.
        for (JSONObject line : groceries.values()) grocery.put(line.put("qty", round(line.optDouble("qty"), 0.01)));
        return new JSONObject().put("daily", daily).put("issues", new JSONArray(issues))
                .put("groceries", grocery).put("nutrients", rows);
    }

    /**
     * factor is recipes' worth of lines to buy. kg and l become g and ml and cl becomes ml; other
     * units stay as written, so the same food in g and tbsp stays on two rows.
     */
    private static void addGroceries(Map<String, JSONObject> groceries, JSONObject recipe, double factor) throws Exception {
        for (JSONObject line : list(recipe.optJSONArray("lines"))) {
            String unit = line.optString("unit").toLowerCase();
            double qty = line.optDouble("qty", 0) * factor;
            if (line.optBoolean("toTaste")) {
                // Lines to taste share one row per food with quantity 0, so they are listed once
                // however often they appear.
                unit = "toTaste";
                qty = 0;
            } else if (unit.equals("kg") || unit.equals("l")) {
                qty *= 1000;
                unit = unit.equals("kg") ? "g" : "ml";
            } else if (unit.equals("cl")) {
                qty *= 10;
                unit = "ml";
            }
            String food = line.optString("food");
            // Keyed by food id and unit, or by the trimmed lower-cased text when no food is set,
            // so lines differing only in case merge.
            String id = (food.isEmpty() ? line.optString("text").trim().toLowerCase() : food) + ":" + unit;
            JSONObject row = groceries.get(id);
            if (row == null) {
                // The first line seen supplies the row's text.
                row = new JSONObject().put("id", id).put("food", food).put("text", line.optString("text")).put("unit", unit);
                groceries.put(id, row);
            }
            row.put("qty", row.optDouble("qty", 0) + qty);
        }
    }

    // A catalogue limit is a number or an object keyed by the adult's group (adultM by default).
    private static double limit(JSONObject def, String key, String group) {
        JSONObject byGroup = def.optJSONObject(key);
        // A group absent from the object falls back to adultM's value, and a missing limit is 0,
        // which callers treat as no limit.
        return byGroup != null ? byGroup.optDouble(group, byGroup.optDouble("adultM", 0)) : def.optDouble(key, 0);
    }

    private static JSONObject nutrientRow(JSONObject adult, JSONObject def, int n, int days, double[][] totals,
            Set<String> missing, List<JSONObject> meals, Map<String, JSONObject> byId, Map<String, Portion> portions,
            List<JSONObject> adults) throws Exception {
        // An adult with no group is assessed as adultM.
        String group = adult.optString("group", "adultM");
        // The energy row uses the adult's own target; other nutrients use the catalogue's daily
        // target for the group.
        double daily = n == 0 ? energyTarget(adult) : limit(def, "target", group);
        double total = 0;
        double upper = limit(def, "upper", group);
        JSONArray upperDays = new JSONArray();
        for (int d = 0; d < 7; d++) {
            total += totals[d][n];
            // Lists each day whose single-day total passes the daily upper limit; an upper of 0
            // disables the check.
            if (upper > 0 && totals[d][n] > upper) upperDays.put(d);
        }
        // Targets and weekly ranges count only the days this adult has meals planned.
        double target = daily * days;
        double rangeMax = limit(def, "max", group) * days;
        // No planned days gives unknown; over the weekly maximum or any day over the upper limit
        // gives high; under target gives low only when no food lacked data, else unknown;
        // otherwise met, including a target of 0. Example: 50 a day over 5 planned days is 250;
        // 200 with nothing missing is low.
        String status = days == 0 ? "unknown"
                : (rangeMax > 0 && total > rangeMax) || upperDays.length() > 0 ? "high"
                : target > 0 && total < target ? (missing.isEmpty() ? "low" : "unknown") : "met";
        JSONObject row = new JSONObject().put("adult", adult.optString("id")).put("nutrient", def.getString("id"))
                .put("status", status).put("total", round(total, 0.01)).put("unit", def.optString("unit"))
                .put("target", round(target, 0.01)).put("missing", new JSONArray(missing)).put("dailyUpper", upper)
                .put("rangeMax", rangeMax).put("upperDays", upperDays);
        // Only a low row gets a suggestion.
        if (status.equals("low")) suggest(row, adult, n, meals, byId, portions, adults);
        return row;
    }

    // Suggests the free meal of this adult where another fitting recipe adds the most of nutrient n.
    private static void suggest(JSONObject row, JSONObject adult, int n, List<JSONObject> meals,
            Map<String, JSONObject> byId, Map<String, Portion> portions, List<JSONObject> adults) throws Exception {
        // Starts at 0, so only a strict gain is suggested; across all meals the single largest
        // gain wins and later equal gains do not replace it.
        double gain = 0;
        for (JSONObject meal : meals) {
            JSONObject shares = meal.optJSONObject("portions");
            if (shares == null || !(shares.optDouble(adult.optString("id"), 0) > 0) || meal.optBoolean("locked")
                    || !meal.optString("batch").isEmpty()) continue;
            // A replacement must suit every adult eating this meal, not only this one.
            Set<String> diets = new LinkedHashSet<>();
            for (JSONObject other : adults) {
                if (shares.optDouble(other.optString("id"), 0) > 0) diets.addAll(texts(other.optJSONArray("diets")));
            }
            Portion now = portions.get(meal.optString("recipe"));
            // A meal whose recipe is unknown counts as giving 0.
            double current = now == null ? 0 : now.values[n];
            for (Map.Entry<String, JSONObject> entry : byId.entrySet()) {
                // byId and portions were filled from the same recipes, so every key has a portion.
                double more = portions.get(entry.getKey()).values[n] - current;
                if (more > gain && fits(entry.getValue(), meal.optString("slot"), diets)) {
                    gain = more;
                    row.put("suggestion", entry.getKey()).put("suggestionDay", meal.optInt("day"))
                            .put("suggestionSlot", meal.optString("slot"));
                }
            }
        }
    }

    /**
     * English and French spellings; unit() folds them into canonical units.
     */
    private static final String UNITS = "kg|g|grams?|grammes?|mg|ml|cl|dl|l|litres?|liters?|tbsp|tablespoons?"
            + "|c\\. ?à ?soupe|cuill[eè]res? à soupe|cs|tsp|teaspoons?|c\\. ?à ?café|cuill[eè]res? à café|cc"
            + "|pieces?|pièces?";
    /**
     * Groups: quantity as "1 1/2", "3/4", "2.5", "2,5" or ½ ¼ ¾; a unit, optionally dotted, that
     * must be followed by a space or the end, so "garlic" keeps its "g"; and the rest. Example:
     * "200 g flour, sifted" gives 200, g and "flour, sifted".
     */
    private static final Pattern LINE = Pattern.compile(
            "^(\\d+\\s+\\d+/\\d+|\\d+/\\d+|\\d+(?:[.,]\\d+)?|[½¼¾])?\\s*(?:(" + UNITS + ")\\.?(?=\\s|$))?\\s*(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * An optional comma before the phrase is removed with it, so "salt, to taste" leaves "salt".
     */
    private static final Pattern TASTE = Pattern.compile(
            ",?\\s*\\b(to taste|selon (le )?goût|au goût)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    public static String parseIngredientLines(String jsonArrayOfLines) throws Exception {
        JSONArray in = new JSONArray(jsonArrayOfLines);
        // The limit is checked before any line is read.
        if (in.length() > 500) throw new IllegalArgumentException("Use at most 500 ingredient lines.");
        JSONArray out = new JSONArray();
        String group = "";
        for (int i = 0; i < in.length(); i++) {
            String text = in.optString(i).trim();
            if (text.isEmpty()) continue;
            // A line such as "For the sauce:" names the group of the lines below it.
            if (text.endsWith(":") && !Character.isDigit(text.charAt(0))) {
                group = text.substring(0, text.length() - 1).trim();
                continue;
            }
            Matcher taste = TASTE.matcher(text);
            boolean toTaste = taste.find();
            Matcher m = LINE.matcher(toTaste ? taste.replaceAll("").trim() : text);
            // matches() must run before group() is read; with every part optional, any single-line
            // text matches.
            m.matches();
            double qty = m.group(1) == null ? 0 : quantity(m.group(1));
            // A quantity without a unit means pieces; no quantity and no unit leaves the unit
            // empty.
            String unit = m.group(2) == null ? (m.group(1) == null ? "" : "piece") : unit(m.group(2));
            // A leading "of", "de", "d'" or "d’" is dropped, so "d'huile" becomes "huile".
            String rest = m.group(3).replaceFirst("(?i)^(of|de|d['’])\\s*", "");
            int comma = rest.indexOf(',');
            // The text after the first comma is kept as the note.
            String name = comma < 0 ? rest : rest.substring(0, comma);
            out.put(new JSONObject().put("text", text).put("qty", qty).put("unit", unit).put("food", matchFood(name))
                    .put("toTaste", toTaste).put("note", comma < 0 ? "" : rest.substring(comma + 1).trim()).put("group", group));
        }
        return out.toString();
    }

    /**
     * Example: "1 1/2" splits into 1 plus 1/2, giving 1.5; "2,5" becomes 2.5 once the comma is a
     * dot.
     */
    private static double quantity(String text) {
        switch (text) {
            case "½": return 0.5;
            case "¼": return 0.25;
            case "¾": return 0.75;
            default:
        }
        double whole = 0;
        String[] parts = text.trim().split("\\s+");
        if (parts.length == 2) whole = Double.parseDouble(parts[0]);
        String last = parts[parts.length - 1];
        if (last.contains("/")) {
            String[] fraction = last.split("/");
            return whole + Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]);
        }
        return Double.parseDouble(last.replace(',', '.'));
    }

    private static String unit(String text) {
        // Units not folded below, such as kg, ml or dl, come back lower-cased as written; "l" does
        // not start with "lit" and stays "l".
        String unit = text.toLowerCase();
        if (unit.startsWith("gram")) return "g";
        if (unit.startsWith("lit")) return "l";
        if (unit.startsWith("tablespoon") || unit.contains("soupe") || unit.equals("cs")) return "tbsp";
        if (unit.startsWith("teaspoon") || unit.contains("café") || unit.equals("cc")) return "tsp";
        if (unit.startsWith("pi")) return "piece";
        return unit;
    }

    private static String[] words(String text) {
        // Lower-cases, turns œ into oe, strips accents after NFD and splits on anything but a–z
        // and digits, so "Crème fraîche" gives "creme" and "fraiche".
        String folded = Normalizer.normalize(text.toLowerCase().replace("œ", "oe"), Normalizer.Form.NFD);
        return folded.replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").trim().split(" ");
    }

    // The catalogue food whose English or French name is the longest found in name, each of its
    // words also matching a plural in s, es or x ("pommes de terre" is potato, not apple).
    private static String matchFood(String name) throws Exception {
        String[] text = words(name);
        String best = "";
        int length = 0;
        for (JSONObject food : foods().values()) {
            for (String key : new String[] {"en", "fr"}) {
                String[] candidate = words(food.optString(key));
                // size is the joined name's length; the loop runs only while it is longer than the
                // best so far, so on equal lengths the first food in catalogue order keeps the
                // match.
                int size = String.join(" ", candidate).length();
                for (int i = 0; size > length && i + candidate.length <= text.length; i++) {
                    int j = 0;
                    while (j < candidate.length && text[i + j].matches(Pattern.quote(candidate[j]) + "(s|es|x)?")) j++;
                    if (j == candidate.length) {
                        best = food.getString("id");
                        length = size;
                    }
                }
            }
        }
        // Empty when no catalogue name is found.
        return best;
    }

    /**
     * Returns copies of only the recipes that changed; an unknown action changes none.
     */
    public static String recipeTools(String requestJson) throws Exception {
        JSONObject request = new JSONObject(requestJson);
        String action = request.optString("action");
        String from = request.optString("from");
        String to = request.optString("to").trim();
        double factor = request.optDouble("factor", 0);
        JSONArray out = new JSONArray();
        // Nothing changes without a new value, nor without a source for the renaming actions.
        if (to.isEmpty() || from.isEmpty() && !action.equals("book") && !action.equals("tag")) return out.toString();
        for (JSONObject source : list(request.optJSONArray("recipes"))) {
            // Copied by reparsing, so the caller's recipes are left unchanged.
            JSONObject recipe = new JSONObject(source.toString());
            Set<String> tags = texts(recipe.optJSONArray("tags"));
            boolean changed = false;
            switch (action) {
                case "book":
                    changed = !to.equals(recipe.optString("book"));
                    recipe.put("book", to);
                    break;
                case "tag":
                    // Changed only when the tag was not already present.
                    changed = tags.add(to);
                    break;
                case "renameTag":
                    if (tags.contains(from) && !from.equals(to)) {
                        Set<String> renamed = new LinkedHashSet<>();
                        for (String tag : tags) renamed.add(tag.equals(from) ? to : tag);
                        tags = renamed;
                        changed = true;
                    }
                    break;
                case "unit":
                case "food":
                    // A unit change multiplies each quantity by factor, the new units per old unit.
                    boolean unit = action.equals("unit");
                    // A unit change is skipped without a positive factor, or when it would change
                    // nothing; a same-unit change with another factor still rescales. Example:
                    // tbsp to ml with factor 15 turns 2 into 30.
                    if (unit ? !(factor > 0) || from.equals(to) && factor == 1 : from.equals(to)) break;
                    // The listed lines are the copy's own objects, so changes land in the returned
                    // recipe.
                    for (JSONObject line : list(recipe.optJSONArray("lines"))) {
                        // Matches the line's "unit" or "food" value exactly, case included.
                        if (!line.optString(action).equals(from)) continue;
                        // Lines without a quantity are only renamed.
                        if (unit && line.has("qty")) line.put("qty", round(line.optDouble("qty", 0) * factor, 0.001));
                        line.put(action, to);
                        changed = true;
                    }
                    break;
                default:
            }
            // Tags are written back to every copy, but only changed copies are returned.
            if (action.equals("tag") || action.equals("renameTag")) recipe.put("tags", new JSONArray(tags));
            if (changed) out.put(recipe);
        }
        return out.toString();
    }

    // Steps linked to another recipe get its titles, as the method shows them on the link.
    public static String resolveRecipeLinks(String recipesJson) throws Exception {
        List<JSONObject> recipes = list(new JSONArray(recipesJson));
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject recipe : recipes) byId.put(recipe.optString("id"), recipe);
        JSONArray out = new JSONArray();
        // Every recipe is returned, each as a copy.
        for (JSONObject source : recipes) {
            JSONObject recipe = new JSONObject(source.toString());
            for (JSONObject step : list(recipe.optJSONArray("method"))) {
                JSONObject linked = byId.get(step.optString("recipeId"));
                // A step whose recipeId is unknown or absent is left as it was.
                if (linked != null) step.put("title", linked.optString("title")).put("titleFr", linked.optString("titleFr"));
            }
            out.put(recipe);
        }
        return out.toString();
    }

    // recipes.json lists the recipes, each with archiveAssets naming its photo entries by key.
    public static byte[] exportRecipeArchive(String recipesJson) throws Exception {
        // Photo entries are named photos/<recipe index>/<photo index>.jpg, numbered in key order;
        // recipes.json is written last.
        List<JSONObject> recipes = list(new JSONArray(recipesJson));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < recipes.size(); i++) {
                JSONObject recipe = new JSONObject(recipes.get(i).toString());
                JSONObject assets = recipe.optJSONObject("archiveAssets");
                JSONObject names = new JSONObject();
                for (String key : assets == null ? new ArrayList<String>() : iterable(assets)) {
                    String data = assets.optString(key);
                    String path = "photos/" + i + "/" + names.length() + ".jpg";
                    zip.putNextEntry(new ZipEntry(path));
                    // Everything before the first comma is dropped; without a comma the whole
                    // string is decoded. The MIME decoder accepts line breaks.
                    zip.write(Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1)));
                    zip.closeEntry();
                    names.put(key, path);
                }
                // Replaces only this local list's entry; each asset key now names its entry path.
                recipes.set(i, recipe.put("archiveAssets", names));
            }
            zip.putNextEntry(new ZipEntry("recipes.json"));
            zip.write(new JSONArray(recipes).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Copies the keys so the loop can read assets while writing names.
     */
    private static List<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    // Photos come back as JPEG data URIs: the cover as "image", each photo under "asset_" + key.
    public static String importRecipeArchive(byte[] bytes) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // Every entry is read into memory by name; a repeated name keeps the last entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        byte[] listing = entries.get("recipes.json");
        // An archive without recipes.json is rejected before any recipe is read.
        if (listing == null) throw new IllegalArgumentException("archive_invalid");
        JSONArray out = new JSONArray();
        for (JSONObject recipe : list(new JSONArray(new String(listing, StandardCharsets.UTF_8)))) {
            JSONObject assets = recipe.optJSONObject("archiveAssets");
            recipe.remove("archiveAssets");
            for (String key : assets == null ? new ArrayList<String>() : iterable(assets)) {
                byte[] photo = entries.get(assets.optString(key));
                // An asset whose entry is absent is skipped.
                if (photo == null) continue;
                String uri = DATA_URI + Base64.getEncoder().encodeToString(photo);
                // The cover is also kept under its photo id, which a later export reads.
                if (key.equals("cover")) {
                    recipe.put("image", uri);
                    // The key becomes the recipe's photo id; with no photo id only image is set.
                    key = recipe.optString("photo");
                }
                if (!key.isEmpty()) recipe.put("asset_" + key, uri);
            }
            // A recipe without an id gets a random UUID.
            if (recipe.optString("id").isEmpty()) recipe.put("id", UUID.randomUUID().toString());
            out.put(recipe);
        }
        return out.toString();
    }
}
