/*
 * Shortcuts for fragments hosted by MainActivity. All three throw while detached, and mainActivity
 * also throws under any other activity.
 */
package com.melveren.fakeallmessages.ui

import android.content.Context
import androidx.fragment.app.Fragment
import com.melveren.fakeallmessages.MainActivity

open class BaseFragment : Fragment() {
    fun mainActivity() = requireActivity() as MainActivity

    fun appContext(): Context = requireContext().applicationContext

    fun appSettings() = mainActivity().settings
}
