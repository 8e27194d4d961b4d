/*
 * One emoji of the catalogue: the image name gives its icon and layer pictures in the category's
 * asset folder.
 */
package com.elrarix.instamoji.model;

import java.io.Serializable;

public class Emoji implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buttonName;

    private String imageName;

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
