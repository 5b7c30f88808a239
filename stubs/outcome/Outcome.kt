// Stand-in for an outcome marker.
package outcome

interface Outcome
