/*
 * Keeps one User per process, created on the first getInstance call, and holds its admin flag and
 * display email as plain fields.
 */
package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Signing in sets its fields.
 */
public class User {
    private static User instance;

    /**
     * False and null until signing in sets them.
     */
    private boolean adminAtAppLevel;
    private String displayEmail;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }

        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel) {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
