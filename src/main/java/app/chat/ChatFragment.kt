/*
 * Shows one chat conversation and passes user actions to a ChatPresenter, which drives the screen
 * back through the ChatView callbacks implemented here. mPresenter must be assigned before
 * onCreateView, which attaches the view. onViewCreated then installs a ChatMessagesAdapter on the
 * message list. onResume posts a restore that starts ChatSession, hands the adapter's newest
 * message to the presenter and refreshes, and onStop stops the session again. Messages reach the
 * adapter through setMessages, showMessages, addMessage, updateMessageStatus and removeMessage.
 * Typed text, picked images, menu choices and join prompts leave as presenter calls or router
 * navigation, and showChatInfo redraws the header from a ChatPassport.
 */
package app.chat

import android.Manifest
import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.dorsatix.android.App
import com.dorsatix.android.data.chatapi.BaseImageMessage
import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.data.chatapi.ChatPushHandler
import com.dorsatix.android.data.chatapi.IChatsApi.ChatPassport
import com.dorsatix.android.data.crabapi.community.ChatRoom
import com.dorsatix.android.data.crabapi.response.ErrorResponse.Code
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.layers.main.MainActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

import de.hdodenhof.circleimageview.CircleImageView

import community.CommunityScreen
import gallery.ImageGalleryViewer
import views.ViewIds
import org.kodein.di.generic.instance
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import profile.UserProfileScreen
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import session.ChatSession

import java.io.File
import java.lang.ref.SoftReference

