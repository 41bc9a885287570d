/*
 * Shows game compatibility reports fetched from a web service, and lets the user filter that list
 * or submit a new report. onCreate shows a blocking progress dialog and downloads a JSON array on
 * the IO dispatcher into compatibilities. Back on the main thread, it either fills the
 * RecyclerView or shows an error that returns to MainActivity. The filter and the duplicate check
 * in the rating form both read compatibilities, so they see only what the load has stored so far.
 * Loading and filtering run in scope, whose job onDestroy cancels, and each completion handler
 * checks isDestroyed before touching views.
 */
package com.MelmeTra.Fummy.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.list.CompatibilityAdapter
import app.talvivia.ThemeUtils
import app.launcher.util.PairSecondComparator
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Compatibility
import com.MelmeTra.Fummy.utilities.Constants
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.min

class CompatibilityListActivity : AppCompatActivity()
{
	private lateinit var toolbar: MaterialToolbar
	private lateinit var listView: RecyclerView
	private lateinit var closeButton: MaterialButton
	private lateinit var addButton: MaterialButton
	private lateinit var filterButton: FloatingActionButton
	private val constants = AlriRa.constants
	/**
	 * The system property compat.url, when set, replaces the default service address, and both the
	 * read and the add requests are built on this base.
	 */
	private val compatBase = System.getProperty("compat.url", "https://compat.example/api/compat.php")
	/**
	 * Fixed when the activity is constructed, and it asks only for confirmed reports.
	 */
	private val compatUrl =
		"$compatBase?key=${constants.crsk()}&action=get&subaction=confirmed"
	/**
	 * A submitted name is rejected if its sanitized form contains any entry here as a substring,
	 * so an entry also matches inside longer words.
	 */
	private val badWords = listOf(
		"fuck", "sex", "penis", "cock", "dick", "vagina", "pussy", "booty",
		"anus", "asshole", "anal", "bdsm", "porn", "arse", "bastard", "bitch",
		"cunt", "erotic", "faggot", "lesbian", "incest", "loli", "shota",
		"negro", "nigger", "sadist", "slut", "whore", "shit", "piss", "sperm",
		"boob", "tits", "xxx", "bbw", "butt", "bukkake", "penetration",
		"doggy", "brothel", "cuck", "harem", "pregnat", "lewd", "lust", "ntr",
		"nympho", "blowjob", "clitoris", "fellatio", "jizz", "jerk",
	)
	/**
	 * Parent of every coroutine launched through scope, so cancelling it in onDestroy stops them
	 * together.
	 */
	private val job = Job()
	// Each job's completion handler shows its failure; the exception handler only keeps that
	// failure from reaching the thread's uncaught-exception handler, which would end the app.
	private val scope = CoroutineScope(Dispatchers.Main + job + CoroutineExceptionHandler { _, _ -> })
	/**
	 * Replaced as a whole by the load coroutine. Until then it is the empty list, so filtering or
	 * duplicate checks made before loading finishes see no items.
	 */
	private var compatibilities: List<Compatibility> = ArrayList()

