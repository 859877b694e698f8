// Stand-in for the app's subscription server: device plans and SMS counts, the e-mailed sign-in code
// (printed to standard output in place of a mail) and billing. A small HTTP server on 127.0.0.1 that
// answers unpaid: a capture activates an order only once test code has put its id in paidOrders.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.random.Random

class SubscriptionServer {
    class Device(var plan: String = "free", var count: Int = 0, var limit: Int = 100, var expiresAt: Instant? = null)
    class Code(val code: String, val androidId: String, val sentAt: Instant)
    class Order(val androidId: String, val plan: String)

    /** Price in US dollars and period in days of each plan. */
    private val plans = mapOf("basic" to (4.99 to 30), "basic_3m" to (12.99 to 90),
        "unlimited" to (9.99 to 30), "unlimited_3m" to (24.99 to 90))

    val devices = ConcurrentHashMap<String, Device>()
    val codes = ConcurrentHashMap<String, Code>()
    val orders = ConcurrentHashMap<String, Order>()
    val paidOrders: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            // The server's one dispatcher thread answers the requests one at a time.
            val (status, reply) = try {
                answer(exchange.requestURI.path, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } catch (e: Exception) {
                400 to JSONObject().put("status", "bad_request")
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val device = devices.getOrPut(body.optString("android_id")) { Device() }
        val reply = JSONObject()
        when (path) {
            "/sub/status" -> reply.put("plan", device.plan).put("active", device.plan != "free").put("count", device.count)
                .put("limit", device.limit).put("expires_at", device.expiresAt?.toString() ?: "")
            "/otp/send" -> {
                val email = body.getString("email")
                val last = codes[email]
                if (last != null && last.sentAt.isAfter(Instant.now().minusSeconds(60))) {
                    return 429 to reply.put("status", "rate_limited")
                }
                val code = "%06d".format(Random.nextInt(1_000_000))
                codes[email] = Code(code, body.getString("android_id"), Instant.now())
                println("Sign-in code for $email: $code")
                reply.put("status", "sent")
            }
            "/otp/verify" -> {
                val sent = codes[body.getString("email")]
                if (sent == null || sent.code != body.getString("code") || sent.androidId != body.getString("android_id")) {
                    return 401 to reply.put("status", "invalid_code")
                }
                reply.put("status", "verified")
            }
            "/sub/upgrade_info" -> {
                val plan = body.getString("plan")
                val current = plans[device.plan]
                val expiresAt = device.expiresAt
                val prorated = current != null && expiresAt != null && plan != device.plan && plan in plans
                reply.put("is_prorated", prorated)
                if (prorated) {
                    val full = plans.getValue(plan).first
                    val days = ceil(Duration.between(Instant.now(), expiresAt).seconds / 86400.0).toInt()
                    val credit = Math.round(current.first * days / current.second * 100) / 100.0
                    reply.put("current_plan", device.plan).put("full_usd", usd(full)).put("proration", JSONObject()
                        .put("remaining_days", days).put("credit_usd", credit).put("charge_usd", usd(maxOf(full - credit, 0.0))))
                }
            }
            "/pay/create" -> {
                val plan = body.getString("plan")
                if (plan !in plans) return 400 to reply.put("status", "unknown_plan")
                val id = UUID.randomUUID().toString()
                orders[id] = Order(body.getString("android_id"), plan)
                reply.put("order_id", id).put("checkout_url", "$url/checkout/$id")
            }
            "/pay/capture" -> {
                val id = body.getString("order_id")
                val order = orders[id]
                if (order == null || order.androidId != body.getString("android_id")) {
                    return 404 to reply.put("status", "unknown_order")
                }
                if (id !in paidOrders) return 200 to reply.put("status", "unpaid")
                orders.remove(id)
                device.plan = order.plan
                device.expiresAt = Instant.now().plus(Duration.ofDays(plans.getValue(order.plan).second.toLong()))
                reply.put("status", "activated")
            }
            else -> return 404 to reply.put("status", "not_found")
        }
        return 200 to reply
    }

    private fun usd(amount: Double) = String.format(Locale.US, "%.2f", amount)
}
