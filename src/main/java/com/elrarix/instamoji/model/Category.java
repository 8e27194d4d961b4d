/*
 * One tab of the emoji panel: its name, which is also its asset folder, and its pages of emojis.
 */
package com.elrarix.instamoji.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private List<Page> pageList = new ArrayList<Page>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Page> getPageList() {
        return pageList;
    }
}
