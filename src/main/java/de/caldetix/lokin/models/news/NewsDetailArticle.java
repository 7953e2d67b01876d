package de.caldetix.lokin.models.news;

/**
 * One article of the news detail list. The detail list is never requested, so the app reads no
 * field of it.
 */
public class NewsDetailArticle {
}
