/*
 * An emoji that stays locked until its available-from date.
 */
package com.elrarix.instamoji.model;

import java.util.Date;

public class EmojiTimeLocked extends Emoji {

    private static final long serialVersionUID = 1L;

    private Date availableFrom;

    public Date getAvailableFrom() {
        return availableFrom;
    }

    public void setAvailableFrom(Date availableFrom) {
        this.availableFrom = availableFrom;
    }
}
