/*
 * Shows the weekly challenge in a three-tab pager (solutions, results, old results), and every
 * tab's fragment receives the activity's intent extras as its arguments. onCreate builds the pager
 * and its adapter, binds tab titles through TabLayoutMediator, fills the date header when a valid
 * date extra is present, binds the header's close action and registers back handling. Back steps
 * the pager one tab left and finishes the activity only from the first tab. The back callback
 * force-unwraps pager, so it relies on onCreate having assigned it first.
 */
package com.selnevik.quiz

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.core.AppUtils
import app.results.weekly.ChallengeResultsFragment
import app.results.weekly.ChallengeSolutionsFragment
import app.results.weekly.OldChallengeResultsFragment
import app.ui.HeaderBar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.selnevik.quizPro.R

class ChallengeResultsAct : FragmentActivity() {

    private var pager: ViewPager2? = null
    private var adapter: FragmentStateAdapter? = null

    /** Tab text colors for unselected and selected tabs. */
    private var unselectedTabColor = -0x333334
    private var selectedTabColor = -0x1

    private fun showCloseDialog() {
        val heading = getString(R.string.WeeklyChallenge)
        // The header's close action just finishes the activity.
        HeaderBar.bindHeaderToActivity(this, heading, -1) {
            finish()
        }
    }

    inner class ResultsPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * The fixed count of 3 must match the titles array in onCreate, because the mediator
         * indexes titles[position] for each page.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> ChallengeSolutionsFragment().apply {
                    // All three fragments share the same extras bundle from the launching intent.
                    arguments = intent.extras
                }
                1 -> ChallengeResultsFragment().apply {
                    arguments = intent.extras
                }
                2 -> OldChallengeResultsFragment().apply {
                    arguments = intent.extras
                }
                else -> ChallengeSolutionsFragment().apply {
                    arguments = intent.extras
                }
            }
        }
    }

    fun registerBackCallback() {
        // The callback is enabled from the start, so it replaces the default back behaviour that
        // finishes the activity at once.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val pager = this@ChallengeResultsAct.pager!!
                // For example, from tab 2 back goes to tab 1, then to tab 0, and a further back
                // finishes the activity.
                if (pager.currentItem == 0) {
                    finish()
                } else {
                    pager.setCurrentItem(pager.currentItem - 1)
                }
            }
        }
        // Passing the activity as owner ties the callback to its lifecycle, so the dispatcher
        // drops it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.challenge_results_viewpager)

        pager = findViewById(R.id.pager)
        val titles = arrayOf(
            getString(R.string.ViewPagerSolutions),
            getString(R.string.ViewPagerResults),
            getString(R.string.ViewPagerOldResults)
        )

        adapter = ResultsPagerAdapter(this)
        pager!!.adapter = adapter

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setTabTextColors(unselectedTabColor, selectedTabColor)
        tabLayout.setSelectedTabIndicatorColor(Color.RED)

        val tabLayoutMediator = TabLayoutMediator(
            tabLayout, pager!!
        ) { tab: TabLayout.Tab, position: Int -> tab.text = titles[position] }
        // attach must follow setting pager.adapter, because TabLayoutMediator throws if the pager
        // has no adapter.
        tabLayoutMediator.attach()

        val challengeDate = intent.getStringExtra("WEEKLY_CHALLENGE_DATE")
        // When the extra is missing or invalid, the header keeps whatever the layout defines.
        if (AppUtils.isValidString(challengeDate)) {
            val txtDate = findViewById<TextView>(R.id.txtDateHeader)
            val formattedDate = AppUtils.formatDateString(this, challengeDate)
            txtDate.text = formattedDate
        }

        showCloseDialog()
        registerBackCallback()
    }

    companion object
}
