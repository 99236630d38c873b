// Stand-in for ChatKit's message model (com.stfalcon.chatkit is not served): the members the app uses.
package com.stfalcon.chatkit.commons.models

import java.util.Date

interface IMessage {
    val id: String
    val text: String?
    val user: IUser
    val createdAt: Date
}

interface IUser {
    val id: String
    val avatar: String?
}

interface MessageContentType : IMessage {
    interface Image : IMessage
}
