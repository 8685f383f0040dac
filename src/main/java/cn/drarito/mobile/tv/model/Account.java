package cn.drarito.mobile.tv.model;

import java.io.Serializable;

/**
 * A saved login account (see AccountStore). Kept as JSON by fastjson, so it has a no-argument
 * constructor and a getter and setter for each field. Two accounts are the same account when
 * their names are equal.
 */
public class Account implements Serializable {

	private String name;

	private String password;

	private String nickname;

	private String phone;

	private int userType;

	public Account() {
	}

	public Account(String name, String password, String nickname, String phone, int userType) {
		this.name = name;
		this.password = password;
		this.nickname = nickname;
		this.phone = phone;
		this.userType = userType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Account)) {
			return false;
		}
		Account other = (Account) o;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
