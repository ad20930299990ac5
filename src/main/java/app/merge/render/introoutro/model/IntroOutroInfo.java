package app.merge.render.introoutro.model;

/**
 * The picture of an intro or outro card: a downloaded one (altUrl or defaultUrl, chosen by
 * useAltUrl) when imageUrl is set, else the local imagePath.
 */
public class IntroOutroInfo {
    public String imageUrl;
    public boolean useAltUrl;
    public String altUrl;
    public String defaultUrl;
    public String imagePath;
}