	companion object
	{
		// "&" is sent as "_-", which the loader turns back into "&" in names. Newlines and every
		// other character are carried by the URL encoding of the request.
		fun escapeParam(activity: CompatibilityListActivity, param: String): String
		{
			return param
				.replace("&", "_-")
		}

		// Starting score given to every item when ranking filter matches.
		const val defaultFlag = 0
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		// Keeps only the system language, dropping any country, and applies it before the theme
		// and setContentView so the layout inflates with it.
		val systemLocale = Resources.getSystem().configuration.locale
		val newLocale = Locale(systemLocale.language)
		val config = Configuration(resources.configuration)
		Locale.setDefault(newLocale)
		config.setLocale(newLocale)
		baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
		ThemeUtils.applyCurrentTheme(this)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_compatibilitylist)
		toolbar = findViewById(R.id.compatToolbar)
		setSupportActionBar(toolbar)
		title = getString(R.string.app_name)
		listView = findViewById(R.id.compatList)
		closeButton = findViewById(R.id.compatCloseButton)
		addButton = findViewById(R.id.compatAddButton)
		filterButton = findViewById(R.id.compatFilterButton)
		// Not cancelable, so the user cannot dismiss it while loading. The filter shows this same
		// dialog again while it works.
		val progDialog = MaterialDialog(this)
			.cancelable(false)
			.customView(R.layout.dialog_progress)
		val dialogLayout = progDialog.getCustomView()
		val dialogProgressBar = dialogLayout.findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
		val dialogProgressLabel = dialogLayout.findViewById<AppCompatTextView>(R.id.dialogProgressText)
		dialogProgressLabel.text = getText(R.string.loading)
		dialogProgressBar.isIndeterminate = true
		progDialog.show()
		scope.launch(Dispatchers.IO) {
			val compatibilityUrl = URL(compatUrl)
			// A network or JSON error here fails the job and is handled in the completion handler
			// below, not inside this block.
			val compatibilityStr = compatibilityUrl.readBytes().toString(Charsets.UTF_8)
			val compatibilityJson = JSONArray(compatibilityStr)
			val compatibilityList = mutableListOf<Compatibility>()

			for (i in 0 until compatibilityJson.length())
			{
				val compatibilityItem = compatibilityJson.getJSONObject(i)
				val itemName = compatibilityItem.getString("name")
					.replace("_-", "&")
				val itemVersion = compatibilityItem.getString("version")
				val itemType = compatibilityItem.getString("type")
				val itemRating = compatibilityItem.getString("rating")
				val itemIssue = compatibilityItem.getString("issues")
				// A report without patch gets the literal string "null", not a Kotlin null. The
				// other keys are required, and getString or getInt throws if one is missing,
				// failing the whole load.
				val itemPatch = if (compatibilityItem.has("patch")) compatibilityItem.getString("patch")
				else "null"
				val itemId = compatibilityItem.getInt("_id")
				compatibilityList.add(Compatibility(itemName, itemVersion, itemType, itemRating, itemIssue, itemPatch, itemId))
			}

			compatibilities = compatibilityList
		}.also { loadJob ->
			loadJob.invokeOnCompletion { throwable ->
				runOnUiThread {
					// A screen left while loading has no window for the dialogs any more.
					if (isDestroyed) return@runOnUiThread
					progDialog.dismiss()

					if (throwable == null) {
						val layoutManager = LinearLayoutManager(this)
						layoutManager.orientation = LinearLayoutManager.VERTICAL
						listView.layoutManager = layoutManager
						val adapter = CompatibilityAdapter(compatibilities)
						listView.adapter = adapter
					}
					else {
						// Any failure, from network or parsing, ends here. OK leaves for
						// MainActivity the same way as the close button.
						val errorDialog = MaterialDialog(this)
						errorDialog.title(R.string.error)
						errorDialog.message(R.string.could_not_load_data)
						errorDialog.cancelable(false)
						errorDialog.positiveButton(R.string.ok) {
							val intent = Intent(this, MainActivity::class.java)
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
							finish()
							startActivity(intent)
						}
						errorDialog.show()
					}
				}
			}

		}
		// Since back is disabled, this is the usual exit: it finishes this activity and brings
		// MainActivity forward, clearing activities above it.
		closeButton.setOnClickListener{
			val intent = Intent(this, MainActivity::class.java)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
			finish()
			startActivity(intent)
		}
		addButton.setOnClickListener{
			// The help dialog built below is shown first, and its OK button opens this form.
			val rateDialog = MaterialDialog(this).customView(R.layout.dialog_rate)
			val rateNameInputLayout = rateDialog.findViewById<TextInputLayout>(R.id.rateNameInputLay)
			val rateVersionInputLayout = rateDialog.findViewById<TextInputLayout>(R.id.rateVersionInputLay)
			val rateIssueInputLayout = rateDialog.findViewById<TextInputLayout>(R.id.rateIssueInputLay)
			val rateTypeSpinner = rateDialog.findViewById<MaterialSpinner>(R.id.rateTypeSpinner)
			val rateRatingSpinner = rateDialog.findViewById<MaterialSpinner>(R.id.rateRatingSpinner)
			val rateRateButton = rateDialog.findViewById<MaterialButton>(R.id.rateRateButton)
			rateTypeSpinner.setItems(Constants.engines)
			rateRatingSpinner.setItems(Constants.tiers)
			rateRateButton.setOnClickListener {
				// The name is trimmed and escaped, the version only trimmed, and the issues text
				// only escaped, before each is URL-encoded into the add request.
				val rateName = escapeParam(this, (rateNameInputLayout.editText?.editableText?.toString() ?: "").trim())
				val rateVersion = (rateVersionInputLayout.editText?.editableText?.toString() ?: "").trim()
				val rateIssue = escapeParam(this, rateIssueInputLayout.editText?.editableText?.toString() ?: "")
				// The spinners' selected indexes pick the type and rating strings from the engine
				// and tier lists.
				val rateType = rateTypeSpinner.getItems<String>()[rateTypeSpinner.selectedIndex]
				val rateRating = rateRatingSpinner.getItems<String>()[rateRatingSpinner.selectedIndex]
				val rateApiCall = "$compatBase?key=${constants.crsk()}&action=add&name=${URLEncoder.encode(rateName, "UTF-8")}" +
					"&version=${URLEncoder.encode(rateVersion, "UTF-8")}&type=${URLEncoder.encode(rateType, "UTF-8")}" +
					"&rating=${URLEncoder.encode(rateRating, "UTF-8")}&issues=${URLEncoder.encode(rateIssue, "UTF-8")}"

				// Only this check runs on the main thread and leaves the form open. The checks
				// below run after the form is dismissed.
				if (rateName.isBlank() or rateVersion.isBlank())
				{
					Snackbar.make(
						rateDialog.view.rootView,
						R.string.rate_missing_name_or_version,
						Snackbar.LENGTH_LONG
					).show()
					return@setOnClickListener
				}

				// Runs outside scope, so cancelling job in onDestroy does not stop it.
				CoroutineScope(Dispatchers.IO).launch {
					val regex = Regex("[^A-Za-z0-9]")
					// Comparison form: lowercase, with everything but ASCII letters and digits
					// removed. For example, "Half-Life 2!" becomes "halflife2".
					val rateNameSanitized = regex.replace(rateName.lowercase(Locale.getDefault()), "")

					// A name with fewer than three letters or digits is rejected. For example,
					// "X-1" gives "x1".
					if (rateNameSanitized.length < 3) {
						runOnUiThread {
							val invalidNameDialog = MaterialDialog(this@CompatibilityListActivity)
							invalidNameDialog.message(R.string.rate_invalid_game_name)
							invalidNameDialog.show()
						}
						return@launch
					}

					for (word in badWords) {
						if (rateNameSanitized.contains(word)) {
							runOnUiThread {
								val invalidNameDialog = MaterialDialog(this@CompatibilityListActivity)
								invalidNameDialog.message(R.string.rate_invalid_game_name)
								invalidNameDialog.show()
							}
							return@launch
						}
					}

					// A name equal to a loaded one after the same sanitizing counts as a
					// duplicate, so "Half Life 2" matches "half-life 2".
					for (compatibility in compatibilities) {
						val compatibilityNameSanitized = regex.replace(compatibility.name.lowercase(Locale.getDefault()), "")
						if (rateNameSanitized == compatibilityNameSanitized) {
							runOnUiThread {
								val duplicateDialog = MaterialDialog(this@CompatibilityListActivity)
								duplicateDialog.message(R.string.rate_game_exists)
								duplicateDialog.show()
							}
							return@launch
						}
					}

					// The "submitted" message appears only once the service has answered, and the
					// response is never read. A failed request shows the load error instead.
					val submitted = try {
						URL(rateApiCall).readBytes().toString(Charsets.UTF_8)
						true
					} catch (e: IOException) {
						false
					}

					runOnUiThread {
						val rateResultDialog = MaterialDialog(this@CompatibilityListActivity)
						rateResultDialog.message(if (submitted) R.string.rate_submitted else R.string.could_not_load_data)
						rateResultDialog.show()
					}
				}
				// Closes the form right after starting the checks, so a rejected name must be
				// typed again in a new form.
				rateDialog.dismiss()
			}
			val rateInfoDialog = MaterialDialog(this)
			rateInfoDialog.customView(R.layout.dialog_ratinghelp)
			rateInfoDialog.cancelable(false)
			rateInfoDialog.positiveButton(R.string.ok) {
				rateDialog.show()
			}
			rateInfoDialog.show()
		}

