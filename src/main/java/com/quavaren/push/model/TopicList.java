/*
 * Wraps a list of Topic and implements List by forwarding each List call to it, so reads and
 * writes go straight to the wrapped list. The list passed in is shared: a change made through
 * either reference shows through both. hasTopics is the one method that does not forward; it
 * reports whether a list was supplied at all. equals and hashCode are not forwarded, so two
 * TopicList objects compare by identity rather than by their elements.
 */
package com.quavaren.push.model;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TopicList implements List<Topic>{
    private final List<Topic> topics;

    /**
     * Keeps the caller's list itself, not a copy. A null list is stored as is, and hasTopics is
     * then the only method that can be called without a NullPointerException.
     */
    public TopicList(List<Topic> topics) {
        this.topics = topics;
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Topic> collection) {
        return topics.addAll(collection);
    }

    @Override
    public void clear() {
        topics.clear();
    }

    @Override
    public boolean contains(Object o) {
        return topics.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return topics.containsAll(collection);
    }

    /**
     * Returns false only when the constructor was given null; an empty list still counts as having
     * topics.
     */
    public boolean hasTopics() {
        //noinspection ConstantConditions
        return topics != null;
    }

    @Override
    public int indexOf(Object o) {
        return topics.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return topics.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<Topic> iterator() {
        return topics.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return topics.lastIndexOf(o);
    }

    @NonNull
    @Override
    public ListIterator<Topic> listIterator() {
        return topics.listIterator();
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        return topics.removeAll(collection);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        return topics.retainAll(collection);
    }

    @Override
    public int size() {
        return topics.size();
    }

    @NonNull
    @Override
    public List<Topic> subList(int fromIndex, int toIndex) {
        // Returns the backing list's view, so changes made through the sublist write through to
        // the wrapped list.
        return topics.subList(fromIndex, toIndex);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        Object[] result = topics.toArray();
        // The fallback keeps the @NonNull promise even if the wrapped list returns null.
        return result != null ? result : new Object[0];
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends Topic> elements) {
        return topics.addAll(index, elements);
    }

    @Override
    public Topic get(int index) {
        return topics.get(index);
    }

    @NonNull
    @Override
    public ListIterator<Topic> listIterator(int index) {
        return topics.listIterator(index);
    }

    @Override
    public boolean remove(Object o) {
        return topics.remove(o);
    }

    @Override
    public Topic set(int index, Topic element) {
        return topics.set(index, element);
    }

    @Override
    public boolean add(Topic topic) {
        return topics.add(topic);
    }

    @Override
    public Topic remove(int index) {
        return topics.remove(index);
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] a) {
        return topics.toArray(a);
    }

    @Override
    public void add(int index, Topic element) {
        topics.add(index, element);
    }
}
