package repository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import results.ResultWrapper
import java.util.concurrent.ConcurrentHashMap

/** One status flow per conversation: the results of calls made for it, for the open chat to show. */
object ChatRepository {

    private val flows = ConcurrentHashMap<String, MutableSharedFlow<ResultWrapper<*>>>()

    private fun flowOf(convId: String): MutableSharedFlow<ResultWrapper<*>> =
        flows.getOrPut(convId) { MutableSharedFlow(replay = 0, extraBufferCapacity = 16) }

    /** The statuses of the conversation; a collector gets those sent after it started. */
    @JvmStatic
    fun statusFlow(convId: String): SharedFlow<ResultWrapper<*>> = flowOf(convId).asSharedFlow()

    /** Hands [result] to the conversation's collectors. */
    @JvmStatic
    suspend fun sendStatus(convId: String, result: ResultWrapper<*>) {
        flowOf(convId).emit(result)
    }
}
