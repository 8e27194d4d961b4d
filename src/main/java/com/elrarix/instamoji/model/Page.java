/*
 * One grid page of the emoji panel.
 */
package com.elrarix.instamoji.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, and getEmojiList returns this same list, so a page is filled by adding to the
     * list it hands out.
     */
    private List<Emoji> emojiList = new ArrayList<Emoji>();

    public List<Emoji> getEmojiList() {
        return emojiList;
    }
}
