/*
 * Keeps one RankingRow of value, max and rank per ranking key; the constructor registers five
 * keys, and the getters read through to the row for the given key. Callers fill a ranking by
 * setting fields on the row that getRow returns. UserRank is a separate holder for one user's id,
 * rank and value.
 */
package de.caldetix.lokin.models;

import de.caldetix.lokin.managers.QuickbloxManager;

import java.util.HashMap;

public class Ranking {
    /**
     * Only the five keys put in the constructor are present; for any other key get returns null
     * and the getters below throw NullPointerException.
     */
    private HashMap<QuickbloxManager.DataKey, RankingRow> mRanks = new HashMap<>();


    public Ranking() {
        mRanks.put(QuickbloxManager.DataKey.RANKING_LIKE_COUNT, new RankingRow());
        mRanks.put(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT, new RankingRow());
        mRanks.put(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT, new RankingRow());

        mRanks.put(QuickbloxManager.DataKey.RANKING_TRAVEL_TIME, new RankingRow());
        mRanks.put(QuickbloxManager.DataKey.RANKING_TRAVEL_DISTANCE, new RankingRow());
    }

    public int getValue(QuickbloxManager.DataKey key) {
        return mRanks.get(key).getValue();
    }

    public int getMax(QuickbloxManager.DataKey key) {
        return mRanks.get(key).getMax();
    }

    public int getRank(QuickbloxManager.DataKey key) {
        return mRanks.get(key).getRank();
    }

    /**
     * Returns the stored row itself, so its setters change what getValue, getMax and getRank
     * report afterwards.
     */
    public RankingRow getRow(QuickbloxManager.DataKey key) {
        return mRanks.get(key);
    }

    public static class UserRank {
        private int mUserId;
        private int mRank;
        private int mValue;

        public UserRank(int userId, int rank, int value) {
            mUserId = userId;
            mRank = rank;
            mValue = value;
        }

        /**
         * The default marks an unset user with id -1 and zero rank and value.
         */
        public UserRank() {
            this(-1, 0, 0);
        }

        public int getUserId() {
            return mUserId;
        }

        public void setUserId(int userId) {
            mUserId = userId;
        }

        public int getRank() {
            return mRank;
        }

        public void setRank(int rank) {
            mRank = rank;
        }

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }
    }

    public static class RankingRow {
        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

        public int getMax() {
            return mMax;
        }

        public void setMax(int max) {
            mMax = max;
        }

        public int getRank() {
            return mRank;
        }

        public void setRank(int rank) {
            mRank = rank;
        }

        /**
         * All three fields start at 0 until set.
         */
        private int mMax;
        private int mRank;
        private int mValue;
    }


}
