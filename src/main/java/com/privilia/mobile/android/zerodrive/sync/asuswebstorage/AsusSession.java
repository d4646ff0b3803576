/*
 * Mutable holder for the values one service session carries between calls: user id, token, locale
 * variant, search keyword, parent, file and folder ids, password, name and language. Every field
 * starts as an empty string except variant, and each setter stores whatever it receives, null
 * included.
 */
package com.privilia.mobile.android.zerodrive.sync.asuswebstorage;

import java.util.Locale;

public class AsusSession
{
    private String userId = "";
    private String token = "";
    /**
     * Read from the JVM default locale when the object is constructed, so a later change of the
     * default locale does not reach an existing session.
     */
    private String variant = Locale.getDefault().getDisplayVariant();
    private String keyword = "";
    private String parentId = "";
    private String fileId = "";
    private String password = "";
    private String folderId = "";
    private String name = "";
    private String language = "";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public String getVariant() {
        return variant;
    }


    public void setVariant(String variant) {
        this.variant = variant;
    }


    public String getKeyword() {
        return keyword;
    }


    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }


    public String getParentId() {
        return parentId;
    }


    public void setParentId(String parentId) {
        this.parentId = parentId;
    }


    public String getFileId() {
        return fileId;
    }


    public void setFileId(String fileId) {
        this.fileId = fileId;
    }


    public String getPassword() {
        return password;
    }


    public void setPassword(String password) {
        this.password = password;
    }


    public String getName() {
        return name;
    }

    public void setFolderId(String folderId ) {
        this.folderId = folderId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }


    public void setLanguage(String language) {
        this.language = language;
    }

}
