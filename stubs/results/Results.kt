// Stand-in for the web view plugin's name for the Pigeon error wrapper.
package results

typealias ErrorWrapper = pigeon.PigeonUtils
