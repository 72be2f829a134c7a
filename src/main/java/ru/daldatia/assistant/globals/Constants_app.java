/*
 * Holds process-wide mutable static settings that any class can read or overwrite directly.
 */
package ru.daldatia.assistant.globals;

import java.util.Arrays;
import java.util.List;

/**
 * Non-instance class to hold values that need to be accessed in a global static way.
 */
public final class Constants_app {

	/**
	 * Throwing here means the class can never be instantiated, even by reflection.
	 */
	private Constants_app() { 
		throw new Error(); 
	}
	
	public static boolean active = false;
	public static long seccode_fly_update = 0;
	public static long seccode_list_update = 10000;

    public static long init_add_time = 0;
	public static String userid = "0";
	public static String theme = "dark";
	/**
	 * The host can be overridden with the assistant.domain system property; otherwise the built-in
	 * default is used.
	 */
	public static String domain = System.getProperty("assistant.domain", "http://api.signals.example");
	public static String logs = "1";
	public static long signals_fly_update = 0;

    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on it throws.
     */
    public static List<String> testDeviceIds = Arrays.asList(
            "F394C499BF7041EBB3C02C38977BA4FA",
            "90BFDB17FCB77EE3D28299934FF529C6",
            "588015CBE25348DB0704138FE328D91B",
            "E4B382BB2B91C908945678F6CB20D959",
            "FC525A3A1704F2EEAD7FC1B6105D9867",
            "85E506B914D2837B026756880CAD1BA7"
    );
	
}
