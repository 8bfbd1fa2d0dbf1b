package com.obleria.code;

import java.io.Serializable;

/**
 * Holds a text with its subtext. Serializable, so a list of them can go into an Intent.
 */
class TextSubtext implements Serializable {
    public TextSubtext(String text, String subtext) {
        super();
        this.text = text;
        this.subtext = subtext;
    }

    public String getSubtext() {
        return subtext;
    }

    String text;
    String subtext;
}
