// Stand-in for a component listener marker.
package components

interface Component {
    interface Listener
}
