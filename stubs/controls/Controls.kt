// Stand-in for a controller marker.
package controls

interface Controller
