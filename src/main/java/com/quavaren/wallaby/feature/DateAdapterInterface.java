package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose items have dates, so that lists can be merged by date.
 */
public interface DateAdapterInterface {

    Date getDateForItem(int position);
}
