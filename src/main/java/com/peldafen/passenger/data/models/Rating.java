/*
 * Holds a score and a free-text comment. Score is an Integer, so it can be null when no score was
 * set.
 */
package com.peldafen.passenger.data.models;

public class Rating extends Model {

    private Integer score;
    private String comment;

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
