// Stands in for the core shopping SDK (and its server), which no registry serves: the result wrapper of its requests.
package com.evvalor.skipshopper.SkipSDK.helpers.network

import kotlinx.coroutines.flow.MutableSharedFlow

enum class ResourceStatus { SUCCESS, ERROR, LOADING, UNINTIALIZED }

/** One state of a request: LOADING, then SUCCESS with data or ERROR with errorResponse and statusCode. */
data class Resource<out T>(val status: ResourceStatus, val data: T?, val errorResponse: String?, val statusCode: Int?) {
    companion object {
        fun <T> uninitialized(): Resource<T> = Resource(ResourceStatus.UNINTIALIZED, null, null, null)
        fun <T> loading(data: T? = null): Resource<T> = Resource(ResourceStatus.LOADING, data, null, null)
        fun <T> success(data: T): Resource<T> = Resource(ResourceStatus.SUCCESS, data, null, 200)
        fun <T> error(message: String, statusCode: Int, data: T? = null): Resource<T> =
            Resource(ResourceStatus.ERROR, data, message, statusCode)
    }
}

/** A flow of one-off results: only collectors present at the time see them (no replay). */
internal fun <T> events() = MutableSharedFlow<T>(extraBufferCapacity = 16)
