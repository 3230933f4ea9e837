/*
 * Lets an adapter report the Date that belongs to the item at a given index.
 */
package com.quavaren.wallaby.feature;

import java.util.Date;

public interface DateAdapterInterface {
    Date getDateForItem(int index);
}
