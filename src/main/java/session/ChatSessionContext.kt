package session

import com.stfalcon.chatkit.commons.ImageLoader

/** How the chat's messages load their images and avatars. */
fun interface ChatSessionContext : ImageLoader
