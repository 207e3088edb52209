/*
 * Shows a bottom sheet for applying one bulk change to a list of recipes: moving them to a
 * cookbook, adding a tag, renaming or merging a tag, converting a unit, or replacing a food. The
 * form state is packed into a JSON request. `Mobile.recipeTools` turns that request, off the main
 * thread, into a JSON array of the changed recipe objects. That array is both the preview count
 * and what gets saved through `vm.saveNotebookItems` before the sheet closes.
 */
package studio.beldavan.nutraide

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Form fields use rememberSaveable so they survive recreation, while `busy` resets. If `number`
 * gives null for `factor`, 0.0 is sent. For example, "abc" becomes 0.0. The request is a string,
 * so produceState reruns only when its text changes.
 */
@Composable fun LibraryTools(vm:Kitchen,recipes:List<JSONObject>,close:()->Unit){var action by rememberSaveable{mutableStateOf("book")};var from by rememberSaveable{mutableStateOf("")};var to by rememberSaveable{mutableStateOf("")};var factor by rememberSaveable{mutableStateOf("1")};var query by rememberSaveable{mutableStateOf("")};var error by rememberSaveable{mutableStateOf("")};var busy by remember{mutableStateOf(false)};val scope=rememberCoroutineScope();val request=json("action" to action,"from" to from,"to" to to,"factor" to (number(factor)?:0.0),"recipes" to array(recipes)).toString()
// Recomputed in the background whenever the request changes; a failed call yields no changes.
val result by produceState("[]",request){value="[]";value=withContext(Dispatchers.Default){runCatching{Mobile.recipeTools(request)}.getOrDefault("[]")}};val changes=objects(JSONArray(result));Sheet(vm.label("Organize matching recipes","Organiser les recettes trouvées"),close){Choose(vm.label("Change","Modification"),action,listOf("book" to vm.label("Move to cookbook","Déplacer vers un livre"),"tag" to vm.label("Add tag","Ajouter une étiquette"),"renameTag" to vm.label("Rename or merge tag","Renommer ou fusionner une étiquette"),"unit" to vm.label("Convert unit","Convertir une unité"),"food" to vm.label("Replace food","Remplacer un aliment"))){action=it;from="";to="";query=""}
// For unit and food, the action name is also the key read from each line, so "unit" reads
// `line.optString("unit")`. Choosing a food sets `to` to its id and `query` to its name. The
// non-blank `to` then hides the list of up to 12 matches, and typing again clears it.
if(action !in listOf("book","tag")){val sources=recipes.flatMap{if(action=="renameTag")texts(array(it,"tags"))else objects(array(it,"lines")).map{line->line.optString(action)} }.distinct().filter(String::isNotBlank).sorted();Choose(vm.label("From","De"),from,sources.map{it to if(action=="food")vm.food(it)else it}){from=it}};if(action=="food"){Input(query,{query=it;to=""},t(R.string.find_food));if(query.isNotBlank()&&to.isBlank())vm.catalog.foods.filter{vm.food(it.getString("id")).contains(query,true)||it.getString("id")==query}.take(12).forEach{TextButton({to=it.getString("id");query=vm.food(it.getString("id"))}){Text(vm.food(it.getString("id")))}}}else Input(to,{to=it},vm.label("New value","Nouvelle valeur"));if(action=="unit")Input(factor,{factor=it},vm.label("New units per old unit","Nouvelles unités par ancienne unité"))
// Every change object needs an "id". The sheet closes only after a save succeeds. On failure the
// error text stays shown, and `busy` is always cleared in finally.
if(error.isNotBlank())Text(error);Button(onClick={busy=true;scope.launch{try{vm.saveNotebookItems(changes.map{Item(it.getString("id"),"recipe",it)});close()}catch(e:Exception){error=vm.label("Could not update recipes","Impossible de modifier les recettes")}finally{busy=false}}},enabled=changes.isNotEmpty()&&!busy){Text(vm.label("Apply to recipes","Modifier les recettes")+" (${changes.size})")}}}
