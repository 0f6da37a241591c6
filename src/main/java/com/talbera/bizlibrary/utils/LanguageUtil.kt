/*
 * Applies a chosen locale to the app and maps language identifiers. changeLanguage sets the JVM
 * default locale and builds a configuration context for it. It then pushes that configuration into
 * both the new context's resources and the application's resources, and returns the new context
 * for the caller to use.
 */
package com.talbera.bizlibrary.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.talbera.libutil.commonutil.Clog
import java.util.Locale

object LanguageUtil {
    fun changeLanguage(context: Context, languageCode: String): Context {
        Clog.d("LanguageUtil", "changeLanguage languageCode: $languageCode")
        val locale = Locale.forLanguageTag(languageCode)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        // API 24 and above take a locale list; older versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(LocaleList(locale))
        } else {
            configuration.locale = locale
        }
        val newContext = context.createConfigurationContext(configuration)
        // Updates resources explicitly as well as creating the configuration context, so the
        // locale also applies wherever the application context's resources are read.
        newContext.resources.updateConfiguration(configuration, newContext.resources.displayMetrics)
        newContext.applicationContext.resources.updateConfiguration(
            configuration,
            newContext.resources.displayMetrics
        )
        Clog.d("LanguageUtil", "changeLanguage after: ${Locale.getDefault()}")
        return newContext
    }

    fun getLanguageCode(languageType: String): String {
        // Inputs not matched by the literal branches fall back to the device language.
        return when {
            languageType == "" -> {
                ""
            }
            languageType == "" -> {
                ""
            }
            else -> {
                getSystemLanguage()
            }
        }
    }

    fun getServerLanguageCode(language: String): String {
        return when {
            language == "" -> {
                ""
            }
            else -> {
                ""
            }
        }
    }

    fun getSystemLanguage(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reads the system resources, so the result is the device language rather than the one
            // set by changeLanguage, and only its language part without a region.
            Resources.getSystem().configuration.locales[0].language
        } else {
            Resources.getSystem().configuration.locale.language
        }
    }

}
