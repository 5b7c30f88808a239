// Stand-in for the maps clustering library's cluster.
package clustering

class ItemGroup(private val members: Collection<Any>) {
    val size get() = members.size

    fun items() = members
}
