/*
 * Decides where the app starts. A background IO coroutine loads the game map into AlriRa once and
 * loads the intro state. When that job ends, it opens MainActivity if the intro is finished,
 * passing on any link data, or IntroActivity otherwise, and the splash finishes either way.
 */
package com.MelmeTra.Fummy.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.Intro
import com.MelmeTra.Fummy.models.IntroLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {


    private var intro: Intro? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val loadJob =  CoroutineScope(Dispatchers.IO).launch {

            val constants = AlriRa.constants
            val settings = AlriRa.settings
            val theme = AlriRa.theme

            // The map is loaded only when AlriRa holds none, so a later launch in the same process
            // reuses it.
            if (AlriRa.gameMap == null) {
                AlriRa.gameMap = GameMapLoader.load()
            }
            val gameMap = AlriRa.gameMap!!
            intro = IntroLoader.load()
        }

        // This handler runs on any completion, including failure or cancellation, so if loading
        // threw, intro stays null and IntroActivity opens.
        loadJob.invokeOnCompletion {

            if (intro != null && intro!!.finished) {
                val intent = Intent(this, MainActivity::class.java)

                val currentIntent = getIntent()
                val data = currentIntent.data

                if (data != null) {
                    intent.data = data
                }

                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, IntroActivity::class.java)
                startActivity(intent)
                finish()
            }

        }
    }

    /**
     * A new intent without data is ignored; one with data opens MainActivity, and this activity is
     * not finished.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                val mainActIntent = Intent(this, MainActivity::class.java)
                mainActIntent.setData(data)
                startActivity(mainActIntent)
            }
        }
        super.onNewIntent(intent)
    }
}
