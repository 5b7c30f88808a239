// Stand-in for the location server, on 127.0.0.1: records each fix and answers the state it computes.
package server

import android.location.Location
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalTime
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LocationServer {
    class Point(val latitude: Double, val longitude: Double, val radiusMeters: Float)

    var workingHours = 0..23
    val inventory = CopyOnWriteArrayList<Point>()
    val fixes = CopyOnWriteArrayList<JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/location") { exchange ->
            val fix = JSONObject(exchange.requestBody.bufferedReader().readText())
            fix.put("authorization", exchange.requestHeaders.getFirst("Authorization"))
            fixes.add(fix)
            val answer = JSONObject().put("state", stateFor(fix.getDouble("latitude"), fix.getDouble("longitude")))
                .toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }

    fun stateFor(latitude: Double, longitude: Double): Int {
        if (LocalTime.now().hour !in workingHours) return 2
        val distance = FloatArray(1)
        val inside = inventory.any {
            Location.distanceBetween(latitude, longitude, it.latitude, it.longitude, distance)
            distance[0] <= it.radiusMeters
        }
        return if (inside) 3 else 1
    }

    fun start() = http.start()

    fun stop() = http.stop(0)
}
