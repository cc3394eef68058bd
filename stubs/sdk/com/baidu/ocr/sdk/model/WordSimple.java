// Stand-in for the Baidu OCR SDK: written for this project, not the vendor's code.
package com.baidu.ocr.sdk.model;

/**
 * One recognised line of text.
 */
public class WordSimple {
    private String words;

    public WordSimple(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }
}
