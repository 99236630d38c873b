// Stand-in for the backend's chat endpoints, over "rooms", "chat_members", "chat_bans" (ids "room:user"), "chat_messages".
package com.dorsatix.backend

import com.dorsatix.backend.BackendStub.Request

fun BackendStub.registerChatRoutes() {
    fun Request.key() = "$id:$userId"
    fun Request.image(imageId: String?) = imageId?.let { "http://${headers.getFirst("Host")}/image/$it/get" }
    fun Request.room() = need("rooms", id)
    fun Request.direct() = room().s("entity_type") == "object_user"
    fun Request.invited() = direct() && room().s("entity_id") == userId
    fun Request.join() = put("chat_members", obj("id" to key()))
    fun Request.member() = get("chat_members", key()) ?: if (room().s("creator_id") == userId && !room().has("left:$userId")) join() else null
    fun Request.joined() = member() ?: throw BackendStub.Failure(403, "not joined")
    fun Request.messages() = joined().let { all("chat_messages").filter { it.s("room_id") == id }.reversed() }
    fun Request.info() = room().let { room ->
        val other = if (direct()) listOf(room.s("creator_id"), room.s("entity_id")).firstOrNull { it != userId }?.let { need("users", it) } else null
        val member = member()
        // A direct room is told from the asking user's side: its entity is the other user.
        ok(obj("room" to (other?.let { room.deepCopy().apply { addProperty("entity_id", it.id) } } ?: room), "chat_user_id" to userId, "passport" to obj(
            "is_direct" to direct(), "title" to (other?.s("full_name") ?: room.s("title")),
            "avatar_url" to (image(other?.s("avatar_id")) ?: room.s("avatar_url")), "is_joined" to (member != null),
            "is_invited" to invited(), "is_banned" to (get("chat_bans", key()) != null),
            "is_notifications_enabled" to (member?.s("notifications") != "false")
        )))
    }

    route("GET", "chat/{id}") { it.info() }
    route("POST", "chat/{id}/join") { r ->
        if (r.room().s("is_closed") == "true" && !r.invited()) throw BackendStub.Failure(403, "not invited")
        r.member() ?: r.join()
        r.info()
    }
    route("POST", "chat/{id}/leave") { r -> remove("chat_members", r.joined().id); r.room().addProperty("left:${r.userId}", true); none() }
    route("POST", "chat/{id}/ban") { r -> r.joined(); put("chat_bans", obj("id" to r.key())); r.info() }
    route("POST", "chat/{id}/unban") { r -> r.joined(); remove("chat_bans", r.key()); r.info() }
    route("POST", "chat/{id}/notifications") { r -> r.joined().addProperty("notifications", r.json().text("enabled").toBooleanStrict()); r.info() }
    route("GET", "chat/{id}/messages") { r -> ok(obj("items" to r.messages().drop(r.q("offset")?.toInt() ?: 0).take(20))) }
    route("POST", "chat/{id}/messages") { r ->
        r.joined()
        if (all("chat_bans").any { it.id.startsWith("${r.id}:") && it.id != r.key() }) throw BackendStub.Failure(403, "banned")
        val body = r.json()
        val imageId = body.s("image_id")?.also { need("images", it) }
        val text = body.s("text")?.takeIf { it.isNotBlank() }
        if (text == null && imageId == null) invalid("no text")
        ok(put("chat_messages", obj(
            "room_id" to r.id, "local_id" to body.text("local_id"), "text" to text, "image_url" to r.image(imageId),
            "created_at" to System.currentTimeMillis(), "status" to "SENT", "user" to obj("id" to r.userId)
        )))
    }
    route("POST", "chat/{id}/read") { r ->
        val ids = r.json().getAsJsonArray("ids").map { it.asString }
        r.messages().filter { it.id in ids && it.s("user.id") != r.userId }.forEach { it.addProperty("status", "READ") }
        none()
    }
}
