/*
 * Holds one server endpoint with its login credentials, terminal id, login server, search time and
 * version number. Identity comes down to ip and port: equals, hashCode and toString all use the
 * "ip : port" string. compareTo orders by ip alone, so two entries with the same ip and different
 * ports compare as 0 yet are not equal.
 */
package cn.drarito.framework.smart.api;

import java.io.Serializable;

public class ServerInfo implements Serializable, Comparable<ServerInfo>, Cloneable {


    private static final long serialVersionUID = 1L;
    /**
     * 登陆用户名
     */
    public String userName = null;
    /**
     * 登陆密码
     */
    public String password = null;
    /**
     * 终端的SelfId
     */
    public String mcid = null;
    /**
     * ip
     */
    public String ip = null;
    /**
     * 端口
     */
    public int port = -1;
    /**
     * 登陆服务器
     */
    public String loginServer = null;
    /**
     * 时间
     */
    public long searchTime = -1;

    /**
     * aaa的版本
     */
    public int version = 1;

    public ServerInfo() {

    }

    @Override
    public Object clone() {
        ServerInfo o = null;
        try {
            o = (ServerInfo) super.clone();
            // String fields are immutable, so the copy shares them (null stays null); the
            // primitive fields are already copied by super.clone().
            o.ip = this.ip;
            o.userName = this.userName;
            o.password = this.password;
            o.mcid = this.mcid;
            o.port = this.port;
            o.loginServer = this.loginServer;
            o.searchTime = this.searchTime;
            o.version = this.version;
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the stack trace is printed and the method returns null instead of
            // throwing.
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ServerInfo) {
            return this.toString().equals(o.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal objects share a hash code.
        return toString().hashCode();
    }

    public String getIp() {
        return ip;
    }

    public String getLoginServer() {
        return loginServer;
    }


    public String getMcid() {
        return mcid;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public String getUserName() {
        return userName;
    }

    public int getVersion() {
        return version;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return ip + " : " + port;

    }

    @Override
    public int compareTo(ServerInfo o) {
        // A null argument sorts after this object. A null ip sorts after any non-null ip, and two
        // null ips compare as 0.
        if (o == null) {
            return -1;
        }
        String str = o.getIp();
        String mine = getIp();

        if (str == null && mine == null) {
            return 0;
        }

        if (str == null) {
            return -1;
        }

        if (mine == null) {
            return 1;
        }

        return mine.compareTo(str);

    }

}
