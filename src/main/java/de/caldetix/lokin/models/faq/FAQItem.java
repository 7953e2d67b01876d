/*
 * Models one FAQ entry as Gson maps it from JSON: a question, an answer text, and an optional list
 * of nested entries read from "answerArray", so entries can form a tree. A separate in-memory open
 * flag records whether the entry is expanded; toggleOpen and setOpen change it without touching
 * the serialized fields.
 */
package de.caldetix.lokin.models.faq;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FAQItem {

	@SerializedName("question")
	private String mQuestion;

	@SerializedName("answer")
	private String mAnswer;

	@SerializedName("answerArray")
	private ArrayList<FAQItem> mSubItems;

	/**
	 * Starts false and is flipped by toggleOpen or set directly by setOpen.
	 */
	private boolean mOpen;

	public FAQItem(String question,
	               String answer,
	               ArrayList<FAQItem> subItems) {

		this.mQuestion = question;
		this.mAnswer = answer;
		this.mSubItems = subItems;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String question) {
		this.mQuestion = question;
	}

	public String getAnswer() {
		return mAnswer;
	}

	public void setAnswer(String answer) {
		this.mAnswer = answer;
	}

	public ArrayList<FAQItem> getSubItems() {
		return mSubItems;
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void setOpen(boolean open) {
		this.mOpen = open;
	}

	/**
	 * Set the answer items
	 * @param subItems Items
	 */
	public void setSubItems(ArrayList<FAQItem> subItems) {
		mSubItems = subItems;
	}

	/**
	 * Return if answer items exists
	 * @return True if exists
	 */
	public boolean hasSubItems() {
		// Treats a null list and an empty list alike, so callers need not null-check getSubItems
		// first.
		return mSubItems != null && mSubItems.size() > 0;
	}

	/**
	 * Toggles the opened state of this question
	 */
	public void toggleOpen() {
		mOpen = !mOpen;
	}

}
