// Stand-in for the Baidu OCR SDK: written for this project, not the vendor's code.
package com.baidu.ocr.sdk.model;

import java.util.List;

/**
 * Result of a general text recognition: the recognised lines, top to bottom.
 */
public class GeneralResult {
    private List<WordSimple> wordList;

    public GeneralResult(List<WordSimple> wordList) {
        this.wordList = wordList;
    }

    public List<? extends WordSimple> getWordList() {
        return wordList;
    }
}
