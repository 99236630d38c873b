// Stand-in for the app's backend: a small in-memory HTTP server on this machine that answers every
// endpoint of CrabApiService (the real backend can't be had here).
package com.dorsatix.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Seeded with objects in the API's JSON form by collection ([put]): users, communities (type.code,
 * address, parent_community.id, category_id), memberships (id "community:user", community_id,
 * user_id, status), posts, services, orders (user_id, executor_id), categories, products,
 * product_sections, payment_methods, field_items, field_places, baskets; the routes show which
 * fields they read. [login] gives a token. No token: 401; unknown id: 404; bad body: 422.
 * Tests use [shared]: BaseCrabApi reads dorsatix.api_url only once.
 */
class BackendStub {
    class Request(val params: Map<String, String>, val query: Map<String, String>, val headers: Headers, val body: ByteArray, val userId: String) {
        val id get() = p("id")
        fun p(name: String) = params.getValue(name)
        fun q(name: String) = query[name]
        fun json(): JsonObject = Gson().fromJson(String(body), JsonElement::class.java)?.takeIf { it.isJsonObject }?.asJsonObject ?: throw Failure(422, "a JSON object is expected")
    }

    class Reply(val code: Int, val body: JsonElement? = null, val bytes: ByteArray? = null)

    class Failure(val code: Int, message: String) : RuntimeException(message)

