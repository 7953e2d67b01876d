package de.caldetix.lokin.models.insidebahn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The article of a feed item. The content is HTML; the pubdate is an ISO timestamp such as
 * "2016-03-01T09:30:00.000Z".
 */
public class Source {

	@SerializedName("title")
	@Expose
	private String title;

	@SerializedName("description")
	@Expose
	private String description;

	@SerializedName("media")
	@Expose
	private List<Medium> media = new ArrayList<Medium>();

	@SerializedName("author")
	@Expose
	private String author;

	@SerializedName("content")
	@Expose
	private String content;

	@SerializedName("pubdate")
	@Expose
	private String pubdate;

	/**
	 * @return The title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return The description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return The media
	 */
	public List<Medium> getMedia() {
		return media;
	}

	/**
	 * @return The author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @return The content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return The pubdate
	 */
	public String getPubdate() {
		return pubdate;
	}
}
