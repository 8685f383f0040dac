/*
 * Holds one login region: its id, its display name, an int region type, a main and a backup login
 * domain, and whether this is the region in use. The values are stored exactly as given, with no
 * checks. Unlike the other beans shown here, this class is not Serializable.
 */
package cn.drarito.framework.vedio.api.v3.bean;

/**
 * 登陆节点的信息
 */
public class LoginNode {

    private String regionID;
    private String regionName;
    private int regionType;
    private String loginDomainMain;
    /**
     * The alternative domain kept beside loginDomainMain. Nothing here picks between the two.
     */
    private String loginDomainBackUp;
    /**
     * False until setCurrent is called. Nothing here keeps only one node current among several.
     */
    private boolean isCurrent;

    public String getLoginDomainBackUp() {
        return loginDomainBackUp;
    }

    public String getLoginDomainMain() {
        return loginDomainMain;
    }

    public String getRegionID() {
        return regionID;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getRegionType() {
        return regionType;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public void setLoginDomainBackUp(String loginDomainBackUp) {
        this.loginDomainBackUp = loginDomainBackUp;
    }

    public void setLoginDomainMain(String loginDomainMain) {
        this.loginDomainMain = loginDomainMain;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

}
