// Stand-in for the old mikepenz MaterialDrawer's ProfileDrawerItem.
package com.mikepenz.materialdrawer.model;

public class ProfileDrawerItem {
    private String name;
    private String email;

    public ProfileDrawerItem withName(String name) {
        this.name = name;
        return this;
    }

    public ProfileDrawerItem withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
