/*
 * Caches text responses per URL in a list of maps and merges loads of the same URL, so only the
 * first caller starts a request and later callers wait in the entry's delegates list. Each entry
 * holds url, lastUpdate and delegates, plus connection while a load is running: an OkHttp Call, or
 * an executor for ftp: URLs. completeEntry ends a load by notifying or dropping the waiting
 * delegates. The companion holds the shared OkHttpClient and the enqueue helpers used across the
 * app, and each of these wraps its callback in ResultCallbackImpl.
 */
package app.core2

import android.os.Handler
import android.os.Looper
import callbacks.LoadCallback
import handlers.ResultCallbackImpl
import http.HttpCallback
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import plist.Dictionary
import tasks.NetworkData
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.regex.Pattern

class NetworkCache {
    /**
     * Must be set before getEntry or load is called; resetSession replaces it with an empty list.
     */
    lateinit var entries: ArrayList<HashMap<String, Any?>>
    
    /**
     * A linear search for an exact URL match. On a miss the new entry's lastUpdate is epoch 0, so
     * any max-age check treats it as expired.
     */
    fun getEntry(url: String): HashMap<String, Any?> {
        for (entry in entries) {
            if (entry["url"] as String == url) {
                return entry
            }
        }
        val entry = HashMap<String, Any?>()
        entry["lastUpdate"] = Date(0)
        entry["url"] = url
        entry["delegates"] = ArrayList<LoadCallback>()
        entries.add(entry)
        return entry
    }
    
    fun load(callback: LoadCallback, url: String, headers: Dictionary?, time: Long?) {
        val entry = getEntry(url)
        // time is a maximum age in ms and must not be null. Example: with time 60000, data fetched
        // 30 s ago is served from the cache, while data 90 s old with no load running starts a new
        // one. Time 0 skips the cache and forces the network.
        if (time!! > 0 && entry["data"] != null) {
            val now = System.currentTimeMillis()
            if (now < (entry["lastUpdate"] as Date).time + time || entry["connection"] != null) {
                callback.onLoaded(entry["data"] as String, url)
                return
            }
        }
        if (entry["loadError"] != null) {
            callback.onLoadFailed()
            return
        }
        val delegates = entry["delegates"] as ArrayList<LoadCallback>
        delegates.add(callback)
        // Only the first waiting caller starts a request, and the old data is removed first.
        if (entry["connection"] == null) {
            entry.remove("data")
            // ftp: URLs bypass OkHttp. NetworkData runs on a new single-thread executor, which is
            // stored as connection.
            if (entry["url"].toString().startsWith("ftp:")) {
                val executor = Executors.newSingleThreadExecutor()
                val mainHandler = Handler(Looper.getMainLooper())
                val result = arrayOfNulls<String>(1)
                executor.execute(NetworkData(entry, result, mainHandler, 14))
                entry["connection"] = executor
                return
            }
            var call: Call? = null
            val noCache = time == 0.toLong()
            try {
                val builder = Request.Builder()
                builder.url(entry["url"] as String)
                
                if (headers != null) {
                    val keys = headers.keys()
                    for (key in keys) {
                        // The RT-Auth key is replaced by an Authorization bearer header built from
                        // the stored appAuthToken, and its own value is ignored.
                        if (key == "RT-Auth") {
                            val bearer = "Bearer " + AppPrefs.getString("appAuthToken")
                            builder.addHeader("Authorization", bearer)
                        } else {
                            builder.addHeader(key, headers.getString(key))
                        }
                    }
                }
                
                if (noCache) {
                    val cacheControl = CacheControl.FORCE_NETWORK
                    builder.cacheControl(cacheControl)
                }
                
                val request = builder.build()
                val callback = ResponseHandler(this, entry, 1)
                call = fetchCall(0, request, callback)
            } catch (e: Exception) {
                // A failure while building or sending fails every waiting delegate, this caller
                // included, and connection is left null.
                e.printStackTrace()
                completeEntry(this, entry, true)
            }
            entry["connection"] = call
        }
    }

    companion object {
        lateinit var client: OkHttpClient
        val newlinePattern: Pattern

        init {
            Pattern.compile("^\\s+")
            newlinePattern = Pattern.compile("[\u00A0\n]")
            Pattern.compile("& ")
        }
        
        @JvmStatic fun completeEntry(networkCache: NetworkCache, entry: HashMap<String, Any?>, error: Boolean) {
            // On an error each waiting delegate gets onLoadFailed. In every case the list is
            // emptied and connection and loadError are removed, so the next load starts a new
            // request.
            val delegates = entry["delegates"] as ArrayList<LoadCallback>
            if (error) {
                entry["loadError"] = 1
                for (delegate in delegates) {
                    delegate.onLoadFailed()
                }
            }
            delegates.clear()
            entry.remove("connection")
            entry.remove("loadError")
        }

        @JvmStatic fun enqueue(request: Request, callback: Callback): Call {
            val okHttpClient = client
            val call = okHttpClient.newCall(request)
            call.enqueue(callback)
            return call
        }

        @JvmStatic fun fetch(request: Request, callback: HttpCallback): Call? {
            // Returns null instead of throwing when the request cannot be enqueued.
            try {
                return fetchCall(0, request, callback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        @JvmStatic fun fetchCall(kind: Int, request: Request, callback: HttpCallback): Call {
            // enqueue returns at once, and OkHttp calls the callback later off the calling thread.
            val resultCallback = ResultCallbackImpl(callback, kind)
            return enqueue(request, resultCallback)
        }

        @JvmStatic fun fetchUrl(url: String, callback: HttpCallback) {
            try {
                val builder = Request.Builder()
                builder.url(url)
                fetchCall(1, builder.build(), callback)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
                MainApplication.mainHandler.post { callback.onFailure(e) }
            }
        }
    }
}
