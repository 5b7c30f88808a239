// Stand-in for a dispatcher's outcome listener.
package dispatch

import outcome.Outcome

interface Dispatcher {
    interface OutcomeListener {
        fun onOutcome(outcome: Outcome)
    }
}
