package de.caldetix.lokin.models.news;

import java.util.ArrayList;

/**
 * Class for the overall news list for the news detail view only
 */

public class NewsDetailArticles {
    private ArrayList<NewsDetailArticle> articles;

    public ArrayList<NewsDetailArticle> getArticles() {
        return articles;
    }

    public void setArticles(ArrayList<NewsDetailArticle> articles) {
        this.articles = articles;
    }
}
