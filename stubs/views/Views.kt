// Stand-in for the view filter predicate.
package views

import android.view.View

interface ViewFilter {
    interface Predicate {
        fun isInstanceOfAny(view: View): Boolean
    }
}