class ChatFragment : BaseFragment(),
    ChatView,
    MessageInput.InputListener,
    MessagesListAdapter.OnLoadMoreListener,
    PopupMenu.OnMenuItemClickListener,
    MessagesListAdapter.OnMessageViewClickListener<BaseMessage> {
    /**
     * Resolved lazily from the Kodein container; it supplies the chat user id given to the adapter
     * and the login flag checked in onResume.
     */
    private val prefs: IPrefs by App.kodein.instance()

    /**
     * Must be set before onCreateView runs, because that is where attachView is called; reading it
     * earlier throws an uninitialized-property exception.
     */
    lateinit var mPresenter: ChatPresenter

    /**
     * Holds the join prompt so showChatInfo can dismiss it. It starts empty, so get() returns null
     * and the dismiss is skipped. The garbage collector may also clear it, which skips the dismiss
     * in the same way.
     */
    private var dialogRef: SoftReference<AlertDialog> = SoftReference(null)

    override fun onStop() {
        super.onStop()
        // Pairs with ChatSession.start in restoreChatState, which onResume schedules, so the
        // session runs only while the screen is visible.
        ChatSession.stop()
    }

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // Called by the adapter's pagination; the page and item count go to the presenter
        // unchanged.
        mPresenter.loadMore(page, totalItemsCount)
    }

    /**
     * Error codes routed here produce no visible feedback.
     */
    override fun ignoreError(error: Code) {
    }

    override fun showSuccessToast() {
        activity?.let { activity ->
            Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the code's message as a long toast; nothing is shown once the fragment is detached and
     * activity is null.
     */
    override fun showError(error: Code) {
        error.message.also { message ->
            activity?.let { activity ->
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onChatUpdated() {
    }

    override fun clearInput() {
        // The !! throws if called while no view exists; only the text is cleared, and the input
        // widget stays in place.
        view?.findViewById<MessageInput>(ViewIds.messageInput)!!.run {
            inputEditText.text.clear()
        }
    }

    override fun showNetworkError(error: Code) {
        // Network and auth errors go through the base fragment's handleError, unlike showError and
        // showLoadError, which only toast.
        handleError(error)
    }

    override fun showAuthError(error: Code) {
        handleError(error)
    }

    override fun showLoadError(error: Code) {
        error.message.also { message ->
            activity?.let { activity ->
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * EasyPermissions calls this method again once every requested permission for this request
     * code is granted, so the annotation's code must equal the one passed to requestPermissions
     * below.
     */
    @AfterPermissionGranted(42334)
    private fun openCamera() {
        val perms = arrayOf(Manifest.permission.CAMERA)
        activity?.run {
            if (EasyPermissions.hasPermissions(this, *perms)) {
                EasyImage.openCamera(this@ChatFragment, 9068)
            } else {
                EasyPermissions.requestPermissions(this@ChatFragment, getString(R.string.camera_permission_request), 42334, *perms)
            }
        }
    }

    /**
     * The same re-invocation contract as openCamera, using its own request code and the two
     * storage permissions.
     */
    @AfterPermissionGranted(42343)
    private fun openGallery() {
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity?.run {
            if (EasyPermissions.hasPermissions(this, *perms)) {
                EasyImage.openGallery(this@ChatFragment, 4972)
            } else {
                EasyPermissions.requestPermissions(this@ChatFragment, getString(R.string.gallery_permission_request), 42343, *perms)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EasyImage turns the camera or gallery result into files and calls back below; results
        // from other requests are left to it to ignore.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource?, type: Int) {
                // Only the first picked file is sent, as an image message (second argument true);
                // an empty list returns without sending anything.
                mPresenter.sendMessage(imageFiles.firstOrNull()?.absolutePath ?: return, true)
            }

            // Picker errors are dropped without any message to the user.
            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {

            }
        })
    }
    /**
     * Inserts the new message at position 0, the newest end of the list. The scroll is posted so
     * it runs after the inserted row has been laid out.
     */
    override fun addMessage(message: BaseMessage) {
        view!!.let { view ->
            with(view.findViewById<MessagesList>(ViewIds.messagesList)) {
                (adapter as ChatMessagesAdapter).addToStart(message, true)
                post {
                    scrollToTop(this@ChatFragment)
                }
            }
        }
    }

    /**
     * Finds the row by message id and redraws it with the new sent status.
     */
    override fun updateMessageStatus(messageId: String, sentStatus: BaseMessage.SentStatus) {
        view!!.let { view ->
            with(view.findViewById<MessagesList>(ViewIds.messagesList)) {
                (adapter as ChatMessagesAdapter).updateSentStatus(messageId, sentStatus)
            }
        }
    }

    override fun removeMessage(messageId: String) {
        view!!.let { view ->
            with(view.findViewById<MessagesList>(ViewIds.messagesList)) {
                (adapter as ChatMessagesAdapter).deleteById(messageId)
            }
        }
    }

    /**
     * Replaces the whole list. The load-more listener is set to null while the adapter is re-set
     * on the list, cleared and refilled, and is restored afterwards. Items are appended in the
     * order given (reverse flag false).
     */
    override fun setMessages(items: List<BaseMessage>) {
        view!!.let { view ->
            with(view.findViewById<MessagesList>(ViewIds.messagesList)) {
                with(adapter as ChatMessagesAdapter) {
                    setLoadMorePagination(null)
                    setAdapter(this@with)
                    clear()
                    addToEnd(items, false)
                    setLoadMorePagination(this@ChatFragment)
                }
            }
        }
    }

    /**
     * Merges a page of messages: an empty page does nothing. Each item is first offered to update
     * by its externalId, and only items for which update returns false are appended. For example,
     * with three incoming items of which one is already shown, that row is updated in place and
     * the other two are added to the end.
     */
    override fun showMessages(items: List<BaseMessage>) {
        if (items.isEmpty()) {
            return
        }
        view!!.let { view ->
            with(view.findViewById<MessagesList>(ViewIds.messagesList)) {
                with(adapter as ChatMessagesAdapter) {
                    items
                        .filter {
                            false == update(it.externalId, it)
                        }.also { messages ->
                            addToEnd(messages, false)
                        }
                }
            }
        }
    }

    override fun onEmptyState() {

    }
    /**
     * The view is attached before inflation, so presenter calls can arrive as soon as the view
     * exists. On API 21 and above, the status bar is drawn by the app and coloured opaque black.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mPresenter.attachView(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.run {
                window?.run {
                    // statusBarColor only takes effect when this flag is set.
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    statusBarColor = 0xFF000000.toInt()
                }
            }
        }
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * Puts the status bar back to colorPrimaryDark. If the fragment has no context, it returns
     * early and the bar stays black.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.run {
                window?.run {
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    val context = this@ChatFragment.context ?: return
                    statusBarColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)
                }
            }
        }
    }

    /**
     * Wires input and attachment listeners, then builds the adapter with the current chat user id
     * and a Glide image loader. Taps on the image overlay and the avatar views inside rows are
     * routed to onMessageViewClick.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()?.findViewById<MessageInput>(ViewIds.messageInput)!!.setInputListener(this)
        getView()?.findViewById<MessageInput>(ViewIds.messageInput)!!.setAttachmentsListener { showAttachmentMenu(this) }
        val adapter = ChatMessagesAdapter(prefs.CHAT_USER_ID) { imageView, src, _ ->
            loadImage(imageView!!, src)
        }
        getView()?.findViewById<MessagesList>(ViewIds.messagesList)!!.setAdapter(adapter)
        adapter.registerViewClickListener(R.id.imageOverlay, this)
        adapter.registerViewClickListener(R.id.messageUserAvatar, this)
    }

    /**
     * A logged-out user gets the auth error path and no restore. Otherwise the restore is posted
     * to the list, so it runs after the view has been laid out.
     */
    override fun onResume() {
        super.onResume()
        if (!prefs.IS_LOGGED_IN) {
            Code.AUTH_ERROR.also {
                showAuthError(it)
            }
            return
        }
        view?.findViewById<MessagesList?>(ViewIds.messagesList)!!.post {
            restoreChatState(this)
        }
    }

    override fun onSubmit(input: CharSequence?): Boolean {
        // A null input returns false without sending. Otherwise the trimmed text is sent as a
        // non-image message.
        mPresenter.sendMessage(input?.toString()?.trim() ?: return false, false)
        // Returning false tells MessageInput not to clear the field itself; clearing is done
        // through clearInput.
        return false
    }

    /**
     * Serves both popup menus, the attachment picker and the chat header menu. It returns true for
     * every item, so every click counts as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.from_camera -> {
                openCamera()
            }
            R.id.from_gallery -> {
                openGallery()
            }
            R.id.open_profile -> {
                router.navigateTo(UserProfileScreen(mPresenter.getInterlocutorId()))
            }
            R.id.go_to_object -> {
                // This intent and its action were attached to the item in showChatMenu; the action
                // string picks the destination.
                val intent = item.intent
                when(intent.action) {
                    MainActivity.Action.USER.name -> {
                        // Extra keys must match the ones written in showChatMenu; a missing extra
                        // throws here because of the !!.
                        val userId = intent.getStringExtra("USER_ID_EXTRA")!!
                        router.navigateTo(UserProfileScreen(userId))
                    }
                    MainActivity.Action.COMMUNITY.name -> {
                        val communityId = intent.getStringExtra("COMMUNITY_ID_EXTRA")!!
                        router.navigateTo(CommunityScreen(communityId, title = null))
                    }
                }
            }
            R.id.ban_user -> {
                mPresenter.banUser()
            }
            R.id.unban_user -> {
                mPresenter.unbanUser()
            }
            R.id.leave_group -> {
                mPresenter.leaveGroup()
            }
            R.id.enable_notifications -> {
                mPresenter.enableNotifications()
            }
            R.id.disable_notifications -> {
                mPresenter.disableNotifications()
            }
        }
        return true
    }

    /**
     * An image tap opens the viewer with just that message's URL. An avatar tap converts the chat
     * user id through ChatSession.toUserId before opening the profile.
     */
    override fun onMessageViewClick(view: View, message: BaseMessage) {
        when (view.id) {
            R.id.imageOverlay -> {
                if (message is BaseImageMessage) {
                    ImageGalleryViewer(requireContext(), listOf(message.url))
                }
            }
            R.id.messageUserAvatar -> {
                router.navigateTo(UserProfileScreen(ChatSession.toUserId(message.user.id)))
            }
        }
    }

    override fun showJoinPrompt(passport: ChatPassport?, chatRoom: ChatRoom, userIsInvited: Boolean) {
        // showChatInfo runs first because it dismisses any earlier prompt and hides the join
        // button; the invited branch below then shows the button again.
        showChatInfo(passport, chatRoom)
        if (userIsInvited) {
            view?.findViewById<MaterialButton>(ViewIds.joinButton)!!.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    joinChat(this@ChatFragment, it)
                }
            }
        } else {
            // The dialog cannot be cancelled, so it only closes through one of its buttons. The
            // message depends on the case: a group chat gets the invitation text. A direct chat
            // with no first message gets the join question. A direct chat with a first message
            // gets the question followed by a blank line and that message in quotes, e.g. text,
            // two line breaks, then "Hi". With no passport, a generic question is shown.
            MaterialAlertDialogBuilder(requireContext()).setCancelable(false).run {
                if (null != passport && false == passport.isDirectChat) {
                    setMessage(getString(R.string.you_invited_to_chat_s, passport.title ?: chatRoom.title))
                } else if (null != passport && null == chatRoom.firstMessage) {
                    setMessage(getString(R.string.s_want_to_chat_do_you_want_join, passport.title ?: chatRoom.title))
                } else if (null != passport) {
                    setMessage(getString(R.string.s_want_to_chat_do_you_want_join, passport.title ?: chatRoom.title)
                            + "\n\n\"${chatRoom.firstMessage}\"")
                } else {
                    setMessage(getString(R.string.do_you_want_join_chat))
                }
                setPositiveButton(R.string.yes) { _, _ ->
                   confirmJoinChat(this@ChatFragment)
                }.apply {
                    // A neutral button is added only for community or user rooms; any other entity
                    // type shows just yes and no.
                    if (chatRoom.entityType == "object_community") {
                        setNeutralButton(R.string.to_open_community) { _, _ ->
                            openCommunityFromPrompt(this@ChatFragment, chatRoom)
                        }
                    } else if (chatRoom.entityType == "object_user") {
                        setNeutralButton(R.string.open_profile) { _, _ ->
                            openUserFromPrompt(this@ChatFragment, chatRoom)
                        }
                    }
                }.setNegativeButton(R.string.no) { _, _ ->
                    router.exit()
                }.show().also { dialog ->
                    dialogRef = SoftReference(dialog)
                }
            }
        }
    }

    /**
     * Any open join prompt is dismissed first. A null passport then returns, leaving the header
     * untouched. The title falls back to the room title when the passport has none.
     */
    override fun showChatInfo(passport: ChatPassport?, chatRoom: ChatRoom) {
        dialogRef.get()?.dismiss()
        passport ?: return
        view!!.run {
            findViewById<TextView>(ViewIds.chatTitle).run {
                text = passport.title ?: chatRoom.title
            }
            passport.avatarUrl?.let { src ->
                findViewById<CircleImageView>(ViewIds.chatAvatar).let { iv ->
                    Glide.with(iv).load(src)
                        .placeholder(R.drawable.ic_chat_placeholder)
                        .into(iv)
                }
            }
            // Example: a group chat whose avatarUrl starts with android.resource hides the avatar,
            // while a direct chat always shows it, even without a URL.
            val showAvatar = (null != passport.avatarUrl &&
                    false == passport.avatarUrl.startsWith("android.resource")) ||
                    passport.isDirectChat
            findViewById<CircleImageView>(ViewIds.chatAvatar).visibility = if (showAvatar) View.VISIBLE else View.GONE
            if (chatRoom.entityType == "object_community") {
                findViewById<CircleImageView>(ViewIds.chatAvatar).setOnClickListener {
                    openCommunityFromHeader(this@ChatFragment, chatRoom)
                }
            } else if (chatRoom.entityType == "object_user") {
                findViewById<CircleImageView>(ViewIds.chatAvatar).setOnClickListener {
                    openUserFromHeader(this@ChatFragment, chatRoom)
                }
            }
        }
        // For a group chat the user has not joined, the menu arrow is hidden and no header click
        // listener is set here.
        if (!passport.isDirectChat && !passport.isJoined) {
            view?.findViewById<ImageView>(ViewIds.chatMenuArrow)!!.run {
                visibility = View.GONE
            }
        } else {
            view?.findViewById<ImageView>(ViewIds.chatMenuArrow)!!.run {
                visibility = View.VISIBLE
            }
            view?.findViewById<ConstraintLayout>(ViewIds.chatHeader)!!.run {
                setOnClickListener {
                    showChatMenu(passport, this@ChatFragment, chatRoom, it)
                }
            }
        }
        // The icon is made visible first; the when below then picks ban over mute, and hides the
        // icon again when neither applies.
        view?.findViewById<ImageView>(ViewIds.chatStatusIcon)!!.run {
            visibility = View.VISIBLE
        }
        when {
            passport.isBanned -> {
                view?.findViewById<ImageView>(ViewIds.chatStatusIcon)!!.run {
                    setImageResource(R.drawable.ic_ban_user)
                }
            }
            false == passport.isNotificationsEnabled -> {
                view?.findViewById<ImageView>(ViewIds.chatStatusIcon)!!.run {
                    setImageResource(R.drawable.ic_mute)
                }
            }
            else -> {
                view?.findViewById<ImageView>(ViewIds.chatStatusIcon)!!.run {
                    visibility = View.GONE
                }
            }
        }
        // Hidden every time the header is redrawn; only showJoinPrompt shows it again.
        view?.findViewById<MaterialButton>(ViewIds.joinButton)!!.run {
            visibility = View.GONE
        }
    }

    /**
     * Shows a toast, then leaves the screen through the router.
     */
    override fun onInviteRequired() {
        activity?.run {
            Toast.makeText(this, R.string.you_need_to_be_invited, Toast.LENGTH_LONG).show()
        }
        router.exit()
    }

    override fun onPendingInvite() {
        router.exit()
    }

    /**
     * Ignores events for other rooms by comparing with this fragment's chat id argument. For a
     * match, the adapter's unread messages are passed to the presenter to be marked read.
     */
    override fun onChatOpened(roomId: String) {
        if (roomId != arguments?.getString("CHAT_ID_EXTRA")) {
            return
        }
        view?.findViewById<MessagesList?>(ViewIds.messagesList)!!.run {
            mPresenter.markAsRead((adapter as ChatMessagesAdapter).getUnreadMessages())
        }
    }

    override fun onLoadStarted() {
        showProgress()
    }

    override fun onLoadFinished() {
        hideProgress()
    }

    override fun showLoadingDialog() {
        showProgress()
    }

    override fun hideLoadingDialog() {
        hideProgress()
    }

    /**
     * Reverses showLoadingOverlay: the send button is enabled again, the input is fully opaque and
     * the loading layout is removed.
     */
    override fun hideLoadingOverlay() {
        view?.findViewById<MessageInput>(ViewIds.messageInput)!!.button.isEnabled = true
        view?.findViewById<MessageInput>(ViewIds.messageInput)!!.alpha = 1f
        view?.findViewById<LinearLayout>(ViewIds.loadingLayout)!!.visibility = View.GONE
    }

    override fun showLoadingOverlay() {
        // While loading, sending is disabled and the input is dimmed to half opacity behind the
        // visible loading layout.
        view?.findViewById<MessageInput>(ViewIds.messageInput)!!.button.isEnabled = false
        view?.findViewById<MessageInput>(ViewIds.messageInput)!!.alpha = 0.5f
        view?.findViewById<LinearLayout>(ViewIds.loadingLayout)!!.visibility = View.VISIBLE
    }
    override fun hideInputLoading() {
        hideProgress()
    }
    override fun showLoadingSpinner() {
        showProgress()
    }

    override fun dismissChatNotification(chatId: String) {
        // The notification is cancelled after 1000 ms through the list's handler. If the list is
        // missing, nothing is scheduled.
        view?.findViewById<MessagesList?>(ViewIds.messagesList)?.postDelayed({
            cancelChatNotification(this, chatId)
        }, 1000)
    }
    companion object {
        private fun scrollToTop(fragment: ChatFragment) {
            // Position 0 holds the newest message, the one addToStart just inserted.
            fragment.view?.findViewById<MessagesList?>(ViewIds.messagesList)!!.smoothScrollToPosition(0)
        }

        /**
         * Returns if the fragment has no context. The notification is looked up by a fixed tag
         * together with the chat id converted to an int by ChatPushHandler.
         */
        private fun cancelChatNotification(fragment: ChatFragment, chatId: String) {
            (fragment.context ?: return).run {
                (fragment.requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).run {
                    cancel("Example chat", ChatPushHandler.convertChatIdToInt(chatId))
                }
            }
        }

        /**
         * The join button and the dialog's yes button both end in the same presenter call.
         */
        private fun joinChat(fragment: ChatFragment, view: View) {
            fragment.mPresenter.joinChat()
        }

        private fun confirmJoinChat(fragment: ChatFragment) {
            fragment.mPresenter.joinChat()
        }

        /**
         * Opening a community from the prompt passes the room title along; the header path does
         * the same.
         */
        private fun openCommunityFromPrompt(fragment: ChatFragment, chatRoom: ChatRoom) {
            fragment.router
                .navigateTo(CommunityScreen(chatRoom.entityId, title = chatRoom.title))
        }

        /**
         * The prompt opens the room creator's profile, while openUserFromHeader uses the room's
         * entityId.
         */
        private fun openUserFromPrompt(fragment: ChatFragment, chatRoom: ChatRoom) {
            fragment.router.navigateTo(UserProfileScreen(chatRoom.creatorId))
        }

        /**
         * Runs from the callback posted in onResume. It starts the session, seeds the presenter
         * with the newest message already in the adapter, then asks for fresh messages.
         */
        private fun restoreChatState(fragment: ChatFragment) {
            ChatSession.start()
            fragment.run {
                mPresenter.setLastMessage((view
                    ?.findViewById<MessagesList?>(ViewIds.messagesList)?.adapter as ChatMessagesAdapter)
                    .getLatestMessage())
            }
            fragment.mPresenter.refreshMessages()
        }

        private fun loadImage(view: ImageView, src: String?) {
            // Glide.with(view) ties the request to that view, so the image is loaded into it with
            // a centre crop and a placeholder.
            Glide.with(view).load(src)
                .centerCrop()
                .placeholder(R.drawable.ic_image_black_250dp)
                .into(view)
        }

        /**
         * Anchors a popup on the input's attachment button, opening above it; the camera or
         * gallery choice comes back through onMenuItemClick.
         */
        private fun showAttachmentMenu(fragment: ChatFragment) {
            fragment.view
                ?.findViewById<MessageInput?>(ViewIds.messageInput)!!
                .findViewById<View>(R.id.attachmentButton).also { targetView ->
                    PopupMenu(fragment.requireContext(), targetView, Gravity.TOP).apply {
                        setOnMenuItemClickListener(fragment)
                        inflate(R.menu.attach_chat_pick_from_menu)
                        show()
                    }
                }
        }

        /**
         * Builds the header menu: a direct chat shows ban or unban according to isBanned. A group
         * chat fills go_to_object with a title and an intent for community or user rooms, and
         * hides it for other types. Either enable or disable notifications is shown. The arrow
         * turns from 0 to 180 degrees over 300 ms when the menu opens.
         */
        private fun showChatMenu(passport: ChatPassport, fragment: ChatFragment, chatRoom: ChatRoom, view: View) {
            val menuRes = if (passport.isDirectChat) {
                R.menu.chat_detail_direct_menu
            } else {
                R.menu.chat_detail_group_menu
            }
            PopupMenu(fragment.requireContext(), view, Gravity.BOTTOM).run {
                setOnMenuItemClickListener(fragment)
                inflate(menuRes)
                if (passport.isDirectChat) {
                    menu.findItem(R.id.ban_user).isVisible = false == passport.isBanned
                    menu.findItem(R.id.unban_user).isVisible = true == passport.isBanned
                } else {
                    menu.findItem(R.id.go_to_object).run {
                        isVisible = true
                        when (chatRoom.entityType) {
                            "object_community" -> {
                                title = fragment.getString(R.string.go_to_community)
                                Intent().apply {
                                    action = MainActivity.Action.COMMUNITY.name
                                    putExtra("COMMUNITY_ID_EXTRA", chatRoom.entityId)
                                }.run {
                                    intent = this
                                }
                            }
                            "object_user" -> {
                                title = fragment.getString(R.string.go_to_user)
                                Intent().apply {
                                    action = MainActivity.Action.USER.name
                                    putExtra("USER_ID_EXTRA", chatRoom.entityId)
                                }.run {
                                    intent = this
                                }
                            }
                            else -> {
                                isVisible = false
                            }
                        }
                    }

                }
                menu.findItem(R.id.enable_notifications).isVisible = false == passport.isNotificationsEnabled
                menu.findItem(R.id.disable_notifications).isVisible = true == passport.isNotificationsEnabled
                setOnDismissListener {
                    onChatMenuDismissed(fragment, this)
                }
                show()
                ObjectAnimator.ofFloat(fragment.view?.findViewById<ImageView>(ViewIds.chatMenuArrow),
                    View.ROTATION, 0f, 180f).apply {
                    duration = 300
                    start()
                }
            }
        }

        /**
         * Turns the arrow back from 180 to 0 degrees over 300 ms, matching the rotation in
         * showChatMenu.
         */
        private fun onChatMenuDismissed(fragment: ChatFragment, menu: PopupMenu) {
            ObjectAnimator.ofFloat(fragment.view?.findViewById<ImageView>(ViewIds.chatMenuArrow),
                View.ROTATION,180f, 0f).apply {
                duration = 300
                start()
            }
        }

        private fun openCommunityFromHeader(fragment: ChatFragment, chatRoom: ChatRoom) {
            fragment.router.navigateTo(CommunityScreen(chatRoom.entityId, title = chatRoom.title))
        }

        private fun openUserFromHeader(fragment: ChatFragment, chatRoom: ChatRoom) {
            fragment.router.navigateTo(UserProfileScreen(chatRoom.entityId))
        }
    }

    enum class NotificationType {
        PUSH, INAPP
    }
}
