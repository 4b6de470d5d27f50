// A stand-in for the ad service: it shows no ad and tells the listener at once that none was shown.
package ads

interface AdListener {
    fun onAdFinished(reData: Boolean)
}

class AdHelper {
    var listener: AdListener? = null
    val ad = Ad()

    class Ad {
        fun show(listener: AdListener) = listener.onAdFinished(false)
    }
}
