/*
 * Holds the app's configuration: links to the version-note, agreement, password-reset,
 * account-security and bind-phone pages, a password-change mode, a login-bind flag and a list of
 * module keys. Getters return the values unchanged, except that getPassword_change maps
 * out-of-range modes to 1 and needShowBindPhone derives a flag from login_bind.
 */
package com.prirarix.whistle.common.entity;

import com.prirarix.whistle.module.mainpage.menu.MenuItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppConfigBean {
    //app配置文件信息
    private String version_url = "https://cms.appsite.example/versions/"; //版本说明
    private String protocol_url = "http://203.0.113.17:4008/agreements/"; //协议
    private String reset_pwd_url; //重置密码提示说明
    private int password_change = 1;//取值1、2、3，其他值按1处理
    private String password_url;
    private List<String> module_array = new ArrayList<>();

    private String account_security_url; //账号安全设置的说明页面

    private String bind_phone_url; //修改绑定手机说明页

    private int login_bind; //为2或3时需要显示绑定手机

    /**
     * The constructor is package-private, and a fresh bean's module_array already holds every key
     * in MenuItems.defaultKeys.
     */
    AppConfigBean() {
    	module_array.addAll(Arrays.asList(MenuItems.defaultKeys));
    }

    public String getVersion_url() {
        return version_url;
    }

    public String getProtocol_url() {
        return protocol_url;
    }

    public String getReset_pwd_url() {
        return reset_pwd_url;
    }

    public int getPassword_change() {
        // Any value outside 1 to 3 is reported as 1: a stored 0 or 5 returns 1, while a stored 2
        // returns 2.
        return password_change == 1 || password_change == 2 || password_change == 3 ? password_change : 1;
    }

    public String getPassword_url() {
        return password_url;
    }

    public List<String> getModule_array() {
        return module_array;
    }

    public String getAccount_security_url() {
        return account_security_url;
    }

    public String getBind_phone_url() {
        return bind_phone_url;
    }

    public int getLogin_bind() {
        return login_bind;
    }

    public boolean needShowBindPhone(){
        return 2 == login_bind || 3 == login_bind;
    }
}
