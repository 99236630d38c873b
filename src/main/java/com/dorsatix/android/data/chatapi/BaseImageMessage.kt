package com.dorsatix.android.data.chatapi

import com.stfalcon.chatkit.commons.models.MessageContentType
import java.util.Date

/** A message carrying one image at url (a local file while it is being sent). */
class BaseImageMessage(externalId: String?, localId: String?, createdAt: Date, user: ChatUser, sentStatus: SentStatus, val url: String) :
    BaseMessage(externalId, localId, null, createdAt, user, sentStatus), MessageContentType.Image
