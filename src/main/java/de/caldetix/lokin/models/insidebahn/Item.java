package de.caldetix.lokin.models.insidebahn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One feed item: its id and, under "_source", the article itself.
 */
public class Item {

	@SerializedName("_id")
	@Expose
	private String id;

	@SerializedName("_source")
	@Expose
	private Source source;

	/**
	 * @return The _id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return The _source
	 */
	public Source getSource() {
		return source;
	}
}
