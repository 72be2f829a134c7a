// Stand-in for the old mikepenz MaterialDrawer's SecondaryDrawerItem: a primary row in the secondary text colour.
package com.mikepenz.materialdrawer.model;

public class SecondaryDrawerItem extends PrimaryDrawerItem {
}
