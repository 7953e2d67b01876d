package de.caldetix.lokin.managers;

/**
 * Retrofit error
 * */
public class RetrofitError extends Exception{
    private final int mStatus;

    /**
     * custom error
     *@param status statuscode
     * */
    RetrofitError(int status){
        mStatus = status;
    }

    /**
     * get status code
     * */
    public int getStatus() {
        return mStatus;
    }
}
