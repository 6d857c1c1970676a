package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;

/**
 * The text, font and background of a text status (status type 3). It is stored on the status'
 * node next to the status' own fields.
 */
public class TextStatus extends RealmObject {
    /**
     * Not a primary key, so more than one row may hold the same statusId.
     */
    private String statusId;
    private String text;
    private String fontName;
    /**
     * A color string that Color.parseColor reads, such as "#FF5722".
     */
    private String backgroundColor;

    public TextStatus() {
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    /**
     * Status.toMap writes this under "text", next to "fontName" and "backgroundColor".
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
