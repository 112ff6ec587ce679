package json

import com.google.gson.Gson

/** The library's one Gson instance. */
object GsonUtil {

    private val instance: Gson by lazy { Gson() }

    @JvmStatic
    fun getGson(): Gson = instance
}
