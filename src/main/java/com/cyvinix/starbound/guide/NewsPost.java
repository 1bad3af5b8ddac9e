/*
 * A mutable holder for one news item. Every field starts null and is filled one at a time through
 * its setter. All values, including the date and URI, are kept as unparsed strings, so any parsing
 * or ordering is left to whoever reads them.
 */
package com.cyvinix.starbound.guide;

/**
 * One item of the news feed, as read by RSSFeedService.
 */
public class NewsPost {

    private String postTitle;
    private String postURI;
    /**
     * Kept as text; nothing here checks its format.
     */
    private String postDate;
    private String postAuthor;
    private String postDescription;
    private String postContent;

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getPostURI() {
        return postURI;
    }

    public void setPostURI(String postURI) {
        this.postURI = postURI;
    }

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public String getPostAuthor() {
        return postAuthor;
    }

    public void setPostAuthor(String postAuthor) {
        this.postAuthor = postAuthor;
    }

    public String getPostDescription() {
        return postDescription;
    }

    public void setPostDescription(String postDescription) {
        this.postDescription = postDescription;
    }

    public String getPostContent() {
        return postContent;
    }

    public void setPostContent(String postContent) {
        this.postContent = postContent;
    }
}
