/*
 * Holds display data for one entry, set through one of two constructors rather than parsed from
 * JSON. The first constructor describes an entry with a name, a packageClassName and a needSgin
 * flag. The second describes an entry marked by isLink and outApp, and it always clears needSgin.
 */
package com.taltador.android.qis.vo;

public class HomeVo {
    private String menuName;
    private String packageClassName;
    private int icoR;
    private int backgroupR;
    private boolean needSgin;
    /**
     * These false initializers matter for the first constructor, which never assigns these two
     * fields.
     */
    private boolean isLink = false;
    private boolean outApp = false;
    private String name;

    /**
     * Leaves isLink and outApp at their initial false values, so isLink() and isOutApp() return
     * false for objects built here until a setter changes them.
     */
    public HomeVo(String menuName,
                  String name,
                  String packageClassName,
                  int icoR,
                  int backgroupR,
                  boolean needSgin
    ) {
        this.name = name;
        this.menuName = menuName;
        this.packageClassName = packageClassName;
        this.icoR = icoR;
        this.backgroupR = backgroupR;
        this.needSgin = needSgin;
    }

    /**
     * Sets neither name nor packageClassName, so getName() and getPackageClassName() return null
     * for objects built this way. needSgin is forced to false.
     */
    public HomeVo(String menuName,
                  boolean isLink,
                  boolean outApp,
                  int icoR,
                  int backgroupR
    ) {
        this.menuName = menuName;
        this.isLink = isLink;
        this.outApp = outApp;
        this.icoR = icoR;
        this.backgroupR = backgroupR;
        this.needSgin = false;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getPackageClassName() {
        return packageClassName;
    }

    public void setPackageClassName(String packageClassName) {
        this.packageClassName = packageClassName;
    }

    public int getIcoR() {
        return icoR;
    }

    public void setIcoR(int icoR) {
        this.icoR = icoR;
    }

    public int getBackgroupR() {
        return backgroupR;
    }

    public void setBackgroupR(int backgroupR) {
        this.backgroupR = backgroupR;
    }

    public boolean isNeedSgin() {
        return needSgin;
    }

    public void setNeedSgin(boolean needSgin) {
        this.needSgin = needSgin;
    }

    public boolean isLink() {
        return isLink;
    }

    public void setLink(boolean isLink) {
        this.isLink = isLink;
    }

    public boolean isOutApp() {
        return outApp;
    }

    public void setOutApp(boolean outApp) {
        this.outApp = outApp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
