package de.caldetix.lokin.models.insidebahn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Share and interaction counts for one item. Every field is boxed, so a key missing from the JSON
 * stays null rather than 0 or false. Callers must check for null before unboxing.
 */
public class SocialMediaScore {

	@SerializedName("measurements")
	@Expose
	private Integer measurements;

	@SerializedName("total")
	@Expose
	private Integer total;

	/**
	 * The keys "first_creation" and "_modified" map to fields with different names. Their values
	 * are kept as unparsed strings.
	 */
	@SerializedName("first_creation")
	@Expose
	private String firstCreation;

	@SerializedName("_modified")
	@Expose
	private String modified;

	@SerializedName("twitter")
	@Expose
	private Integer twitter;

	@SerializedName("facebook")
	@Expose
	private Integer facebook;

	@SerializedName("shares")
	@Expose
	private Integer shares;

	@SerializedName("likes")
	@Expose
	private Integer likes;

	@SerializedName("comments")
	@Expose
	private Integer comments;

	@SerializedName("googleplus")
	@Expose
	private Integer googleplus;

	@SerializedName("retweets")
	@Expose
	private Integer retweets;

	@SerializedName("twitter_favorites")
	@Expose
	private Integer twitterFavorites;

	@SerializedName("trending")
	@Expose
	private Boolean trending;

	/**
	 * No args constructor for use in serialization
	 *
	 */
	public SocialMediaScore() {
	}

	/**
	 * @return The measurements
	 */
	public Integer getMeasurements() {
		return measurements;
	}

	/**
	 * @param measurements The measurements
	 */
	public void setMeasurements(Integer measurements) {
		this.measurements = measurements;
	}

	/**
	 * @return The total
	 */
	public Integer getTotal() {
		return total;
	}

	/**
	 * @param total The total
	 */
	public void setTotal(Integer total) {
		this.total = total;
	}


	/**
	 * @return The firstCreation
	 */
	public String getFirstCreation() {
		return firstCreation;
	}

	/**
	 * @param firstCreation The first_creation
	 */
	public void setFirstCreation(String firstCreation) {
		this.firstCreation = firstCreation;
	}

	/**
	 * @return The _modified
	 */
	public String getModified() {
		return modified;
	}

	/**
	 * @param modified The _modified
	 */
	public void setModified(String modified) {
		this.modified = modified;
	}

	/**
	 * @return The twitter
	 */
	public Integer getTwitter() {
		return twitter;
	}

	/**
	 * @param twitter The twitter
	 */
	public void setTwitter(Integer twitter) {
		this.twitter = twitter;
	}

	/**
	 * @return The facebook
	 */
	public Integer getFacebook() {
		return facebook;
	}

	/**
	 * @param facebook The facebook
	 */
	public void setFacebook(Integer facebook) {
		this.facebook = facebook;
	}


	/**
	 * @return The shares
	 */
	public Integer getShares() {
		return shares;
	}

	/**
	 * @param shares The shares
	 */
	public void setShares(Integer shares) {
		this.shares = shares;
	}

	/**
	 * @return The likes
	 */
	public Integer getLikes() {
		return likes;
	}

	/**
	 * @param likes The likes
	 */
	public void setLikes(Integer likes) {
		this.likes = likes;
	}

	/**
	 * @return The comments
	 */
	public Integer getComments() {
		return comments;
	}

	/**
	 * @param comments The comments
	 */
	public void setComments(Integer comments) {
		this.comments = comments;
	}

	/**
	 * @return The googleplus
	 */
	public Integer getGoogleplus() {
		return googleplus;
	}

	/**
	 * @param googleplus The googleplus
	 */
	public void setGoogleplus(Integer googleplus) {
		this.googleplus = googleplus;
	}

	/**
	 * @return The retweets
	 */
	public Integer getRetweets() {
		return retweets;
	}

	/**
	 * @param retweets The retweets
	 */
	public void setRetweets(Integer retweets) {
		this.retweets = retweets;
	}

	/**
	 * @return The twitterFavorites
	 */
	public Integer getTwitterFavorites() {
		return twitterFavorites;
	}

	/**
	 * @param twitterFavorites The twitter_favorites
	 */
	public void setTwitterFavorites(Integer twitterFavorites) {
		this.twitterFavorites = twitterFavorites;
	}

	/**
	 * @return The trending
	 */
	public Boolean getTrending() {
		return trending;
	}

	/**
	 * @param trending The trending
	 */
	public void setTrending(Boolean trending) {
		this.trending = trending;
	}

}
