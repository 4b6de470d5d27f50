// A stand-in for the ad service: it shows no ad and tells the listener at once that none was shown.
package q.a.c.b

interface a {
    fun a(reData: Boolean)
}

class AdHelper {
    var j: a? = null
    val g = Loader()

    class Loader {
        fun g(listener: a) = listener.a(false)
    }
}
