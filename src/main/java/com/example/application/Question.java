/*
 * Holds one multiple-choice question with four options and an answer, normalizing every field to a
 * trimmed, non-null string so that matches can join them without null checks.
 */
package com.example.application;

/**
 * 题库数据模型
 * 每道题包含题干、四个选项和正确答案
 */
public class Question {
    public String stem;     // 题干
    public String optionA;  // 选项A
    public String optionB;  // 选项B
    public String optionC;  // 选项C
    public String optionD;  // 选项D
    public String answer;   // 答案

    public Question(String stem, String a, String b, String c, String d, String answer) {
        this.stem = stem != null ? stem.trim() : "";
        this.optionA = a != null ? a.trim() : "";
        this.optionB = b != null ? b.trim() : "";
        this.optionC = c != null ? c.trim() : "";
        this.optionD = d != null ? d.trim() : "";
        this.answer = answer != null ? answer.trim() : "";
    }

    /** 全部关键词对本题的题干、选项和答案做子串匹配；无关键词即全量 */
    public boolean matches(String query) {
        if (query == null || query.trim().isEmpty()) return true;
        // The fields are joined with spaces and lowercased once, and every query word must appear
        // somewhere in the joined text; a blank query matches every question.
        String hay = (stem + " " + optionA + " " + optionB + " " + optionC + " " + optionD + " " + answer).toLowerCase();
        for (String word : query.toLowerCase().trim().split("\\s+")) {
            if (!word.isEmpty() && !hay.contains(word)) return false;
        }
        return true;
    }
}