		filterButton.setOnClickListener{
			val filterDialog = MaterialDialog(this).customView(R.layout.dialog_filter)
			val filterSearchEditText = filterDialog.findViewById<AppCompatEditText>(R.id.filterSearchEditText)
			val filterTypeSpinner = filterDialog.findViewById<MaterialSpinner>(R.id.filterTypeSpinner)
			val filterFilterButton = filterDialog.findViewById<AppCompatButton>(R.id.filterFilterButton)
			// Prepends "All" to a fresh list, so Constants.engines itself is left unchanged.
			val engineTypesCopy = mutableListOf("All")
			engineTypesCopy.addAll(Constants.engines)

			filterTypeSpinner.setItems(engineTypesCopy)
			filterFilterButton.setOnClickListener {
				// Both inputs are read here on the main thread, before the background work starts.
				val filterType = filterTypeSpinner.getItems<String>().get(filterTypeSpinner.selectedIndex) ?: ""
				val filterText = filterSearchEditText.editableText.toString()
				// Filled in the background and given to the adapter only after the job completes,
				// so the two threads do not use it at the same time.
				val tmpList = mutableListOf<Compatibility>()
				filterDialog.dismiss()
				progDialog.show()
				scope.launch(Dispatchers.IO) {
					// The first step keeps items whose type matches exactly, and "All" keeps every
					// loaded item.
					if (filterType == "All")
						tmpList.addAll(compatibilities)
					else
						compatibilities.forEach{
							if (it.type == filterType) tmpList.add(it)
						}

					// A blank query skips ranking and keeps the type-filtered list in its loaded
					// order.
					if (!filterText.isBlank()) {
						val list = mutableListOf<Compatibility>()
						val matchPriority = mutableListOf<Pair<Compatibility, Float>>()

						for (item in tmpList) {
							val itemTitle = item.name.lowercase(Locale.getDefault())
							val words = itemTitle.split(" ")
							val filterWords = filterText.lowercase(Locale.getDefault()).split(" ")
							var matchScore = defaultFlag.toFloat()

							// Name and query are both lowercased for this branch.
							val filterLower = filterText.lowercase(Locale.getDefault())
							// Each non-overlapping hit of the whole query scores 10. For example,
							// "ab" in "abab ab" gives 3 hits and 30.
							if (itemTitle.contains(filterLower)) {
								var pos = 0
								var count = 0
								while (pos != -1) {
									pos = itemTitle.indexOf(filterLower, pos)
									if (pos != -1) {
										count++
										pos += filterLower.length
									}
								}
								matchScore += count.toFloat() * 10
							}
							else {
								// Otherwise each query word scores 1 for every title word
								// containing it, plus a similarity between 0 and 1.
								for (filter in filterWords) {
									for (word in words) {
										if (word.contains(filter))
											matchScore++
									}
								}
								// Similarity is (maxLength - distance) / maxLength. For example,
								// "cat" vs "cart" gives distance 1 and maxLength 4, so 0.75.
								val maxLength = if (item.name.length < filterText.length) filterText.length else item.name.length
								// Levenshtein edit distance between the name and the query, capped at 999999
								var distance: Double = if (item.name == filterText) 0.0 else (fun(s: String, t: String): Int {
									// The distance to an empty string is the other string's
									// length.
									if (s.isEmpty()) return t.length
									if (t.isEmpty()) return s.length

									// Two-row form: cost holds the previous row, starting as 0 to
									// t.length, and newCost holds the current row. They swap after
									// each row, so cost[t.length] is the result.
									var cost = IntArray(t.length + 1) { it }
									var newCost = IntArray(t.length + 1)

									var minc: Int
									var hit: Int
									for (i in s.indices) {
										newCost[0] = i + 1
										minc = newCost[0]
										for (j in t.indices) {
											// Letters are compared in their original case. So
											// "Mario" against "marlo" costs 2, giving a similarity
											// of 0.6 with maxLength 5.
											hit = if (s[i] == t[j]) 0 else 1
											newCost[j + 1] = min(min(
												newCost[j] + 1,
												cost[j + 1] + 1),
												cost[j] + hit
											)
											minc = min(minc, newCost[j + 1])
										}
										// Stops early once the smallest entry of the row reaches
										// the cap, since later rows cannot go below it.
										if (minc >= 999999) return 999999
										val temp = cost
										cost = newCost
										newCost = temp
									}

									return cost[t.length]
								})(item.name, filterText).toDouble()

								// An exact match scores 1.0.
								distance = (if (distance == 0.0) 1.0 else ((maxLength.toDouble() - distance) / maxLength.toDouble()))
								matchScore += distance.toFloat()
							}

							// Items scoring 0.25 or less are dropped, while a substring hit always
							// passes with at least 10.
							if (matchScore > 0.25) matchPriority.add(Pair(item, matchScore))
						}

						if (matchPriority.size > 1) {
							// Sorted with PairSecondComparator, and fewer than two matches skip
							// the sort.
							matchPriority.sortWith(PairSecondComparator())
						}

						for (pair in matchPriority) {
							list.add(pair.first)
						}

						// Replaces the type-filtered items with the ranked ones, so tmpList stays
						// the single result handed to the adapter.
						tmpList.clear()
						tmpList.addAll(list)
					}
				}.also { filterJob ->
					filterJob.invokeOnCompletion {
						runOnUiThread {
							if (isDestroyed) return@runOnUiThread
							// A new adapter built from the result replaces the one set after
							// loading.
							listView.adapter = CompatibilityAdapter(tmpList)
							progDialog.dismiss()
						}
					}
				}
			}

			filterDialog.show()
		}
	}

	override fun onDestroy() {
		// Cancels the load and any filter still running in scope, but not a rating request.
		job.cancel()
		super.onDestroy()
	}

	/**
	 * Back is ignored. Leaving goes through the close button or the load-error dialog, and both
	 * start MainActivity.
	 */
	override fun onBackPressed() {}
}
