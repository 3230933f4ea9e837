package com.quavaren.xml;

import java.util.Objects;

/**
 * Says which value of a feed item to collect: the text of the element named {@link #tag} (optionally only the one
 * whose attribute {@link #attribute} equals {@link #attributeValue}), or the value of its attribute
 * {@link #valueFromAttribute}; or, with {@link #getValueFromItemTagAttribute}, the attribute valueFromAttribute of
 * the item element itself. Two identifiers are equal when they select the same value.
 */
public class ValueIdentifier {

    public final String tag;
    public final String attribute;
    public final String attributeValue;
    public final String valueFromAttribute;
    public final boolean getValueFromItemTagAttribute;
    /** Set by the item handler when the element matched more than once in one item (the first value is kept). */
    public boolean hasMultiples;

    public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute,
                           boolean getValueFromItemTagAttribute) {
        this.tag = tag;
        this.attribute = attribute;
        this.attributeValue = attributeValue;
        this.valueFromAttribute = valueFromAttribute;
        this.getValueFromItemTagAttribute = getValueFromItemTagAttribute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValueIdentifier)) {
            return false;
        }
        ValueIdentifier other = (ValueIdentifier) o;
        return getValueFromItemTagAttribute == other.getValueFromItemTagAttribute
                && Objects.equals(tag, other.tag)
                && Objects.equals(attribute, other.attribute)
                && Objects.equals(attributeValue, other.attributeValue)
                && Objects.equals(valueFromAttribute, other.valueFromAttribute);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, attribute, attributeValue, valueFromAttribute, getValueFromItemTagAttribute);
    }
}
