/*
 * Fixed set of six categories, each carrying a folder name string that getFolderName returns.
 */
package com.elrarix.instamoji.model;

@Deprecated
public enum CategoryOld {
    STARS("Stars"),
    PEOPLE("People"),
    NATURE("Nature"),
    OBJECTS("Objects"),
    PLACES("Places"),
    SYMBOLS("Symbols");

    private String folderName;

    CategoryOld(String folderName){
        this.folderName = folderName;
    }

    public String getFolderName(){
        return folderName;
    }

}
