/*
 * Describes where one value sits in each XML item and how it is shown. It holds flags for list and
 * content views, HTML rendering, input and output formats, and a ValueIdentifier. The JSON
 * constructor turns node, attribute and match settings into that identifier, and XmlFeed passes
 * the identifiers to its item handler. Static helpers decide whether a tag applies to a given view
 * and turn raw strings into displayable text.
 */
package com.quavaren.wallaby.feature;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

/**
 * Class for user-configurable settings of XML tags
 */

public class XmlTagSettings {

    public final boolean isInList;
    public final boolean isInContent;
    public final boolean isHtml;
    public final String inputFormat;
    public final String outputFormat;
    public final ValueIdentifier identifier;

    public XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml, String inputFormat, String outputFormat, ValueIdentifier identifier) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.identifier = identifier;
    }

    /**
     * Missing boolean settings default to false.
     */
    public XmlTagSettings(JsonObject settings) {
        isInList = Feature.getSettingBoolean(settings, "include_listview", false);
        isInContent = Feature.getSettingBoolean(settings, "include_content", false);
        isHtml = Feature.getSettingBoolean(settings, "html", false);
        inputFormat = Feature.getSettingString(settings, "format_in");
        outputFormat = Feature.getSettingString(settings, "format_out");

        String nodeName = Feature.getSettingString(settings, "node_name");
        String attrName = Feature.getSettingString(settings, "attr_name");
        String matchAttrName = Feature.getSettingString(settings, "match_attr_name");
        String matchAttrValue = Feature.getSettingString(settings, "match_attr_value");

        // With no node name, or the "#itemnode#" marker, the value is taken from the item element
        // itself: the tag is empty, the attribute is attrName, and the item-attribute flag is
        // true. Otherwise the tag is nodeName, optionally filtered by a matching attribute name
        // and value. In the named-node branches, an empty attr_name is passed as null rather than
        // as "".
        if ("#itemnode#".equals(nodeName) || TextUtils.isEmpty(nodeName)) {
            identifier = new ValueIdentifier("", null, null, attrName, true);
        } else if (TextUtils.isEmpty(matchAttrName)) {
            if (TextUtils.isEmpty(attrName)) {
                identifier = new ValueIdentifier(nodeName, null, null, null, false);
            } else {
                identifier = new ValueIdentifier(nodeName, null, null, attrName, false);
            }
        } else {
            // A match attribute name without a value passes matchAttrValue through as-is, which
            // may be null.
            if (TextUtils.isEmpty(attrName)) {
                identifier = new ValueIdentifier(nodeName, matchAttrName, matchAttrValue, null, false);
            } else {
                identifier = new ValueIdentifier(nodeName, matchAttrName, matchAttrValue, attrName, false);
            }
        }
    }

    /**
     * Parses HTML only when the settings exist, the string is non-empty, and isHtml is set. Any
     * other input is returned unchanged, so null stays null. API 24 and later use legacy mode;
     * older versions use the one-argument form.
     */
    public static CharSequence textValue(final XmlTagSettings tagSettings, String s) {
        if (tagSettings != null && !TextUtils.isEmpty(s) && tagSettings.isHtml) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                return Html.fromHtml(s);
            }
        }
        return s;
    }

    /**
     * Null settings are never used. For example, isList true with isInList false gives false even
     * when isInContent is true.
     */
    public static boolean useTag(@Nullable XmlTagSettings tagSettings, boolean isList) {
        return tagSettings != null &&
                ((isList && tagSettings.isInList) || (!isList && tagSettings.isInContent));
    }

    /**
     * Copies every flag and format and swaps in only the identifier.
     */
    public final XmlTagSettings cloneWithNewIdentifier(ValueIdentifier newIdentifier) {
        return new XmlTagSettings(isInList, isInContent, isHtml, inputFormat, outputFormat, newIdentifier);
    }
    
    /**
     * True when there is no tag name, or when the value comes from the item's attribute but no
     * attribute is named. Item-node settings have an empty tag rather than a null one, so they
     * count as empty only through the attribute check. For example, a missing node_name and
     * attr_name give tag "", flag true and attribute null, which is empty.
     */
    public final boolean isEmpty() {
        return identifier.tag == null ||
                (identifier.getValueFromItemTagAttribute && (identifier.valueFromAttribute == null ||
                        identifier.valueFromAttribute.isEmpty()));
    }

    /**
     * A null identifier prints as "null" instead of its fields.
     */
    @Override
    public final String toString() {
        return "XmlTagSettings{" +
                "isInList=" + isInList +
                ", isInContent=" + isInContent +
                ", isHtml=" + isHtml +
                ", inputFormat='" + inputFormat + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", identifier=" + (identifier == null ? "null" :
                "ValueIdentifier{tag=" + identifier.tag +
                        ", attribute=" + identifier.attribute +
                        ", attributeValue=" + identifier.attributeValue +
                        ", valueFromAttribute=" + identifier.valueFromAttribute +
                        ", getValueFromItemTagAttribute=" + identifier.getValueFromItemTagAttribute +
                        ", hasMultiples=" + identifier.hasMultiples + "}") +
                '}';
    }
}
