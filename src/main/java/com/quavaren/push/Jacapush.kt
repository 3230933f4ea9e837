/*
 * Runs a push-messaging client: a single instance is built through Builder, stored in the
 * companion, and then registers the device's messaging token with a REST backend. It keeps a local
 * Room table of topics and subscription state and turns incoming messages into notifications.
 * Public methods never make network calls themselves; they enqueue WorkManager requests. The call*
 * methods perform the blocking Retrofit request and return a worker Result chosen by the run
 * attempt count. Shared preferences hold the registered token, version, host, enabled flag and
 * event timestamps, and LiveData fields expose sync time, work status and the last message.
 * initialize must run before getInstance.
 */
package com.quavaren.push

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.room.Room
import androidx.work.BackoffPolicy.EXPONENTIAL
import androidx.work.BackoffPolicy.LINEAR
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy.APPEND_OR_REPLACE
import androidx.work.ExistingWorkPolicy.REPLACE
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType.CONNECTED
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.quavaren.push.model.DeviceRegistration
import com.quavaren.push.model.Event
import com.quavaren.push.model.Message
import com.quavaren.push.model.PushResponse
import com.quavaren.push.model.PushWorkResult
import com.quavaren.push.model.PushWorkResult.PushAction.CLICK
import com.quavaren.push.model.PushWorkResult.PushAction.RECEIVE
import com.quavaren.push.model.PushWorkResult.PushAction.REGISTER
import com.quavaren.push.model.PushWorkResult.PushAction.SUBSCRIBE
import com.quavaren.push.model.PushWorkResult.PushAction.TOPICS
import com.quavaren.push.model.Status
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.SubscriptionUpdate
import com.quavaren.push.model.Topic
import com.quavaren.push.model.TopicList
import com.quavaren.push.repository.PushDatabase
import com.quavaren.push.repository.TopicDao
import com.radio.station.WAVA.FM.R
import com.squareup.moshi.Moshi
import java.io.IOException
import java.lang.System.currentTimeMillis
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Only Builder.build creates an instance. Construction opens the database, creates the API and
 * starts a token check, so building has side effects beyond the object itself.
 */
