package app.video.model;

/**
 * The video data model.
 * <p>
 * ListItem包含了type和data两个属性：
 * <p>
 * 1.type表明了该item的类型；
 * <p>
 * 2.data用于保存实际的数据。
 */
public class ListItem {
    /**
     * type tells the rows apart; the video list code casts data to MediaItem.
     */
    public int type;
    public Object data;
}
