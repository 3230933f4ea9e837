/*
 * Collects the entity names from the app's actions XML resource, which the manifest meta-data key
 * com.google.android.actions points to. All the work happens in the constructor. It pull-parses
 * the resource and keeps the name attribute of each entity inside the entity-set whose entitySetId
 * is featureParamEntitySet.
 */
package com.quavaren.wallaby.util

import android.content.Context
import android.content.pm.PackageManager.GET_META_DATA
import android.util.Log

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class ActionsExtractor(context: Context) {
    val actions : List<String>

    init {
        val xmlId = context.packageManager.getApplicationInfo(context.packageName, GET_META_DATA).let {
            // Bundle.getInt returns 0 when the key is absent, which takes the else branch and
            // leaves actions empty.
            it.metaData.getInt("com.google.android.actions")
        }

        if (xmlId != 0) {
            val parser = context.resources.getXml(xmlId)

            var eventType = parser.eventType
            var inFeatureParamSet = false
            val result = mutableListOf<String>()
            // actions refers to the list being filled, so entries added before a parse or I/O
            // error are kept; such errors are only logged.
            actions = result

            try {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (parser.name == "entity-set" && parser.getAttributeValue(null, "entitySetId") == "featureParamEntitySet") {
                                inFeatureParamSet = true
                            }
                            else if (inFeatureParamSet && parser.name == "entity") {
                                val action = parser.getAttributeValue(null, "name")
                                // Entities without a name attribute are skipped.
                                action?.let { result.add(it) }
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            if (inFeatureParamSet && parser.name == "entity-set") {
                                // Only the first matching entity-set is read; this break leaves
                                // the while loop, not just the when.
                                break
                            }
                        }
                    }
                    eventType = parser.next()
                }
            } catch (e: XmlPullParserException) {
                Log.d("ActionsExtractor", "Exception while parsing actions", e)
            } catch (e: IOException) {
                Log.d("ActionsExtractor", "Exception while parsing actions", e)
            }
        }
        else {
            actions = listOf()
        }
    }
}
