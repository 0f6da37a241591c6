/*
 * Serves local mock responses by reading a JSON rule config from the app's external files
 * directory, falling back to the internal files directory. The config is re-parsed lazily:
 * isEnabled and match each call reloadIfNeeded, which reads the file again only when its path or
 * modification time changed. match returns the first rule whose path is a substring of the request
 * path and whose method fits. resolveBody then reads that rule's bodyFile relative to cachedDir,
 * which is recorded by the latest config lookup, so it relies on match having run first.
 */
package com.talbera.basic.data.http.mock

import com.talbera.basic.SingletonHolder
import com.talbera.libutil.commonutil.Clog
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.File

/**
 * AID 设备配置类接口的本地 Mock。
 *
 * 配置文件放在设备 `/sdcard/Android/data/<包名>/files/aid-mock/mock-config.json`
 * 或应用内部 `files/aid-mock/mock-config.json`，外置目录优先；文件修改时间变化后自动重新加载。
 */
object AidMockStore {

    private const val TAG = "AID_Mock"
    private const val DIR_NAME = "aid-mock"
    private const val CONFIG_NAME = "mock-config.json"
    private const val ASSETS_SOURCE = "assets://aid-mock/$CONFIG_NAME"

    private val gson = Gson()

    @Volatile
    private var cached: AidMockConfig = AidMockConfig()

    /**
     * -1 means no config is loaded, -2 marks a config loaded from assets, and any other value is
     * the modification time of the file last read.
     */
    @Volatile
    private var lastModified: Long = -1L

    @Volatile
    private var loadedFrom: String? = null

    /**
     * Set by each resolveConfigFile call that has an Application, even when no config file exists,
     * and used only by resolveBody.
     */
    @Volatile
    private var cachedDir: File? = null

    private fun reloadIfNeeded() {
        val file = resolveConfigFile()
        if (file == null) {
            // 外置文件不存在：优先尝试内置 assets
            if (lastModified != -1L && loadedFrom != ASSETS_SOURCE) {
                Clog.d(TAG, "设备 mock 配置文件不存在，尝试内置 assets")
            }
            if (loadedFrom == ASSETS_SOURCE) return // 已从 assets 加载，沿用
            val fromAssets = loadFromAssets()
            if (fromAssets != null) {
                cached = fromAssets
                loadedFrom = ASSETS_SOURCE
                lastModified = -2L
                return
            }
            // With no file and no assets, reset to the default config so rules from a deleted file
            // stop matching.
            cached = AidMockConfig()
            lastModified = -1L
            loadedFrom = null
            return
        }
        val mtime = file.lastModified()
        // Switching between the external and internal file changes absolutePath, so that forces a
        // reload even when the mtimes are equal.
        if (mtime == lastModified && loadedFrom == file.absolutePath) return
        try {
            val json = file.readText(Charsets.UTF_8)
            // Gson returns null for empty JSON text, so an empty file also yields the default
            // config.
            cached = gson.fromJson(json, AidMockConfig::class.java) ?: AidMockConfig()
            Clog.d(TAG, "已加载 mock 配置：${file.absolutePath}，enabled=${cached.enabled}，rules=${cached.rules.size}")
        } catch (e: Exception) {
            Clog.d(TAG, "mock 配置解析失败，忽略：${e.message}")
            cached = AidMockConfig()
        } finally {
            // Recorded in finally so a malformed file is not re-parsed on every call, only after
            // it is modified again.
            lastModified = mtime
            loadedFrom = file.absolutePath
        }
    }

    /**
     * 解析命中的配置文件；同时记录所在目录供 bodyFile 使用。
     * 优先外置目录，再看应用内部目录；都不存在时记录最后一个候选目录。
     */
    private fun resolveConfigFile(): File? {
        // Returning here leaves cachedDir at its previous value.
        val context = SingletonHolder.APPLICATION ?: return null
        val dirs = listOfNotNull(
            context.getExternalFilesDir(null)?.let { File(it, DIR_NAME) },
            File(context.filesDir, DIR_NAME),
        )
        for (dir in dirs) {
            val candidate = File(dir, CONFIG_NAME)
            if (candidate.exists()) {
                cachedDir = dir
                return candidate
            }
        }
        // The internal directory is always the last candidate, so bodyFile lookups fall back to
        // it.
        cachedDir = dirs.lastOrNull()
        return null
    }

    /** 内置 assets 配置；当前不提供，始终返回 null。 */
    private fun loadFromAssets(): AidMockConfig? {
        return null
    }

    /** 总开关是否打开（供 uiState 展示、拦截器兜底判断）。 */
    fun isEnabled(): Boolean {
        reloadIfNeeded()
        return cached.enabled
    }

    /**
     * 根据请求路径 + 方法匹配规则。
     * - [encodedPath]：实际请求路径，按 `contains` 匹配。
     * - [method]：`GET` / `POST` 等，大小写不敏感；规则未配置方法时匹配任意方法。
     */
    fun match(encodedPath: String, method: String): AidMockRule? {
        reloadIfNeeded()
        // Snapshot the volatile field so the enabled flag and the rules come from the same config
        // if another thread reloads.
        val config = cached
        if (!config.enabled) {
            logMissIfMessageApi(encodedPath, method, "mock 未启用（enabled=false 或无配置文件）")
            return null
        }
        // List order decides ties: for rules "/user" then "/user/info", the request
        // "/api/user/info" hits "/user". Empty paths are skipped because contains("") matches
        // every request.
        val hit = config.rules.firstOrNull { rule ->
            rule.path.isNotEmpty() &&
                    encodedPath.contains(rule.path) &&
                    (rule.method.isNullOrEmpty() || rule.method.equals(method, ignoreCase = true))
        }
        if (hit == null) {
            logMissIfMessageApi(encodedPath, method, "无匹配规则，rules=${config.rules.size}")
        }
        return hit
    }

    /** 未匹配时的日志钩子，当前不输出任何内容。 */
    private fun logMissIfMessageApi(encodedPath: String, method: String, reason: String) {
    }

    /** 取规则的 body：优先内联 `body`，否则读 `bodyFile`；都没有返回空对象。 */
    fun resolveBody(rule: AidMockRule): String {
        // An inline body wins even when bodyFile is also set.
        rule.body?.let { return it.toString() }
        val name = rule.bodyFile
        val dir = cachedDir
        // dir is null if no lookup has run yet.
        if (!name.isNullOrEmpty() && dir != null) {
            val file = File(dir, name)
            if (file.exists()) {
                return try {
                    file.readText(Charsets.UTF_8)
                } catch (e: Exception) {
                    Clog.d(TAG, "bodyFile 读取失败：${e.message}")
                    "{}"
                }
            } else {
                Clog.d(TAG, "bodyFile 不存在：$name")
            }
        }
        return "{}"
    }
}
