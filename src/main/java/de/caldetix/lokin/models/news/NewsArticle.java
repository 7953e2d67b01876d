package de.caldetix.lokin.models.news;

/**
 * One article of the news pager. NewsFragment fills it from an inside.bahn feed item; the text
 * is HTML and the date an ISO timestamp as the feed sends it.
 */
public class NewsArticle {
    private String id;
    private String title;
    private String kicker;
    private String teaserImage;
    private String type;
    private String text;
    private String date;

    public NewsArticle() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKicker() {
        return kicker;
    }

    public void setKicker(String kicker) {
        this.kicker = kicker;
    }

    public String getTeaserImage() {
        return teaserImage;
    }

    public void setTeaserImage(String teaserImage) {
        this.teaserImage = teaserImage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
