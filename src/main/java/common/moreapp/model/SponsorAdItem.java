package common.moreapp.model;

/**
 * One app of the "more apps" grid: its title, category, icon URL and the link a tap opens.
 */
public class SponsorAdItem {
    private final String title;
    private final String category;
    private final String iconurl;
    private final String redirectLink;

    public SponsorAdItem(String title, String category, String iconurl, String redirectLink) {
        this.title = title;
        this.category = category;
        this.iconurl = iconurl;
        this.redirectLink = redirectLink;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getRedirectLink() {
        return redirectLink;
    }
}
