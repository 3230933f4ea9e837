package com.quavaren.push.model

/**
 * Work result for push notification work manager results.
 */
data class PushWorkResult(
    val action: PushAction,
    val isSuccessful: Boolean,
    val retryCount: Int,
    val enqueuedTimestamp: Long,
    val completedTimestamp: Long = System.currentTimeMillis()
) {
    /**
     * One value per kind of push operation that a result can report.
     */
    enum class PushAction {
        REGISTER,
        SUBSCRIBE,
        RECEIVE,
        CLICK,
        TOPICS
    }
}