class Jacapush private constructor(
        context: Context,
        private val packageName: String,
        okHttpClient: OkHttpClient,
        moshi: Moshi,
        private val executor: Executor,
        private val baseUrl: String,
        private val messageHandler: MessageHandler?,
        private val pushResultLogger: PushResultLogger?
) {
    /**
     * One private preferences file holds every PREFS_* key below. Values written here survive
     * process restarts, unlike topicTimestamp and notificationId.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val workManager: WorkManager = WorkManager.getInstance(context)
    /**
     * Assigned once in init. Queries on it are run through the executor or from worker calls,
     * never on the main thread in this class.
     */
    private val topicDao: TopicDao
    private val pushApi: PushApi

    /**
     * Falls back to a random UUID when InstanceId.get throws IOException. In that case each new
     * instance reports a different device ID to the backend.
     */
    private val deviceId: String
    private val versionName: String?

    private var notificationId = NOTIFICATION_ID_START

    /**
     * Posted from maybeUpdateTopicSyncTime on background threads, so postValue is used there
     * rather than setValue.
     */
    private val _lastSyncLiveData: MutableLiveData<Long>
    /**
     * Derived by map from WorkManager's unique-work LiveData, so it has no value of its own until
     * observed.
     */
    private val _topicStatusLiveData: LiveData<Status>
    private val _subscriptionStatusLiveData: LiveData<Status>
    /**
     * Holds the string form of the most recent message seen by onMessageReceived, or an empty
     * string before any message.
     */
    private val _lastLogMessageData: MutableLiveData<String>

    /**
     * Enqueues GetTopicsWorker when the topics are older than TOPIC_MAX_AGE or the local topic
     * database is empty.
     */
    private var topicTimestamp: Long = 0L
    private val getTopicsRunnable: Runnable = object: Runnable {
        override fun run() {
            // getCount is a blocking database query, which is why callers hand this runnable to
            // the executor or run it from worker code.
            if (topicTimestamp + TOPIC_MAX_AGE < currentTimeMillis() || topicDao.getCount() == 0) {
                enqueueGetTopics()
            }
        }
    }

    /** While monitoring, update the registration again if registration work failed. */
    private val registrationObserver = Observer<List<WorkInfo>> { infos ->
        Log.d(TAG, "monitor registration work: ${infos.size}")
        // A failed registration never wrote the token to preferences, so updateRegistration will
        // see a token mismatch and enqueue a new registration.
        if (infos.stream().anyMatch(Companion::isFailed)) {
            Log.d(TAG, "found failed registration")
            updateRegistration()
        }
    }

    /**
     * Only observed while monitor has been given a non-null owner.
     */
    private val registrationWork: LiveData<List<WorkInfo>>

    val lastTopicSync: LiveData<Long> get() = _lastSyncLiveData
    val topicStatus: LiveData<Status> get() = _topicStatusLiveData
    val subscriptionStatus: LiveData<Status> get() = _subscriptionStatusLiveData
    val lastLogMessage: LiveData<String> get() = _lastLogMessageData

    /**
     * The database and API must exist before updateRegistration at the end of init, because its
     * completion path can enqueue work and query topics.
     */
    init {

        // Database
        topicDao = Room.databaseBuilder(
                context.applicationContext,
                PushDatabase::class.java,
                DATABASE_NAME
        ).fallbackToDestructiveMigration().build().topicDao()

        // Retrofit
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build()
        // Each PushApi method returns a Call that the call* methods run synchronously with
        // execute(), blocking the calling thread.
        pushApi = retrofit.create(PushApi::class.java)

        // Get device ID and version
        deviceId = try {
            InstanceId.get(context)
        } catch (e: IOException) {
            Log.w(TAG, "IOException getting device ID: ${e.message}", e)
            UUID.randomUUID().toString()
        }

        // A missing package entry leaves packageInfo null, and versionName becomes the literal
        // "unknown".
        val packageInfo: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: ${e.message}", e)
            null
        }
        this.versionName = if (packageInfo != null) packageInfo.versionName else "unknown"

        // Load topic sync time from shared preferences
        _lastSyncLiveData = MutableLiveData()
        // A stored 0 means no sync has ever been recorded. In that case the LiveData stays without
        // a value, so observers receive nothing until the first sync.
        val lastSyncTimestamp = sharedPreferences.getLong(PREFS_LAST_TOPIC_SYNC, 0L)
        if (lastSyncTimestamp > 0L) {
            _lastSyncLiveData.value = lastSyncTimestamp
        }

        // Load topic status from work info
        _topicStatusLiveData = workManager.getWorkInfosForUniqueWorkLiveData(
                GET_TOPICS_WORK_NAME).map(Companion::topicStatusOf)

        // Load subscription status from work info
        _subscriptionStatusLiveData = workManager.getWorkInfosForUniqueWorkLiveData(
                SUBSCRIPTION_WORK_NAME).map { workInfos ->
            var hasPending = false
            // The status comes from the first entry that is neither SUCCEEDED nor CANCELLED.
            // FAILED maps to ERROR and any other state maps to LOADING. For example, [SUCCEEDED,
            // FAILED, ENQUEUED] gives ERROR.
            var status: Status = Status.NONE

            if (workInfos.isNullOrEmpty()) {
                Log.d(TAG, "observed subscription work infos: null or empty")
            } else {
                for (workInfo in workInfos) {
                    val state = workInfo.state
                    Log.d(TAG, "observed subscription work info ${workInfo.id} (${workInfo.runAttemptCount}): $state")
                    if (state != SUCCEEDED && state != CANCELLED) {
                        // Only states other than FAILED count as still pending. For [SUCCEEDED,
                        // FAILED], hasPending stays false even though the status is ERROR.
                        hasPending = hasPending || state != FAILED
                        if (status == Status.NONE) {
                            status = if (state == FAILED) Status.ERROR else Status.LOADING
                        }
                    }
                }
            }

            if (!hasPending) {
                Log.d(TAG, "no pending subscriptions in progress")
                // Runs each time this mapped LiveData recomputes with nothing pending, including
                // empty work lists. Pending flags set by updateSubscription(s) are dropped once no
                // subscription work remains in flight. The map callback runs on the main thread,
                // so the database call goes to the executor.
                executor.execute(topicDao::clearPendingSubscriptions)
            }

            status
        }

        _lastLogMessageData = MutableLiveData()
        // Starts empty so observers always get a non-null string.
        _lastLogMessageData.value = ""

        // Load registration work LiveData
        registrationWork = workManager.getWorkInfosForUniqueWorkLiveData(REGISTER_WORK_NAME)

        // Notification channels exist only from API 26, which createNotificationChannel targets.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        }

        Log.d(TAG, "initialized: $packageName $versionName $deviceId")

        // Every construction rechecks the token. The device is re-registered only when the token,
        // version or host stored after the last success differs.
        updateRegistration()
    }

    /**
     * Sends a click event for the message. A 2xx response with a body whose isSuccess is true
     * succeeds and records the send time in preferences. A missing body, isSuccess false, a
     * non-2xx code or an IOException all fall through to the attempt check. With a limit of 20,
     * attempt 19 returns retry, and attempt 20 returns failure and reports the failed result.
     */
    fun callClickEvent(messageId: String?, runAttemptCount: Int, enqueuedTimestamp: Long): Result {
        val request = Event.newClicked(messageId, deviceId)
        Log.d(TAG, "clicked event (${runAttemptCount}): $request")

        try {
            val response: Response<PushResponse> = pushApi.logEvent(request).execute()

            // isSuccessful covers only HTTP 2xx. Other codes are logged with their code and
            // message and then counted as a failed attempt.
            if (response.raw().isSuccessful) {
                val push = response.body()
                if (push == null) {
                    Log.w(TAG, "click event missing body")
                } else if (push.isSuccess) {
                    Log.d(TAG, "click event success")
                    logPushWorkResult(PushWorkResult(CLICK, true, runAttemptCount, enqueuedTimestamp))
                    sharedPreferences.edit().putLong(PREFS_SENT_CLICKED_TIMESTAMP, currentTimeMillis())
                            .apply()
                    return Result.success()
                } else {
                    Log.w(TAG, "click event failed: ${push.message}")
                }
            } else {
                val raw = response.raw()
                Log.w(TAG, "click event failed: ${raw.code} ${raw.message}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "click event failed", e)
        }

        return if (runAttemptCount >= LOG_EVENT_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(CLICK, false, runAttemptCount, enqueuedTimestamp))
            Result.failure()
        } else {
            Result.retry()
        }
    }

    /**
     * Fetches the topic list for this package and device. Any 2xx response counts as success even
     * if the body is null or has no topics. Both cases are replaced by an empty TopicList before
     * updateAll, so the local table is updated with no topics.
     */
    fun callGetTopics(runAttemptCount: Int, enqueuedTimestamp: Long): Result {
        Log.d(TAG, "get topics (${runAttemptCount})")
        val response: Response<TopicList>

        try {
            response = pushApi.getTopics(packageName, deviceId).execute()
            if (response.raw().isSuccessful) {
                var topics = response.body()
                if (topics == null) {
                    Log.w(TAG, "getTopics returned null")
                    topics = TopicList(emptyList())
                } else if (!topics.hasTopics()) {
                    Log.w(TAG, "getTopics internal null")
                    topics = TopicList(emptyList())
                }
                Log.d(TAG, "updating topics: ${topics.size}")
                // Set before the database update so getTopicsRunnable treats the topics as fresh
                // for the next hour.
                topicTimestamp = currentTimeMillis()
                topicDao.updateAll(topics)

                // Runs after updateAll, so the sync time moves only when no subscription changes
                // are still pending in the database.
                maybeUpdateTopicSyncTime()

                logPushWorkResult(PushWorkResult(TOPICS, true, runAttemptCount, enqueuedTimestamp))
                return Result.success()
            }

            val raw = response.raw()
            Log.w(TAG, "get topics failed: ${raw.code} ${raw.message}")
        } catch (e: IOException) {
            Log.w(TAG, "get topics failed", e)
        }
        // Any non-2xx code or IOException reaches here. Failure is returned and reported from
        // attempt 20 on; earlier attempts retry.
        if (runAttemptCount >= GET_TOPICS_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(TOPICS, false, runAttemptCount, enqueuedTimestamp))
            return Result.failure()
        }
        return Result.retry()
    }

    /**
     * Same flow as callClickEvent, but it sends the received event and stores the received-event
     * timestamp shown by infos.
     */
    fun callReceiveEvent(messageId: String?, runAttemptCount: Int, enqueuedTimestamp: Long): Result {
        val request = Event.newReceived(messageId, deviceId)
        Log.d(TAG, "receive event (${runAttemptCount}): $request")

        try {
            val response: Response<PushResponse> = pushApi.logEvent(request).execute()

            if (response.raw().isSuccessful) {
                val push = response.body()
                if (push == null) {
                    Log.w(TAG, "receive event missing body")
                } else if (push.isSuccess) {
                    Log.d(TAG, "receive event success")
                    logPushWorkResult(PushWorkResult(RECEIVE, true, runAttemptCount, enqueuedTimestamp))
                    sharedPreferences.edit().putLong(PREFS_SENT_RECEIVED_TIMESTAMP, currentTimeMillis()).apply()
                    return Result.success()
                } else {
                    Log.w(TAG, "receive event failed: ${push.message}")
                }
            } else {
                val raw = response.raw()
                Log.w(TAG, "receive event failed: ${raw.code} ${raw.message}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "receive event failed", e)
        }

        return if (runAttemptCount >= LOG_EVENT_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(RECEIVE, false, runAttemptCount, enqueuedTimestamp))
            Result.failure()
        } else {
            Result.retry()
        }
    }

    /**
     * Registers this token with the package name, version name, device ID and DEVICE_TYPE. On
     * success it stores the three values handleInstanceIdTask later compares: the token, the
     * version literal and baseUrl. The registration limit is 40 attempts, twice that of the other
     * calls.
     */
    fun callRegisterDevice(token: String, runAttemptCount: Int, enqueuedTimestamp: Long): Result {
        val request = DeviceRegistration(packageName, versionName, token, deviceId, DEVICE_TYPE)
        Log.d(TAG, "register device (${runAttemptCount}): $request")

        try {
            val response: Response<PushResponse> = pushApi.registerDevice(request).execute()

            if (response.raw().isSuccessful) {
                val push = response.body()
                if (push == null) {
                    Log.w(TAG, "register device missing body")
                } else if (push.isSuccess) {
                    Log.d(TAG, "register device success")
                    sharedPreferences.edit()
                            .putString(PREFS_REGISTERED_TOKEN, token)
                            .putString(PREFS_VERSION, "2.0.34.2")
                            .putString(PREFS_HOST, baseUrl)
                            .apply()
                    logPushWorkResult(PushWorkResult(REGISTER, true, runAttemptCount, enqueuedTimestamp))
                    // Runs the staleness check inline on the caller's thread instead of through
                    // the executor. The first registration after start therefore also enqueues a
                    // topic fetch.
                    getTopicsRunnable.run()
                    return Result.success()
                } else {
                    Log.w(TAG, "register device failed: ${push.message}")
                }
            } else {
                val raw = response.raw()
                Log.w(TAG, "register device failed: ${raw.code} ${raw.message}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "register device failed", e)
        }

        return if (runAttemptCount >= REGISTER_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(REGISTER, false, runAttemptCount, enqueuedTimestamp))
            Result.failure()
        } else {
            Result.retry()
        }
    }

    /**
     * Sends the subscription changes. Only on a confirmed success are they written to the topic
     * table as the subscribed state, after which the sync time may advance. Otherwise the rows
     * keep their pending changes until the subscription status mapping finds no work in flight and
     * clears them.
     */
    fun callUpdateSubscriptions(request: SubscriptionUpdate, runAttemptCount: Int, enqueuedTimestamp: Long): Result {
        Log.d(TAG, "callUpdateSubscriptions (${runAttemptCount}): $request")

        try {
            val response: Response<PushResponse> = pushApi.updateSubscriptions(request).execute()

            if (response.raw().isSuccessful) {
                val push = response.body()
                if (push == null) {
                    Log.w(TAG, "subscription update missing body")
                } else if (push.isSuccess) {
                    Log.d(TAG, "subscriptions update success")
                    topicDao.updateSubscriptions(request.subscriptions)
                    maybeUpdateTopicSyncTime()
                    logPushWorkResult(PushWorkResult(SUBSCRIBE, true, runAttemptCount, enqueuedTimestamp))
                    return Result.success();
                } else {
                    Log.w(TAG, "subscription update failed: ${push.message}")
                }
            } else {
                val raw = response.raw()
                Log.w(TAG, "subscription update failed: ${raw.code} ${raw.message}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "subscription update failed", e)
        }

        return if (runAttemptCount >= SUBSCRIPTION_RUN_ATTEMPT_LIMIT) {
            logPushWorkResult(PushWorkResult(SUBSCRIBE, false, runAttemptCount, enqueuedTimestamp))
            Result.failure()
        } else {
            Result.retry()
        };
    }

    /**
     * Builds a diagnostic summary from preferences. Keys never written show as an empty string,
     * and the two event timestamps show as 0.
     */
    val infos: String
        get() {
            val builder = StringBuilder()
            builder.append("Version: ").append(sharedPreferences.getString(PREFS_VERSION, ""))
            builder.append("\nHost: ").append(sharedPreferences.getString(PREFS_HOST, ""))
            builder.append("\nEnabled: ").append(isEnabled)
            builder.append("\nDevice ID: ").append(deviceId)
            builder.append("\nToken: ").append(sharedPreferences.getString(PREFS_REGISTERED_TOKEN, ""))
            builder.append("\nLast Message: ").append(sharedPreferences.getString(PREFS_LAST_MESSAGE_ID, ""))
            builder.append("\nReceive Event: ").append(sharedPreferences.getLong(PREFS_SENT_RECEIVED_TIMESTAMP, 0L))
            builder.append("\nClick Event: ").append(sharedPreferences.getLong(PREFS_SENT_CLICKED_TIMESTAMP, 0L))
            return builder.toString()
        }

    /**
     * Returns the Room LiveData right away while the staleness check runs on the executor. A
     * refresh, when one is needed, updates the same LiveData through GetTopicsWorker's database
     * write.
     */
    fun getTopics(): LiveData<List<Topic>> {
        // Refresh the topics in the background when they are stale or missing.
        executor.execute(getTopicsRunnable)
        return topicDao.getAll()
    }

    fun handleIntent(intent: Intent, handler: PushLinkHandler): Boolean {
        if (intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
            intent.extras?.let {
                // The class loader must be set before getParcelable, otherwise the Message
                // Parcelable cannot be unmarshalled from the extras.
                it.classLoader = Message::class.java.classLoader
                val message: Message? = it.getParcelable(EXTRA_PUSH_MESSAGE)

                // Returns true only for a message with a non-empty linkUrl. A message without a
                // link leaves the intent unhandled.
                if (message?.linkUrl != null && message.linkUrl.isNotEmpty()) {
                    handler.openPushLink(message.linkUrl)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Defaults to true, so messages are shown until setEnabled(false) is called.
     */
    val isEnabled: Boolean
        get() = sharedPreferences.getBoolean(PREFS_PUSH_ENABLED, true)

    /**
     * Pass an owner to start watching registration work and null to stop. The observer is removed
     * first so repeated calls never attach it twice, and the token is rechecked in both cases.
     */
    fun monitor(owner: LifecycleOwner?) {
        Log.d(TAG, "monitor ${if (owner != null) "started" else "stopped"}")
        registrationWork.removeObserver(registrationObserver)
        if (owner != null) {
            registrationWork.observe(owner, registrationObserver)
        }
        updateRegistration()
    }

    /**
     * Every message updates lastLogMessage, even when disabled or handled elsewhere. If push is
     * enabled and no handler returns true, the message ID is stored and both sent-event timestamps
     * are cleared, so infos reflects events for the newest message only.
     */
    fun onMessageReceived(context: Context, message: Message) {
        _lastLogMessageData.postValue(message.toString())
        Log.d(TAG, "onMessageReceived: $message")
        if (isEnabled) {
            if (messageHandler == null || !messageHandler.onMessageReceived(message)) {
                sharedPreferences.edit()
                        .putString(PREFS_LAST_MESSAGE_ID, message.id)
                        .remove(PREFS_SENT_RECEIVED_TIMESTAMP)
                        .remove(PREFS_SENT_CLICKED_TIMESTAMP)
                        .apply()

                enqueueReceiveEvent(message.id)

                // A message with a media URL goes to a worker constrained to a connected network,
                // because showNotification downloads the image synchronously. Other messages are
                // shown at once.
                if (message.mediaUrl != null && message.mediaUrl.isNotEmpty()) {
                    enqueueMessage(message)
                } else {
                    showNotification(context, message)
                }
                return
            }
        }
        Log.d(TAG, "message received while not enabled")
    }

    fun onNotificationClicked(context: Context, message: Message) {
        Log.d(TAG, "onNotificationClicked: $message")

        // The click event is enqueued even if the app has no launch intent and nothing opens.
        enqueueClickEvent(message.id)

        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // NEW_TASK is required because the context may not be an Activity. CLEAR_TOP reuses an
            // existing launcher activity, which then receives the message extra for handleIntent.
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            it.putExtra(EXTRA_PUSH_MESSAGE, message)
            context.startActivity(it)
        }
    }

    fun registerDevice(token: String) {
        enqueueDeviceRegistration(token)
    }

    fun reloadTopics() {
        enqueueGetTopics()
    }

    /**
     * Affects only messages that arrive later through onMessageReceived. It does not unregister
     * the device or touch subscriptions.
     */
    fun setEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean(PREFS_PUSH_ENABLED, enabled).apply()
    }

    /**
     * Show a notification for the message. Jacapush handles the NotificationCompat implementation
     * including Big Text Style and Big Picture Style (when image URL is present in the message).
     *
     * The notification is only shown when the notification permission is granted;
     * Jacapush does not request notification permissions.
     */
    fun showNotification(context: Context, message: Message) {
        // Below API 33 no runtime permission exists for notifications, so the check is skipped
        // there.
        if (SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The same ID serves as the PendingIntent request code. With FLAG_UPDATE_CURRENT, each
            // notification therefore keeps its own intent unless IDs wrap and collide.
            val notificationId: Int = getNextNotificationId()
            val notificationPendingIntent = PendingIntent.getActivity(
                    context,
                    notificationId,
                    NotificationActivity.create(context, message),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val builder = NotificationCompat.Builder(
                    context,
                    context.getString(R.string.push_notification_channel_id))

            builder.setAutoCancel(true)
            builder.setContentText(message.body)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            builder.setShowWhen(true)
            builder.setSmallIcon(R.drawable.ic_push_notification)
            builder.setStyle(
                    NotificationCompat.BigTextStyle().bigText(message.body))
            builder.setContentIntent(notificationPendingIntent)
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary))

            // The trim drops every char at or below a space, so a URL of only spaces or control
            // characters is treated as absent.
            if (message.mediaUrl != null && !message.mediaUrl.isEmpty() && message.mediaUrl.trim { it <= ' ' }.isNotEmpty()) {
                try {
                    // submit().get() blocks the calling thread until the image loads. If any of
                    // the three caught exceptions occurs, the BigTextStyle set above stays in
                    // place.
                    val image: Bitmap? = Glide.with(context)
                            .asBitmap()
                            .load(message.mediaUrl)
                            .submit().get();
                    builder.setStyle(
                            NotificationCompat.BigPictureStyle().bigPicture(image))
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Error loading push image: <${message.mediaUrl}>", e)
                } catch (e: ExecutionException) {
                    Log.w(TAG, "Error loading push image: <${message.mediaUrl}>", e)
                } catch (e: InterruptedException) {
                    Log.w(TAG, "Error loading push image: <${message.mediaUrl}>", e)
                }
            }

            val compatManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
            // Posting with a recycled ID replaces any notification still showing under that ID.
            compatManager.notify(notificationId, builder.build())
        }
    }

    fun testMessage(context: Context) {
    }

    /**
     * Enqueue update subscriptions work and immediately update subscribed state in local database
     */
    fun updateSubscription(context: Context, topic: Topic, subscribed: Boolean) {
        // Does nothing when the topic already has the requested state. Otherwise the pending
        // change is written locally on the executor and one single-topic update is enqueued.
        // APPEND_OR_REPLACE chains it after any subscription work already queued, so toggles are
        // sent in order.
        if (topic.isSubscribed != subscribed) {
            executor.execute { updateSubscriptionTopic(topic, subscribed) }
            val update = SubscriptionUpdate(deviceId, listOf(Subscription(topic.topicId, subscribed)))
            Log.d(TAG, "updateSubscription: $update")
            enqueueSubscriptionUpdate(update, false)
        }
    }

    /**
     * Enqueue update subscriptions work and immediately update subscribed state in local database
     */
    fun updateSubscriptions(context: Context, topics: List<Topic>) {
        // Sends the isSubscribed value of every given topic. REPLACE cancels queued subscription
        // work, because this request carries the full set passed in.
        if (topics.isNotEmpty()) {
            executor.execute { updatePendingTopics(topics) }
            val update = SubscriptionUpdate(deviceId, topics.map { Subscription(it.topicId, it.isSubscribed) });
            Log.d(TAG, "updateSubscriptions: $update")
            enqueueSubscriptionUpdate(update, true)
        }
    }

    /*
     * Enqueue workers
     */
    private fun enqueueClickEvent(id: String) {
        Log.d(TAG, "enqueue click event")
        // Not unique work, so each click makes its own request with WorkManager's default backoff.
        workManager.enqueue(OneTimeWorkRequest.Builder(EventWorker::class.java)
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(CONNECTED)
                        .build())
                .setInputData(EventWorker.dataForClickId(id))
                .build())
    }

    private fun enqueueDeviceRegistration(token: String) {
        Log.d(TAG, "enqueue device registration")
        // REPLACE lets a newer token supersede a registration still waiting or retrying. Retries
        // wait a linear 60,000 ms step.
        workManager.enqueueUniqueWork(REGISTER_WORK_NAME,
                REPLACE,
                OneTimeWorkRequest.Builder(RegisterDeviceWorker::class.java)
                        .setConstraints(Constraints.Builder()
                                .setRequiredNetworkType(CONNECTED)
                                .build())
                        .setBackoffCriteria(LINEAR, REGISTER_BACKOFF_MILLIS, MILLISECONDS)
                        .setInputData(RegisterDeviceWorker.dataForToken(token))
                        .build())
    }

    private fun enqueueGetTopics() {
        Log.d(TAG, "enqueue get topics")
        // REPLACE means a new request cancels any fetch still queued or retrying. It reuses the
        // registration backoff of 60,000 ms.
        workManager.enqueueUniqueWork(GET_TOPICS_WORK_NAME,
                REPLACE,
                OneTimeWorkRequest.Builder(GetTopicsWorker::class.java)
                        .setConstraints(Constraints.Builder()
                                .setRequiredNetworkType(CONNECTED)
                                .build())
                        .setBackoffCriteria(LINEAR, REGISTER_BACKOFF_MILLIS, MILLISECONDS)
                        .setInputData(GetTopicsWorker.data())
                        .build())
    }

    private fun enqueueMessage(message: Message) {
        Log.d(TAG, "enqueue message")
        // Passes the message fields as strings so NotificationWithMediaWorker can rebuild it. The
        // keys are the DATA_MESSAGE_* constants.
        val data: Data = Data.Builder()
        .putString(Jacapush.DATA_MESSAGE_ID, message.id)
        .putString(Jacapush.DATA_MESSAGE_BODY, message.body)
        .putString(Jacapush.DATA_MESSAGE_LINK_URL, message.linkUrl)
        .putString(Jacapush.DATA_MESSAGE_MEDIA_URL, message.mediaUrl)
        .build()

        workManager.enqueue(OneTimeWorkRequest.Builder(NotificationWithMediaWorker::class.java)
        .setConstraints(Constraints.Builder()
        .setRequiredNetworkType(CONNECTED)
        .build())
        .setInputData(data)
        .build())
    }

    private fun enqueueReceiveEvent(id: String) {
        Log.d(TAG, "enqueue receive event")
        workManager.enqueue(OneTimeWorkRequest.Builder(EventWorker::class.java)
        .setConstraints(Constraints.Builder()
        .setRequiredNetworkType(CONNECTED)
        .build())
        .setInputData(EventWorker.dataForReceiveId(id))
        .build())
    }

    /**
     * Exponential backoff starts at 10,000 ms and doubles with each retry.
     */
    private fun enqueueSubscriptionUpdate(update: SubscriptionUpdate, replace: Boolean) {
        Log.d(TAG, "enqueue subscription update")
        workManager.enqueueUniqueWork(SUBSCRIPTION_WORK_NAME,
        if (replace) REPLACE else APPEND_OR_REPLACE,
        OneTimeWorkRequest.Builder(UpdateSubscriptionsWorker::class.java)
                .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(CONNECTED)
                        .build())
                .setBackoffCriteria(EXPONENTIAL, 10000, MILLISECONDS)
                .setInputData(update.toWorkData())
                .build())
    }

    /**
     * Wraps back to NOTIFICATION_ID_START after 1023
     */
    private fun getNextNotificationId(): Int {
        // Locks the class object, the same lock initialize uses. IDs run 10 through 1023: a call
        // at 1023 returns 1023 and leaves 1024, so the next call resets the counter and returns
        // 10. 1024 is never returned.
        synchronized(Jacapush::class.java) {
            if (notificationId > 1023) {
                notificationId = NOTIFICATION_ID_START
            }
            return notificationId++
        }
    }

    /**
     * Fetch the FCM token. If the token, version and host match the last registration, refresh the
     * topics when needed. Otherwise, enqueue RegisterDeviceWorker.
     * Note: This method may be called multiple times and each time the task completion listener
     * will be invoked on the main UI thread.
     */
    private fun updateRegistration() {
        val task: Task<String?> = FirebaseMessaging.getInstance().token
        // The listener receives the task whether it succeeded or failed.
        task.addOnCompleteListener(this::handleInstanceIdTask)
    }

    // Handle the completion of the token task from updateRegistration()
    private fun handleInstanceIdTask(task: Task<String?>) {
        // A failed token task only logs; nothing retries until the next updateRegistration call.
        if (!task.isSuccessful) {
            Log.w(TAG, "getInstanceId failed", task.exception)
            return
        }

        val token = task.result
        if (token != null) {
            val lastToken = sharedPreferences.getString(PREFS_REGISTERED_TOKEN, null)
            val lastVersion = sharedPreferences.getString(PREFS_VERSION, null)
            val lastHost = sharedPreferences.getString(PREFS_HOST, null)
            Log.d(TAG, "updateRegistration token $lastToken -> $token")
            Log.d(TAG, "updateRegistration version $lastVersion -> 2.0.34.2")
            Log.d(TAG, "updateRegistration host $lastHost -> $baseUrl")
            // All three values must equal those stored by the last successful registration. For
            // example, a Builder with a different baseUrl makes lastHost differ and forces a new
            // registration.
            if (token == lastToken&&
                    "2.0.34.2" == lastVersion&&
                    baseUrl == lastHost) {
                // The listener runs on the main thread, and the runnable queries the database, so
                // it goes to the executor.
                executor.execute(getTopicsRunnable)
            } else {
                registerDevice(token)
            }
        } else {
            Log.w(TAG, "null token")
        }
    }

    /**
     * Reporting is skipped when no logger was given to the Builder.
     */
    private fun logPushWorkResult(result: PushWorkResult) {
        pushResultLogger?.onPushWorkResult(result)
    }

    /**
     * If there are no pending subscriptions, update the last sync timestamp in shared preferences.
     */
    private fun maybeUpdateTopicSyncTime() {
        // Blocking query; callers here run on worker or executor threads.
        if (topicDao.getPendingCount() == 0) {
            val lastSyncTimestamp = currentTimeMillis()
            sharedPreferences.edit().putLong(PREFS_LAST_TOPIC_SYNC, lastSyncTimestamp).apply()
            _lastSyncLiveData.postValue(lastSyncTimestamp)
        }
    }

    /**
     * Update one topic in the local topic database with a pending change
     */
    private fun updateSubscriptionTopic(topic: Topic, subscribe: Boolean) {
        // Marks the topic with the new subscribed value as a pending change until the server
        // confirms it in callUpdateSubscriptions.
        topicDao.updatePendingTopics(listOf(topic.withSubscribed(subscribe)))
    }

    /**
     * Update multiple topics in the local topic database with pending changes
     */
    private fun updatePendingTopics(topics: List<Topic>) {
        topicDao.updatePendingTopics(topics)
    }

    /**
     * Alerted when a push notification is received
     */
    interface MessageHandler {
        /**
         * @param message push message
         * @return `true` if the push is handled, otherwise `false`
         */
        fun onMessageReceived(message: Message?): Boolean
    }

    /**
     * Alerted when push work is complete
     */
    interface PushResultLogger {
        /**
         * @param result push work result
         */
        fun onPushWorkResult(result: PushWorkResult)
    }

    /** Open push link when called by handleIntent */
    interface PushLinkHandler {
        /** @param link push link */
        fun openPushLink(link: String)
    }

    /**
     * Every option except context and appKey is optional; build fills in defaults for anything
     * left null.
     */
    class Builder(private val context: Context,
                  private val appKey: String) {
        private var packageName: String? = null
        private var okHttpClient: OkHttpClient? = null
        private var moshi: Moshi? = null
        private var executor: Executor? = null
        private var extraLoggingEnabled = false
        private var messageHandler: MessageHandler? = null
        private var baseUrl: String? = null
        private var pushResultLogger: PushResultLogger? = null

        fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl;
            return this
        }

        fun build(): Jacapush {
            if (packageName == null) {
                packageName = context.packageName
            }
            if (okHttpClient == null) {
                okHttpClient = OkHttpClient.Builder().build()
            }

            // newBuilder leaves the supplied client unchanged, so the header, timeouts and logging
            // apply only to this library's client.
            val clientBuilder = okHttpClient!!.newBuilder()
            // Adds the app key header to every request made through this client.
            clientBuilder.addInterceptor { chain ->
                val request: Request = chain.request().newBuilder()
                        .addHeader("X-App-Key", appKey)
                        .build()
                chain.proceed(request)
            }
            // These 60-second timeouts override any timeouts set on a client passed to
            // okHttpClient.
            clientBuilder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            clientBuilder.readTimeout(RW_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            clientBuilder.writeTimeout(RW_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (extraLoggingEnabled) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                // Keep the app key out of the logs
                logging.redactHeader("X-App-Key")
                // Added after the header interceptor, so the logger sees the header, which is why
                // it is redacted.
                clientBuilder.interceptors().add(logging)
            }
            okHttpClient = clientBuilder.build()
            if (moshi == null) {
                moshi = Moshi.Builder().build()
            }
            if (executor == null) {
                // The default executor creates threads on demand, so getTopics and database tasks
                // never wait on one another.
                executor = Executors.newCachedThreadPool()
            }
            if (baseUrl == null) {
                // Without baseUrl, the URL comes from a string resource and is what PREFS_HOST is
                // compared against.
                baseUrl = context.getString(R.string.jacapush_base_url)
            }
            return Jacapush(context, packageName!!, okHttpClient!!, moshi!!,
                    executor!!, baseUrl!!, messageHandler, pushResultLogger)
        }

        fun executor(executor: Executor): Builder {
            this.executor = executor
            return this
        }

        fun extraLoggingEnabled(enabled: Boolean): Builder {
            extraLoggingEnabled = enabled
            return this
        }

        fun messageHandler(handler: MessageHandler): Builder {
            messageHandler = handler
            return this
        }

        fun moshi(moshi: Moshi): Builder {
            this.moshi = moshi
            return this
        }

        fun okHttpClient(okHttpClient: OkHttpClient): Builder {
            this.okHttpClient = okHttpClient
            return this
        }

        fun packageName(packageName: String): Builder {
            this.packageName = packageName
            return this
        }

        fun pushResultLogger(pushResultLogger: PushResultLogger): Builder {
            this.pushResultLogger = pushResultLogger
            return this
        }
    }

    companion object {
        private val TAG: String = Jacapush::class.java.getSimpleName()
        private const val PREFS_NAME = "com.quavaren.push.settings"
        private const val PREFS_VERSION = "PUSH_VERSION"
        private const val PREFS_HOST = "PUSH_HOST"
        private const val PREFS_REGISTERED_TOKEN = "REGISTERED_TOKEN"
        private const val PREFS_PUSH_ENABLED = "PUSH_ENABLED"
        private const val PREFS_LAST_MESSAGE_ID = "LAST_MESSAGE_ID"
        private const val PREFS_LAST_TOPIC_SYNC = "LAST_TOPIC_SYNC"
        private const val PREFS_SENT_RECEIVED_TIMESTAMP = "SENT_RECEIVED_TIMESTAMP"
        private const val PREFS_SENT_CLICKED_TIMESTAMP = "SENT_CLICKED_TIMESTAMP"
        private const val DATABASE_NAME = "com.quavaren.push.database"
        private const val EXTRA_PUSH_MESSAGE = "com.quavaren.push.EXTRA_PUSH_MESSAGE"

        // Duration constants
        private const val CONNECT_TIMEOUT_SECONDS: Long = 1 * 60
        private const val RW_TIMEOUT_SECONDS: Long = 1 * 60
        /**
         * 60,000 ms, used as the linear backoff step for both registration and topic fetches.
         */
        private const val REGISTER_BACKOFF_MILLIS: Long = 1 * 60 * 1000
        /**
         * IDs below 10 are never used for push notifications.
         */
        private const val NOTIFICATION_ID_START = 10
        private const val LOG_EVENT_RUN_ATTEMPT_LIMIT = 20
        private const val GET_TOPICS_RUN_ATTEMPT_LIMIT = 20
        /**
         * Registration may retry 40 times; with linear 60,000 ms steps the waits alone grow long.
         */
        private const val REGISTER_RUN_ATTEMPT_LIMIT = 40
        private const val SUBSCRIPTION_RUN_ATTEMPT_LIMIT = 20

        // Work names
        private const val REGISTER_WORK_NAME = "com.quavaren.push.REGISTER_WORK"
        private const val GET_TOPICS_WORK_NAME = "com.quavaren.push.GET_TOPICS"
        private const val SUBSCRIPTION_WORK_NAME = "com.quavaren.push.SUBSCRIPTION_WORK"

        /**
         * Topics older than this are fetched again.
         */
        private const val TOPIC_MAX_AGE = 60 * 60 * 1000L

        // Work data
        internal const val DATA_MESSAGE_ID = "MESSAGE_ID"
        internal const val DATA_MESSAGE_BODY = "MESSAGE_BODY"
        internal const val DATA_MESSAGE_MEDIA_URL = "MESSAGE_MEDIA_URL"
        internal const val DATA_MESSAGE_LINK_URL = "MESSAGE_LINK_URL"
        const val DATA_ENQUEUE_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        /**
         * Volatile lets the unlocked null checks in getInstance and initialize see a write made
         * under the lock.
         */
        @Volatile
        private var instance: Jacapush? = null

        @JvmStatic
        fun getInstance(): Jacapush {
            if (instance == null) {
                // Throws when initialize has not completed.
                synchronized(Jacapush::class.java) { if (instance == null) throw IllegalStateException("Jacapush.getInstance() called before initialized.") }
            }
            return instance!!
        }

        @JvmStatic
        fun initialize(context: Context, appKey: String) {
            initialize(Builder(context, appKey))
        }

        @JvmStatic
        fun initialize(builder: Builder) {
            // A call after initialization returns silently. The check inside the lock fires only
            // when two threads both passed the outer null check, and then the later one throws
            // IllegalStateException.
            if (instance == null) {
                synchronized(Jacapush::class.java) {
                    check(instance == null) { "Already initialized." }
                    instance = builder.build()
                }
            }
        }

        /**
         * Returns NONE for null, empty, or only SUCCEEDED and CANCELLED entries. Otherwise the
         * first remaining entry decides: FAILED, or ENQUEUED after at least one attempt
         * (runAttemptCount 2, for example), gives ERROR. RUNNING or a first ENQUEUED gives
         * LOADING.
         */
        private fun topicStatusOf(workInfos: List<WorkInfo>?): Status {
            var status: Status = Status.NONE

            if (workInfos.isNullOrEmpty()) {
                Log.d(TAG, "observed topic work infos: null or empty")
            } else {
                for (workInfo in workInfos) {
                    val state = workInfo.state
                    Log.d(TAG, "observed topic work info ${workInfo.id.toString()} " +
                            "(${workInfo.runAttemptCount}): ${state}")
                    if (state == SUCCEEDED || state == CANCELLED) {
                    } else if (status == Status.NONE) {
                        // Failed work, or work enqueued again after an attempt, counts as an error
                        if (state == FAILED || (state == ENQUEUED && workInfo.runAttemptCount > 0)) {
                            status = Status.ERROR
                        } else {
                            status = Status.LOADING
                        }
                    }
                }
            }

            return status
        }

        /**
         * A null WorkInfo counts as not failed.
         */
        private fun isFailed(workInfo: WorkInfo?): Boolean {
            return workInfo?.state == FAILED
        }

        /**
         * Built once per process from the OS release and device model, and sent with each
         * registration.
         */
        private val DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL

        @TargetApi(26)
        private fun createNotificationChannel(context: Context) {
            // If the service is unavailable, no channel is created and notifications posted to the
            // channel ID will not appear on API 26 and above.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (manager != null) {
                val channel = NotificationChannel(context.getString(R.string.push_notification_channel_id),
                        context.getString(R.string.push_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = context.getString(R.string.push_notification_channel_description)
                channel.setShowBadge(true)
                // On a secure lock screen, content is hidden and only a redacted notification is
                // shown.
                channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                manager.createNotificationChannel(channel)
            }
        }
    }
}

