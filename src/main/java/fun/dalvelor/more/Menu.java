package fun.dalvelor.more;

/**
 * One row of the More page's menu. The id tells MoreFragment which row was tapped.
 */
public class Menu {
    private final int id;
    private final String title;
    private final String detail;
    private final int icon;

    public Menu(int id, String title, String detail, int icon) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getIcon() {
        return icon;
    }
}
