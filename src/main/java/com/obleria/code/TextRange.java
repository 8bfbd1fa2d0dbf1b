/*
 * Holds start and end offsets, a kind (from the index argument) and text (from the id argument).
 */
package com.obleria.code;

class TextRange {
    public TextRange(int start, int end, int index, String id) {
        super();
        this.start = start;
        this.end = end;
        this.kind = index;
        this.text = id;
    }

    int start;
    int end;
    int kind;
    String text;
}
