// Stand-in for the app's backend: a small in-memory HTTP server on this machine that answers every
// endpoint of CrabApiService (the real backend can't be had here).
package com.dorsatix.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64

/** Seeded with objects in the API's JSON form by collection ([put]); [login] gives a token. */
class BackendStub {
    class Request(val params: Map<String, String>, val query: Map<String, String>, val headers: Headers, val body: ByteArray, val userId: String) {
        val id get() = params.getValue("id")
        fun q(name: String) = query[name]
        /** Whether [value] is one of the comma-separated values asked in [name], if any. */
        fun wants(name: String, value: String?) = q(name).isNullOrEmpty() || value in q(name)!!.split(',')
        fun json(): JsonObject = if (body.isEmpty()) JsonObject() else Gson().fromJson(String(body), JsonObject::class.java)
    }

    class Reply(val code: Int, body: JsonElement? = null, val bytes: ByteArray? = body?.toString()?.toByteArray())

    class Failure(val code: Int, message: String) : RuntimeException(message)

    private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()

    init { setup() }

    /** One backend a process: every instance shares its data and server; [shared] also sets dorsatix.api_url (read once). */
    companion object {
        private val data = mutableMapOf<String, MutableMap<String, JsonObject>>()
        private val sessions = mutableMapOf<String, String>()
        private var counter = 0
        private var server: HttpServer? = null

        val shared by lazy { BackendStub().also { System.setProperty("dorsatix.api_url", it.start()) } }
    }

