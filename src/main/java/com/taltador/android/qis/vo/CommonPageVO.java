package com.taltador.android.qis.vo;

import android.view.View;

/**
 * One row of a menu list: its title, what a tap does, and the menu name it stands for (used for
 * badges; may be null).
 */
public class CommonPageVO {
    private String title;
    private View.OnClickListener click;
    private String menuName;

    public CommonPageVO(String title, View.OnClickListener click) {
        this(title, click, null);
    }

    public CommonPageVO(String title, View.OnClickListener click, String menuName) {
        this.title = title;
        this.click = click;
        this.menuName = menuName;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getClick() {
        return click;
    }

    public String getMenuName() {
        return menuName;
    }
}
