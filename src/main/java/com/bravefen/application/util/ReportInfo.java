/*
 * Carries one reports request and its outcome as a plain serializable bean. Each field has a
 * getter and setter that store and return the reference as given, with no checks or copies. Which
 * fields matter depends on type: hlAddress and hlPort serve one source, and the mysql fields
 * another. hosts, modules and keys hold the lists to choose from, while host, module and key hold
 * the chosen entry. errorString and imageFileName stay null until a report run sets one of them.
 */
package com.bravefen.application.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * The reports wizard's command object: where the history comes from (type 0
 * recent history, 1 history listener, 2 MySQL), which key of which module and
 * host, and the time range; ReportThread writes back the error or the image.
 */
public class ReportInfo implements Serializable {
    /**
     * Source selector; left unset it is 0, which the class comment names recent history.
     */
    private int type;
    private String hlAddress;
    private int hlPort;
    private String mysqlAddress;
    /**
     * Starts at 3306, MySQL's usual port, so only a different port needs setting.
     */
    private int mysqlPort = 3306;
    private String mysqlUser;
    private String mysqlPassword;
    private String mysqlDatabase;
    /**
     * Raw Lists with no element type; what they hold is decided by whoever sets them.
     */
    private List hosts;
    private List modules;
    private List keys;
    private String host;
    private String module;
    private String key;
    /**
     * Both times are taken from the clock when the object is built, so a range that is never set
     * covers almost no time.
     */
    private Calendar beginTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();
    /**
     * Stays null until a report run fills in the error or the image name.
     */
    private String errorString;
    private String imageFileName;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHlAddress() {
        return hlAddress;
    }

    public void setHlAddress(String hlAddress) {
        this.hlAddress = hlAddress;
    }

    public int getHlPort() {
        return hlPort;
    }

    public void setHlPort(int hlPort) {
        this.hlPort = hlPort;
    }

    public String getMysqlAddress() {
        return mysqlAddress;
    }

    public void setMysqlAddress(String mysqlAddress) {
        this.mysqlAddress = mysqlAddress;
    }

    public int getMysqlPort() {
        return mysqlPort;
    }

    public void setMysqlPort(int mysqlPort) {
        this.mysqlPort = mysqlPort;
    }

    public String getMysqlUser() {
        return mysqlUser;
    }

    public void setMysqlUser(String mysqlUser) {
        this.mysqlUser = mysqlUser;
    }

    public String getMysqlPassword() {
        return mysqlPassword;
    }

    public void setMysqlPassword(String mysqlPassword) {
        this.mysqlPassword = mysqlPassword;
    }

    public String getMysqlDatabase() {
        return mysqlDatabase;
    }

    public void setMysqlDatabase(String mysqlDatabase) {
        this.mysqlDatabase = mysqlDatabase;
    }

    public List getHosts() {
        return hosts;
    }

    public void setHosts(List hosts) {
        this.hosts = hosts;
    }

    public List getModules() {
        return modules;
    }

    public void setModules(List modules) {
        this.modules = modules;
    }

    public List getKeys() {
        return keys;
    }

    public void setKeys(List keys) {
        this.keys = keys;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Calendar getBeginTime() {
        return beginTime;
    }

    /**
     * Keeps the caller's Calendar itself, so later changes made to that Calendar show up here too;
     * the same holds for setEndTime.
     */
    public void setBeginTime(Calendar beginTime) {
        this.beginTime = beginTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }
}