    fun start(): String = synchronized(BackendStub) {
        if (server == null) server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { handle(it) }; start() }
        "http://127.0.0.1:${server!!.address.port}/"
    }

    fun put(collection: String, json: JsonObject): JsonObject = synchronized(BackendStub) {
        if (!json.has("id")) json.addProperty("id", "$collection${++counter}")
        data.getOrPut(collection) { linkedMapOf() }[json.id] = json
        json
    }

    fun put(collection: String, json: String) = put(collection, Gson().fromJson(json, JsonObject::class.java))

    fun get(collection: String, id: String?): JsonObject? = synchronized(BackendStub) { data[collection]?.get(id) }

    fun all(collection: String): List<JsonObject> = synchronized(BackendStub) { data[collection]?.values?.toList() ?: emptyList() }

    fun remove(collection: String, id: String) = synchronized(BackendStub) { data[collection]?.remove(id) }

    fun login(userId: String) = synchronized(BackendStub) { "token-$userId-${++counter}".also { sessions[it] = userId } }

    fun route(method: String, pattern: String, open: Boolean = false, handler: (Request) -> Reply) {
        routes.add(Route(method, pattern.split('/'), open, handler))
    }

    val JsonObject.id: String get() = get("id").asString

    fun JsonObject.s(path: String): String? =
        path.split('.').fold<String, JsonElement?>(this) { element, key -> (element as? JsonObject)?.get(key) }?.takeIf { it.isJsonPrimitive }?.asString

    fun JsonObject.text(name: String) = s(name)?.takeIf { it.isNotBlank() } ?: invalid("$name is required")

    fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (key, value) -> if (value != null) add(key, value as? JsonElement ?: Gson().toJsonTree(value)) }
    }

    fun invalid(message: String): Nothing = throw Failure(422, message)

    fun need(collection: String, id: String?) = get(collection, id) ?: throw Failure(404, "$collection $id not found")

    fun ok(result: Any?) = Reply(200, obj("result" to result))

    fun none() = Reply(204)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trim('/').split('/')
            val query = exchange.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") } ?: emptyMap()
            var params = emptyMap<String, String>()
            val route = routes.firstOrNull { it.method == exchange.requestMethod && match(it.pattern, path)?.also { found -> params = found } != null }
                ?: throw Failure(404, "no such endpoint")
            val userId = synchronized(BackendStub) { sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] }
            if (!route.open && userId == null) throw Failure(401, "unauthorized")
            val request = Request(params, query, exchange.requestHeaders, exchange.requestBody.readBytes(), userId ?: "")
            synchronized(BackendStub) { route.handler(request) }
        } catch (e: Exception) {
            Reply((e as? Failure)?.code ?: 422, obj("message" to (e.message ?: e.javaClass.simpleName)))
        }
        exchange.sendResponseHeaders(reply.code, reply.bytes?.size?.toLong() ?: -1)
        reply.bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(path).forEach { (part, value) -> if (part.startsWith("{")) params[part.trim('{', '}')] = value else if (part != value) return null }
        return params
    }

    fun page(r: Request, list: List<JsonElement>): Reply {
        val limit = r.q("limit")?.toInt() ?: 20
        return ok(obj("items" to list.drop(((r.q("page")?.toInt() ?: 1) - 1) * limit).take(limit), "meta" to obj("total_count" to list.size)))
    }

    fun where(collection: String, vararg fields: Pair<String, String?>) = all(collection).filter { o -> fields.all { o.s(it.first) == it.second } }

    fun type(c: JsonObject) = c.s("type.code") ?: "place"

    fun user(id: String) = need("users", id)

    fun birthday(user: JsonObject) = user.s("birth_date")?.endsWith(LocalDate.now().toString().substring(4)) == true

    fun people(r: Request, ids: List<String?>) = ids.map { user(it!!) }.filter { r.q("birthdays") == null || birthday(it) }

    fun members(communityId: String) = where("memberships", "community_id" to communityId, "status" to "confirmed").map { it.s("user_id") }

    fun community(c: JsonObject, userId: String) = c.deepCopy().apply {
        val status = get("memberships", "${c.id}:$userId")?.s("status")
        addProperty("member_status", status)
        addProperty("members_count", members(c.id).size)
        if (status == "confirmed") add("subscriptions", obj("posts" to (get("subscriptions", "${c.id}:$userId") != null)))
        val (posts, news) = listOf("post", "news").map { where("posts", "wall" to "community:${c.id}:$it").reversed() }
        add("posts", Gson().toJsonTree(posts)); add("news", Gson().toJsonTree(news)); addProperty("news_count", news.size)
    }

    fun community(r: Request) = community(need("communities", r.id), r.userId)

    fun communities(r: Request, list: List<JsonObject>) = page(r, list.map { community(it, r.userId) })

    fun memberOf(userId: String) = where("memberships", "user_id" to userId, "status" to "confirmed").mapNotNull { get("communities", it.s("community_id")) }

    fun JsonObject.at(axis: String) = s("address.$axis")?.toDouble()

    /** Communities of [type] by distance in metres from the asked point, else from the location headers. */
    fun nearby(r: Request, type: String): List<Pair<JsonObject, Double>> {
        val (lat, lon) = listOf("latitude", "longitude").map { (r.q(it) ?: r.headers.getFirst("X-Dorsatix-$it"))?.toDouble() ?: invalid("location unknown") }
        return all("communities").filter { type(it) == type && it.at("latitude") != null && it.at("longitude") != null }
            .map { it to 111_195 * Math.hypot(it.at("latitude")!! - lat, (it.at("longitude")!! - lon) * Math.cos(Math.toRadians(lat))) }.sortedBy { it.second }
    }

    fun inBox(c: JsonObject, box: List<Double>) = listOf("latitude", "longitude").withIndex().all { (i, axis) ->
        c.at(axis)?.let { it in minOf(box[i], box[i + 2])..maxOf(box[i], box[i + 2]) } == true
    }

    fun createPost(r: Request, wall: String, community: JsonObject?, parent: JsonObject?): JsonObject {
        val body = r.json()
        return put("posts", obj(
            "author" to user(r.userId), "community" to community, "content" to body.s("content"), "image" to body.s("image_id")?.let { obj("id" to it) },
            "parent" to parent, "created_at" to System.currentTimeMillis() / 1000, "to_upcoming" to body.get("to_upcoming"), "wall" to wall
        ))
    }

    fun posts(r: Request, walls: List<String>) = page(r, all("posts").filter { post -> walls.any { post.s("wall")!!.startsWith(it) } }.reversed())

    fun orders(r: Request, owner: String) = page(r, where("orders", owner to r.userId).filter { r.wants("status", it.s("status.code")) }.reversed())
}