    private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handler: (Request) -> Reply)

    private val gson = Gson()
    private val routes = mutableListOf<Route>()

    init {
        setup()
    }

    /** The process has one backend: its data and server are shared by every instance. */
    companion object {
        private val data = mutableMapOf<String, MutableMap<String, JsonObject>>()
        private val sessions = mutableMapOf<String, String>()
        private var counter = 0
        private var server: HttpServer? = null

        /** The stand-in for a test run, started and set as dorsatix.api_url on first use. */
        val shared by lazy { BackendStub().also { System.setProperty("dorsatix.api_url", it.start()) } }
    }

    /** Starts the server unless it runs already; returns its base url. */
    fun start(): String = synchronized(BackendStub) {
        val httpServer = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { handle(it) }; start() }
        server = httpServer
        "http://127.0.0.1:${httpServer.address.port}/"
    }

    fun stop() = synchronized(BackendStub) { server?.stop(0); server = null }

    fun put(collection: String, json: JsonObject): JsonObject = synchronized(BackendStub) {
        if (!json.has("id")) json.addProperty("id", "$collection${++counter}")
        data.getOrPut(collection) { linkedMapOf() }[json.id] = json
        json
    }

    fun put(collection: String, json: String) = put(collection, gson.fromJson(json, JsonObject::class.java))

    fun get(collection: String, id: String?): JsonObject? = synchronized(BackendStub) { data[collection]?.get(id) }

    fun all(collection: String): List<JsonObject> = synchronized(BackendStub) { data[collection]?.values?.toList() ?: emptyList() }

    fun remove(collection: String, id: String) = synchronized(BackendStub) { data[collection]?.remove(id) }

    /** A new token for the user. */
    fun login(userId: String) = synchronized(BackendStub) { "token-$userId-${++counter}".also { sessions[it] = userId } }

    /** Adds an endpoint; [pattern] is a path like "community/{id}/join", [open] ones need no token. */
    fun route(method: String, pattern: String, open: Boolean = false, handler: (Request) -> Reply) {
        routes.add(Route(method, pattern.split('/'), open, handler))
    }

    val JsonObject.id: String get() = get("id").asString

    /** The string at a dotted path, e.g. "address.latitude", or null. */
    fun JsonObject.s(path: String): String? = path.split('.').fold(this as JsonElement?) { element, key ->
        if (element != null && element.isJsonObject) element.asJsonObject.get(key) else null
    }?.takeIf { it.isJsonPrimitive }?.asString

    fun JsonObject.text(name: String) = s(name)?.takeIf { it.isNotBlank() } ?: invalid("$name is required")

    fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (key, value) -> if (value != null) add(key, value as? JsonElement ?: gson.toJsonTree(value)) }
    }

    fun invalid(message: String): Nothing = throw Failure(422, message)

    fun need(collection: String, id: String?) = get(collection, id) ?: throw Failure(404, "$collection $id not found")

    fun ok(result: Any?) = Reply(200, obj("result" to result))

    fun none() = Reply(204)

    /** One page of [list]: all of it unless page or limit is asked, else 20 a page. */
    fun page(r: Request, list: List<JsonElement>): Reply {
        val limit = r.q("limit")?.toInt() ?: if (r.q("page") != null) 20 else maxOf(1, list.size)
        val page = r.q("page")?.toInt() ?: 1
        val items = JsonArray().apply { list.drop((page - 1) * limit).take(limit).forEach { add(it) } }
        return ok(obj("items" to items, "meta" to obj("total_count" to list.size)))
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = exchange.requestURI.rawQuery?.split('&')?.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            } ?: emptyMap()
            var params = emptyMap<String, String>()
            val route = routes.firstOrNull { route -> route.method == exchange.requestMethod && match(route.pattern, path)?.also { params = it } != null } ?: throw Failure(404, "no such endpoint")
            val userId = synchronized(BackendStub) { sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] }
            if (!route.open && userId == null) throw Failure(401, "unauthorized")
            val body = exchange.requestBody.readBytes()
            synchronized(BackendStub) { route.handler(Request(params, query, exchange.requestHeaders, body, userId ?: "")) }
        } catch (e: Failure) {
            Reply(e.code, obj("message" to e.message))
        } catch (e: Exception) {
            val malformed = e is JsonParseException || e is IllegalStateException || e is NumberFormatException || e is UnsupportedOperationException
            Reply(if (malformed) 422 else 500, obj("message" to "${e.javaClass.simpleName}: ${e.message}"))
        }
        val bytes = reply.bytes ?: reply.body?.toString()?.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.bytes != null) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(path).forEach { (part, value) ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = value else if (part != value) return null
        }
        return params
    }

    // views of stored objects as the requesting user sees them

    fun type(c: JsonObject) = c.s("type.code") ?: "place"

    fun user(id: String) = need("users", id).deepCopy()

    fun birthday(user: JsonObject) = user.s("birth_date")?.endsWith(LocalDate.now().toString().substring(4)) == true

    fun members(communityId: String) =
        all("memberships").filter { it.s("community_id") == communityId && it.s("status") == "confirmed" }.map { it.s("user_id")!! }

    fun subscribed(targetId: String, userId: String) = get("subscriptions", "$targetId:$userId") != null

    fun community(c: JsonObject, userId: String) = c.deepCopy().apply {
        val status = get("memberships", "${c.id}:$userId")?.s("status")
        status?.let { addProperty("member_status", it) }
        addProperty("members_count", members(c.id).size)
        if (status == "confirmed") add("subscriptions", obj("posts" to subscribed(c.id, userId)))
    }

    fun community(r: Request) = community(need("communities", r.id), r.userId)

    fun memberOf(userId: String, viewer: String) =
        all("memberships").filter { it.s("user_id") == userId && it.s("status") == "confirmed" }
            .mapNotNull { get("communities", it.s("community_id")) }.map { community(it, viewer) }

    fun children(r: Request, type: String) =
        need("communities", r.id).let { all("communities").filter { it.s("parent_community.id") == r.id && type(it) == type } }.map { community(it, r.userId) }

    fun people(r: Request, ids: List<String>) = ids.map { user(it) }.filter { r.q("birthdays") == null || birthday(it) }

    fun JsonObject.at(axis: String) = s("address.$axis")?.toDouble()

    /** Metres, on a plane that is good enough within a town. */
    fun distance(c: JsonObject, lat: Double, lon: Double): Double? {
        val placeLat = c.at("latitude") ?: return null
        val placeLon = c.at("longitude") ?: return null
        return 111_195 * hypot(placeLat - lat, (placeLon - lon) * cos(Math.toRadians(lat)))
    }

    /** Communities of [type] by distance from the asked point, else from the location headers. */
    fun nearby(r: Request, type: String): List<Pair<JsonObject, Double>> {
        val lat = (r.q("latitude") ?: r.headers.getFirst("X-Dorsatix-Latitude"))?.toDouble() ?: invalid("location unknown")
        val lon = (r.q("longitude") ?: r.headers.getFirst("X-Dorsatix-Longitude"))?.toDouble() ?: invalid("location unknown")
        return all("communities").filter { type(it) == type }.mapNotNull { c -> distance(c, lat, lon)?.let { c to it } }.sortedBy { it.second }
    }

    fun nearest(r: Request, type: String) = page(r, nearby(r, type).filter { it.second >= (r.q("from_dist")?.toInt() ?: 0) }.map { (c, d) ->
        community(c, r.userId).apply { (getAsJsonObject("place") ?: JsonObject().also { add("place", it) }).addProperty("distance", d.toFloat()) }
    })

    fun inBox(c: JsonObject, box: List<Double>): Boolean {
        val lat = c.at("latitude") ?: return false
        val lon = c.at("longitude") ?: return false
        return lat in minOf(box[0], box[2])..maxOf(box[0], box[2]) && lon in minOf(box[1], box[3])..maxOf(box[1], box[3])
    }

    /** The image id of a post body, checked: a post needs content or a known image. */
    fun imageOf(body: JsonObject, repost: Boolean) = body.s("image_id").also {
        it?.let { get("images", it) ?: invalid("unknown image $it") }
        if (!repost && body.s("content").isNullOrBlank() && it == null) invalid("content is required")
    }

    fun createPost(r: Request, wall: String, community: JsonObject?, parent: JsonObject?): JsonObject {
        val body = if (r.body.isEmpty()) JsonObject() else r.json()
        val imageId = imageOf(body, parent != null)
        return put("posts", obj(
            "author" to user(r.userId), "community" to community, "content" to body.s("content"), "image" to imageId?.let { obj("id" to it) },
            "parent" to parent, "created_at" to System.currentTimeMillis() / 1000, "to_upcoming" to body.get("to_upcoming"), "wall" to wall
        ))
    }

    fun posts(r: Request, walls: List<String>) = page(r, all("posts").filter { post -> walls.any { post.s("wall")!!.startsWith(it) } }.reversed())

    fun orders(r: Request, owner: String) = page(r, all("orders").filter {
        it.s(owner) == r.userId && (r.q("status").isNullOrEmpty() || it.s("status.code") in r.q("status")!!.split(','))
    }.reversed())

    fun saveCard(r: Request, fields: JsonObject) =
        put("payment_methods", obj("title" to "Card", "type" to "CARD", "user_id" to r.userId, "cryptogram" to fields.text("cryptogram")))

    /** The bytes of the File[upload] part of a multipart body. */
    fun upload(r: Request): ByteArray {
        val text = String(r.body, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"File[upload]\"").takeIf { it >= 0 } ?: invalid("File[upload] is required")
        return r.body.copyOfRange(text.indexOf("\r\n\r\n", part) + 4, text.lastIndexOf("\r\n--"))
    }

    private fun setup() {
        for (via in listOf("code", "call")) route("POST", "auth/$via", open = true) { r ->
            val phone = r.json().text("phone_number")
            if (!phone.matches(Regex("\\+\\d{10,15}"))) invalid("phone_number is not a phone number")
            put("codes", obj("id" to phone, "code" to (1000 + Random.nextInt(9000)).toString()))
            none()
        }
        route("POST", "auth", open = true) { r ->
            val body = r.json()
            val phone = body.text("phone_number")
            if (get("codes", phone)?.s("code") != body.text("code")) invalid("wrong code")
            remove("codes", phone)
            val user = all("users").firstOrNull { it.s("phone") == phone } ?: put("users", obj("phone" to phone, "full_name" to phone))
            ok(obj("access_token" to login(user.id), "user_id" to user.id))
        }

        route("GET", "user/self") { ok(user(it.userId)) }
        route("PUT", "user/self") { r ->
            val body = r.json()
            body.s("full_name")?.let { if (it.isBlank()) invalid("full_name is blank") }
            body.s("birth_date")?.let { if (!it.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) invalid("birth_date is not yyyy-MM-dd") }
            val user = need("users", r.userId)
            body.entrySet().forEach { (key, value) -> user.add(key, if (key == "gender") obj("code" to value) else value) }
            ok(user(r.userId))
        }
        route("POST", "user/self/chat-token") { r -> ok(obj("token" to login(r.userId))) }
        route("GET", "user/{id}") { ok(user(it.id)) }
        for ((list, key) in listOf("following" to "user_id", "subscribers" to "target_id")) route("GET", "user/{id}/$list") { r ->
            user(r.id)
            val other = if (key == "user_id") "target_id" else "user_id"
            page(r, people(r, all("subscriptions").filter { it.s(key) == r.id && it.s("kind") == "user" }.map { it.s(other)!! }))
        }
        route("GET", "user/{id}/places") { r -> user(r.id); page(r, memberOf(r.id, r.userId).filter { type(it) == "place" }) }
        route("POST", "user/{id}/room") { r ->
            val room = obj("title" to user(r.id).s("full_name"), "first_message" to r.json().text("message"), "entity_type" to "object_user", "entity_id" to r.id, "creator_id" to r.userId)
            ok(all("rooms").firstOrNull { it.s("entity_type") == "object_user" && setOf(it.s("entity_id"), it.s("creator_id")) == setOf(r.id, r.userId) } ?: put("rooms", room))
        }
        for (kind in listOf("user", "community")) {
            val target = { r: Request -> need(if (kind == "user") "users" else "communities", r.id) }
            route("POST", "$kind/{id}/subscribe") { r ->
                target(r)
                put("subscriptions", obj("id" to "${r.id}:${r.userId}", "target_id" to r.id, "user_id" to r.userId, "kind" to kind))
                none()
            }
            route("POST", "$kind/{id}/unsubscribe") { r -> target(r); remove("subscriptions", "${r.id}:${r.userId}"); none() }
            route("GET", "$kind/{id}/subscription") { r -> target(r); ok(obj("posts" to subscribed(r.id, r.userId))) }
        }

        route("GET", "community/repost-targets") { r -> page(r, memberOf(r.userId, r.userId)) }
        for (kind in listOf("community", "provider")) route("GET", "$kind/{id}") { ok(community(it)) }
        route("GET", "community/{id}/title") { ok(obj("title" to need("communities", it.id).s("title"))) }
        route("GET", "community/{id}/members") { r ->
            need("communities", r.id)
            page(r, people(r, members(r.id)).map { obj("user" to it, "flag" to birthday(it)) })
        }
        route("GET", "community/{id}/fields") { r -> ok(need("communities", r.id).get("fields") ?: JsonArray()) }
        route("POST", "community/{id}/join") { r ->
            val body = r.json()
            val newPosition = body.text("new_position").toInt()
            val c = need("communities", r.id)
            val status = if (c.s("is_closed") == "true") "accepted" else "confirmed"
            put("memberships", obj("id" to "${c.id}:${r.userId}", "community_id" to c.id, "user_id" to r.userId, "status" to status, "fields" to body.get("fields")))
            if (newPosition == 1) need("users", r.userId).addProperty("workplace_id", c.id)
            ok(community(r))
        }
        route("POST", "community/{id}/leave") { r ->
            need("communities", r.id)
            remove("memberships", "${r.id}:${r.userId}") ?: invalid("not a member")
            ok(community(r))
        }
        route("POST", "community/{id}/work") { r ->
            val position = r.json().get("position")
            need("users", r.userId).apply { addProperty("workplace_id", need("communities", r.id).id); add("position", position) }
            none()
        }

        for ((kind, section) in listOf("community" to "post", "community" to "news", "user" to "post")) route("POST", "$kind/{id}/$section") { r ->
            ok(createPost(r, "$kind:${r.id}:$section", if (kind == "user") null.also { user(r.id) } else community(r), null))
        }
        route("GET", "post/{id}") { ok(need("posts", it.id)) }
        route("PUT", "post/{id}") { r ->
            val post = need("posts", r.id)
            val body = r.json()
            val imageId = imageOf(body, false)
            post.add("content", body.get("content"))
            post.add("image", imageId?.let { obj("id" to it) })
            ok(post)
        }
        route("DELETE", "post/{id}") { r -> remove("posts", need("posts", r.id).id); none() }
        route("POST", "post/{id}/repost") { r ->
            val post = need("posts", r.id)
            val communityId = if (r.body.isEmpty()) null else r.json().s("community_id")
            val wall = communityId?.let { "community:$it:post" } ?: "user:${r.userId}:post"
            ok(createPost(r, wall, communityId?.let { community(need("communities", it), r.userId) }, post.getAsJsonObject("parent") ?: post))
        }
        for ((path, wall) in listOf("user/{id}/wall" to "user:%s:", "community/{id}/wall" to "community:%s:post", "community/{id}/news" to "community:%s:news")) {
            route("GET", path) { r -> posts(r, listOf(wall.format(r.id))) }
        }
        route("GET", "feed") { r ->
            val users = all("subscriptions").filter { it.s("user_id") == r.userId && it.s("kind") == "user" }.map { "user:${it.s("target_id")}:" }
            posts(r, memberOf(r.userId, r.userId).map { "community:${it.id}:" } + users + "user:${r.userId}:")
        }

        route("GET", "place/my") { r -> page(r, memberOf(r.userId, r.userId).filter { type(it) == "place" }) }
        for (type in listOf("place", "event")) route("GET", "$type/nearest") { nearest(it, type) }
        val children = listOf("community/{id}/organizations" to "office", "place/{id}/local" to "place", "place/{id}/providers" to "provider", "event/{id}/providers" to "provider")
        for ((path, type) in children) route("GET", path) { r -> page(r, children(r, type)) }
        route("GET", "geo/name") { r -> ok(obj("name" to (nearby(r, "place").firstOrNull()?.first?.s("title") ?: throw Failure(404, "no place here")))) }
        for ((tree, collection) in listOf("tree" to "field_items", "place-tree" to "field_places")) route("GET", "field/{id}/$tree") { r ->
            page(r, all(collection).filter { it.s("field_id") == r.id && it.s("owner_id") == r.q("owner_id") && it.s("title")!!.contains(r.q("search") ?: "", true) })
        }

        route("GET", "provider/{id}/basket") { r -> need("communities", r.id); ok(get("baskets", r.id) ?: obj("products" to JsonArray())) }
        route("GET", "provider/{id}/services") { r -> page(r, all("services").filter { it.s("provider_id") == r.id && (r.q("type") == null || it.s("type") == r.q("type")) }) }
        route("GET", "service/{id}") { ok(need("services", it.id)) }
        route("POST", "service/{id}/order") { r ->
            val service = need("services", r.id)
            val body = r.json()
            val products = body.getAsJsonObject("products")?.entrySet()?.onEach { need("products", it.key); if (it.value.asFloat <= 0) invalid("quantity of ${it.key}") }
            if (body.getAsJsonObject("fields") == null && products.isNullOrEmpty()) invalid("fields or products are required")
            Reply(201, obj("result" to put("orders", obj(
                "service_id" to service.id, "user_id" to r.userId, "executor_id" to service.s("owner_id"), "status" to obj("code" to "NEW"),
                "fields" to body.get("fields"), "products" to body.get("products")
            ))))
        }
        route("GET", "category") { r -> page(r, all("categories")) }
        route("GET", "category/{id}") { ok(need("categories", it.id)) }
        route("GET", "category/{id}/providers") { r ->
            need("categories", r.id)
            val box = r.q("box")?.split(',')?.map { it.toDouble() }
            page(r, all("communities").filter { c ->
                type(c) == "provider" && c.s("category_id") == r.id && (r.q("preorder") != "true" || c.s("with_preorder") == "true") &&
                    (r.q("delivery") != "true" || c.s("with_delivery") == "true") && c.s("title")!!.contains(r.q("search") ?: "", true) &&
                    (box == null || inBox(c, box))
            }.map { community(it, r.userId) })
        }

        route("GET", "order") { orders(it, "user_id") }
        route("GET", "task") { orders(it, "executor_id") }
        for (path in listOf("order/{id}", "order/{id}/info")) route("GET", path) { ok(need("orders", it.id)) }
        route("POST", "order/{id}/rate") { r ->
            val body = r.json()
            if (body.text("rating").toInt() !in 1..5) invalid("rating must be 1 to 5")
            need("orders", r.id).apply { add("rating", body.get("rating")); add("comment", body.get("comment")) }
            none()
        }
        val statuses = mapOf("accept" to "IN_PROGRESS", "complete" to "DONE", "cancel" to "CANCELED")
        route("POST", "order/{id}/action/{action}") { r ->
            val order = need("orders", r.id)
            val fields = r.json().getAsJsonObject("fields") ?: invalid("fields are required")
            when (val action = r.p("action")) {
                "pay" -> {
                    if (listOf("cryptogram", "cardId", "paRes").none { fields.s(it) != null }) invalid("payment data is required")
                    fields.s("cardId")?.let { need("payment_methods", it) }
                    if (fields.s("cryptogram") != null && fields.s("needSave") in setOf("1", "true")) saveCard(r, fields)
                    order.add("payment", fields)
                    order.addProperty("paid", true)
                }
                "add_card" -> saveCard(r, fields)
                "update_basket" -> order.add("products", fields.getAsJsonObject("products") ?: invalid("products are required"))
                else -> order.add("status", obj("code" to (statuses[action] ?: invalid("unknown action $action"))))
            }
            ok(order)
        }
        route("GET", "payment-method") { r -> page(r, all("payment_methods").filter { it.s("user_id") == r.userId && (r.q("filter") == null || it.s("type") == r.q("filter")) }) }
        route("DELETE", "payment-method/{id}") { r -> remove("payment_methods", need("payment_methods", r.id).id); none() }

        route("GET", "provider/{id}/product-category") { r -> page(r, all("product_sections").filter { it.s("provider_id") == r.id }) }
        route("GET", "provider/{id}/product") { r -> page(r, all("products").filter { it.s("provider_id") == r.id }) }
        route("GET", "product/{id}/accessories") { r -> page(r, need("products", r.id).getAsJsonArray("accessory_ids")?.map { need("products", it.asString) } ?: emptyList()) }
        for ((action, stopped) in listOf("stop" to true, "start" to false)) {
            route("POST", "product/{id}/$action") { r -> need("products", r.id).addProperty("stop_list", stopped); none() }
        }

        route("POST", "image/upload") { r ->
            ok(put("images", obj("data" to Base64.getEncoder().encodeToString(upload(r)))).let { obj("id" to it.id) })
        }
        route("GET", "image/{id}/get", open = true) { r -> Reply(200, bytes = Base64.getDecoder().decode(need("images", r.id).s("data"))) }

        registerChatRoutes()
    }
}
