/*
 * Pairs a Ranking.UserRank with a text for one list entry; both are set in the constructor and
 * replaceable through setters, and the rank object is stored by reference, not copied.
 */
package de.caldetix.lokin.models;

public class RankinListElement {

    private Ranking.UserRank mRanking;
    private String mElementText;

    public RankinListElement(Ranking.UserRank ranking, String elementText) {
        mRanking = ranking;
        mElementText = elementText;
    }

    public Ranking.UserRank getRanking() {
        return mRanking;
    }

    public void setRanking(Ranking.UserRank ranking) {
        mRanking = ranking;
    }

    public String getElementText() {
        return mElementText;
    }

    public void setElementText(String elementText) {
        mElementText = elementText;
    }
}
