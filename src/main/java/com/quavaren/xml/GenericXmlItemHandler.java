/*
 * Works as a SAX handler. startDocument resets every list and counter, startElement counts depth,
 * waits for a container when one is named, opens an item and starts text collection, characters
 * feeds the open collectors, and endElement stores collected texts and finished items. After
 * parsing, size and getValueForIndex read the collected items. Identifiers come from the caller,
 * and put() sets their hasMultiples flag.
 */
package com.quavaren.xml;

import android.util.Log;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects, for each element named the item tag name, the values that a list of {@link ValueIdentifier}s selects
 * among the item element and the elements inside it (first match wins; texts are trimmed; equal identifiers are
 * collected once). With a container tag name,
 * only items inside an element of that name are collected. The handler resets at every document start.
 */
public class GenericXmlItemHandler extends XmlItemHandler {

    private static final String TAG = "GenericXmlItemHandler";

    public final String _itemTagName;
    public final List<ValueIdentifier> _lookFors;
    public final String _containerTagName;
    public final ArrayList<Map<ValueIdentifier, String>> _items = new ArrayList<>();

    /**
     * Non-null only between the start and the end of an item element.
     */
    Map<ValueIdentifier, String> _currentItem;
    /**
     * Depth of the open item's element; _depth counts open elements, 1 for the root.
     */
    int _itemDepth;
    int _depth;
    /**
     * 0 when no container is named, -1 while outside a container, otherwise the depth of the open
     * container.
     */
    int _containerDepth;
    /**
     * Open text collections, each finished when the element that started it ends.
     */
    final ArrayList<TextCollector> _collectors = new ArrayList<>();

    static final class TextCollector {
        final ValueIdentifier _identifier;
        final int _depth;
        final StringBuilder _text = new StringBuilder();

        TextCollector(ValueIdentifier identifier, int depth) {
            _identifier = identifier;
            _depth = depth;
        }
    }

    public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> lookFors, String containerTagName) {
        _itemTagName = itemTagName;
        // equal identifiers select the same value: keep one of each
        _lookFors = new ArrayList<>();
        if (lookFors != null) {
            for (ValueIdentifier identifier : lookFors) {
                if (identifier != null && !_lookFors.contains(identifier)) {
                    _lookFors.add(identifier);
                }
            }
        }
        _containerTagName = containerTagName;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        // A missing value reads as "", the same as an element with empty text.
        String value = _items.get(index).get(identifier);
        return value != null ? value : "";
    }

    @Override
    public void startDocument() {
        _items.clear();
        _collectors.clear();
        _currentItem = null;
        _depth = 0;
        // With a container tag name, nothing is collected until that element opens.
        _containerDepth = _containerTagName == null ? 0 : -1;
    }

    @Override
    public void endDocument() {
        Log.d(TAG, "Found " + _items.size() + " <" + _itemTagName + "> items");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        _depth++;
        String name = elementName(localName, qName);
        // Outside a container, elements are only checked for the container's start tag.
        if (_containerDepth < 0) {
            if (name.equals(_containerTagName)) {
                _containerDepth = _depth;
            }
            return;
        }
        if (_currentItem == null) {
            // An element named like the item inside an open item does not start a new item; it is
            // treated as an inner element.
            if (name.equals(_itemTagName)) {
                _currentItem = new HashMap<>();
                _itemDepth = _depth;
                // Identifiers marked for the item tag take an attribute of the item element itself
                // and are never matched against inner elements.
                for (ValueIdentifier identifier : _lookFors) {
                    if (identifier.getValueFromItemTagAttribute && identifier.valueFromAttribute != null) {
                        put(identifier, attributes.getValue(identifier.valueFromAttribute));
                    }
                }
            } else {
                return;
            }
        }
        for (ValueIdentifier identifier : _lookFors) {
            if (identifier.getValueFromItemTagAttribute || !name.equals(identifier.tag)) {
                continue;
            }
            // With an attribute set, the element must carry it, and when attributeValue is set it
            // must match too: with rel and enclosure, <link rel="enclosure"> matches and <link
            // rel="alternate"> is skipped.
            if (identifier.attribute != null && (attributes.getValue(identifier.attribute) == null
                    || (identifier.attributeValue != null
                    && !identifier.attributeValue.equals(attributes.getValue(identifier.attribute))))) {
                continue;
            }
            if (identifier.valueFromAttribute != null) {
                put(identifier, attributes.getValue(identifier.valueFromAttribute));
            } else {
                // The text is taken when this element ends, at this depth.
                _collectors.add(new TextCollector(identifier, _depth));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Every open collector gets the text, so an outer element's text includes its inner
        // elements' text; appending joins text that the parser splits over several calls.
        for (TextCollector collector : _collectors) {
            collector._text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Runs backwards so that removing a collector does not shift those not yet visited.
        for (int i = _collectors.size() - 1; i >= 0; i--) {
            TextCollector collector = _collectors.get(i);
            if (collector._depth == _depth) {
                put(collector._identifier, collector._text.toString());
                _collectors.remove(i);
            }
        }
        // The item is complete only when its own element closes, not when a nested one does.
        if (_currentItem != null && _depth == _itemDepth) {
            _items.add(_currentItem);
            _currentItem = null;
        }
        if (_containerTagName != null && _depth == _containerDepth) {
            // Back to waiting, so a later container of the same name is collected as well.
            _containerDepth = -1;
        }
        // Decremented last, because the checks above compare with the depth of the closing
        // element.
        _depth--;
    }

    private void put(ValueIdentifier identifier, String value) {
        // Values outside an item, and attributes the element lacks, are dropped.
        if (_currentItem == null || value == null) {
            return;
        }
        if (_currentItem.containsKey(identifier)) {
            // First value wins; a second match only marks the identifier, and startDocument does
            // not clear that mark.
            identifier.hasMultiples = true;
        } else {
            _currentItem.put(identifier, value.trim());
        }
    }

    private static String elementName(String localName, String qName) {
        // The qualified name is preferred, so a prefixed element is matched as "media:content";
        // localName is used when qName is empty.
        return qName != null && !qName.isEmpty() ? qName : localName;
    }
}
