package com.velsavan.app.texasjasmine;

/**
 * An Answer Source interface is a class that provides an answer.
 */
public interface AnswerSource {

    /**
     * Returns the answer.
     * @return The answer as a String text value.
     */
    public String getAnswer();
}
