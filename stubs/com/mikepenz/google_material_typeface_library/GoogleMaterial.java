// Stand-in for mikepenz's GoogleMaterial icon font: the icons are names only, drawn as plain placeholders.
package com.mikepenz.google_material_typeface_library;

public class GoogleMaterial {
    public enum Icon {
        gmd_announcement, gmd_help, gmd_lock, gmd_payment, gmd_settings, gmd_settings_input_antenna, gmd_star, gmd_trending_up, gmd_work
    }
}
