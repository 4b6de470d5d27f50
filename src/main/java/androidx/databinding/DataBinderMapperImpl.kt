/*
 * Maps a layout id to the hand-written binding for that layout, so the data binding library wraps
 * an inflated view in the matching binding. Any other layout id gets null, meaning no binding.
 */
package androidx.databinding

import android.view.View
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.databinding.FragmentEditMessageBinding
import com.melveren.fakeallmessages.databinding.FragmentMessageBinding

/** What a data binding compiler would generate: the app's layouts and their bindings. */
interface DataBindingComponent

class DataBinderMapperImpl : MergedDataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_message -> FragmentMessageBinding(view)
            R.layout.fragment_edit_message -> FragmentEditMessageBinding(view)
            else -> null
        }
}
