// Stand-in for the backend's chat endpoints: rooms (collection "rooms": title, entity_type,
// entity_id, creator_id, and optionally is_direct, is_closed, invited: [user ids], avatar_url),
// their members ("chat_members", id "room:user", notifications), bans ("chat_bans", id
// "room:user" of the one who banned) and messages ("chat_messages", room_id, newest first).
package com.dorsatix.backend

import com.google.gson.JsonObject

fun BackendStub.registerChatRoutes() {
    val pageSize = 20

    fun base(r: BackendStub.Request) = "http://${r.headers.getFirst("Host")}/"
    fun direct(room: JsonObject) = room.s("is_direct")?.toBoolean() ?: (room.s("entity_type") == "object_user")
    fun member(room: JsonObject, userId: String) = get("chat_members", "${room.id}:$userId")
        ?: if (room.s("creator_id") == userId && room.s("creator_left") == null) put("chat_members", obj("id" to "${room.id}:$userId", "notifications" to true)) else null
    fun invited(room: JsonObject, userId: String) = (direct(room) && room.s("entity_id") == userId) ||
        room.getAsJsonArray("invited")?.any { it.asString == userId } == true
    fun joined(r: BackendStub.Request) = need("rooms", r.id).also { if (member(it, r.userId) == null) throw BackendStub.Failure(403, "not a member") }
    fun avatar(r: BackendStub.Request, user: JsonObject) = user.s("avatar_id")?.let { "${base(r)}image/$it/get" }

    /** The room and what it is for the caller; a direct chat shows the other side. */
    fun info(r: BackendStub.Request): BackendStub.Reply {
        val room = need("rooms", r.id)
        val other = listOf(room.s("creator_id"), room.s("entity_id")).firstOrNull { it != r.userId }
            ?.takeIf { direct(room) }?.let { need("users", it) }
        val member = member(room, r.userId)
        return ok(obj("room" to room, "chat_user_id" to r.userId, "passport" to obj(
            "is_direct" to direct(room), "title" to (other?.s("full_name") ?: room.s("title")),
            "avatar_url" to (other?.let { avatar(r, it) } ?: room.s("avatar_url")), "is_joined" to (member != null),
            "is_invited" to invited(room, r.userId), "is_banned" to (get("chat_bans", "${room.id}:${r.userId}") != null),
            "is_notifications_enabled" to (member?.s("notifications") != "false")
        )))
    }

    fun messages(roomId: String) = all("chat_messages").filter { it.s("room_id") == roomId }.reversed()

    route("GET", "chat/{id}") { info(it) }
    route("POST", "chat/{id}/join") { r ->
        val room = need("rooms", r.id)
        if (room.s("is_closed") == "true" && !invited(room, r.userId)) throw BackendStub.Failure(403, "an invitation is needed")
        member(room, r.userId) ?: put("chat_members", obj("id" to "${room.id}:${r.userId}", "notifications" to true))
        info(r)
    }
    route("POST", "chat/{id}/leave") { r ->
        val room = joined(r)
        remove("chat_members", "${room.id}:${r.userId}")
        if (room.s("creator_id") == r.userId) room.addProperty("creator_left", true)
        none()
    }
    route("POST", "chat/{id}/ban") { r -> put("chat_bans", obj("id" to "${joined(r).id}:${r.userId}")); info(r) }
    route("POST", "chat/{id}/unban") { r -> remove("chat_bans", "${joined(r).id}:${r.userId}"); info(r) }
    route("POST", "chat/{id}/notifications") { r ->
        val enabled = r.json().text("enabled").toBooleanStrict()
        member(joined(r), r.userId)!!.addProperty("notifications", enabled)
        info(r)
    }
    route("GET", "chat/{id}/messages") { r ->
        val list = messages(joined(r).id)
        val offset = r.q("offset")?.toInt() ?: 0
        ok(obj("items" to list.drop(offset).take(pageSize), "meta" to obj("total_count" to list.size)))
    }
    route("POST", "chat/{id}/messages") { r ->
        val room = joined(r)
        if (all("chat_bans").any { it.id.startsWith("${room.id}:") && it.id != "${room.id}:${r.userId}" }) throw BackendStub.Failure(403, "banned")
        val body = r.json()
        val imageId = body.s("image_id")?.also { need("images", it) }
        val text = body.s("text")?.takeIf { it.isNotBlank() }
        if (text == null && imageId == null) invalid("text or image_id is required")
        ok(put("chat_messages", obj(
            "room_id" to room.id, "local_id" to body.text("local_id"), "text" to text,
            "image_url" to imageId?.let { "${base(r)}image/$it/get" }, "created_at" to System.currentTimeMillis(),
            "user" to obj("id" to r.userId, "avatar" to avatar(r, need("users", r.userId))), "status" to "SENT"
        )))
    }
    route("POST", "chat/{id}/read") { r ->
        val ids = r.json().getAsJsonArray("ids")?.map { it.asString }?.toSet() ?: invalid("ids are required")
        messages(joined(r).id).filter { it.id in ids && it.s("user.id") != r.userId }.forEach { it.addProperty("status", "READ") }
        none()
    }
}
