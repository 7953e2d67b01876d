/*
 * Holds the article list given to setArticles; getArticles returns null until it is set.
 */
package de.caldetix.lokin.models.news;

import java.util.List;

/**
 * Class for the overall news list
 */
public class NewsArticles {
    private List<NewsArticle> articles;

    public NewsArticles() {
    }

    public List<NewsArticle> getArticles() {
        return articles;
    }

    public void setArticles(List<NewsArticle> articles) {
        this.articles = articles;
    }
}
