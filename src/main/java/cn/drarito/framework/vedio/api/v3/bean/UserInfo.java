/*
 * A plain holder for one user's account record: eight String fields, each with a getter and a
 * setter that does no checking, so any value, including null, is stored and returned exactly as
 * given.
 */
package cn.drarito.framework.vedio.api.v3.bean;

/**
 * The user's account record from the AAA GetUserInfo reply.
 */
public class UserInfo {

    /**
     * No constructor is declared, so the default one leaves every field null until its setter is
     * called, and callers must allow for null from any getter.
     */
    private String userId;
    private String userName;
    private String stbNum;
    private String mobilePhone;
    private String homePhone;
    private String email;
    private String zipCode;
    private String address;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getStbNum() {
        return stbNum;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getEmail() {
        return email;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress() {
        return address;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setStbNum(String stbNum) {
        this.stbNum = stbNum;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