private fun BackendStub.setup() {
    for ((path, collection) in listOf("post" to "posts", "payment-method" to "payment_methods")) route("DELETE", "$path/{id}") { r -> remove(collection, need(collection, r.id).id); none() }
    for (via in listOf("code", "call")) route("POST", "auth/$via", open = true) { r ->
        put("codes", obj("id" to r.json().text("phone_number"), "code" to (1000..9999).random().toString()))
        none()
    }
    route("POST", "auth", open = true) { r ->
        val phone = r.json().text("phone_number")
        if (get("codes", phone)?.s("code") != r.json().text("code")) invalid("wrong code")
        remove("codes", phone)
        val user = where("users", "phone" to phone).firstOrNull() ?: put("users", obj("phone" to phone, "full_name" to phone))
        ok(obj("access_token" to login(user.id), "user_id" to user.id))
    }

    route("GET", "user/self") { ok(user(it.userId)) }
    val byId = listOf("user/{id}" to "users", "post/{id}" to "posts", "service/{id}" to "services", "category/{id}" to "categories", "order/{id}" to "orders", "order/{id}/info" to "orders")
    for ((path, collection) in byId) route("GET", path) { ok(need(collection, it.id)) }
    route("PUT", "user/self") { r ->
        val user = need("users", r.userId)
        r.json().entrySet().forEach { (key, value) -> user.add(key, if (key == "gender") obj("code" to value) else value) }
        ok(user(r.userId))
    }
    route("POST", "user/self/chat-token") { r -> ok(obj("token" to login(r.userId))) }
    for ((list, key, other) in listOf(Triple("following", "user_id", "target_id"), Triple("subscribers", "target_id", "user_id"))) {
        route("GET", "user/{id}/$list") { r -> page(r, people(r, where("subscriptions", key to user(r.id).id, "kind" to "user").map { it.s(other) })) }
    }
    route("GET", "user/{id}/places") { r -> communities(r, memberOf(user(r.id).id).filter { type(it) == "place" }) }
    route("POST", "user/{id}/room") { r ->
        ok(put("rooms", obj("title" to user(r.id).s("full_name"), "first_message" to r.json().text("message"), "entity_type" to "object_user", "entity_id" to r.id, "creator_id" to r.userId)))
    }
    for ((kind, collection) in listOf("user" to "users", "community" to "communities")) {
        val key = { r: BackendStub.Request -> "${need(collection, r.id).id}:${r.userId}" }
        route("POST", "$kind/{id}/subscribe") { r -> put("subscriptions", obj("id" to key(r), "target_id" to r.id, "user_id" to r.userId, "kind" to kind)); none() }
        route("POST", "$kind/{id}/unsubscribe") { r -> remove("subscriptions", key(r)); none() }
        route("GET", "$kind/{id}/subscription") { r -> ok(obj("posts" to (get("subscriptions", key(r)) != null))) }
    }

    route("GET", "community/repost-targets") { r -> communities(r, memberOf(r.userId)) }
    for (kind in listOf("community", "provider")) route("GET", "$kind/{id}") { ok(community(it)) }
    route("GET", "community/{id}/title") { ok(obj("title" to need("communities", it.id).s("title"))) }
    route("GET", "community/{id}/members") { r -> page(r, people(r, members(need("communities", r.id).id)).map { obj("user" to it, "flag" to birthday(it)) }) }
    route("GET", "community/{id}/fields") { r -> ok(need("communities", r.id).get("fields") ?: emptyList<Any>()) }
    route("POST", "community/{id}/join") { r ->
        val c = need("communities", r.id)
        val status = if (c.s("is_closed") == "true") "accepted" else "confirmed"
        put("memberships", obj("id" to "${c.id}:${r.userId}", "community_id" to c.id, "user_id" to r.userId, "status" to status, "fields" to r.json().get("fields")))
        if (r.json().text("new_position") == "1") need("users", r.userId).addProperty("workplace_id", c.id)
        ok(community(r))
    }
    route("POST", "community/{id}/leave") { r -> remove("memberships", "${need("communities", r.id).id}:${r.userId}"); ok(community(r)) }
    route("POST", "community/{id}/work") { r ->
        need("users", r.userId).apply { addProperty("workplace_id", need("communities", r.id).id); add("position", r.json().get("position")) }
        none()
    }

    for ((kind, section) in listOf("community" to "post", "community" to "news", "user" to "post")) route("POST", "$kind/{id}/$section") { r ->
        ok(createPost(r, "$kind:${r.id}:$section", if (kind == "user") null.also { user(r.id) } else need("communities", r.id), null))
    }
    route("PUT", "post/{id}") { r -> ok(need("posts", r.id).apply { add("content", r.json().get("content")); add("image", r.json().s("image_id")?.let { obj("id" to it) }) }) }
    route("POST", "post/{id}/repost") { r ->
        val post = need("posts", r.id)
        val communityId = r.json().s("community_id")
        val wall = communityId?.let { "community:$it:post" } ?: "user:${r.userId}:post"
        ok(createPost(r, wall, communityId?.let { need("communities", it) }, post.getAsJsonObject("parent") ?: post))
    }
    for ((path, wall) in listOf("user/{id}/wall" to "user:%s:", "community/{id}/wall" to "community:%s:post", "community/{id}/news" to "community:%s:news")) {
        route("GET", path) { r -> posts(r, listOf(wall.format(r.id))) }
    }
    route("GET", "feed") { r ->
        val users = where("subscriptions", "user_id" to r.userId, "kind" to "user").map { "user:${it.s("target_id")}:" }
        posts(r, memberOf(r.userId).map { "community:${it.id}:" } + users + "user:${r.userId}:")
    }

    route("GET", "place/my") { r -> communities(r, memberOf(r.userId).filter { type(it) == "place" }) }
    for (type in listOf("place", "event")) route("GET", "$type/nearest") { r ->
        page(r, nearby(r, type).filter { it.second >= (r.q("from_dist")?.toInt() ?: 0) }.map { (c, distance) ->
            community(c, r.userId).apply { (getAsJsonObject("place") ?: JsonObject().also { add("place", it) }).addProperty("distance", distance.toFloat()) }
        })
    }
    for ((path, type) in listOf("community/{id}/organizations" to "office", "place/{id}/local" to "place", "place/{id}/providers" to "provider", "event/{id}/providers" to "provider")) {
        route("GET", path) { r -> communities(r, where("communities", "parent_community.id" to r.id).filter { type(it) == type }) }
    }
    route("GET", "geo/name") { r -> ok(obj("name" to (nearby(r, "place").firstOrNull()?.first?.s("title") ?: throw BackendStub.Failure(404, "no place here")))) }
    for ((tree, collection) in listOf("tree" to "field_items", "place-tree" to "field_places")) route("GET", "field/{id}/$tree") { r ->
        page(r, where(collection, "field_id" to r.id).filter { r.wants("owner_id", it.s("owner_id")) && it.s("title")!!.contains(r.q("search") ?: "", true) })
    }

    route("GET", "provider/{id}/basket") { r ->
        ok(where("services", "provider_id" to r.id, "type" to "basket").firstOrNull() ?: throw BackendStub.Failure(404, "provider ${r.id} has no basket"))
    }
    route("POST", "service/{id}/order") { r ->
        val service = need("services", r.id)
        ok(put("orders", obj("service_id" to service.id, "user_id" to r.userId, "executor_id" to service.s("owner_id"),
            "status" to obj("code" to "NEW"), "fields" to r.json().get("fields"), "products" to r.json().get("products"))))
    }
    route("GET", "category") { r -> page(r, all("categories")) }
    route("GET", "category/{id}/providers") { r ->
        val box = r.q("box")?.split(',')?.map { it.toDouble() }
        communities(r, where("communities", "category_id" to need("categories", r.id).id).filter { c ->
            type(c) == "provider" && r.wants("preorder", c.s("with_preorder")) && r.wants("delivery", c.s("with_delivery")) &&
                c.s("title")!!.contains(r.q("search") ?: "", true) && (box == null || inBox(c, box))
        })
    }

    route("GET", "order") { orders(it, "user_id") }
    route("GET", "task") { orders(it, "executor_id") }
    route("POST", "order/{id}/rate") { r ->
        need("orders", r.id).apply { add("rating", r.json().get("rating")); add("comment", r.json().get("comment")) }
        none()
    }
    val statuses = mapOf("accept" to "IN_PROGRESS", "complete" to "DONE", "cancel" to "CANCELED")
    route("POST", "order/{id}/action/{action}") { r ->
        val order = need("orders", r.id)
        val fields = r.json().getAsJsonObject("fields") ?: invalid("fields are required")
        when (val action = r.params.getValue("action")) {
            "pay" -> order.add("payment", fields)
            "add_card" -> put("payment_methods", obj("title" to "Card", "type" to "CARD", "user_id" to r.userId, "cryptogram" to fields.text("cryptogram")))
            "update_basket" -> order.add("products", fields.get("products"))
            else -> order.add("status", obj("code" to (statuses[action] ?: invalid("unknown action $action"))))
        }
        ok(order)
    }
    route("GET", "payment-method") { r -> page(r, where("payment_methods", "user_id" to r.userId).filter { r.wants("filter", it.s("type")) }) }

    for ((list, collection) in listOf("services" to "services", "product-category" to "product_sections", "product" to "products")) route("GET", "provider/{id}/$list") { r ->
        page(r, where(collection, "provider_id" to r.id).filter { r.wants("type", it.s("type")) })
    }
    route("GET", "product/{id}/accessories") { r -> page(r, need("products", r.id).getAsJsonArray("accessory_ids")?.map { need("products", it.asString) } ?: emptyList()) }
    for ((action, stopped) in listOf("stop" to true, "start" to false)) {
        route("POST", "product/{id}/$action") { r -> need("products", r.id).addProperty("stop_list", stopped); none() }
    }

    route("POST", "image/upload") { r ->
        val text = String(r.body, Charsets.ISO_8859_1)
        val bytes = r.body.copyOfRange(text.indexOf("\r\n\r\n") + 4, text.lastIndexOf("\r\n--"))
        ok(obj("id" to put("images", obj("data" to Base64.getEncoder().encodeToString(bytes))).id))
    }
    route("GET", "image/{id}/get", open = true) { r -> BackendStub.Reply(200, bytes = Base64.getDecoder().decode(need("images", r.id).s("data"))) }

    registerChatRoutes()
}
