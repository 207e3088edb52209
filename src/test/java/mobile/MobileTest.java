/*
 * Exercises Mobile's string-in, string-out entry points with JSON built by small helpers: run for
 * the week planner's generate, analyze and swap actions, parseIngredientLines, recipeTools' unit
 * conversion, and the recipe archive's export and import. Each planner call goes through week,
 * which wraps one fixed week, the given recipes, meals and adults, and a day 2 dinner target into
 * one payload and parses the reply. The shared recipe set offers dinners only, so a generated week
 * has no candidate for breakfast, lunch or snack.
 */
package mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MobileTest {
    private static JSONObject line(String food, double qty, String unit) throws Exception {
        return new JSONObject().put("id", food).put("food", food).put("qty", qty).put("unit", unit);
    }

    private static JSONObject recipe(String id, String slot, JSONObject... lines) throws Exception {
        return new JSONObject().put("id", id).put("slot", slot).put("yield", 2).put("lines", new JSONArray(lines));
    }

    /**
     * Adults share an energy target of 2000 and differ only in their diet tags.
     */
    private static JSONObject adult(String id, String... diets) throws Exception {
        return new JSONObject().put("id", id).put("energy", 2000).put("diets", new JSONArray(diets));
    }

    /**
     * Day 2 and dinner are sent on every call; they name the slot that the swap action replaces.
     */
    private static JSONObject week(String action, JSONArray recipes, JSONArray meals, JSONObject... adults) throws Exception {
        String payload = new JSONObject().put("action", action).put("week", "2025-01-06").put("recipes", recipes)
                .put("adults", new JSONArray(adults)).put("meals", meals).put("day", 2).put("slot", "dinner").toString();
        return new JSONObject(Mobile.run(payload));
    }

    /**
     * The planner tests count on lentils being the only one of these the engine accepts for a
     * vegan, gluten-free adult, and on olive oil being the only line measured in tbsp.
     */
    private static JSONArray dinners() throws Exception {
        return new JSONArray().put(recipe("chicken", "dinner", line("chicken", 300, "g"), line("rice", 150, "g")))
                .put(recipe("lentils", "dinner", line("lentils", 250, "g"), line("olive-oil", 2, "tbsp")))
                .put(recipe("pasta", "dinner", line("pasta", 400, "g")));
    }

    @Test public void generateFitsEveryAdultsDietsAndFlagsWhatBreaksThem() throws Exception {
        JSONObject report = week("generate", dinners(), new JSONArray(), adult("a", "vegan", "glutenFree"), adult("b"));
        JSONArray meals = report.getJSONArray("meals");
        // Seven meals, one dinner per day: the empty breakfast, lunch and snack slots add issues,
        // not meals.
        assertEquals(7, meals.length());
        for (int i = 0; i < meals.length(); i++) assertEquals("lentils", meals.getJSONObject(i).getString("recipe"));
        // No breakfast, lunch or snack recipe exists, so those slots stay empty and say why.
        assertTrue(report.getJSONArray("issues").toString().contains("no_eligible_recipe"));
        // Generate picks only recipes that fit every adult, so it raises no diet mismatch; analyze
        // below checks meals the caller chose.
        assertFalse(report.getJSONArray("issues").toString().contains("diet_mismatch"));

        // Chicken on day 0 with one portion each, analyzed for a vegan adult a: the mismatch is
        // the only issue expected.
        JSONArray chicken = new JSONArray().put(new JSONObject().put("day", 0).put("slot", "dinner").put("recipe", "chicken")
                .put("portions", new JSONObject().put("a", 1).put("b", 1)));
        report = week("analyze", dinners(), chicken, adult("a", "vegan"), adult("b"));
        assertEquals("[\"diet_mismatch\"]", report.getJSONArray("issues").toString());
        JSONObject day = report.getJSONArray("daily").getJSONObject(0);
        assertEquals("a", day.getString("adult"));
        // a's day 0 total must reflect one portion of the chicken and rice recipe.
        assertTrue(day.getDouble("kcal") > 300);
    }

    @Test public void generateKeepsLockedAndBatchMealsAndSwapChangesOneMeal() throws Exception {
        JSONObject locked = new JSONObject().put("day", 1).put("slot", "dinner").put("recipe", "chicken").put("locked", true)
                .put("portions", new JSONObject().put("a", 3));
        JSONObject batch = new JSONObject().put("day", 3).put("slot", "dinner").put("recipe", "pasta").put("batch", "b1")
                .put("cooked", 4).put("portions", new JSONObject().put("a", 2));
        JSONObject free = new JSONObject().put("day", 2).put("slot", "dinner").put("recipe", "chicken")
                .put("portions", new JSONObject().put("a", 1));
        // The locked meal sits on day 1, the batch on day 3, and the free chicken on day 2 may be
        // replaced.
        JSONArray meals = week("generate", dinners(), new JSONArray().put(locked).put(batch).put(free), adult("a"))
                .getJSONArray("meals");
        assertEquals(7, meals.length());
        // With one dinner a day, the meals array is indexed by day, and locked and batch meals
        // must come back field for field.
        assertEquals(locked.toString(), meals.getJSONObject(1).toString());
        assertEquals(batch.toString(), meals.getJSONObject(3).toString());
        // Day 0 had no meal and must get one with a positive portion for a.
        assertTrue(meals.getJSONObject(0).getJSONObject("portions").getDouble("a") > 0);

        // Swap returns the meals it was given, changing only the one at the payload's day 2
        // dinner, which is the free chicken.
        JSONArray swapped = week("swap", dinners(), new JSONArray().put(locked).put(free), adult("a")).getJSONArray("meals");
        assertEquals(2, swapped.length());
        assertEquals(locked.toString(), swapped.getJSONObject(0).toString());
        assertFalse("chicken".equals(swapped.getJSONObject(1).getString("recipe")));
    }

    @Test public void parsingRefusesMoreThan500Lines() throws Exception {
        JSONArray lines = new JSONArray();
        // Exactly 500 lines is the largest input accepted.
        for (int i = 0; i < 500; i++) lines.put("200 g flour, sifted");
        // "200 g flour, sifted" splits into qty 200, unit g, food flour and, after the comma, note
        // sifted.
        JSONObject first = new JSONArray(Mobile.parseIngredientLines(lines.toString())).getJSONObject(0);
        assertEquals(200, first.getDouble("qty"), 0);
        assertEquals("g", first.getString("unit"));
        assertEquals("flour", first.getString("food"));
        assertEquals("sifted", first.getString("note"));
        // put adds a 501st line to the same array, which must make parsing throw.
        assertThrows(Exception.class, () -> Mobile.parseIngredientLines(lines.put("1 egg").toString()));
    }

    @Test public void unitToolConvertsQuantitiesOfMatchingLinesOnly() throws Exception {
        JSONObject request = new JSONObject().put("action", "unit").put("from", "tbsp").put("to", "ml").put("factor", 15)
                .put("recipes", dinners());
        // Only the lentils recipe has a line in tbsp, so it alone comes back: olive oil 2 tbsp ×
        // 15 = 30 ml.
        JSONArray changed = new JSONArray(Mobile.recipeTools(request.toString()));
        assertEquals(1, changed.length());
        JSONObject oil = changed.getJSONObject(0).getJSONArray("lines").getJSONObject(1);
        assertEquals("ml", oil.getString("unit"));
        assertEquals(30, oil.getDouble("qty"), 1e-9);
        // A factor of 0 converts nothing and returns an empty array.
        assertEquals("[]", Mobile.recipeTools(request.put("factor", 0).toString()));
    }

    @Test public void archiveRoundTripKeepsRecipesAndPhotos() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        String data = Base64.getEncoder().encodeToString(jpeg);
        // The cover asset is bare base64 while p1 is already a data URL; the recipe's photo names
        // p0, which has no asset of its own.
        JSONObject recipe = recipe("r1", "lunch", line("rice", 100, "g")).put("photo", "p0")
                .put("method", new JSONArray().put(new JSONObject().put("text", "Cook").put("photo", "p1")))
                .put("archiveAssets", new JSONObject().put("cover", data).put("p1", "data:image/jpeg;base64," + data));
        byte[] zip = Mobile.exportRecipeArchive(new JSONArray().put(recipe).toString());
        JSONObject back = new JSONArray(Mobile.importRecipeArchive(zip)).getJSONObject(0);
        assertEquals("r1", back.getString("id"));
        // Import drops archiveAssets and puts the images back on the recipe as data URLs.
        assertFalse(back.has("archiveAssets"));
        assertEquals(recipe.getJSONArray("lines").toString(), back.getJSONArray("lines").toString());
        String image = back.getString("image");
        assertTrue(image.startsWith("data:image/jpeg;base64,"));
        assertArrayEquals(jpeg, Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1)));
        // Both the step photo p1 and the recipe photo p0 resolve to the same image, which holds
        // the cover's bytes.
        assertEquals(image, back.getString("asset_p1"));
        assertEquals(image, back.getString("asset_p0"));
    }
}
